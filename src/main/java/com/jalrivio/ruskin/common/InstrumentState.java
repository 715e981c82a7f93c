package com.jalrivio.ruskin.common;

import org.eclipse.swt.graphics.RGB;

public interface InstrumentState {
	/**
	 * @return true if disabled (not to be confused with sleeping etc
	 */
	boolean isDisabled();

	RGB getColorIndicator();

	String getEnglishMessage();

	/**
	 * Empty by default; implementers that have no logger text need not override.
	 */
	default String getLoggerString() {
		return "";
	}

	String getMessage();

	/**
	 * Enabled and not stopped
	 */
	boolean isEnabled();

	default boolean isErasing() {
		return false;
	}

	default boolean isGated() {
		return false;
	}

	/**
	 * Logging or streaming. Not basic or in error
	 * 
	 * @return true if logging in progress
	 */
	boolean isLogging();

	boolean isPaused();

	/**
	 * @return true if polling
	 */
	default boolean isPolling() {
		return false;
	}

	/**
	 * @return true if streaming
	 */
	default boolean isStreaming() {
		return false;
	}

	/**
	 * False by default, so only implementers that can be unknown report it.
	 */
	default boolean isUnknown() {
		return false;
	}

}
