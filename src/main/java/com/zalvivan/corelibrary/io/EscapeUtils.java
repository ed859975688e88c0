package com.zalvivan.corelibrary.io;

/**
 * Helper class to escape strings for JSON output.
 */
public class EscapeUtils {

	/**
	 * @param text
	 *            the string to escape
	 * @param escapeUnicode
	 *            if true, every character is written as a \\uXXXX escape
	 * @return the escaped string, or text unchanged if escapeUnicode is false
	 */
	public static String escape(String text, boolean escapeUnicode) {
		if (!escapeUnicode) {
			return text;
		}
		// The capacity is exactly six per char, the length of each escape.
		StringBuilder sb = new StringBuilder(text.length() * 6);
		for (int i = 0; i < text.length(); i++) {
			sb.append(String.format("\\u%04X", (int) text.charAt(i)));
		}
		return sb.toString();
	}
}
