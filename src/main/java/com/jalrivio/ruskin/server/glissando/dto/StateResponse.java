/*
 * Models the top-level state response read from JSON: an overall state string, a list of error
 * messages, and nested deployment, sheave and line sections. The deployment getters unwrap the
 * nested object and return null when it is absent, rather than throwing.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StateResponse {
    private String state;
    /**
     * The JSON key is the singular error but holds a list, exposed through getErrors.
     */
    @JsonProperty("error")
    private List<String> error;
    private DeploymentState deployment;
    private SheaveState sheave;
    private LineState line;

    public DeploymentState getDeployment() {
        return this.deployment;
    }

    /**
     * Boxes the primitive id so a missing deployment can yield null; {"deployment":{"id":7}} gives
     * 7, and no deployment key gives null.
     */
    public Integer getDeploymentId() {
        return (this.deployment == null) ? null : getDeployment().getId();
    }

    public String getDeploymentStage() {
        return (this.deployment == null) ? null : getDeployment().getStage();
    }

    /**
     * A present deployment without time_in_stage gives 0.0 here, not null; null comes only from a
     * missing deployment.
     */
    public Double getDeploymentTimeInStage() {
        return (this.deployment == null) ? null : getDeployment().getTimeInStage();
    }

    public List<String> getErrors() {
        return this.error;
    }

    public LineState getLine() {
        return this.line;
    }

    public String getState() {
        return this.state;
    }

    public SheaveState getSheave() {
        return this.sheave;
    }

    /**
     * False both for a null list (key absent) and for an empty array; true only when at least one
     * message is present.
     */
    public boolean hasError() {
        return this.error != null && !this.error.isEmpty();
    }
}
