package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/**
 * An error sent back by the device.
 */
public class InstrumentError extends InstrCommException {

	/**
	 * This value is also used by InstrCommParameterException and InstrumentWarning.
	 */
	private static final long serialVersionUID = 647082385561353065L;
	
	/** The error id. */
	int errorID;
	

	/**
	 * This exception is thrown when the logger returns an error.
	 * @param message The message associated with the error.
	 */	
	public InstrumentError(String exceptionCode, int errorID, String message) {
		// The string code goes to the base exception; the numeric ID is kept here.
		super(exceptionCode, message);
		this.errorID = errorID;

	}
	
	/**
	 * Gets the exception code. 
	 *
	 * @return the exception code
	 */
	public int getExceptionCode() {
		// Despite the name, this returns the numeric error ID, not the string code passed to the
		// constructor.
		return errorID;
	}
}
