/*
 * Defines the parameter group keys, the values used for derived quantities and time correction,
 * each paired with a lowercase JSON key and a dictionary description listed under PARAMETERS.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonParametersGroupKeyList implements IJsonKeyList {
	ATMPRESSURE("The atmospheric pressure to use for derivations"),
	DENSITY("The water density to use for derivations"),
	ALTITUDE("The height above the ocean floor to calculate wave statistics"),
	TEMPERATURE("The default temperature value to use if there is no temperature channel on the instrument and a derviation requires temperature"),
	PRESSURE("The default pressure value to use if there is no pressure channel on the instrument and a derviation requires pressure"),
	CONDUCTIVITY("The default conductivity value to use if there is no conductivity channel on the instrument and a derviation requires conductivity"),
	SALINITY("The default salinity value to use if there is no conductivity channel on the instrument and a derviation requires salinity"),
	/**
	 * This is the only key here with underscores, and lowercasing keeps them, giving
	 * "spec_cond_coeff".
	 */
	SPEC_COND_COEFF("The coefficient used for deriving specific conductivity based on the standard used"),
	OFFSETFROMUTC("The hours offset from UTC for post correcting all times in the export");
	
	/**
	 * values() builds a new array on each call, in declaration order, so the dictionary lists
	 * these subkeys in the order they are written here.
	 */
	public static IJsonKeyList[] getKeys() {
		return JsonParametersGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonParametersGroupKeyList(String dictionaryString) {
		this.dictionaryString = dictionaryString;
	}

	@Override
	public String getDictionaryEntry() {
		return dictionaryString;
	}

	@Override
	public String getKey() {
		return name().toLowerCase(Locale.ROOT);
	}
	

}
