/*
 * Enum of sampling modes, each tied to a table name. A mode's table is its lowercased constant
 * name unless its constructor argument gives another one. stringToMode turns text back into a mode
 * and falls back to UNKNOWN.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import java.util.Locale;

public enum SamplingMode {
	CONTINUOUS,
	AVERAGE,
	BURST,
	TIDE,
	WAVE,
	REGIMES,
	FETCHING,
	DDSAMPLING("directional"), // Directional sampling
	UNKNOWN("continuous");

	/**
	 * Compares the text with each constant's name, ignoring case, so "burst" or "Burst" gives
	 * BURST. Null, or any text that matches no name, gives UNKNOWN. That includes "directional",
	 * because it is only a table name.
	 */
	public static SamplingMode stringToMode(String _mode) {
		for (SamplingMode mode : SamplingMode.values()) {
			if (mode.toString().equalsIgnoreCase(_mode)) {
				return mode;
			}
		}
		return UNKNOWN;
	}

	private final String table;

	SamplingMode() {
		this(null);
	}

	SamplingMode(String table) {
		// Locale.ENGLISH keeps the lowercasing the same under any default locale; in Turkish, for
		// example, "I" would lowercase to a dotless i.
		this.table = (table == null) ? name().toLowerCase(Locale.ENGLISH)
									 : table ;
	}

	public String getTable() { return table; }

}
