/*
 * Mutable holder for one deployment's instrument and download details. It is filled either through
 * the seven-argument constructor or field by field through setters after the no-argument
 * constructor. Nothing is validated, and fields that are never set keep Java or initializer
 * defaults, so readers must expect null in object-typed fields such as model, firmware version and
 * download time.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.firmware.version.FirmwareVersion;

public class Deployment {
	
	private int id;
	private int instrumentSerial;
	/**
	 * Boxed so that absence can be told apart from zero; it stays null until
	 * setInstrumentFirmwareType is called.
	 */
	private Integer instrumentFirmwareType = null;
	private FirmwareVersion instrumentFirmwareVersion;
	private String instrumentModel;
	private String instrumentPartNumber;
	private String comment;
	private Long timeOfDownload;
	private int sampleSize;
	/**
	 * Starts at 0 rather than null, but the seven-argument constructor and setInstrumentTimeDrift
	 * both overwrite it as given, so a null argument leaves it null.
	 */
	private Long loggerTimeDrift = 0L;
	private String loggerStatus = null;
	/**
	 * Separate from instrumentPartNumber: setPartNumber and setInstrumentPartNumber write
	 * different fields, and getPartNumber never sees the other value.
	 */
	private String partNumber = null;
	private int dataFormat;
	private int initialStatus;
	private int datasetId;
	private String gate;
	private int hash;

	
	public Deployment() {
	}
	
	/**
	 * Sets only seven fields; comment, model, firmware, dataFormat, datasetId, gate and hash keep
	 * their defaults. downloadTime and timeDrift are boxed and may be null.
	 */
	public Deployment(final int id, final int serial, final Long downloadTime, final int sampleSize, final Long timeDrift, final String status, final int initialStatus) {
		this.id = id;
		this.instrumentSerial = serial;
		this.timeOfDownload = downloadTime;
		this.sampleSize = sampleSize;
		this.loggerTimeDrift = timeDrift;
		this.loggerStatus = status;
		this.initialStatus = initialStatus;
	}

	public String getComment() {
		return this.comment;
	}

	public int getDataFormat() {
		return this.dataFormat;
	}

	public int getDatasetId() {
		return this.datasetId;
	}

	public String getGate() {
		return this.gate;
	}

	public int getHash() {
		return this.hash;
	}

	public int getId() {
		return this.id;
	}

	public int getInitialStatus() {
		return this.initialStatus;
	}

	public Integer getInstrumentFirmwareType() {
		return this.instrumentFirmwareType;
	}

	public FirmwareVersion getInstrumentFirmwareVersion() {
		return this.instrumentFirmwareVersion;
	}

	public String getInstrumentModel() {
		return this.instrumentModel;
	}

	public String getInstrumentPartNumber() {
		return this.instrumentPartNumber;
	}

	public int getInstrumentSerial() {
		return this.instrumentSerial;
	}

	public String getLoggerStatus() {
		return this.loggerStatus;
	}

	public Long getLoggerTimeDrift() {
		return this.loggerTimeDrift;
	}

	public String getPartNumber() {
		return this.partNumber;
	}

	public int getSampleSize() {
		return this.sampleSize;
	}

	public Long getTimeOfDownload() {
		return this.timeOfDownload;
	}

	public void setComment(final String comment) {
		// Null is stored as an empty string, so getComment returns null only when this setter was
		// never called.
		this.comment = comment == null ? "" : comment;
	}

	public void setDataFormat(final int dataFormat) {
		this.dataFormat = dataFormat;
	}

	public void setDatasetId(final int datasetId) {
		this.datasetId = datasetId;
	}

	public void setGate(final String gate) {
		this.gate = gate;
	}

	public void setHash(final int hash) {
		this.hash = hash;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setInitialStatus(final int status) {
		this.initialStatus = status;
	}

	public void setInstrumentFirmwareType(final Integer instrumentFirmwareType) {
		this.instrumentFirmwareType = instrumentFirmwareType;
	}

	public void setInstrumentFirmwareVersion(final FirmwareVersion firmwareVersion) {
		this.instrumentFirmwareVersion = firmwareVersion;
	}

	public void setInstrumentModel(final String instrumentModel) {
		this.instrumentModel = instrumentModel;
	}

	public void setInstrumentPartNumber(final String partNumber) {
		this.instrumentPartNumber = partNumber;
	}

	public void setInstrumentSerial(final int loggerSerial) {
		this.instrumentSerial = loggerSerial;
	}

	/**
	 * Writes loggerStatus, which getLoggerStatus reads back; the setter and getter names differ
	 * but share one field.
	 */
	public void setInstrumentStatus(final String status) {
		this.loggerStatus = status;
	}

	public void setInstrumentTimeDrift(final Long loggerTimeDrift) {
		this.loggerTimeDrift = loggerTimeDrift;
	}

	public void setPartNumber(final String partNumber) {
		this.partNumber = partNumber;
	}

	public void setSampleSize(final int sampleSize) {
		this.sampleSize = sampleSize;
	}

	public void setTimeOfDownload(final Long timeOfDownload) {
		this.timeOfDownload = timeOfDownload;
	}

}
