/*
 * Mutable update url and timestamp; toString returns the url.
 */
package com.fenvebex.dohanybolt.kereso.bo;

public class HasUpdate {

	public String url;
	public long timestamp;
	
	public String toString() {
		return url;
	}
}
