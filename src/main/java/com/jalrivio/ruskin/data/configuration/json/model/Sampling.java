/*
 * Holds sampling options from JSON: lists of periods, modes and gates, plus pause/resume and
 * storage flags. The JSON keys bind to the annotated fields, and the getters carry @JsonIgnore.
 * getMaxSamplingPeriod turns the smallest period into a SubSecondPeriod rate.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

import java.util.Arrays;
import java.util.Collections;

/**
 * Sampling configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sampling {
	@JsonProperty("period")
	private Integer[] period;
	
	@JsonProperty("mode")
	private String[] mode;
	
	@JsonProperty("gate")
	private String[] gate;
	
	/**
	 * Primitive, so a missing key reads as false, as does storage below.
	 */
	@JsonProperty("pauseResume")
	private boolean pauseResume;
	
	@JsonProperty("storage")
	private boolean storage;
	
	@JsonIgnore
	public String[] getGates() {
		return gate;
	}

	/** Sorts the periods in place and returns the rate of the shortest one. */
	@JsonIgnore
	public SubSecondPeriod getMaxSamplingPeriod() {
		// A null or empty period list falls back to ONE_HZ rather than indexing an empty array.
		if (period == null || period.length == 0) {
			return SubSecondPeriod.ONE_HZ;
		}
		// Arrays.asList wraps the array itself, so sorting the list reorders period and period[0]
		// becomes the smallest value. For example, {1000, 250, 500} becomes {250, 500, 1000}, and
		// the rate for 250 is returned.
		Collections.sort(Arrays.asList(period));
		return SubSecondPeriod.getRate(period[0]);
	}
	
	@JsonIgnore
	public String[] getModes() {
		return mode;
	}
	
	@JsonIgnore
	public Integer[] getPeriods() {
		return period;
	}
	
	@JsonIgnore
	public boolean isPauseResumeEnabled() {
		return pauseResume;
	}
	
	@JsonIgnore
	public boolean isStorageEnabled() {
		return storage;
	}
	
	public void setGates(String[] gates) {
		gate = gates;
	}
	
	public void setModes(String[] modes) {
		mode = modes;
	}
	
	public void setPauseResumeEnabled(boolean pauseResume) {
		this.pauseResume = pauseResume;
	}
	
	public void setPeriods(Integer[] periods) {
		period = periods;
	}
	
	public void setStorageEnabled(boolean storage) {
		this.storage = storage;
	}
}
