/*
 * Carries a text code, numeric error ID and message, all handed unchanged to InstrumentError.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

public class InstrCommMemoryException extends InstrumentError {

	private static final long serialVersionUID = -6775013548046201680L;

	public InstrCommMemoryException(String exceptionCode, int errorID, String message) {
		super(exceptionCode, errorID, message);		
	}
}
