package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Exception to throw when arguments passed to a method are invalid
 *
 */
public class RBRIllegalArgumentException extends Exception {

	private static final long serialVersionUID = 7703881695823680460L;

	/**
	 * Uses the literal message "unknown" when no detail is given.
	 */
	public RBRIllegalArgumentException() {
		super("unknown");
	}
	
	public RBRIllegalArgumentException(String str) {
		super(str);
	}
}
