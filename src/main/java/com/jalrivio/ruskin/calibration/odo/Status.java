/*
 * Holds one status snapshot as a mutable bean: an id and timestamp, a setpoint and measured value
 * pair each for the O2 mfc, the N2 mfc and the bath, and three reference readings. Jackson fills
 * it through the setters. Because unknown properties are ignored, a JSON key with no matching
 * setter is dropped rather than failing the read. Any field missing from the input keeps its Java
 * default of 0 or 0.0.
 */
package com.jalrivio.ruskin.calibration.odo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Represents a point status during execution of DCal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Status {
    private int    id;
    private long   timestamp;

    /**
     * Each setpoint field pairs with the value field after it; the two are set independently, and
     * nothing here compares them.
     */
    private double mfcO2Setpoint;
    private double mfcO2Value;
    private double mfcN2Setpoint;
    private double mfcN2Value;
    private double bathSetpoint;
    private double bathValue;

    private double referenceO2Conentration;
    private double referenceO2Saturation;
    private double referenceTemperature;

    ////
    /// Getters and Setters
    //
    public double getBathSetpoint() {
        return bathSetpoint;
    }

    public double getBathValue() {
        return bathValue;
    }

    public int getId() {
        return id;
    }

    public double getMfcN2Setpoint() {
        return mfcN2Setpoint;
    }

    public double getMfcN2Value() {
        return mfcN2Value;
    }

    public double getMfcO2Setpoint() {
        return mfcO2Setpoint;
    }

    public double getMfcO2Value() {
        return mfcO2Value;
    }

    /**
     * Jackson takes the JSON key from this accessor's spelling, so input must use
     * referenceO2Conentration; a key spelled any other way is ignored and leaves the field at 0.0.
     */
    public double getReferenceO2Conentration() {
        return referenceO2Conentration;
    }

    public double getReferenceO2Saturation() {
        return referenceO2Saturation;
    }

    public double getReferenceTemperature() {
        return referenceTemperature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setBathSetpoint(double bathSetpoint) {
        this.bathSetpoint = bathSetpoint;
    }

    public void setBathValue(double bathValue) {
        this.bathValue = bathValue;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMfcN2Setpoint(double mfcN2Setpoint) {
        this.mfcN2Setpoint = mfcN2Setpoint;
    }

    public void setMfcN2Value(double mfcN2Value) {
        this.mfcN2Value = mfcN2Value;
    }

    public void setMfcO2Setpoint(double mfcO2Setpoint) {
        this.mfcO2Setpoint = mfcO2Setpoint;
    }

    public void setMfcO2Value(double mfcO2Value) {
        this.mfcO2Value = mfcO2Value;
    }

    public void setReferenceO2Conentration(double referenceO2Conentration) {
        this.referenceO2Conentration = referenceO2Conentration;
    }

    public void setReferenceO2Saturation(double referenceO2Saturation) {
        this.referenceO2Saturation = referenceO2Saturation;
    }

    public void setReferenceTemperature(double referenceTemperature) {
        this.referenceTemperature = referenceTemperature;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
