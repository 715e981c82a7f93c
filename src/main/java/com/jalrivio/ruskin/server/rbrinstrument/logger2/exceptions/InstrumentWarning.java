package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/**
 * A warning sent back by the device.
 */
public class InstrumentWarning extends InstrCommException {

	private static final long serialVersionUID = 647082385561353065L;
	
	/** The warning code. */
	String warningCode;

	/**
	 * This exception is thrown when the logger returns a warning.
	 * @param message The message associated with the warning.
	 */
	public InstrumentWarning(String warningCode, String message) {
		// Only the message goes to the base exception; the warning code is kept solely in this
		// class.
		super(message);
		this.warningCode = warningCode;
	}
	
	public String getWarningCode() {
		return warningCode;
	}

}
