/*
 * Checked exception built either from a message or from a wrapped exception.
 */
package com.fenvebex.dohanybolt.kereso.error;

public class ParseException extends Exception{
	
	public ParseException(String message) {
		super(message);
	}
	
	public ParseException(Exception ex) {
		super(ex);
	}
}
