/*
 * Checked exception that only wraps a given exception as its cause.
 */
package com.fenvebex.dohanybolt.kereso.error;

public class DataException extends Exception {
	
	public DataException(Exception exception) {
		super(exception);
	}
}
