/*
 * Decompresses a gzip-encoded response body as it is read, by wrapping the original entity;
 * HttpExecutor installs it when the response's Content-Encoding mentions gzip.
 */
package com.zalvivan.corelibrary.http;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Through GZIP compatible content entity
 *
 */
class GzipResponseEntity extends HttpEntityWrapper {
	
	public GzipResponseEntity(HttpEntity wrappedEntity) {
		super(wrappedEntity);
	}
	@Override
	public InputStream getContent() {
		try {
			InputStream wrappedInputStream = wrappedEntity.getContent();
			// The GZIPInputStream constructor reads the gzip header at once, so a bad header fails
			// here, and rethrow lets that IOException escape undeclared.
			return new GZIPInputStream(wrappedInputStream);
		} catch (Throwable t) {
			throw rethrow(t); 
		}
	}
	
	@Override
	public long getContentLength() {
		// -1 means unknown length, because the decompressed size differs from the wrapped
		// entity's.
		return -1;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
	    throw (T) t;
	}
}
