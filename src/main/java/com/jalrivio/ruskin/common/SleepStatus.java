package com.jalrivio.ruskin.common;

public enum SleepStatus {
	/**
	 * Instrument is sleeping
	 */
	SLEEPING,
	/**
	 * Instrument is not sleeping
	 */
	AWAKE,
	/**
	 * Not known whether the instrument is sleeping or not
	 */
	UNSURE;
}
