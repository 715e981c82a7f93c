/*
 * Holds four manual speed values, high and low for each direction, plus acceleration and
 * deceleration, and is used in both directions: read from JSON and built through setters to send
 * back. The fields are primitives and the class has no include rule, so serializing always writes
 * all six keys, and any value never set goes out as 0.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ManualSpeeds {
    /**
     * Each speed key pairs a direction (in or out) with a level (high or low); the four are
     * independent values.
     */
    @JsonProperty("in_high")
    private double inHigh;
    @JsonProperty("in_low")
    private double inLow;
    @JsonProperty("out_high")
    private double outHigh;
    @JsonProperty("out_low")
    private double outLow;
    /**
     * Acceleration and deceleration are float while the speeds are double.
     */
    private float acceleration;
    private float deceleration;

    public float getAcceleration() {
        return this.acceleration;
    }

    public float getDeceleration() {
        return this.deceleration;
    }

    public double getInHigh() {
        return this.inHigh;
    }

    public double getInLow() {
        return this.inLow;
    }

    public double getOutHigh() {
        return this.outHigh;
    }

    public double getOutLow() {
        return this.outLow;
    }

    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
    }

    public void setDeceleration(float deceleration) {
        this.deceleration = deceleration;
    }

    public void setInHigh(double inHigh) {
        this.inHigh = inHigh;
    }

    public void setInLow(double inLow) {
        this.inLow = inLow;
    }

    public void setOutHigh(double outHigh) {
        this.outHigh = outHigh;
    }

    public void setOutLow(double outLow) {
        this.outLow = outLow;
    }
}
