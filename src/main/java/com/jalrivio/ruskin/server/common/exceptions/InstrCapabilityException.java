package com.jalrivio.ruskin.server.common.exceptions;

/**
 * The exception for instrument capability failure 
 *
 */
public class InstrCapabilityException extends Exception {

	private static final long serialVersionUID = -815162012981203022L;
	private final String exceptionMessage;

	/**
	 * Constructor of the exception with predefined message 
	 * 		"Instrument capability exception"
	 */
	public InstrCapabilityException() {
		super("Instrument capability exception");
		exceptionMessage = "unknown";
	}
	
	/**
	 * Constructor of the exception
	 * @param msg - A text describing the cause of the exception
	 */	
	public InstrCapabilityException(String msg) {
		super(msg);
		exceptionMessage = msg;
	}
	
	/**
	 * Gets the text describing the cause of the exception
	 * @return A text describing the cause of the exception
	 */
	public String getError() {
		return exceptionMessage;
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		return exceptionMessage;
	}
}
