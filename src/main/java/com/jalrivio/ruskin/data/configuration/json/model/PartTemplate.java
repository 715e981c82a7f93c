/*
 * Holds a part number and revision read from JSON, with unknown keys ignored, and combines the two
 * into one identifier.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Part information for either a Sensor or a PCBA.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartTemplate {
	@JsonProperty("number")
	private String number;
	
	@JsonProperty("revision")
	private String revision;
	
	/**
	 * Checks number first, so a blank number gives "na" whatever the revision. For example, number
	 * "123" with revision "4" gives "123rev4", and with a blank revision gives just "123". Both
	 * fields must be non-null for the isBlank calls.
	 */
	public String getNumberAndRevision() {
		if (number.isBlank()) {
			return "na";
		}
		else if (revision.isBlank()) {
			return number;
		}
		else {
			return String.format("%srev%s", number, revision);
		}
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getRevision() {
		return revision;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public void setRevision(String revision) {
		this.revision = revision;
	}
}
