/*
 * Describes the instrument's fixed identity read from JSON: model, serial and part number strings,
 * drum and winder geometry, and the maximum speeds it allows.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GlissandoIdentity {
    private String model;
    private String serial;
    @JsonProperty("part_number")
    private String partNumber;
    private Drum drum;
    private Winder winder;
    /**
     * Reuses SpeedLimits, so the maxima arrive as haul_in and pay_out values inside the max_speeds
     * object.
     */
    @JsonProperty("max_speeds")
    private SpeedLimits maxSpeeds;

    public Drum getDrum() {
        return this.drum;
    }

    public SpeedLimits getMaxSpeeds() {
        return this.maxSpeeds;
    }

    public String getModel() {
        return this.model;
    }

    public String getPartNumber() {
        return this.partNumber;
    }

    public String getSerial() {
        return this.serial;
    }

    public Winder getWinder() {
        return this.winder;
    }
}
