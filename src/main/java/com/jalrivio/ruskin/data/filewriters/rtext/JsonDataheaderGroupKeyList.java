/*
 * Defines the keys that describe each column of the data table, each mapping its constant name to
 * a lowercase JSON key and a dictionary description gathered under DATAHEADER.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonDataheaderGroupKeyList implements IJsonKeyList {
	CALIBRATION("The calibration coefficients for a channel"),
	TIME("The date and time of each sample within a burst"),
	FORMAT("The format of the time field"),
	INDEX("The index of the column in the table"),
	NAME("The name of the column channel"),
	UNITS("The units of the data values"),
	RANGING("The state of the ranging channel for this deployment"),
	SENSOR("The sensor serial number from which data for the channel is obtained");
	
	/**
	 * values() returns the constants in declaration order, which is the order the subkeys appear
	 * in the dictionary, so reordering them changes the output.
	 */
	public static IJsonKeyList[] getKeys() {
		return JsonDataheaderGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonDataheaderGroupKeyList(String dictionaryString) {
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
