/*
 * Response body that Jackson fills in from a reply; T is bound at runtime to the caller's result
 * type, and either result or error may be absent.
 */
package com.zalvivan.corelibrary.jsonrpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

//unknown properties of the response are ignored
@JsonIgnoreProperties(ignoreUnknown=true)
class JsonRpcResponseEnvelope<T>{
	
	@JsonProperty(required = false)
	public T result;
	
	@JsonProperty(required = false)
	public JsonRpcError error;
	
	@JsonProperty(required = true)
	public String jsonrpc;
	
	
	public JsonRpcResponseEnvelope() {
		//jackson default constructor
		jsonrpc = "2.0";
	}
}
