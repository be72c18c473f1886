/*
 * Describes an HTTPS GET for a static resource whose raw URL becomes the path and whose body
 * arrives as bytes from StaticRequestHandler; handleResponse parses those bytes with Gson into the
 * given Type.
 */
package com.brareno.core.internal.request;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Util;

import java.lang.reflect.Type;

public class StaticJsonUrlRequest<T> implements UrlRequest<T, byte[]> {
	final String url;
	final Type type;

	public StaticJsonUrlRequest(final String url, final Type type) {
		this.url = url;
		this.type = type;
	}

	@Override
	public T handleResponse(final byte[] body) throws Exception {
		// URLs containing "config/android" first go through Util.getAes256Decode with the
		// configured appSecret; other bodies become a String using the platform default charset.
		if(url.contains("config/android")) {
			final String responseData = Util.getAes256Decode(body, PPCore.getInstance().getConfig().appSecret);
			return Util.getGson().fromJson(responseData,type);
		} else {
			return Util.getGson().fromJson(new String(body),type);
		}
	}

	@Override
	public String getRawUrl() {
		return url;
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
	public ApiAuthType getAuthType(){
		// A null auth type makes execV2 add neither the app id nor any auth header.
		return null;
	}

	@Override
	public PPHandler<byte[]> getRequestHandler() {
		return new StaticRequestHandler();
	}
	
	@Override
	public boolean isExternalRequest() {
		return false;
	}

	@Override
	public boolean isStaticRequest() {
		return true;
	}
}
