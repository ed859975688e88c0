/*
 * Turns a distance in metres into list text. The choice between metres and kilometres is made on
 * the rounded value.
 */
package com.fenvebex.dohanybolt.kereso.ui.util;

import java.util.Locale;

/**
 * Formats a shop's distance for the list.
 */
public final class DistanceFormatter {

	private DistanceFormatter() {
	}

	/**
	 * A negative distance (no location known) gives an empty text, under a kilometre whole
	 * metres ("850 m"), otherwise kilometres with one decimal in the default locale ("1,2 km").
	 * @param metres distance in metres
	 */
	public static String format(float metres) {
		if (metres < 0) {
			return "";
		}
		int rounded = Math.round(metres);
		// Comparing the rounded value keeps 999.6 m out of the metres branch. It rounds to 1000,
		// so it goes to the km branch and gives "1,0 km" in a comma-decimal locale.
		if (rounded < 1000) {
			return String.format(Locale.getDefault(), "%d m", rounded);
		}
		return String.format(Locale.getDefault(), "%.1f km", metres / 1000F);
	}
}
