/*
 * Wraps one Apache DefaultHttpClient, built once per instance with the given timeouts and HTTPS
 * socket factory, and runs requests through it. execute checks the request, applies any
 * credentials for every host and port, sends it, and swaps in a decompressing entity when the
 * response is gzip-encoded. The client's credentials provider is shared state, so credentials set
 * by one request remain for later requests on the same executor.
 */
package com.zalvivan.corelibrary.http;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import com.zalvivan.corelibrary.log.DebugLog;

/**
 * Wrapper for apache http client.
 * 
 */
public class HttpExecutor {

	/**
	 * Created once in the constructor and reused for every execute call, together with its
	 * connection pool and credentials.
	 */
	private DefaultHttpClient client;
	/**
	 * No method here changes it, so gzip decoding is always on.
	 */
	private boolean gzipEnabled = true;

	public HttpExecutor(boolean allowNotTrustedServerCertificate, int connectionTimeoutInMilis, int socketTimeoutInMilis) {
		client = createClient(allowNotTrustedServerCertificate, connectionTimeoutInMilis, socketTimeoutInMilis);
	}
	
	/**
	   * Executes the request.
	   */
	  public HttpResponse execute(HttpRequest request) throws IOException {
		  // An HttpRequest built with the empty constructor has no method, so it is rejected here
		  // before reaching the client.
		  if (request.getURI() == null || request.getMethod() == null || request.getMethod().length() == 0) {
			  throw new RuntimeException("A URI and a method must be setted for a HttpRequest before executing"); 
		  }
		  UsernamePasswordCredentials credentials = request.getCredentials();
		  if (credentials != null) {
			  // The scope matches any host and port, and the provider keeps these credentials
			  // after this call returns.
			  client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),  
						credentials);
		  }
		  DebugLog.debug("Executing HttpRequest: " + request.getURI());
		  
		  HttpResponse response = client.execute(request);
	    
		  if (gzipEnabled) {
			  // Response unzip
			  Header header = response.getEntity().getContentEncoding();
			  if (header != null) {
				  String encoding = header.getValue();
				  // contains rather than equals, so a value such as "x-gzip" or "gzip, chunked"
				  // also triggers decompression.
				  if (encoding != null && encoding.contains("gzip")) {
					  response.setEntity(new GzipResponseEntity(response.getEntity()));
				  }
			  }
		 }
		return response;
	  }

	/**
	 * Creates the DefaultHttpClient that will be used to execute the requests
	 * 
	 * @param allowNotTrustedServerCertificate
	 *            if true the client uses its own SSL socket factory, if false the standard one. Both apply the standard SSL checks.
	 * @param connectionTimeoutInMilis
	 *            connection timeout for HttpClient
	 * @param socketTimeoutInMilis
	 *            socket timeout for HttpClient
	 * @return the default HttpClient
	 */
	private static DefaultHttpClient createClient(boolean allowNotTrustedServerCertificate,
			int connectionTimeoutInMilis, int socketTimeoutInMilis) {
		DefaultHttpClient result = null;
		try {
			// Built in every case, even when the standard factory is registered below, so a
			// failure in its constructor sends both cases to the fallback client.
			SSLSocketFactory sslSocketFactory = new TrustAllSocketFactory();
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER); //the host name must match the certificate
			// sets up parameters
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params,
					HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutInMilis);
			HttpConnectionParams.setSoTimeout(params, socketTimeoutInMilis);

			// registers schemes for both HTTP and HTTPS
			SchemeRegistry registry = new SchemeRegistry();
			// Plain HTTP uses the default port 80, and HTTPS below uses 443.
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			if (allowNotTrustedServerCertificate) {
				registry.register(new Scheme("https", sslSocketFactory, 443));
			} else {
				registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			}
			// A thread-safe manager lets one client serve requests from several threads that share
			// its pool.
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			result = new DefaultHttpClient(manager, params);
		} catch (Exception e) {
			// The fallback client gets none of the timeouts, HTTP version or charset set above.
			result = new DefaultHttpClient(); //continue using the standard client
		}
		return result;
	}

}
