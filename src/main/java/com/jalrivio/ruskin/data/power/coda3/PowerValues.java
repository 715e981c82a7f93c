package com.jalrivio.ruskin.data.power.coda3;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 *
 * This DTO is meant to hold values coming from CODA3 config where the values are dynamic
 * and they have a set of fixed properties.
 * This class is to hold our power values for CODA3 loggers.
 *
 */
public class PowerValues {

	/**
	 * JSON keys are the rate labels; fields left out of the config stay 0.0.
	 */
	@JsonProperty("32Hz")
	private double fast32Hz = 0.0;
	@JsonProperty("24Hz")
	private double fast24Hz	= 0.0;
	@JsonProperty("16Hz")
	private double fast16Hz	= 0.0;
	@JsonProperty("8Hz")
	private double fast8Hz	= 0.0;
	@JsonProperty("4Hz")
	private double fast4Hz	= 0.0;
	@JsonProperty("2Hz")
	private double fast2Hz	= 0.0;
	@JsonProperty("1Hz")
	private double slow1Hz	= 0.0;

	public double getFast16Hz() {
		return fast16Hz;
	}

	public double getFast24Hz() {
		return fast24Hz;
	}

	public double getFast2Hz() {
		return fast2Hz;
	}

	public double getFast32Hz() {
		return fast32Hz;
	}

	public double getFast4Hz() {
		return fast4Hz;
	}

	public double getFast8Hz() {
		return fast8Hz;
	}

	public double getSlow1Hz() {
		return slow1Hz;
	}
}
