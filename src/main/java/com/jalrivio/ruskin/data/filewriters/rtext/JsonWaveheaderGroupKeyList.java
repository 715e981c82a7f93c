/*
 * Defines the keys that describe each wave data column, as lowercase JSON keys with descriptions
 * listed under WAVEHEADER.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonWaveheaderGroupKeyList implements IJsonKeyList {
	/**
	 * Uses the same key names as the burst header group, and only the descriptions of TIME and
	 * NAME differ.
	 */
	TIME("The date and time of the start of a burst"),
	FORMAT("The format of the time field"),
	INDEX("The index of the column in the table"),
	NAME("The name of the column channel"),
	UNITS("The units of the data values");
	
	public static IJsonKeyList[] getKeys() {
		return JsonWaveheaderGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonWaveheaderGroupKeyList(String dictionaryString) {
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
