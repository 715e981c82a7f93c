/*
 * Holds the descriptive metadata of a configuration or template file: customer, description,
 * version, creation time, file type and two part-number/revision pairs. An instance is either
 * built fresh, stamped with the current time, or filled from a parsed JSON tree. In the JSON case
 * the "file" object supplies type, version, file BOM number/revision and date, and the "part"
 * object supplies customer, description and top-level BOM number/revision. String fields start as
 * empty strings, so unset values read back as "" rather than null.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.TimeUtils;

import java.util.Locale;

public class FileDescription {

	/**
	 * Default for version on fresh instances; the JSON constructor replaces it with whatever the
	 * file's version text says.
	 */
	public static final String CURRENT_VERSION = "1.0.2";

	private String customer = "";
	private String customerPartNumber = "";
	/**
	 * Milliseconds since the epoch when built fresh; when built from JSON it holds the value
	 * TimeUtils derives from the file's date text.
	 */
	private long date;
	private String description = "";
	private String version = CURRENT_VERSION;
	private String topLevelPartNumber = "";
	private String topLevelPartNumberRevision = "";
	private String filePartNumber = "";
	private String filePartNumberRevision = "";

	/**
	 * Set to CONFIGURATION by the no-argument constructor and taken from the file's type key by
	 * the JSON constructor.
	 */
	private FileType type;

	public static enum FileType {
		TEMPLATE("template"),
		CONFIGURATION("configuration"),
		UNKNOWN("unknown");

		private String typeString;

		/**
		 * Finds the appropriate type given a string.
		 *
		 * @param typeString The string describing the type to return
		 * @return The matched type or <code>UNKNOWN</code> if there is no match.
		 */
		public static FileType getTypeFromString(String typeString) {
			// Matching ignores case in the root locale, so "Template" or "TEMPLATE" both give
			// TEMPLATE; typeString must be non-null because it is lower-cased directly.
			for (FileType type : FileType.values()) {
				if (type.getTypeString().toLowerCase(Locale.ROOT).equals(typeString.toLowerCase(Locale.ROOT))) {
					return type;
				}
			}
			// Reached when no constant's string matches, e.g. "draft"; the literal "unknown" also
			// lands on UNKNOWN, but through the loop.
			return FileType.UNKNOWN;
		}

		private FileType(String typeString) {
			this.typeString = typeString;
		}

		public String getTypeString() {
			return typeString;
		}

	}

	public FileDescription() {
		this(FileType.CONFIGURATION);
	}

	public FileDescription(FileType type) {
		this.date = System.currentTimeMillis();
		this.type = type;
	}

	/**
	 * Both the "file" and "part" objects must be present, since each parse method dereferences its
	 * node; the date comes from the file, not from the clock.
	 */
	public FileDescription(JsonNode json) {
		JsonNode fileObject = json.get(FileKey.FILE);
		JsonNode partObject = json.get("part");
		parseFileDetails(fileObject);
		parsePartDetails(partObject);
	}

	public String getCustomer() {
		return customer;
	}

	public String getCustomerPartNumber() {
		return customerPartNumber;
	}

	public long getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public String getFilePartNumber() {
		return filePartNumber;
	}

	public String getFilePartNumberRevision() {
		return filePartNumberRevision;
	}

	public String getTopLevelPartNumber() {
		return topLevelPartNumber;
	}

	public String getTopLevelPartNumberRevision() {
		return topLevelPartNumberRevision;
	}

	public FileType getType() {
		return this.type;
	}

	public String getVersion() {
		return version;
	}

	private void parseFileDetails(JsonNode file) {
		// Each key read here must exist in the file object, because get returns null for a missing
		// field and asText is called on the result.
		setType(FileType.getTypeFromString(file.get(FileKey.TYPE).asText()));
		setVersion(file.get(FileKey.VERSION).asText());
		setFilePartNumber(file.get(FileKey.BOMNUMBER).asText());
		setFilePartNumberRevision(file.get(FileKey.BOMREVISION).asText());
		setDate(TimeUtils.parseInstantFromFileDescription(file.get(FileKey.DATE).asText()));
	}

	private void parsePartDetails(JsonNode part) {
		// The customer part number is only read when a customer is given, so a customerpart key
		// without a customer key is ignored and both stay "".
		if (part.has("customer")) {
			setCustomer(part.get("customer").asText());
			if (part.has("customerpart")) {
				setCustomerPartNumber(part.get("customerpart").asText());
			}
		}
		// Unlike customer, these three part keys are required.
		setDescription(part.get("description").asText());
		setTopLevelPartNumber(part.get("bomnumber").asText());
		setTopLevelPartNumberRevision(part.get("bomrevision").asText());
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setCustomerPartNumber(String customerPartNumber) {
		this.customerPartNumber = customerPartNumber;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFilePartNumber(String partNumber) {
		this.filePartNumber = partNumber;
	}

	public void setFilePartNumberRevision(String partNumberRevision) {
		this.filePartNumberRevision = partNumberRevision;
	}

	public void setTopLevelPartNumber(String partNumber) {
		this.topLevelPartNumber = partNumber;
	}

	public void setTopLevelPartNumberRevision(String partNumberRevision) {
		this.topLevelPartNumberRevision = partNumberRevision;
	}

	public void setType(FileType type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
