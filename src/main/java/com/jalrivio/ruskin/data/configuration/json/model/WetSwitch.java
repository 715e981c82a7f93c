/*
 * Holds a condition read from JSON: a channel number, a period, a condition string and a numeric
 * value. All four are boxed, so each stays null when its key is absent. Unknown keys are ignored,
 * and nothing checks the condition against the value.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WetSwitch {
	@JsonProperty("channel")
	private Integer channel;
	
	@JsonProperty("period")
	private Integer period;
	
	@JsonProperty("condition")
	private String condition;
	
	/**
	 * Double keeps fractional JSON numbers exactly as parsed rather than truncating them.
	 */
	@JsonProperty("value")
	private Double value;

	public Integer getChannel() {
		return channel;
	}
	
	public String getCondition() {
		return condition;
	}

	public Integer getPeriod() {
		return period;
	}

	public Double getValue() {
		return value;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}
	
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public void setPeriod(Integer period) {
		this.period = period;
	}

	public void setValue(Double value) {
		this.value = value;
	}
}
