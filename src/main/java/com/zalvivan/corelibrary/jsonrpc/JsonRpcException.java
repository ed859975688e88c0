/*
 * Checked exception carrying the code and message of a JSON-RPC error reply; JsonRpcConnector
 * throws it when the response's error field is present.
 */
package com.zalvivan.corelibrary.jsonrpc;

/**
 * Custom exception, thrown by JsonRpcConnector. <br/><br/>
 * 
 * Contains the remote server error code, as well as the error's name.
 *
 */
public class JsonRpcException extends Exception {
	
	/**
	 * Set once by the constructor.
	 */
	private int mErrorCode;

	/**
	 * Exception constructor.
	 * 
	 * @param message
	 *            name of the error
	 * @param errorCode
	 *            the code of the error
	 */
	public JsonRpcException(String message, int errorCode) {
		super(message);
		this.mErrorCode = errorCode;
	}

	/**
	 * @return the remote server's error code
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
}
