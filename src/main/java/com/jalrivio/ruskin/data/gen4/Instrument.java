package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.common.InstrumentState;

/**
 * Holds details about an instrument before and during a connection.
 */
public class Instrument {

	/**
	 * Only fwLock, name and partNumber have setters; the other fields are fixed at construction.
	 */
	private InstrumentState state;
	private String serialNumber;
	private String model;
	private String partNumber;
	private String fwVersion;
	/**
	 * Boxed so the firmware type can be null when it is not known.
	 */
	private Integer fwType;
	private String fwLock;
	private DataStorageType dataType;
	private String name;

	/**
	 * Instrument info containing the state of the connection, serial number, model,
	 * part number, firmware version, type and lock, data storage type and
	 * instrument name.
	 */
	public Instrument(final InstrumentState state, final String serialNumber, final String model,
			final String partNumber, final String fwVersion, final Integer fwType, final String fwLock,
			final DataStorageType dataType, final String name) {
		this.state = state;
		this.serialNumber = serialNumber;
		this.model = model;
		this.partNumber = partNumber;
		this.fwVersion = fwVersion;
		this.fwType = fwType;
		this.fwLock = fwLock;
		this.dataType = dataType;
		this.name = name;
	}

	public DataStorageType getDataType() {
		return dataType;
	}

	public String getFwLock() {
		return fwLock;
	}

	public Integer getFwType() {
		return fwType;
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * State of the instrument, connected, disconnected etc. See
	 * {@link InstrumentState}
	 */
	public InstrumentState getState() {
		return state;
	}

	/**
	 * 
	 * @param fwLock
	 *            the firmware lock id of the instrument
	 */
	public void setFwLock(final String fwLock) {
		this.fwLock = fwLock;
	}

	/**
	 * 
	 * @param name
	 *            the new name of the instrument
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * 
	 * @param partNumber
	 *            the instrument's part number
	 */
	public void setPartNumber(final String partNumber) {
		this.partNumber = partNumber;
	}

}
