package com.jalrivio.ruskin.data.logger2.dataset;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;

/**
 * A module equation read from JSON: its type, hardware ID and equation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ModuleEquation {
	
	@JsonProperty("type")
	private String type;
	
	@JsonProperty("hwid")
	private int hardwareId = -1; // gets an invalid value if not present

	@JsonProperty("equation")
	private Equation equation;

	public String getType() {
		return type;
	}
	
	/**
	 * Gets the hardware ID for this object.
	 * @return Hardware ID. If not present, hardware ID is -1.
	 */
	public int getHardwareId() {
		return hardwareId;
	}

	public Equation getEquation() {
		return equation;
	}
	
}
