package com.jalrivio.ruskin.common.exceptions;

/**
 * <p>
 * The {@code OperatorStoppedException} should be thrown every time a user action
 * caused the interruption of a program task like a download, an upload of a
 * configuration to a logger or the execution of a template editor a call;
 * generally the user stopped execution using a key sequence (CTRL-C on a unix
 * system).
 * </p>
 */
public class OperatorStoppedException extends RBRErrorException {

	/**
	 * Inherits getSeverity from RBRErrorException, so it reports "Normal error".
	 */
	private static final long serialVersionUID = 1L;

	public OperatorStoppedException(final String message) {
		// As an RBRErrorException, a stop by the user is handled like a normal error.
		super(message);
	}
}
