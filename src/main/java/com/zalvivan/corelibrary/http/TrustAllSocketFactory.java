/*
 * An SSL socket factory whose TLS context uses a trust manager that forwards every check to the
 * platform's default X509 trust manager. Layered sockets are checked against the host name
 * verifier set on it, which HttpExecutor sets to strict. HttpExecutor registers it for https when
 * allowNotTrustedServerCertificate is true.
 */
package com.zalvivan.corelibrary.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

class TrustAllSocketFactory extends SSLSocketFactory {
	/**
	 * Runs after the super call and before the rest of the constructor body; a
	 * NoSuchAlgorithmException thrown here is why the constructor declares it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");
	
	public TrustAllSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		super((KeyStore)null);
		// certificates are checked by the platform's trust store
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore)null);
		// Takes the first trust manager the factory returns and casts it, assuming it is an X509
		// one.
		final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				systemTrustManager.checkClientTrusted(chain, authType);
			}
			
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				systemTrustManager.checkServerTrusted(chain, authType);
			}
			
			public X509Certificate[] getAcceptedIssuers() {
				return systemTrustManager.getAcceptedIssuers();
			}
		} }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// A host that does not match the certificate makes verify throw, so the socket is never
		// returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Unconnected sockets come from the same context, so the same certificate checks apply
		// when they connect.
		return sslContext.getSocketFactory().createSocket();
	}
}
