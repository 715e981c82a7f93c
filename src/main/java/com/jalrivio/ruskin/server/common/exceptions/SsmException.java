package com.jalrivio.ruskin.server.common.exceptions;

public class SsmException extends Exception {

	private static final long serialVersionUID = -6171521161465108764L;

	private final String message;
	
	public SsmException(final String msg) {
		super(msg);
		message = msg;
	}
	
	/**
	 * The cause is kept by Throwable, but toString and getError show only msg.
	 */
	public SsmException(final String msg, final Exception cause) {
		super(msg, cause);
		message = msg;
	}
	
	/**
	 * Gets the error of the exception
	 * @return A string describing the error
	 */
	public String getError() {
		return message;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		return message;
	}
}
