/*
 * Applies single-line end ellipsizing and horizontal padding to a title TextView. The activity
 * serves only as the context for converting 8 dp to pixels.
 */
package com.fenvebex.dohanybolt.kereso.ui.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

import com.fenvebex.dohanybolt.kereso.ui.util.IconFactory;

/**
 * Fits the custom title view into the action bar.
 */
public final class ActionBarStyler {

	private ActionBarStyler() {
	}

	/**
	 * One line, ellipsized at the end, with some padding on both sides.
	 */
	public static void style(Activity activity, TextView titleView) {
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		int padding = IconFactory.dpToPx(activity, 8);
		// The vertical padding is set to zero, which replaces whatever the layout gave.
		titleView.setPadding(padding, 0, padding, 0);
	}
}
