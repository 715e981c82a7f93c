package com.jalrivio.ruskin.marketing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One marketing image as the marketing service lists it: file name, the dates (yyyy-MM-dd)
 * between which it is shown, and a description.
 */
public class MarketingMetadata {

	private final String filename;
	private final String startDate;
	private final String endDate;
	private final String description;

	/**
	 * Jackson builds instances through this constructor, so the fields stay final. A key missing
	 * from the JSON gives null, and the dates are kept as unparsed strings.
	 */
	@JsonCreator
	public MarketingMetadata(@JsonProperty("filename") String filename, @JsonProperty("startDate") String startDate,
			@JsonProperty("endDate") String endDate, @JsonProperty("description") String description) {
		this.filename = filename;
		this.startDate = startDate;
		this.endDate = endDate;
		this.description = description;
	}

	public String getFilename() {
		return filename;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getDescription() {
		return description;
	}
}
