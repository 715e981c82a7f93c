/*
 * Holds Wi-Fi settings read from JSON: a state string plus integer timeout, command timeout and
 * baud rate. Unlike most sibling settings the numbers are primitive ints, so a missing key reads
 * as 0 and cannot be told apart from an explicit 0.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wi-Fi settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Wifi {
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("timeout")
	private int timeout;
	
	@JsonProperty("commandTimeout")
	private int commandTimeout;
	
	@JsonProperty("baudRate")
	private int baudRate;

	public int getBaudRate() {
		return baudRate;
	}
	
	public int getCommandTimeout() {
		return commandTimeout;
	}
	
	public String getState() {
		return state;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}
	
	public void setCommandTimeout(int commandTimeout) {
		this.commandTimeout = commandTimeout;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
