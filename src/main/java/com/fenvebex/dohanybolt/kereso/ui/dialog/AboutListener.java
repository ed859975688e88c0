/*
 * Callback fired when the about dialog's link is tapped.
 */
package com.fenvebex.dohanybolt.kereso.ui.dialog;

public interface AboutListener {
    void onAboutLinkClicked();
}
