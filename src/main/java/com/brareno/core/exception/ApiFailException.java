/*
 * An SDK exception that carries an ErrorCode; its message is that code's enum name.
 */
package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

public class ApiFailException extends PPException {
	public final ErrorCode errorCode;

	public ApiFailException(final ErrorCode errorCode) {
		super(errorCode.name());
		this.errorCode = errorCode;
	}
}
