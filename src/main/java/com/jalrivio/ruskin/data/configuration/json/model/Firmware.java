package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Firmware of a PCBA or sensor: its version, its type number as text, and whether the unit is
 * locked to that version. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Firmware {
	/**
	 * A missing "version" or "type" key leaves that field null, unlike locked, which falls back to
	 * false.
	 */
	@JsonProperty("version")
	private String version;

	@JsonProperty("type")
	private String type;

	/**
	 * A missing "locked" key reads as false.
	 */
	@JsonProperty("locked")
	private boolean locked;

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
