/*
 * Stand-in for the maker's STM32 flashing library (com.jalrivio.stm32flash), which can't be had:
 * only the members Ruskin calls.
 */
package com.jalrivio.stm32flash.bsl;

/**
 * A bootloader command failed.
 */
public class BslCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	private final BslError error;

	public BslCommandException(String message, BslError error) {
		super(message);
		this.error = error;
	}

	public BslError getError() {
		return error;
	}
}
