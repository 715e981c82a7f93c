package com.jalrivio.ruskin.server.portio;

/**
 * Thrown when no serial port of the requested name is present on the system.
 */
public class SerialPortNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller has to handle a missing port.
	 */
	public SerialPortNotFoundException(String message) {
		super(message);
	}

	public SerialPortNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
