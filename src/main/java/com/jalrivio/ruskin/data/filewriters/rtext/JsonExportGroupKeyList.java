/*
 * Defines the export group keys, the boundary times of an export, as lowercase JSON keys with
 * descriptions collected under EXPORT.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonExportGroupKeyList implements IJsonKeyList {
	EXPORTTIME("The date and time when the export was started"),
	STARTTIME("The date and time of the first sample in the exported data"),
	ENDTIME("The date and time of the last sample in the exported data");
	
	public static IJsonKeyList[] getKeys() {
		return JsonExportGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonExportGroupKeyList(String dictionaryString) {
		this.dictionaryString = dictionaryString;
	}

	@Override
	public String getDictionaryEntry() {
		return dictionaryString;
	}

	@Override
	public String getKey() {
		// ENDTIME yields the key "endtime", so renaming a constant changes the key string that is
		// written.
		return name().toLowerCase(Locale.ROOT);
	}

}
