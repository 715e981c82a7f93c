/*
 * Jackson bean for a labeled configuration entry holding an array of schedule list strings. The
 * getter and setter pass the array through without copying, and unknown JSON properties are
 * ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Config {

	@JsonProperty("label")
	private String label;

	@JsonProperty("scheduleList")
	private String[] scheduleList;

	public String getLabel() {
		return label;
	}

	public String[] getScheduleList() {
		return scheduleList;
	}

	public void setLabel(String aLable) {
		label = aLable;
	}

	public void setScheduleList(String[] someScheduleList) {
		scheduleList = someScheduleList;
	}

}
