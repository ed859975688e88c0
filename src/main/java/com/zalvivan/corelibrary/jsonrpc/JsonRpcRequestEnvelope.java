/*
 * Request body serialised by Jackson from its public fields; the version is always "2.0" and
 * params starts empty.
 */
package com.zalvivan.corelibrary.jsonrpc;

import java.util.HashMap;
import java.util.Map;

class JsonRpcRequestEnvelope{
	public long id;
	public String method;
	public Map<String, Object> params;
	
	public String jsonrpc;
	
	JsonRpcRequestEnvelope() {
		params = new HashMap<String, Object>();
		jsonrpc = "2.0";
	}
}
