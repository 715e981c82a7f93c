/*
 * Holds serial port settings from JSON: a mode string, a baud rate and five aux1_ values. Fields
 * and accessors keep the underscore key names, so each key maps one to one.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Serial settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Serial {
	@JsonProperty("mode")
	private String mode;
	
	/**
	 * Primitive, so a missing baudRate reads as 0. The Integer aux1_hold and aux1_setup instead
	 * stay null when absent, so unset can be told apart from zero.
	 */
	@JsonProperty("baudRate")
	private int baudRate;
	
	@JsonProperty("aux1_hold")
	private Integer aux1_hold;
	
	@JsonProperty("aux1_setup")
	private Integer aux1_setup;
	
	/**
	 * The aux1 state strings are stored as given, with no check against a set of allowed values.
	 */
	@JsonProperty("aux1_state")
	private String aux1_state;
	
	@JsonProperty("aux1_active")
	private String aux1_active;
	
	@JsonProperty("aux1_sleep")
	private String aux1_sleep;

	public String getAux1_active() {
		return aux1_active;
	}
	
	public Integer getAux1_hold() {
		return aux1_hold;
	}

	public Integer getAux1_setup() {
		return aux1_setup;
	}
	
	public String getAux1_sleep() {
		return aux1_sleep;
	}

	public String getAux1_state() {
		return aux1_state;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public String getMode() {
		return mode;
	}
	
	public void setAux1_active(String aux1_active) {
		this.aux1_active = aux1_active;
	}

	public void setAux1_hold(Integer aux1_hold) {
		this.aux1_hold = aux1_hold;
	}

	public void setAux1_setup(Integer aux1_setup) {
		this.aux1_setup = aux1_setup;
	}

	public void setAux1_sleep(String aux1_sleep) {
		this.aux1_sleep = aux1_sleep;
	}
	
	public void setAux1_state(String aux1_state) {
		this.aux1_state = aux1_state;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}
	
	public void setMode(String mode) {
		this.mode = mode;
	}
}
