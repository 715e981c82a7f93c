/*
 * Stand-in for the maker's MSP43x flashing library (com.jalrivio.msp43xflash), which can't be
 * had: only the members Ruskin calls.
 */
package com.jalrivio.msp43xflash.tibsl430;

/**
 * The bootloader refused a command or answered it wrongly.
 */
public class BslCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public BslCommandException(String message, int code) {
		super(message + " (BSL answer 0x" + Integer.toHexString(code) + ")");
		this.code = code;
	}

	/**
	 * @return the bootloader's message code
	 */
	public int getCode() {
		return code;
	}
}
