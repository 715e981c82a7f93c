/*
 * Instrument exception whose severity label marks an error as fatal.
 */
package com.jalrivio.ruskin.common.exceptions;

public class RBRFatalException extends RBRInstrumentException {

	private static final long serialVersionUID = 6886602398971446502L;

	public RBRFatalException(final String message) {
		super(message);
	}

	/**
	 * The label is fixed and does not depend on the message.
	 */
	@Override
	public String getSeverity() {
		return "Fatal error";
	}

}
