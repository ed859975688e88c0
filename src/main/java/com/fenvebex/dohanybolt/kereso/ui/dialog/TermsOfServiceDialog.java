/*
 * Shows the terms dialog and reports its outcome to a TermsOfServiceListener. A tap on the link
 * view is forwarded as onLinkClicked, Next reports onResult(true) and dismisses, and a cancel
 * reports onResult(false). The check box drives whether Next is enabled, so Next can only be
 * pressed while the box is checked. The constructor looks its views up right after super(context),
 * so it relies on the layout from getLayoutId being in place by then.
 */
package com.fenvebex.dohanybolt.kereso.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fenvebex.dohanybolt.kereso.R;

/**
 * Terms dialog: Next stays disabled until the accept box is checked.
 */
public class TermsOfServiceDialog extends BaseDialog {

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_terms_of_service;
    }

    /**
     * The listener is only called from view callbacks, so a null listener fails at the first tap
     * or cancel, not here.
     */
    public TermsOfServiceDialog(Context context, final TermsOfServiceListener listener) {
        super(context);

        final Button nextButton = (Button) findViewById(R.id.dialog_terms_of_service_bt_next);
        final CheckBox acceptBox = (CheckBox) findViewById(R.id.dialog_terms_of_service_cb_accept);
        final View link = findViewById(R.id.dialog_terms_of_service_tv_link);

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLinkClicked();
            }
        });

        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The acceptance is reported before dismiss. Android's dismiss does not go through
                // the cancel path, so onResult(false) does not follow.
                listener.onResult(true);
                dismiss();
            }
        });

        // The box is unchecked before its listener is attached, so this reset fires no callback.
        // From then on every toggle is mirrored into Next.
        acceptBox.setChecked(false);
        acceptBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nextButton.setEnabled(isChecked);
            }
        });

        // Set through super because this class's setOnCancelListener ignores callers. Cancelling
        // therefore always reports a negative result.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onResult(false);
            }
        });
    }

    /**
     * Deliberately empty so callers cannot replace the cancel listener that reports
     * onResult(false).
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {

    }
}
