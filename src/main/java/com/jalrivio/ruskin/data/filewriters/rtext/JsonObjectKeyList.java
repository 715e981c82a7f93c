/*
 * Lists the top-level groups of the export metadata, each carrying a lowercase key, a description
 * and the subkey array taken from the matching group enum. JsonExportDictionary walks these groups
 * in declaration order and prints each group line followed by its indented subkeys. Each subkey
 * array is fetched once, when this enum initialises, and fetching it also initialises the group
 * enum it comes from.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonObjectKeyList  implements IJsonKeyList {
	/**
	 * COMMENT receives the empty array from JsonCommentGroupKeyList, so it prints with no subkeys.
	 */
	COMMENT(JsonCommentGroupKeyList.getKeys(), "The generic comment for the dataset"),
	VERSION(JsonVersionGroupKeyList.getKeys(), "Contains all version numbers to identify this export"),
	EXPORT(JsonExportGroupKeyList.getKeys(), "Contains date and times outlining the boundaries of the export"),
	INSTRUMENT(JsonInstrumentGroupKeyList.getKeys(), "Outlines instrument specific information"),
	SCHEDULE(JsonScheduleGroupKeyList.getKeys(), "Outlines the start and end times for the deployment"),
	SAMPLING(JsonSamplingGroupKeyList.getKeys(), "Outlines all of the sampling parameters for the deployment"),
	REGIMES(JsonRegimesGroupKeyList.getKeys(), "Contains information specific to regime sampling if the sampling mode was regimes"),
	DATAHEADER(JsonDataheaderGroupKeyList.getKeys(), "Outlines details pertaining to each of the columns in the data table"),
	BURSTHEADER(JsonBurstheaderGroupKeyList.getKeys(), "Outlines details pertaining to each of the columns in the burstdata table"),
	WAVEHEADER(JsonWaveheaderGroupKeyList.getKeys(), "Outlines details pertaining to each of the columns in the wavedata table"),
	PARAMETERS(JsonParametersGroupKeyList.getKeys(), "Outlines parameters used for derivations");
	
	private IJsonKeyList[] keyList;
	private String dictionaryEntry;
	
	private JsonObjectKeyList(IJsonKeyList[] keyList, String dictonaryEntry) {
		this.keyList = keyList;
		this.dictionaryEntry = dictonaryEntry;
	}
	
	@Override
	public String getDictionaryEntry() {
		return dictionaryEntry;
	}

	@Override
	public String getKey() {
		return name().toLowerCase(Locale.ROOT);
	}
	/**
	 * Get the keys for an group object
	 * 
	 * @return A copy of the keys for the object, empty if there are none
	 */
	public IJsonKeyList[] getKeys() {
		// Cloning stops callers from altering the array held by the constant. A null list yields
		// an empty array instead.
		return keyList == null ? new IJsonKeyList[0] : keyList.clone();
	}

}
