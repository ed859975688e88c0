/*
 * Scales dp values by the display density and rounds the result; for example 8 dp at density 1.5
 * gives 12 px.
 */
package com.fenvebex.dohanybolt.kereso.ui.util;

import android.content.Context;

/**
 * Size helpers for drawing on screen.
 */
public final class IconFactory {

	private IconFactory() {
	}

	/**
	 * Converts density independent pixels to pixels of the context's display.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
