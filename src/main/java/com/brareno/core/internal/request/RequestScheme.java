/*
 * The schemes a request can use: HTTP or HTTPS.
 */
package com.brareno.core.internal.request;

public enum RequestScheme {
	HTTP, HTTPS
}
