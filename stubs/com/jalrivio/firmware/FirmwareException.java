/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware;

/**
 * Raised when a firmware version, image or description can't be read or used.
 */
public class FirmwareException extends Exception {

	private static final long serialVersionUID = 1L;

	public FirmwareException(String message) {
		super(message);
	}

	public FirmwareException(String message, Throwable cause) {
		super(message, cause);
	}

	public FirmwareException(Throwable cause) {
		super(cause);
	}
}
