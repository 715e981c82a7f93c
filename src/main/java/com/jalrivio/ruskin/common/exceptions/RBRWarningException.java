/*
 * Instrument exception reported with a warning severity rather than an error.
 */
package com.jalrivio.ruskin.common.exceptions;

public class RBRWarningException extends RBRInstrumentException {

	private static final long serialVersionUID = 6886602398971446502L;

	public RBRWarningException(final String message) {
		super(message);
	}

	/**
	 * The label is constant and not derived from the message.
	 */
	@Override
	public String getSeverity() {
		return "Warning";
	}

}
