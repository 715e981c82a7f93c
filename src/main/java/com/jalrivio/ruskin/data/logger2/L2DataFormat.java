/*
 * Names the logger's data storage formats and parses them from text without regard to case;
 * RAWBIN00 and CALBIN00 count as storage enabled, and NONE does not.
 */
package com.jalrivio.ruskin.data.logger2;

import java.util.Locale;

public enum L2DataFormat {
	RAWBIN00, CALBIN00, NONE;
	/**
	 * A string that matches no name falls back to RAWBIN00, not NONE; a null string throws when
	 * lowercased.
	 */
	public static L2DataFormat stringToL2DataFormat(final String string) {
		for (final L2DataFormat format : values()) {
			if (string.toLowerCase(Locale.ROOT).equals(format.toString().toLowerCase(Locale.ROOT))) {
				return format;
			}
		}
		return RAWBIN00;
	}

	public boolean isCalBinary() {return equals(CALBIN00);}
	public boolean isDataStorageEnabled() {
		if(isCalBinary() || isRawBinary()) {return true;}
		return false;
	}
	public boolean isNone() {return equals(NONE);}
	public boolean isRawBinary() {return equals(RAWBIN00);}
}
