/*
 * Defines the schedule group keys, the logger time and the programmed start and end, as lowercase
 * JSON keys with descriptions listed under SCHEDULE.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonScheduleGroupKeyList implements IJsonKeyList {
	LOGGERTIME("The date and time reporated by the instrument when the enable command was sent"),
	STARTTIME("The date and time when sampling was programmed to commence"),
	ENDTIME("The date and time when sampling was programmed to cease");
	
	public static IJsonKeyList[] getKeys() {
		return JsonScheduleGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonScheduleGroupKeyList(String dictionaryString) {
		this.dictionaryString = dictionaryString;
	}

	@Override
	public String getDictionaryEntry() {
		return dictionaryString;
	}

	@Override
	public String getKey() {
		// STARTTIME and ENDTIME also appear in the export group, so a key is unique only within
		// its own group.
		return name().toLowerCase(Locale.ROOT);
	}

}
