package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Exception thrown when the instrument returned a busy signal to the command sent to it.
 */
public class InstrCommBusyException extends InstrCommException {

	private static final long serialVersionUID = -3538150510715919046L;

	/**
	 * Distinguished from other communication failures only by type; the code is always empty.
	 */
	public InstrCommBusyException(String string) {
		super(string);
	}
}
