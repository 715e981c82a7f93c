/*
 * Stand-in for the maker's STM32 flashing library (com.jalrivio.stm32flash), which can't be
 * had: only the members Ruskin calls.
 */
package com.jalrivio.stm32flash;

import java.util.Optional;

/**
 * Facts about this flashing library.
 */
public final class ApplicationProperties {

	/** The version of this stand-in. */
	private static final String VERSION = "1.0.0-standin";

	private ApplicationProperties() {
	}

	public static Optional<String> getVersion() {
		return Optional.of(VERSION);
	}
}
