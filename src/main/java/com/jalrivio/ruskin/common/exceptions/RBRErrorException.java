/*
 * Instrument exception whose severity label marks an ordinary, non-fatal error.
 */
package com.jalrivio.ruskin.common.exceptions;

public class RBRErrorException extends RBRInstrumentException {

	private static final long serialVersionUID = 6886602398971446502L;

	public RBRErrorException(final String message) {
		super(message);
	}

	/**
	 * OperatorStoppedException extends this class and inherits this label.
	 */
	@Override
	public String getSeverity() {
		return "Normal error";
	}

}
