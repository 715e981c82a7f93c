/*
 * Defines the two regimes group keys, CHANNEL and DIRECTION, as lowercase JSON keys with
 * descriptions listed under REGIMES.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonRegimesGroupKeyList implements IJsonKeyList {
	CHANNEL("The pressure channel index for which the regime schedule is based"),
	DIRECTION("The direction, either ascending or decending, for which the regime will function");
	public static IJsonKeyList[] getKeys() {
		return JsonRegimesGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonRegimesGroupKeyList(String dictionaryString) {
		this.dictionaryString = dictionaryString;
	}

	@Override
	public String getDictionaryEntry() {
		return dictionaryString;
	}

	@Override
	public String getKey() {
		// Gives "channel" and "direction", and Locale.ROOT keeps the result the same on any
		// default locale.
		return name().toLowerCase(Locale.ROOT);
	}
	

}
