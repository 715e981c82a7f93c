package com.jalrivio.ruskin.common.exceptions;

/**
 * <p>
 * The {@code CRCException} should be thrown when a CRC value is different
 * than what is expected.
 * </p>
 * 
 */
public class CRCException extends ParseException {

	public CRCException(final String message) {
		// A CRC mismatch is a ParseException, so handlers for parse errors also catch it.
		super(message);
	}
}
