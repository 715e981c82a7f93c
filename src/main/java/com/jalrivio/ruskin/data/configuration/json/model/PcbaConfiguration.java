/*
 * Holds one typed configuration entry of a board: a type string that Pcba.getConfigurationByType
 * matches on, an address, and a free-form parameters tree kept as a JsonNode so its keys need no
 * fixed classes. Jackson builds it through the no-argument constructor and fields, while code can
 * use the three-argument constructor.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * PCBA configuration settings as defined by the <i>configuration</i> property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PcbaConfiguration {
	@JsonProperty("type")
	private String type;
	
	/**
	 * Primitive int, so an entry without an "address" key reads as 0.
	 */
	@JsonProperty("address")
	private int address;
	
	/** Dynamic JSON "blob" of parameters. */
	@JsonProperty("parameters")
	private JsonNode parameters;
	
	/**
	 * Lets Jackson create an instance before it fills the annotated fields.
	 */
	public PcbaConfiguration() {
	}
	
	public PcbaConfiguration(String type, int address, JsonNode parameters) {
		this.type = type;
		this.address = address;
		this.parameters = parameters;
	}
	
	public int getAddress() {
		return address;
	}
	
	public JsonNode getParameters() {
		return parameters;
	}
	
	public String getType() {
		return type;
	}
	public void setAddress(int address) {
		this.address = address;
	}
	
	public void setParameters(JsonNode parameters) {
		this.parameters = parameters;
	}

	public void setType(String type) {
		this.type = type;
	}
}
