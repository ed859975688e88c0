/*
 * Splits text with NFD into base characters and combining marks, deletes every mark, then
 * upper-cases under Locale.US so the result does not depend on the device language.
 */
package com.zalvivan.corelibrary.io;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Helper class to compare texts regardless of accents and case.
 */
public class TextNormalizer {

	/**
	 * @return text without diacritics, upper-cased (for example "Ács" gives "ACS")
	 */
	public static String normalize(String text) {
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{M}", "").toUpperCase(Locale.US);
	}
}
