/*
 * Limits work to a fixed number of units per time window: incrementAndCheck counts each call and
 * returns false once the count passes the limit, until the window expires.
 */
package com.jalrivio.ruskin.common;

public class PeriodLimiter {
	private int workProcessed = 0;
	private long lastResetTime = TimeUtils.getCurrentTimeInMilli();

	private int maxWorkPerInterval = 1;

	// default 1 second
	private long resetIntervalMillis = 1000L;

	public PeriodLimiter(int workPerPeriod, long timeResetPeriod) {
		this.maxWorkPerInterval = workPerPeriod;
		this.resetIntervalMillis = timeResetPeriod;
	}

	public boolean incrementAndCheck() {

		long currentTime = TimeUtils.getCurrentTimeInMilli();
		// Rejected calls still count. With (3, 1000), a fourth call within the window returns
		// false.
		if (currentTime - lastResetTime >= resetIntervalMillis) {
			this.workProcessed = 0;
			this.lastResetTime = currentTime;
		}

		this.workProcessed += 1;

		return this.workProcessed <= maxWorkPerInterval;

	}
}
