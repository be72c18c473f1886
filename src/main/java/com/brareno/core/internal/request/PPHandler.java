/*
 * Sends a request over an open connection with headers and returns its answer.
 */
package com.brareno.core.internal.request;

import java.net.HttpURLConnection;
import java.util.Map;

public interface PPHandler<T> {
	T sendAndRecv(HttpURLConnection con, Map<String, Object> httpHeader) throws Throwable;
}
