package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Exception thrown when the instrument returns an unknown command error to the command the server sent to it.
 */
public class InstrCommUnknownCommandException extends InstrCommException {

	private static final long serialVersionUID = -8379310332518865193L;

	/**
	 * Only the message is kept, with an empty code.
	 */
	public InstrCommUnknownCommandException(String string) {
		super(string);
	}

}
