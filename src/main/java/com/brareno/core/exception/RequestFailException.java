package com.brareno.core.exception;

/**
 * A request that failed before an API answer was read; the message is the cause's message.
 */
public class RequestFailException extends PPException {
	public RequestFailException(final Exception cause) {
		super(cause.getMessage());
		initCause(cause);
	}
}
