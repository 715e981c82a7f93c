/*
 * Three sleep levels, matched against exact lowercase names; anything else, such as "LOW" or null,
 * falls back to TRISTATE.
 */
package com.jalrivio.ruskin.data.logger2.revg;

import java.util.Locale;

public enum SleepState {
	HIGH,
	LOW,
	TRISTATE;

	public static SleepState getState(String stateString) {
		for (SleepState s : SleepState.values()) {
			if (s.name().toLowerCase(Locale.ROOT).equals(stateString)) {
				return s;
			}
		}
		return TRISTATE;
	}
}
