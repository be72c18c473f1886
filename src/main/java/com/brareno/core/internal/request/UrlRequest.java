package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

/**
 * One API call: where it goes, how it is sent, and how its raw Response becomes the result R.
 */
public interface UrlRequest<R, Response> {
	R handleResponse(Response response) throws Exception;

	String getRawUrl();

	RequestScheme getScheme();

	HttpMethod getMethod();

	ApiAuthType getAuthType();

	PPHandler<Response> getRequestHandler();

	boolean isExternalRequest();

	boolean isStaticRequest();
}
