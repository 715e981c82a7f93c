package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Parent exception class for instrument communication exceptions
 *
 */
public class InstrCommException extends Exception {

	private static final long serialVersionUID = -815162012981203022L;
	private final String exceptionMessage;
	private final String code;
	
	/**
	 * Constructor to instantiate an instance of an instrument communication exception with an empty code
	 * @param msg - the description of the error
	 */
	public InstrCommException(String msg) {
		this("", msg);
	}
	
	/**
	 * Constructor to instantiate an instance of an instrument communication exception with code
	 * @param code - the Ruskin exception code
	 * @param msg - the description of the error
	 */
	public InstrCommException(String code,String msg) {
		super(msg);
		exceptionMessage = msg;
		this.code = code;
	}	
	
	/**
	 * Gets the code of the instrument communication exception
	 * @return - the code
	 */
	public String getCode() {
		return code;
	}
	
	/**
	 * Gets the error of the exception
	 * @return A string describing the error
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
