/*
 * Defines the burst header group keys. Each key pairs a lowercase JSON key with a dictionary
 * description, and JsonObjectKeyList collects them for BURSTHEADER.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonBurstheaderGroupKeyList implements IJsonKeyList {
	TIME("The date and time of each sample within a burst"),
	FORMAT("The format of the time field"),
	INDEX("The index of the column in the table"),
	NAME("The name of the bursting channel"),
	UNITS("The units of the data values");
	
	public static IJsonKeyList[] getKeys() {
		return JsonBurstheaderGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonBurstheaderGroupKeyList(String dictionaryString) {
		this.dictionaryString = dictionaryString;
	}

	@Override
	public String getDictionaryEntry() {
		return dictionaryString;
	}

	@Override
	public String getKey() {
		// Locale.ROOT makes the mapping independent of the default locale, so INDEX becomes
		// "index" even under a Turkish default locale.
		return name().toLowerCase(Locale.ROOT);
	}

}
