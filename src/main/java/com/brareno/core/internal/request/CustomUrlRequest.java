/*
 * Describes an HTTPS GET to an API path with a chosen auth type, and how its answer is sent, read
 * and parsed. Its handler copies each header onto the connection, then leaves sending and reading
 * to StaticRequestHandler and decodes the bytes as UTF-8. handleResponse parses that text and
 * throws if it is not a JSON object.
 */
package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A GET to an API path whose answer is a JSON object. Null header values are sent empty.
 */
public class CustomUrlRequest implements UrlRequest<JsonObject, String> {
	/**
	 * A path such as /auth/login/platform, as PPCore passes it.
	 */
	private final String rawUrl;
	private final ApiAuthType authType;

	public CustomUrlRequest(final String rawUrl, final ApiAuthType authType) {
		this.rawUrl = rawUrl;
		this.authType = authType;
	}

	@Override
	public JsonObject handleResponse(final String body) throws Exception {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	@Override
	public String getRawUrl() {
		return rawUrl;
	}

	@Override
	public RequestScheme getScheme() {
		return RequestScheme.HTTPS;
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public ApiAuthType getAuthType() {
		return authType;
	}

	/**
	 * Sets the headers, then sends and reads as a static request does, as UTF-8 text.
	 */
	@Override
	public PPHandler<String> getRequestHandler() {
		return new PPHandler<String>() {
			@Override
			public String sendAndRecv(final HttpURLConnection con, final Map<String, Object> httpHeader) throws Throwable {
				for (final Map.Entry<String, Object> header : httpHeader.entrySet()) {
					final Object value = header.getValue();
					// A null header value is sent as an empty string rather than being skipped.
					con.setRequestProperty(header.getKey(), value == null ? "" : value.toString());
				}
				// The headers are set on the connection before StaticRequestHandler runs, and the
				// same map is passed on to it.
				return new String(new StaticRequestHandler().sendAndRecv(con, httpHeader), StandardCharsets.UTF_8);
			}
		};
	}

	@Override
	public boolean isExternalRequest() {
		return false;
	}

	@Override
	public boolean isStaticRequest() {
		return false;
	}
}
