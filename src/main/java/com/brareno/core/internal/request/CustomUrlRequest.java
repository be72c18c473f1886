package com.brareno.core.internal.request;

import com.brareno.core.exception.PPException;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.PPLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A GET to an API path whose answer is a JSON object. Null header values are sent empty.
 */
public class CustomUrlRequest implements UrlRequest<JsonObject, String> {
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

	@Override
	public PPHandler<String> getRequestHandler() {
		return new PPHandler<String>() {
			@Override
			public String sendAndRecv(final HttpURLConnection con, final Map<String, Object> httpHeader) throws Throwable {
				con.setRequestMethod(getMethod().name());
				for (final Map.Entry<String, Object> header : httpHeader.entrySet()) {
					final Object value = header.getValue();
					con.setRequestProperty(header.getKey(), value == null ? "" : value.toString());
				}
				final int code = con.getResponseCode();
				PPLog.d("pplus_network", "response code:" + code + " url:" + con.getURL());
				if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
					throw new PPException("http bad request! response code: " + code);
				}
				try (final InputStream is = con.getInputStream(); final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					final byte[] buffer = new byte[1024];
					int length;
					while ((length = is.read(buffer)) != -1) {
						baos.write(buffer, 0, length);
					}
					return new String(baos.toByteArray(), StandardCharsets.UTF_8);
				}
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
