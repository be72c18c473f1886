/*
 * The SDK's base checked exception; it carries only a message.
 */
package com.brareno.core.exception;

public class PPException extends Exception {
	public PPException(final String message) {
		super(message);
	}
}
