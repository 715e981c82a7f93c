package com.jalrivio.ruskin.server.glissando.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of a deployment update; the repeat range is only set for repeating deployments, and unset
 * fields are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeploymentRequest {
    private String name;
    /**
     * repeat, continuous and iterations are primitives, so NON_NULL never drops them: false and 0
     * are always sent, even when the caller never set them.
     */
    private boolean repeat;
    private boolean continuous;
    private int iterations;
    @JsonProperty("repeat_from")
    private String repeatFrom;
    /**
     * The indexes are Integer so that an unset index is left out instead of being sent as 0, which
     * would name a real stage.
     */
    @JsonProperty("repeat_from_index")
    private Integer repeatFromIndex;
    @JsonProperty("repeat_to")
    private String repeatTo;
    @JsonProperty("repeat_to_index")
    private Integer repeatToIndex;
    /**
     * A null stage list is left out; an empty list is not null and is still sent as [].
     */
    private List<DeploymentStage> stages;

    public String getName() {
        return this.name;
    }

    public boolean isRepeat() {
        return this.repeat;
    }

    public boolean isContinuous() {
        return this.continuous;
    }

    public int getIterations() {
        return this.iterations;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setRepeatFrom(String repeatFrom) {
        this.repeatFrom = repeatFrom;
    }

    public void setRepeatFromIndex(Integer repeatFromIndex) {
        this.repeatFromIndex = repeatFromIndex;
    }

    public void setRepeatTo(String repeatTo) {
        this.repeatTo = repeatTo;
    }

    public void setRepeatToIndex(Integer repeatToIndex) {
        this.repeatToIndex = repeatToIndex;
    }

    public void setStages(List<DeploymentStage> stages) {
        this.stages = stages;
    }
}
