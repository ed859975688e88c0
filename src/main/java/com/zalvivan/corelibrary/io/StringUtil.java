/*
 * Derives an index bar label from the first character after TextNormalizer has stripped marks and
 * upper-cased the text. For example, "ács" gives "A", "5th" gives "5" and "(x" gives "#".
 */
package com.zalvivan.corelibrary.io;

/**
 * String helpers for the section index.
 */
public class StringUtil {

	/**
	 * Maps the leading character of text onto an index bar title: a digit stays the digit, a
	 * letter gives its letter without diacritics, A to Z, anything else gives "#".
	 */
	public static String toIndexLabel(String text) {
		String normalized = TextNormalizer.normalize(text);
		if (normalized.length() > 0) {
			char first = normalized.charAt(0);
			if ((first >= '0' && first <= '9') || (first >= 'A' && first <= 'Z')) {
				return String.valueOf(first);
			}
		}
		return "#";
	}
}
