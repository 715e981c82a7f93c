/*
 * Passes a text code, numeric error ID and message unchanged to InstrumentError, which keeps the
 * ID.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

public class InstrCommCommandException extends InstrumentError {

	private static final long serialVersionUID = -7602918182697870554L;

	public InstrCommCommandException(String exceptionCode, int errorID, String message) {
		super(exceptionCode, errorID, message);		
	}
}
