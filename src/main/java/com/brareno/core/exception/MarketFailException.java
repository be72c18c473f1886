/*
 * An SDK exception that keeps only the ErrorCode's numeric code as resultCode, with its name as
 * the message.
 */
package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

public class MarketFailException extends PPException {
	public final Integer resultCode;

	public MarketFailException(final ErrorCode errorCode) {
		super(errorCode.name());
		this.resultCode = errorCode.code;
	}
}
