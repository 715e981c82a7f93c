package com.jalrivio.ruskin.server.portio;

/**
 * Thrown when a serial port is present but cannot be opened, usually because another program
 * already holds it.
 */
public class SerialPortInUseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * openUnderlyingPort wraps this in an IOException and keeps it as the cause.
	 */
	public SerialPortInUseException(String message) {
		super(message);
	}

	public SerialPortInUseException(String message, Throwable cause) {
		super(message, cause);
	}
}
