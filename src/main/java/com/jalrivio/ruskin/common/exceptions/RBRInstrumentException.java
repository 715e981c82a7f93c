/*
 * Checked, abstract base for instrument exceptions, each carrying a message and a severity label
 * defined by its subclass.
 */
package com.jalrivio.ruskin.common.exceptions;

public abstract class RBRInstrumentException extends Exception {

	private static final long serialVersionUID = 1L;

	protected RBRInstrumentException(final String message) {
		super(message);
	}

	public abstract String getSeverity();

}
