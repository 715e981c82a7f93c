/*
 * Holds one marketing image: its file name, start and end date strings, a metadata string and the
 * raw image bytes. The Jackson annotations bind these fields to the lower-case JSON keys shown,
 * while the id field has no annotation and is set only through a constructor or its setter.
 */
package com.jalrivio.ruskin.marketing;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class describes the data structure of a Marketing Image.
 */
public class Marketing {

	@JsonProperty("filename")
	private String filename;

	@JsonProperty("startdate")
	private String startDate;

	@JsonProperty("enddate")
	private String endDate;

	@JsonProperty("metadata")
	private String metaData;

	@JsonProperty("raw")
	private byte[] raw;

	/**
	 * Starts at -1 and keeps that value when the two-argument constructor is used. That
	 * constructor also leaves the dates and metadata null.
	 */
	private int id = -1;

	public Marketing(int id, String fileName, String startDate, String endDate, String metaData, byte[] raw) {
		this.id = id;
		this.filename = fileName;
		this.startDate = startDate;
		this.endDate = endDate;
		this.metaData = metaData;
		this.raw = raw;
	}

	public Marketing(String fileName, byte[] raw) {
		this.filename = fileName;
		this.raw = raw;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getFilename() {
		return filename;
	}

	public int getId() {
		return id;
	}

	public String getMetaData() {
		return metaData;
	}

	public byte[] getRaw() {
		return raw;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMetaData(String metadata) {
		this.metaData = metadata;
	}

	public void setRaw(byte[] raw) {
		this.raw = raw;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

}
