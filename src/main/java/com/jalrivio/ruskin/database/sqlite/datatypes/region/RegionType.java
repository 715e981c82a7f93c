/*
 * Lists every kind of region with whether it is editable and moveable. Constants declared without
 * arguments get false for both, so only COMMENT, GPS, ATMOSPHERE, CAST and PROFILE are editable
 * and moveable.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

public enum RegionType {

	COMMENT(true, true), GPS(true, true), ATMOSPHERE(true, true),

	CAL, CALINFO, PLATEAU, PAROS_PLATEAU, EXCLUDE, EXPORT,

	REGION,

	// Profiles 10
	CAST(true, true), PROFILE(true, true), CELL_GPS,

	// Hard Calibration
	MENSORSTABLE, MENSORVENT, MENSORCONTROL, MENSORPATM, MENSORPIPEOFF, MENSORPROGRAM,

	DEADWEIGHTSTABLE, DEADWEIGHTPROGRAM,

	PCALDEEPWARM, PCALDEEPCOLD,

	KWSTABLE, KWCONTROL, TCALSTABLE,

	ERROR, EVENT, TIMESTAMP, CORRECTED, UNCORRECTED;

	public static RegionType getRegionType(String typeString) {
		// Matches the constant name ignoring case, e.g. "cast" gives CAST, and returns null for no
		// match or null input.
		for (RegionType type : values()) {
			if (type.toString().equalsIgnoreCase(typeString)) {
				return type;
			}
		}

		return null;
	}

	private final boolean editable;

	private final boolean moveable;

	RegionType() {
		this(false, false);
	}

	RegionType(boolean editable, boolean moveable) {
		this.editable = editable;
		this.moveable = moveable;
	}

	public boolean isEditable() {
		return this.editable;
	}

	public boolean isMoveable() {
		return this.moveable;
	}

}
