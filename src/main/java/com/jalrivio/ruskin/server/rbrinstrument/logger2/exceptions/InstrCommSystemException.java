/*
 * Forwards a text code, numeric error ID and message unchanged to InstrumentError, adding nothing
 * else.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

public class InstrCommSystemException extends InstrumentError {

	private static final long serialVersionUID = 6588007207466101044L;

	public InstrCommSystemException(String exceptionCode, int errorID, String message) {
		super(exceptionCode, errorID, message);		
	}
}
