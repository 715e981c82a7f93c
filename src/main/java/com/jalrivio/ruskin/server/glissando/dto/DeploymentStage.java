package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One stage of a deployment, read from and sent back to the server; a null max acceleration is
 * left out so the server keeps its own.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentStage {
    /**
     * A null name is left out when written back.
     */
    private String name;
    /**
     * The primitive fields are always written, and a key missing on read gives 0, so a round trip
     * can send 0 for a value the server never sent.
     */
    @JsonProperty("sort_index")
    private int sortIndex;
    @JsonProperty("target_speed")
    private double targetSpeed;
    @JsonProperty("target_length")
    private double targetLength;
    @JsonProperty("dwell_time")
    private double dwellTime;
    /**
     * Boxed so null means unset: a key missing on read stays null, and writing it back then omits
     * it.
     */
    @JsonProperty("max_acceleration")
    private Double maxAcceleration;

    public double getDwellTime() {
        return this.dwellTime;
    }

    public Double getMaxAcceleration() {
        return this.maxAcceleration;
    }

    public String getName() {
        return this.name;
    }

    public int getSortIndex() {
        return this.sortIndex;
    }

    public double getTargetLength() {
        return this.targetLength;
    }

    public double getTargetSpeed() {
        return this.targetSpeed;
    }

    public void setDwellTime(double dwellTime) {
        this.dwellTime = dwellTime;
    }

    public void setMaxAcceleration(Double maxAcceleration) {
        this.maxAcceleration = maxAcceleration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setTargetLength(double targetLength) {
        this.targetLength = targetLength;
    }

    public void setTargetSpeed(double targetSpeed) {
        this.targetSpeed = targetSpeed;
    }
}
