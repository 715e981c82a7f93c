/*
 * Adds no state of its own to InstrumentError; it only forwards its constructor arguments.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

public class InstrCommConfigurationException extends InstrumentError {

	private static final long serialVersionUID = -8955552469811522680L;

	/**
	 * Instantiates a new instr comm configuration exception.
	 */
	public InstrCommConfigurationException(String code, int exceptionCode, String message) {
		// The int argument becomes the error ID that getExceptionCode later returns.
		super(code, exceptionCode, message);		
	}

}
