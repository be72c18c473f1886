package com.brareno.core.internal.request;

/**
 * A request whose raw URL is used as it is (RequestProcessor adds no host, path variables or query).
 */
public abstract class UrlFileGetRequest<R, Response> implements UrlRequest<R, Response> {
}
