/*
 * A request's authentication: APP_AUTH for login and conflict, TOKEN_AUTH for member calls.
 */
package com.brareno.core.internal.request.dto;

public enum ApiAuthType {
	APP_AUTH, TOKEN_AUTH
}
