/*
 * A request whose HTTP method is a plain string and whose final URI is the base URI with params
 * appended as a query string. setURI rebuilds the URI handed to the base class on each call.
 */
package com.zalvivan.corelibrary.http;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Request class
 * 
 */
public class HttpRequest extends HttpEntityEnclosingRequestBase {

	private String method;
	private URI uri;
	private UsernamePasswordCredentials credentials;
	/**
	 * Read only when setURI runs, so later changes have no effect until setURI is called again.
	 */
	List<NameValuePair> params;

	/**
	 * Empty constructor.
	 * <p/>
	 * URI can be set later with {@link #setURI}.
	 */
	public HttpRequest() {
		super();
	}

	/**
	 * Default HttpRequest
	 *
	 * @param uri
	 *            the request URI
	 * @param method
	 *            the http method name
	 */
	public HttpRequest(URI uri, String method) {
		super();
		this.uri = uri;
		this.method = method;
		setURI(this.uri);
	}

	@Override
	public void setURI(URI uri) {
		this.uri = uri;
		buildUri();
	}

	public String getMethod() {
		return method;
	}

	private void buildUri() {
		StringBuilder builder = new StringBuilder(uri.toString());
		if (params != null && params.size() > 0) {
			boolean first = true;
			for (NameValuePair pair : params) {
				if (first) {
					builder.append('?');
					first = false;
				} else {
					builder.append('&');
				}
				builder.append(pair.getName()).append('=').append(pair.getValue());
			}
		}

		super.setURI(URI.create(builder.toString()));
	}

	public UsernamePasswordCredentials getCredentials() {
		return credentials;
	}
}
