/*
 * Stand-in for the maker's STM32 flashing library (com.jalrivio.stm32flash), which can't be had:
 * only the members Ruskin calls.
 */
package com.jalrivio.stm32flash.bsl;

/**
 * How a bootloader command failed.
 */
public enum BslError {
	/** The bootloader refused the command (NACK). */
	REFUSED(false),
	/** The bootloader answered something else than ACK or NACK. */
	UNEXPECTED_ANSWER(false),
	/** The bootloader did not answer: it is not running, and only a power cycle starts it again. */
	NO_ANSWER(true);

	private final boolean systemFailure;

	BslError(boolean systemFailure) {
		this.systemFailure = systemFailure;
	}

	/**
	 * @return whether the device must be restarted before it can be flashed
	 */
	public boolean isSystemFailure() {
		return systemFailure;
	}
}
