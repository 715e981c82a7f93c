/*
 * Immutable holder for a log text, which getLog returns.
 */
package com.jalrivio.ruskin.data.gen4;

public class InstrumentLog {
	private final String log;

	public InstrumentLog(final String log) {
		this.log = log;
	}

	public String getLog() {
		return log;
	}
}
