/*
 * Defines the sampling group keys as lowercase JSON keys with dictionary descriptions listed under
 * SAMPLING.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import java.util.Locale;

public enum JsonSamplingGroupKeyList implements IJsonKeyList {
	MODE("The mode of operation of the instrument for data collection"),
	PERIOD("The data collection rate in milliseconds"),
	BIN("The size (in dbar) used for each averaged bin"),
	BOUNDARY("The transition value (in dbar) from one regime to the next"),
	BURSTCOUNT("The number of samples collected within one burst"),
	BURSTINTERVAL("The number of millisecods between the start of two bursts"),
	MEASUREMENTPERIOD("The subset of the aggregation period that data is collected over"),
	MEASUREMENTCOUNT("The number of times a subset is collected"),
	CASTDETECTION("The cast detection, either on or off"),
	FASTPERIOD("The data collection rate in milliseconds for the fast sampling regime"),
	SLOWPERIOD("The data collection rate in milliseconds for the slow sampling regime"),
	THRESHOLD("The threshold at which the sampling rate changes to the oposite rate");
	
	/**
	 * All twelve keys are listed whatever mode a deployment used, because the dictionary does no
	 * mode check, and they print in the order written here.
	 */
	public static IJsonKeyList[] getKeys() {
		return JsonSamplingGroupKeyList.values();
	}
	
	private String dictionaryString;
	
	private JsonSamplingGroupKeyList(String dictionaryString) {
		this.dictionaryString = dictionaryString;
	}

	@Override
	public String getDictionaryEntry() {
		return dictionaryString;
	}

	@Override
	public String getKey() {
		// Multiword names get no separator, so MEASUREMENTPERIOD becomes "measurementperiod" and
		// BURSTINTERVAL becomes "burstinterval".
		return name().toLowerCase(Locale.ROOT);
	}
	

}
