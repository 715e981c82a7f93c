/*
 * Stand-in for the maker's STM32 flashing library (com.jalrivio.stm32flash), which can't be had:
 * only the members Ruskin calls.
 */
package com.jalrivio.stm32flash.bsl.flash;

/**
 * What was written reads back differently.
 */
public class VerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public VerificationException(String message) {
		super(message);
	}
}
