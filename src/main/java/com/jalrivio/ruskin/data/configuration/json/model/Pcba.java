/*
 * Describes one board assembly as read from and written to JSON, including its part, firmware,
 * channel names and typed configuration entries. The address is the only field with custom
 * mapping: JSON "address" is read through setAddress and written through getKnownAddress, while
 * getAddress and hasAddress are hidden from JSON. When the key is absent the field stays at
 * UNKNOWN_ADDRESS. hasAddress then reports it as unknown, and "address" is left out of the
 * serialized output.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * Defines a PCB Assembly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pcba {
	/**
	 * Sentinel for an address that was never set; hasAddress treats any negative value as unknown.
	 */
	public static final int UNKNOWN_ADDRESS = -1;
	
	@JsonProperty("label")
	private String label;

	@JsonProperty("serialNumber")
	private String serialNumber;

	@JsonProperty("version")
	private String version;

	/**
	 * Has no field annotation, so Jackson reaches it only through the annotated setter and
	 * getKnownAddress.
	 */
	private int address = UNKNOWN_ADDRESS;

	@JsonProperty("part")
	private PartTemplate part;

	@JsonProperty("firmware")
	private Firmware firmware;

	@JsonProperty("channelList")
	private String[] channelList;

	@JsonProperty("configuration")
	private PcbaConfiguration[] configuration;

	@JsonIgnore
	public int getAddress() {
		return address;
	}
	
	public String[] getChannelList() {
		return channelList;
	}
	
	public PcbaConfiguration[] getConfiguration() {
		return this.configuration;
	}

	/**
	 * Returns the first entry, in array order, whose type equals the argument, so a later
	 * duplicate type is never returned. Returns null when nothing matches. The configuration array
	 * must already be set.
	 */
	@JsonIgnore
	public PcbaConfiguration getConfigurationByType(String type) {
		return Arrays.stream(configuration)
				.filter(c -> c.getType().equals(type))
				.findFirst()
				.orElse(null);
	}
	
	public Firmware getFirmware() {
		return firmware;
	}
	
	/** Serialized as "address" only when the address is known. */
	@JsonProperty("address")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	Integer getKnownAddress() {
		// Boxing to null lets NON_NULL drop the property: an address of -1 yields null and no
		// "address" key, while 0 yields 0.
		return hasAddress() ? address : null;
	}
	
	public String getLabel() {
		return label;
	}
	
	public PartTemplate getPart() {
		return part;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public String getVersion() {
		return version;
	}

	/**
	 * Zero counts as a known address; only negative values are unknown.
	 */
	@JsonIgnore
	public boolean hasAddress() {
		return address >= 0;
	}

	@JsonProperty("address")
	public void setAddress(int newAddress) {
		address = newAddress;
	}

	public void setChannelList(String[] channelList) {
		this.channelList = channelList;
	}

	public void setConfiguration(PcbaConfiguration[] configuration) {
		this.configuration = configuration;
	}

	public void setFirmware(Firmware firmware) {
		this.firmware = firmware;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPart(PartTemplate part) {
		this.part = part;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
