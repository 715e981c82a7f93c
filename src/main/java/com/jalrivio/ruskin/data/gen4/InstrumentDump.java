/*
 * Wraps a dump text, which toString returns unchanged.
 */
package com.jalrivio.ruskin.data.gen4;

public class InstrumentDump {

	private final String dump;

	public InstrumentDump(final String dump) {
		this.dump = dump;
	}

	@Override
	public String toString() {
		return dump;
	}
}
