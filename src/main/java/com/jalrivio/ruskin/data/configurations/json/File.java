/*
 * Maps the file header block of a template or configuration JSON through Jackson, ignoring unknown
 * fields. It keeps a type that defaults to "canactas", a version that defaults to 1.0.0, and a
 * creation-date string. checkConsistancy requires the header version to fit the format period that
 * the creation date falls in.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class File {

	public static final String TYPE_TEMPLATE= "template";
	public static final String TYPE_CONFIGURATION= "configuration";
	
	public static final String VERSION_1_0_2 = "1.0.2";
	public static final String VERSION_1_0_1 = "1.0.1";
	public static final String VERSION_1_0_0 = "1.0.0";
	public static final String VERSION_CURRENT = VERSION_1_0_2;
	public static final String VERSION_DEFAULT = VERSION_1_0_0;
	
	/**
	 * Dates are fixed-width digit strings, so plain string comparison orders them correctly.
	 */
	public static final String DATE_VERSION_1_0_0_CUTOFF = "20181101000000";
	public static final String DATE_VERSION_1_0_1_CUTOFF = "20190401000000"; 
	
	@JsonProperty("bomrevision")
	private String bomRevision;
	
	@JsonProperty("bomnumber")
	private String bomNumber;
	
	@JsonProperty("date")
	private String date;
	
	@JsonProperty("type")
	private String type = "canactas";
	
	@JsonProperty("version")
	private String version = VERSION_DEFAULT;
	
	@JsonProperty("released")
	private boolean released;

	/**
	 * Checks run from the latest cutoff down. A date after the later cutoff needs at least 1.0.2,
	 * and a date between the cutoffs needs at least 1.0.1. A date before the first cutoff must be
	 * exactly 1.0.0 or lower. A date equal to a cutoff skips that cutoff's check.
	 */
	public void checkConsistancy() throws Exception {
		if (date.compareTo(DATE_VERSION_1_0_1_CUTOFF) > 0&& version.compareTo(VERSION_1_0_2) < 0) {
			throw new Exception(String.format("Version > %s is required for a creation date of %s", VERSION_1_0_1, date));
		} else if (date.compareTo(DATE_VERSION_1_0_0_CUTOFF) > 0 && version.compareTo(VERSION_1_0_1) < 0) {
			throw new Exception(String.format("Version > %s is required for a creation date of %s", VERSION_1_0_0, date));
		} else if (date.compareTo(DATE_VERSION_1_0_0_CUTOFF) < 0 && version.compareTo(VERSION_1_0_0) > 0) {
			throw new Exception(String.format("Version %s is required for a creation date of %s", VERSION_1_0_0, date));
		}
	}

	public String getBomNumber() {
		return bomNumber;
	}

	public String getBomRevision() {
		return bomRevision;
	}

	public String getDate() {
		return date;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public boolean isReleased() {
		return released;
	}

	public void setBomNumber(String bomNumber) {
		this.bomNumber = bomNumber;
	}

	public void setBomRevision(String bomRevision) {
		this.bomRevision = bomRevision;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setReleased(boolean released) {
		this.released = released;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
