/*
 * Defines the version group keys FILE and RUSKIN, each giving its lowercase name as the JSON key
 * and a description listed under VERSION.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonVersionGroupKeyList implements IJsonKeyList {
	FILE("The version of the export"),
	RUSKIN("The version of Ruskin which performed the export");
	
	public static IJsonKeyList[] getKeys() {
		return JsonVersionGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonVersionGroupKeyList(String dictionaryString) {
		this.dictionaryString = dictionaryString;
	}

	@Override
	public String getDictionaryEntry() {
		return dictionaryString;
	}

	@Override
	public String getKey() {
		// Yields "file" and "ruskin".
		return name().toLowerCase(Locale.ROOT);
	}
	

}
