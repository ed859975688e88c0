/*
 * Checked exception that only wraps a given Throwable as its cause.
 */
package com.fenvebex.dohanybolt.kereso.error;

public class StorageException extends Exception {
	
	public StorageException(Throwable throwable) {
		super(throwable);
	}
}
