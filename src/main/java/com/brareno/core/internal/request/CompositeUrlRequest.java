package com.brareno.core.internal.request;

import java.util.Map;

/**
 * A request that builds its own parameters instead of having them appended to the query.
 */
public abstract class CompositeUrlRequest<R, Response> implements UrlRequest<R, Response> {
	public abstract void makeCompositeReqParam(Map<String, ? super Object> reqParams);
}
