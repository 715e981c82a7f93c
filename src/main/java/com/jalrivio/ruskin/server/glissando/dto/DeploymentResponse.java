package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A stored deployment: its repetition settings and stages. The repeat range is given by stage
 * name and by stage sort index; either may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentResponse {
    /**
     * Boxed, so it stays null when the reply carries no id.
     */
    private Integer id;
    private String name;
    private boolean repeat;
    private boolean continuous;
    /**
     * Missing flags read as false and a missing iterations count as 0.
     */
    private int iterations;
    @JsonProperty("repeat_from")
    private String repeatFrom;
    @JsonProperty("repeat_from_index")
    private Integer repeatFromIndex;
    @JsonProperty("repeat_to")
    private String repeatTo;
    @JsonProperty("repeat_to_index")
    private Integer repeatToIndex;
    /**
     * Null when the reply has no stages key; nothing here sorts them, so they keep the order of
     * the reply.
     */
    private List<DeploymentStage> stages;

    public Integer getId() {
        return this.id;
    }

    public int getIterations() {
        return this.iterations;
    }

    public String getName() {
        return this.name;
    }

    public String getRepeatFrom() {
        return this.repeatFrom;
    }

    public Integer getRepeatFromIndex() {
        return this.repeatFromIndex;
    }

    public String getRepeatTo() {
        return this.repeatTo;
    }

    public Integer getRepeatToIndex() {
        return this.repeatToIndex;
    }

    public List<DeploymentStage> getStages() {
        return this.stages;
    }

    public boolean isContinuous() {
        return this.continuous;
    }

    public boolean isRepeat() {
        return this.repeat;
    }
}
