/*
 * Base for translucent, title-less dialogs that inflate the subclass layout during construction.
 */
package com.fenvebex.dohanybolt.kereso.ui.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog extends Dialog {

    protected abstract int getLayoutId();

    public BaseDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // Called from this constructor before subclass fields are set, so implementations must not
        // read instance state.
        int layoutId = getLayoutId();
        setContentView(layoutId);
    }
}
