/*
 * Holds the deployment summary nested in a state response, filled by Jackson from JSON with
 * unknown keys ignored and no setters.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentState {
    private int id;
    private String stage;
    /**
     * Bound from the JSON key time_in_stage; if the key is absent the value stays 0.0.
     */
    @JsonProperty("time_in_stage")
    private double timeInStage;

    public int getId() {
        return this.id;
    }

    public String getStage() {
        return this.stage;
    }

    public double getTimeInStage() {
        return this.timeInStage;
    }
}
