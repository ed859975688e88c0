/*
 * Reads a byte stream fully into a string in the given charset, and closes the stream even if
 * reading fails.
 */
package com.zalvivan.corelibrary.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Helper class for InputStreams.
 * 
 */
public class StreamUtils {

	/**
	 * Convenient method to read the whole contents of an inputStream into a String
	 * 
	 * @param inputStream
	 *            InputStream of the response of the servers
	 * @param encoding
	 *            (Charset) of the response
	 * @return String representation of the InputStream
	 * @throws IOException
	 */
	public static String readToString(
			final InputStream inputStream, final String encoding)
					throws IOException {
		Writer out = new StringWriter();
		// Reads in 1024-char chunks: a 2500-char body takes reads of 1024, 1024 and 452 chars
		// before read returns -1.
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			int charsRead;
			while ((charsRead = reader.read(buffer)) != -1) {
				out.write(buffer, 0, charsRead);
			}
		} finally {
			// Closes the underlying stream, which the reader only wraps.
			inputStream.close();
		}
		return out.toString();
	}

}
