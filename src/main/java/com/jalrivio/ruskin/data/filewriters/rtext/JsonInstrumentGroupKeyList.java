/*
 * Defines the instrument group keys, each constant supplying its lowercase name as the JSON key
 * and a description listed under INSTRUMENT.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonInstrumentGroupKeyList implements IJsonKeyList {
	SERIAL("The serial number of the instrument"),
	MODEL("The modle type of the instrument"),
	FWTYPE("The firmware type of the instrument"),
	FWVERSION("The firmware version of the instrument");
	
	public static IJsonKeyList[] getKeys() {
		return JsonInstrumentGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonInstrumentGroupKeyList(String dictionaryString) {
		this.dictionaryString = dictionaryString;
	}

	@Override
	public String getDictionaryEntry() {
		return dictionaryString;
	}

	@Override
	public String getKey() {
		// The key is the constant name lowercased with no other change, so FWVERSION gives
		// "fwversion".
		return name().toLowerCase(Locale.ROOT);
	}

}
