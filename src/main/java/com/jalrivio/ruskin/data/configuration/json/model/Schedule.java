/*
 * Holds one schedule from JSON: a label, a list of group names, stream, store and mode strings,
 * and a parameters tree kept as a raw JsonNode whose layout is left to the code that reads it.
 * Each accessor passes its field straight through. Absent keys stay null and unknown keys are
 * ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Schedule information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {
	@JsonProperty("label")
	private String label;
	
	/**
	 * Group names keep their JSON order, and duplicates are kept.
	 */
	@JsonProperty("groupList")
	private String[] groupList;
	
	@JsonProperty("stream")
	private String stream;
	
	@JsonProperty("store")
	private String store;
	
	@JsonProperty("mode")
	private String mode;
	
	/** Dynamic JSON "blob" of parameters. */
	@JsonProperty("parameters")
	private JsonNode parameters;

	public String[] getGroupList() {
		return groupList;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getMode() {
		return mode;
	}

	public JsonNode getParameters() {
		return parameters;
	}

	public String getStore() {
		return store;
	}
	
	public String getStream() {
		return stream;
	}
	
	public void setGroupList(String[] groupList) {
		this.groupList = groupList;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public void setParameters(JsonNode parameters) {
		this.parameters = parameters;
	}
	
	public void setStore(String store) {
		this.store = store;
	}
	
	public void setStream(String stream) {
		this.stream = stream;
	}
}
