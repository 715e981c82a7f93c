/*
 * Parses a two-level state: only "low", in any case, gives LOW; anything else gives HIGH.
 */
package com.jalrivio.ruskin.data.logger2.revg;

public enum ActiveState {
	HIGH,
	LOW;

	public static ActiveState getState(String stateString) {
		return "low".equalsIgnoreCase(stateString) ? LOW : HIGH;
	}
}
