/*
 * Callbacks for a terms prompt: accept or decline outcome, and link taps.
 */
package com.fenvebex.dohanybolt.kereso.ui.dialog;

public interface TermsOfServiceListener {
    void onResult(boolean isAccepted);
    void onLinkClicked();
}
