/*
 * A PrintWriter backed by an in-memory StringWriter, so printed text can be read back as one
 * string.
 */
package com.zalvivan.corelibrary.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * PrintWriter that stores whatever
 * is printed to it in a String.
 */
class StringPrintWriter extends PrintWriter {

	/**
	 * Initializes new StringPrintWriter object with the default
	 * initial buffer size.
	 */
	public StringPrintWriter() {
		super(new StringWriter());
	}


	/**
	 * Initializes new StringPrintWriter object. The initial buffer size
	 * is given by size parameter.
	 *
	 * @param size initial size of the internal buffer
	 */
	public StringPrintWriter(int size) {
		super(new StringWriter(size));
	}

	/**
	 * Returns everything that's currently in the stream as a string.
	 */
	public String getContents() {
		// Flushes first so buffered output reaches the StringWriter; out is PrintWriter's
		// protected field holding the writer passed to super.
		flush();
		return ((StringWriter) out).toString();
	}
}
