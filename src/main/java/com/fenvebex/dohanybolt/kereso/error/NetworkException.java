/*
 * Checked exception that only wraps a given Throwable as its cause.
 */
package com.fenvebex.dohanybolt.kereso.error;

public class NetworkException extends Exception {
	
	public NetworkException(Throwable throwable) {
		super(throwable);
	}
}
