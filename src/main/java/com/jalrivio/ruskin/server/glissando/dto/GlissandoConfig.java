/*
 * Models the configuration both read from and sent as JSON: nested speed and line settings plus
 * scalar offsets, the spooling flag and a winding minimum. Every field is a reference type and the
 * class has setters, so a caller can build an instance with only some fields set.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * With NON_NULL, any field left unset is dropped from the JSON written out, so a config built with
 * only setLineOffset(1.5) serializes to just {"line_offset":1.5}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlissandoConfig {
    @JsonProperty("creep_speed")
    private CreepSpeed creepSpeed;
    @JsonProperty("line_config")
    private LineConfig lineConfig;
    /**
     * Boxed Double rather than double, so null (not sent) stays distinct from 0.0.
     */
    @JsonProperty("line_offset")
    private Double lineOffset;
    @JsonProperty("manual_speeds")
    private ManualSpeeds manualSpeeds;
    @JsonProperty("speed_limits")
    private SpeedLimits speedLimits;
    /**
     * Boxed Float so an unset offset is omitted instead of being written as 0.0.
     */
    @JsonProperty("spooler_offset")
    private Float spoolerOffset;
    /**
     * Boxed Boolean: null means no value, which NON_NULL keeps out of the output, unlike false.
     */
    @JsonProperty("passive_spooling")
    private Boolean passiveSpooling;
    /**
     * Boxed Integer so null is distinct from a minimum of 0 windings.
     */
    @JsonProperty("minimum_windings")
    private Integer minimumWindings;

    public CreepSpeed getCreepSpeed() {
        return this.creepSpeed;
    }

    public LineConfig getLineConfig() {
        return this.lineConfig;
    }

    public Double getLineOffset() {
        return this.lineOffset;
    }

    public ManualSpeeds getManualSpeeds() {
        return this.manualSpeeds;
    }

    public SpeedLimits getSpeedLimits() {
        return this.speedLimits;
    }

    public Float getSpoolerOffset() {
        return this.spoolerOffset;
    }

    public Boolean getPassiveSpooling() {
        return passiveSpooling;
    }

    public Integer getMinimumWindings() {
        return minimumWindings;
    }

    public void setCreepSpeed(CreepSpeed creepSpeed) {
        this.creepSpeed = creepSpeed;
    }

    public void setLineConfig(LineConfig lineConfig) {
        this.lineConfig = lineConfig;
    }

    public void setLineOffset(Double lineOffset) {
        this.lineOffset = lineOffset;
    }

    public void setManualSpeeds(ManualSpeeds manualSpeeds) {
        this.manualSpeeds = manualSpeeds;
    }

    public void setSpeedLimits(SpeedLimits speedLimits) {
        this.speedLimits = speedLimits;
    }

    public void setSpoolerOffset(Float spoolerOffset) {
        this.spoolerOffset = spoolerOffset;
    }

    public void setPassiveSpooling(Boolean passiveSpooling) {
        this.passiveSpooling = passiveSpooling;
    }

    public void setMinimumWindings(Integer minimumWindings) {
        this.minimumWindings = minimumWindings;
    }
}
