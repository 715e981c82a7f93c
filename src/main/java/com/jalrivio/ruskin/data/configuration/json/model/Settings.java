/*
 * Holds general single-value settings read from JSON. The two booleans, prompt and confirmation,
 * are exposed through isPromptEnabled and isConfirmationEnabled, which are hidden from JSON so
 * only the field names act as keys; both read as false when absent. Every other value is a boxed
 * Integer or a String, so an absent key stays null and callers can tell unset from zero.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * General single-value settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings {
	@JsonProperty("prompt")
	private boolean prompt;
	
	@JsonProperty("confirmation")
	private boolean confirmation;
	
	@JsonProperty("pollPowerOffDelay")
	private Integer pollPowerOffDelay;
	
	/**
	 * Kept as a String rather than a boolean, so whatever text the JSON holds is passed through
	 * unchanged.
	 */
	@JsonProperty("sensorPowerAlwaysOn")
	private String sensorPowerAlwaysOn;
	
	@JsonProperty("inputTimeout")
	private Integer inputTimeout;
	
	/**
	 * The fe counts and times are passed through without range checks; zero or negative values are
	 * kept as given.
	 */
	@JsonProperty("feMaxErrors")
	private Integer feMaxErrors;
	
	@JsonProperty("feRetries")
	private Integer feRetries;
	
	@JsonProperty("feOffTime")
	private Integer feOffTime;

	public Integer getFeMaxErrors() {
		return feMaxErrors;
	}
	
	public Integer getFeOffTime() {
		return feOffTime;
	}
	
	public Integer getFeRetries() {
		return feRetries;
	}
	
	public Integer getInputTimeout() {
		return inputTimeout;
	}
	
	public Integer getPollPowerOffDelay() {
		return pollPowerOffDelay;
	}
	
	public String getSensorPowerAlwaysOn() {
		return sensorPowerAlwaysOn;
	}

	@JsonIgnore
	public boolean isConfirmationEnabled() {
		return confirmation;
	}
	
	@JsonIgnore
	public boolean isPromptEnabled() {
		return prompt;
	}
	
	public void setConfirmationEnabled(boolean enabled) {
		confirmation = enabled;
	}
	
	public void setFeMaxErrors(Integer feMaxErrors) {
		this.feMaxErrors = feMaxErrors;
	}
	
	public void setFeOffTime(Integer feOffTime) {
		this.feOffTime = feOffTime;
	}
	
	public void setFeRetries(Integer feRetries) {
		this.feRetries = feRetries;
	}
	
	public void setInputTimeout(Integer inputTimeout) {
		this.inputTimeout = inputTimeout;
	}
	
	public void setPollPowerOffDelay(Integer pollPowerOffDelay) {
		this.pollPowerOffDelay = pollPowerOffDelay;
	}
	
	public void setPromptEnabled(boolean enabled) {
		prompt = enabled;
	}
	
	public void setSensorPowerAlwaysOn(String sensorPowerAlwaysOn) {
		this.sensorPowerAlwaysOn = sensorPowerAlwaysOn;
	}
}
