package com.fenvebex.dohanybolt.kereso.ui.dialog;

/**
 * onResult(true) means the terms were accepted, onResult(false) means the dialog was cancelled.
 */
public interface UpdateDialogListener {
    void onResult(boolean isPositive);
    void onLinkClicked();
}
