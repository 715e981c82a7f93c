/*
 * Jackson bean for one instrument channel, covering its label, type, address, timing values,
 * visibility, range limits, ranging, properties and calibration. Unknown properties are ignored.
 * BomConfigurationSchema2 indexes these by channel position to look up calibration coefficients.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ChannelTemplate {
	
	@JsonProperty("label") 
	private String label;

	@JsonProperty("type") 
	private String type;

	/**
	 * Primitive fields default to 0 or false when the JSON omits them, so an absent value cannot
	 * be told apart from a real zero.
	 */
	@JsonProperty("address") 
	private int address;
	
	@JsonProperty("settlingTime") 
	private int settlingTime;

	@JsonProperty("readTime") 
	private int readTime;

	@JsonProperty("guardTime") 
	private int guardTime;

	@JsonProperty("visible") 
	private boolean visible;

	@JsonProperty("wavelength") 
	private String wavelength;

	/**
	 * Boxed fields stay null when absent, which lets callers tell a missing value from zero.
	 */
	@JsonProperty("calibrationRange") 
	private Integer calibrationRange;
	
	@JsonProperty("maximumRange") 
	private Float maximumRange;
	
	@JsonProperty("ranging")
	private ChannelRanging ranging;

	@JsonProperty("properties")
	private String[] properties;
	
	/**
	 * Kept as a raw tree, so any set of coefficient keys is accepted. Callers look keys up by
	 * label in lower or upper case.
	 */
	@JsonProperty("calibration")
	private JsonNode calibration;

	@JsonProperty("tau")
	private Integer tau;

	@JsonProperty("pressureRating")
	private Integer pressureRating;
	
	public int getAddress() {
    	return address;
    }

	public JsonNode getCalibration() {
        return calibration;
    }

	public Integer getCalibrationRange() {
    	return calibrationRange;
    }

	public int getGuardTime() {
    	return guardTime;
    }

	public String getLabel() {
    	return label;
    }

	public Float getMaximumRange() {
    	return maximumRange;
    }

    
	public Integer getPressureRating() {
    	return pressureRating;
    }

	/**
	 * Returns the stored array itself, so changes made by the caller show in this object.
	 */
	public String[] getProperties() {
    	return properties;
    }

	public ChannelRanging getRanging() {
	    return ranging;
    }

	public int getReadTime() {
    	return readTime;
    }

	public int getSettlingTime() {
    	return settlingTime;
    }

	public Integer getTau() {
    	return tau;
    }

	public String getType() {
    	return type;
    }

	public String getWavelength() {
    	return wavelength;
    }

	public boolean isVisible() {
    	return visible;
    }

	public void setAddress(int someAddress) {
    	address = someAddress;
    }

	public void setCalibration(JsonNode someCalibration) {
	    calibration = someCalibration;
    }

	public void setCalibrationRange(Integer someCalibrationRange) {
    	calibrationRange = someCalibrationRange;
    }

    public void setGuardTime(int someGuardTime) {
    	guardTime = someGuardTime;
    }

	public void setLabel(String aLabel) {
    	label = aLabel;
    }

	public void setMaximumRange(Float someMaximumRange) {
    	maximumRange = someMaximumRange;
    }

    public void setPressureRating(Integer aPressureRating) {
    	pressureRating = aPressureRating;
    }

	/**
	 * Stores the given array without copying it.
	 */
	public void setProperties(String[] someProperties) {
    	properties = someProperties;
    }

	public void setRanging(ChannelRanging someRanging) {
	    ranging = someRanging;
    }

	public void setReadTime(int aReadTime) {
    	readTime = aReadTime;
    }

    public void setSettlingTime(int aSettlingTime) {
    	settlingTime = aSettlingTime;
    }

    public void setTau(Integer aTau) {
    	tau = aTau;
    }

	public void setType(String aType) {
    	type = aType;
    }

	public void setVisible(boolean aVisible) {
    	visible = aVisible;
    }

	public void setWavelength(String someWavelength) {
    	wavelength = someWavelength;
    }

	/**
	 * Formats as label and address joined by a bar; label "temp" and address 2 give "temp|2", and
	 * a null label prints as "null".
	 */
	@Override
	public String toString() {
		return String.format("%s|%d", getLabel(), getAddress());
	}
	
	
}
