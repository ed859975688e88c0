/*
 * About dialog that shows the app version name and a link; tapping the link hands off to the
 * AboutListener and closes the dialog, while the close button only closes it. Views are looked up
 * after BaseDialog has set the layout, so this setup must follow the super call.
 */
package com.fenvebex.dohanybolt.kereso.ui.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvebex.dohanybolt.kereso.R;

public class AboutDialog extends BaseDialog {
    View aboutLink;
    private Button closeButton;
    private TextView versionText;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_about;
    }

    public AboutDialog(Context context, final AboutListener listener) {
        super(context);

        findViews();

        setupListeners(listener);

        showVersion(context);

        setCancelable(true);
    }

    private void findViews() {
        closeButton = (Button) findViewById(R.id.dialog_about_bt_close);
        aboutLink = findViewById(R.id.about_dialog_link);
        versionText = (TextView) findViewById(R.id.about_dialog_app_version);
    }

    private void setupListeners(final AboutListener listener) {
        aboutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Made unclickable first so further taps are ignored while the listener runs and
                // the dialog closes.
                aboutLink.setClickable(false);
                listener.onAboutLinkClicked();
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void showVersion(Context context) {
        // Shows the label, a space and versionName; if the package lookup fails, only the label
        // with its trailing space is shown.
        String verTxt = context.getString(R.string.about_dialog_description_app_version) + " ";
        try {
            verTxt += context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText(verTxt);
    }

}
