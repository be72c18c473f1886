/*
 * One shared client that opens an HttpURLConnection for a Uri and hands it, with the headers, to
 * the request's handler. The connection is disconnected in finally, whether the handler returns or
 * throws.
 */
package com.brareno.core.internal.request;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens the connection; the request's handler sends it and reads the answer.
 */
public class PPHttpClient {
	private static final PPHttpClient client = new PPHttpClient();

	public static PPHttpClient getClient() {
		return client;
	}

	public <T> T execute(final Uri uri, final Map<String, Object> headers, final Map<String, Object> params, final PPHandler<T> handler) throws Throwable {
		final HttpURLConnection con = (HttpURLConnection) new URL(uri.toString()).openConnection();
		try {
			return handler.sendAndRecv(con, headers);
		} finally {
			con.disconnect();
		}
	}
}
