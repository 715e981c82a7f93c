/*
 * Carries the details of one deployment as read from JSON, including its run flags, current stage
 * and iteration count; unknown keys are ignored.
 */
package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentStateDetails {
    private int id;
    /**
     * Timestamps are kept as the raw JSON strings, with no parsing, and stay null when the key is
     * absent or null.
     */
    @JsonProperty("started_at")
    private String startedAt;
    @JsonProperty("stopped_at")
    private String stoppedAt;
    private boolean paused;
    private boolean finishing;
    @JsonProperty("current_stage")
    private String currentStage;
    /**
     * A missing iteration key leaves this at 0, the same as an explicit zero.
     */
    private int iteration;

    public String getCurrentStage() {
        return this.currentStage;
    }

    public int getId() {
        return this.id;
    }

    public int getIteration() {
        return this.iteration;
    }

    public String getStartedAt() {
        return this.startedAt;
    }

    public String getStoppedAt() {
        return this.stoppedAt;
    }

    public boolean isFinishing() {
        return this.finishing;
    }

    public boolean isPaused() {
        return this.paused;
    }
}
