/*
 * Adds no state to InstrumentError; the constructor forwards the text code, numeric error ID and
 * message unchanged.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

public class InstrCommParameterException extends InstrumentError {

	private static final long serialVersionUID = 647082385561353065L;

	public InstrCommParameterException(String exceptionCode, int errorID, String message) {
		super(exceptionCode, errorID, message);		
	}
}
