/*
 * Sends one JSON-RPC 2.0 call per execute. The envelope built by the constructor and setParameter
 * is serialised with a custom-escaping ObjectMapper and sent through a new HttpExecutor, and the
 * reply is parsed into a response envelope typed with the caller's result type. Server errors
 * become JsonRpcException, parse and mapping failures become JSONException, and every checked
 * exception leaves through rethrow. The setters must be called before execute, because each call
 * builds its client from the current fields.
 */
package com.zalvivan.corelibrary.jsonrpc;

import com.zalvivan.corelibrary.http.HttpExecutor;
import com.zalvivan.corelibrary.http.HttpRequest;
import com.zalvivan.corelibrary.io.EscapeUtils;
import com.zalvivan.corelibrary.io.StreamUtils;
import com.zalvivan.corelibrary.log.DebugLog;
import com.zalvivan.corelibrary.log.LoggerHolder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

/**
 * Helper class to execute server json rpc requests via url, method and parameter arguments.  <br/><br/>
 * 
 * Uses the JSON-RPC 2.0 envelope format.
 * 
 * 
 */
public class JsonRpcConnector {
	/**
	 * One envelope per connector, reused by every execute: parameters accumulate, and each call
	 * overwrites only the id.
	 */
	private JsonRpcRequestEnvelope mJsonRpcRequestEnvelope;

	private URI mServerURI;
	/**
	 * Static, so ids count up across all connectors in the process; the first call anywhere sends
	 * id 1 and the next sends 2.
	 */
	private static long mId;
	
	private boolean mAllowNotTrustedServerCertificate;
	private String mHttpMethod; 
	
	private int mConnectionTimeoutInMilis;
	private int mSocketTimeOutInMilis;
	
	/**
	* @param pServerURI
	*            the http URI of the server
	* @param pServerMethod
	 *            name of the method to execute on the server
	*/
	public JsonRpcConnector(URI pServerURI, String pServerMethod) {
		mJsonRpcRequestEnvelope = new JsonRpcRequestEnvelope();
		mAllowNotTrustedServerCertificate = false;
		// 30000 ms, that is 30 seconds, for both the connection and socket timeouts until the
		// setters change them.
		mConnectionTimeoutInMilis = 30000;
		mSocketTimeOutInMilis = 30000;
		mHttpMethod = "POST";
		// A null method throws here; a null URI is accepted but fails later, when execute builds
		// the HttpRequest.
		if (pServerMethod == null) {
			throw new RuntimeException("serverMethod can not be null");
		}
		mServerURI = pServerURI;
		mJsonRpcRequestEnvelope.method = pServerMethod;
	}
	
	/**
	 * Set params for called JsonRpc request.
	 * 
	 * @param pName
	 *            parameter key
	 * @param pValue
	 *            parameter value, almost a atomic type
	 */
	public void setParameter(String pName, Number pValue) {
		// A repeated name replaces the earlier value, since params is a HashMap.
		mJsonRpcRequestEnvelope.params.put(pName, pValue);
	}
	
	/**
	 * Performs remote method call.
	 * 
	 * @param pResultClass 
	 *            type of the result of a valid jsonrpc result (if finished without errors).
	 * @return A value of the result instance. Can be primitive, a string or an object. 
	 *         Can contain a similar array also.
	 * @exception
	 *           JSONException, IOException, NullPointerException
	 */
	public <T> T execute(Class<T> pResultClass) throws JsonRpcException, JSONException, IOException {
		// Casts to Type so both overloads share one implementation.
		return execute((Type) pResultClass);
	}
	
	/**
	 * Performs remote method call.
	 * 
	 * @param pType
	 *            type of the result of a valid jsonrpc result (if finished without errors)
	 *            in a generics (collection) environment.
	 * @return A value of the result instance. Can be primitive, a string or an object. 
	 *         Can contain a similar array also.
	 * @exception
	 *           JSONException, IOException, NullPointerException
	 */
	@SuppressWarnings("unchecked")
	public <T> T execute(Type pType) throws JsonRpcException, JSONException, IOException {
		try {
			try {
				HttpExecutor client = new HttpExecutor(mAllowNotTrustedServerCertificate, mConnectionTimeoutInMilis, mSocketTimeOutInMilis);
		    	HttpRequest request = new HttpRequest(mServerURI, mHttpMethod);
		    	// Assigned before serialisation, so each request carries a fresh id even when the
		    	// connector is reused.
		    	mJsonRpcRequestEnvelope.id = ++mId;
		    	ObjectMapper mapper;
		    	//escaping multibyte chars to utf-8 format
		    	CharacterEscapes escapes = new CharacterEscapes() {

					@Override
					public SerializableString getEscapeSequence(int ch) {
						// Every character Jackson asks about is turned into a one-char string and
						// replaced by what EscapeUtils.escape returns for it with the flag true.
						return new SerializedString( EscapeUtils.escape(Character.valueOf((char) ch).toString(),true) );
					}

					@Override
					public int[] getEscapeCodesForAscii() {
						return new int[0];
					}
				};
		    	// A new mapper is made on each call to carry these escapes, and the same mapper
		    	// also reads the response.
		    	mapper = new ObjectMapper(new JsonFactory().setCharacterEscapes(escapes));
		    	String jsonRpcRequest = mapper.writeValueAsString(mJsonRpcRequestEnvelope);
		    	DebugLog.debug("JsonRpc request: " + jsonRpcRequest);
		    	// The serialised JSON is the whole request body, sent with mHttpMethod, which is
		    	// POST by default.
		    	request.setEntity(new StringEntity(jsonRpcRequest));
		    	HttpResponse response = client.execute(request);
		    	TypeFactory typeFactory = TypeFactory.defaultInstance();
				JavaType envelopeType = typeFactory.constructType(pType);
				JsonRpcResponseEnvelope<?> responseEnvelope = null;
				// LoggerHolder must hold a logger before execute, because its result is used
				// directly here. When logging is on, the body is read as text first so it can be
				// both logged and parsed; otherwise Jackson parses straight from the stream.
				if (LoggerHolder.getLogger().isEnabled()) {
			    	String responseText = StreamUtils.readToString(response.getEntity().getContent(), "UTF-8");

			    	// Replacing line breaks with spaces keeps the logged response on one log line.
			    	DebugLog.debug("JsonRpc response: " + responseText.replace('\n', ' ').replace('\r', ' '));
			    	// The target is JsonRpcResponseEnvelope of pType; for example, a List<String>
			    	// type makes result deserialise as that list.
			    	responseEnvelope = mapper.readValue(responseText, typeFactory.constructParametricType(JsonRpcResponseEnvelope.class, envelopeType));
				} else {
					responseEnvelope = mapper.readValue(response.getEntity().getContent(), typeFactory.constructParametricType(JsonRpcResponseEnvelope.class, envelopeType));
				}
		    	if (responseEnvelope == null) {
		    		throw new JSONException ("JsonRPC result parsed as null");
		    	}
		    	if (responseEnvelope.error!= null) {
		    		// error is checked before result, so a reply that has both still throws.
		    		throw new JsonRpcException(responseEnvelope.error.message, responseEnvelope.error.code);
		    	}
		    	// A null result is returned as null for object types, but a primitive type such as
		    	// int.class throws, since null has no primitive value.
		    	if (responseEnvelope.result == null && envelopeType.isPrimitive()) {
		    		throw new JSONException("JsonRPC result field parsed as null");
		    	}
		    	
		    	// Unchecked cast: a mismatch with T shows up as a ClassCastException at the
		    	// caller's assignment.
		    	return (T) responseEnvelope.result;
		    	
			} catch (JsonParseException e) {
				// Jackson parse and mapping errors become JSONException carrying only the message,
				// so callers see one exception type for malformed replies.
				throw new JSONException(e.getMessage());
			} catch (JsonMappingException e) {
				throw new JSONException(e.getMessage());
			}
		} catch (Throwable t) {
			// Everything thrown above, including the checked IOException and JSONException, is
			// rethrown unchanged without wrapping.
			throw rethrow(t);
		}
	}

	/**
	 * Read only by execute, so a change applies from the next call.
	 */
	public void setAllowNotTrustedServerCertificate(boolean mAllowNotTrustedServerCertificate) {
		this.mAllowNotTrustedServerCertificate = mAllowNotTrustedServerCertificate;
	}

	public void setConnectionTimeoutInMilis(int mConnectionTimeout) {
		this.mConnectionTimeoutInMilis = mConnectionTimeout;
	}

	public void setSocketTimeOutInMilis(int mSocketTimeOutInMilis) {
		this.mSocketTimeOutInMilis = mSocketTimeOutInMilis;
	}

	// passes checked exceptions on without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
	    throw (T) t;
	}
}
