/*
 * Holds a verification outcome for JSON output: a register address, the readings taken, a result
 * and a ticket string.
 */
package com.jalrivio.ruskin.data.gen4.pa10;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Verification {
	
	@JsonProperty("register")
	private String register = Registers.PRESSURE;
	
	@JsonProperty("readings")
	private List<String> readings;
	
	@JsonProperty("result")
	private String result;
	
	@JsonProperty("ticket")
	private String ticket;
	
	public Verification(List<String> readings, String result, String ticket) {
		// The list is stored by reference, so later changes to it appear in the output.
		this.readings = readings;
		this.result = result;
		this.ticket = ticket;
	}

}
