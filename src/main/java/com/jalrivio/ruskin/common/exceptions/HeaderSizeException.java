package com.jalrivio.ruskin.common.exceptions;

/**
 * <p>
 * The {@code HeaderSizeException} should be used to denote parsing errors
 * caused by an unexpected header size value.
 * </p>
 */
public class HeaderSizeException extends ParseException {

	public HeaderSizeException(final String msg) {
		// Being a ParseException, this is handled together with the other parse errors.
		super(msg);
	}
}
