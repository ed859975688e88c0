/*
 * Formats two minute-of-day values as two-digit hours and minutes; start and end 0 give "00:00 -
 * 00:00", and 1440 gives "24:00".
 */
package com.fenvebex.dohanybolt.kereso.ui.util;

import java.util.Locale;

/**
 * Formats opening hours.
 */
public final class TimeRangeFormatter {

	private TimeRangeFormatter() {
	}

	/**
	 * Minutes of the day to a range, for example 480 and 1050 give "08:00 - 17:30".
	 */
	public static String format(int start, int end) {
		return String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d",
				start / 60, start % 60, end / 60, end % 60);
	}
}
