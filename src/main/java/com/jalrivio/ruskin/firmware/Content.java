/*
 * Holds firmware version information read from JSON. Jackson binds the lowercase keys named in
 * each @JsonProperty to the private fields, and the getters and setters expose them. toString
 * writes the object back to JSON using a new ObjectMapper on each call.
 */
package com.jalrivio.ruskin.firmware;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON representation of Logger2 Version information. This is an auxiliary class, used to map up a the JSON
 * string to a java object.
 */
public class Content {

    /**
     * Versions are kept as float, so a value such as 1.10 reads back as 1.1 and trailing zeros are
     * lost.
     */
    @JsonProperty("criticalversion")
    private float criticalVersion;
    @JsonProperty("releasedate")
    private String releaseDate;
    @JsonProperty("fwtype")
    private int fwType;
    @JsonProperty("fefwtype")
    private String fefwType;
    @JsonProperty("version")
    private float version;

    public float getCriticalVersion() {
        return criticalVersion;
    }

    public void setCriticalVersion(float criticalVersion) {
        this.criticalVersion = criticalVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public int getFwType() {
        return fwType;
    }

    public void setFwType(int fwType) {
        this.fwType = fwType;
    }

    public String getFefwType() {
        return fefwType;
    }

    public void setFefwType(String fefwType) {
        this.fefwType = fefwType;
    }

    public float getVersion() {
        return version;
    }

    public void setVersion(float version) {
        this.version = version;
    }

    @Override
    public String toString() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Output uses the annotated keys, e.g. a version of 2.5 appears as "version":2.5.
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Returns an empty string so toString itself never throws.
            return "";
        }
    }
}
