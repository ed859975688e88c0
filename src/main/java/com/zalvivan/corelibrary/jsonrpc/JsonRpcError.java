/*
 * Error member of a JSON-RPC reply, filled by Jackson; extra fields are ignored.
 */
package com.zalvivan.corelibrary.jsonrpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
class JsonRpcError{
	public int code;
	public String message;
	
	public JsonRpcError() {
		
	}
}
