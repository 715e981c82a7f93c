/*
 * Describes one sensor from JSON with its label, model, name, serial number, part, firmware and
 * channel names. It shares PartTemplate and Firmware with Pcba but has no address or configuration
 * list. Jackson fills the annotated fields and skips unknown keys, and absent keys leave nulls.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Models a sensor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sensor {
	@JsonProperty("label")
	private String label;

	@JsonProperty("model")
	private String model;

	@JsonProperty("name")
	private String name;

	@JsonProperty("serialNumber")
	private String serialNumber;

	/**
	 * getPart().getNumberAndRevision() gives a combined identifier, but it needs a non-null part
	 * with a non-null number.
	 */
	@JsonProperty("part")
	private PartTemplate part;

	@JsonProperty("firmware")
	private Firmware firmware;

	/**
	 * Channel names keep their JSON order; null when the key is absent.
	 */
	@JsonProperty("channelList")
	private String[] channelList;

	public String[] getChannelList() {
		return channelList;
	}

	public Firmware getFirmware() {
		return firmware;
	}

	public String getLabel() {
		return label;
	}

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public PartTemplate getPart() {
		return part;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setChannelList(String[] channelList) {
		this.channelList = channelList;
	}

	public void setFirmware(Firmware firmware) {
		this.firmware = firmware;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPart(PartTemplate part) {
		this.part = part;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
