package com.jalrivio.ruskin.common.exceptions;

/**
 * <p>
 * The {@code UserCancelOperationException} should be thrown every time the user
 * requests to cancel an operation.
 * </p>
 */
public class UserCancelOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserCancelOperationException(final String message) {
		// A checked exception outside the RBRInstrumentException family, so handlers for that
		// family do not catch it.
		super(message);
	}
}
