/*
 * Defines an empty key list for the comment group, so getKeys returns a zero-length array and the
 * dictionary prints the comment line with no subkeys.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonCommentGroupKeyList implements IJsonKeyList {
;//No keys for this object
	
	public static IJsonKeyList[] getKeys() {
		return JsonCommentGroupKeyList.values();
	}
	
	private final String dictionaryString;
	
	private JsonCommentGroupKeyList(String dictionaryString) {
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
