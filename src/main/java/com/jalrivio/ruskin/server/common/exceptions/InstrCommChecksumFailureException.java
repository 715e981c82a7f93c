package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Exception thrown when checksum computed by the server does not match the checksum received from the instrument.
 */
public class InstrCommChecksumFailureException extends InstrCommException {

	private static final long serialVersionUID = 3704505734801184687L;

	/**
	 * Carries the text only; the code stays empty because the one-argument parent constructor is
	 * used.
	 */
	public InstrCommChecksumFailureException(String string) {
		super(string);
	}

}
