package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Valve section of an instrument configuration: the valve status name and its offset, both as
 * text. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Valve {
	@JsonProperty("status")
	private String status;

	/**
	 * Kept as the text given, with no number parsing or range check; a missing key leaves it null.
	 */
	@JsonProperty("offset")
	private String offset;

	public String getOffset() {
		return offset;
	}

	public String getStatus() {
		return status;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
