/*
 * Fluent builder for Error: each with call stores one value and returns the same builder for
 * chaining, and build creates a fresh Error and copies over only the values that were set.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.builder;

import com.jalrivio.ruskin.database.sqlite.datatypes.Error;

import java.util.Optional;

public class ErrorBuilder {
    /**
     * Boxed types let null mean not set, so build can tell an unset field from a real zero.
     */
    private Integer channelIndex;
    private Integer deploymentId;
    private Integer id;
    private Integer sampleIndex;
    private Integer scheduleId;
    private Long timestamp;
    private Integer type;

    /**
     * Private, so instances come only from create().
     */
    private ErrorBuilder() {
    }

    public static ErrorBuilder create() {
        return new ErrorBuilder();
    }

    /**
     * Each call makes a new Error from the builder's current values, so one builder can produce
     * several equal errors; unset fields are skipped and keep whatever the Error constructor gave
     * them.
     */
    public Error build() {
        Error error = new Error();
        Optional.ofNullable(channelIndex).ifPresent(error::setChannelIndex);
        Optional.ofNullable(deploymentId).ifPresent(error::setDeploymentID);
        Optional.ofNullable(id).ifPresent(error::setId);
        Optional.ofNullable(sampleIndex).ifPresent(error::setSampleIndex);
        Optional.ofNullable(scheduleId).ifPresent(error::setScheduleId);
        Optional.ofNullable(timestamp).ifPresent(error::setTstamp);
        Optional.ofNullable(type).ifPresent(error::setType);
        return error;
    }

    public ErrorBuilder withChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
        return this;
    }

    public ErrorBuilder withDeploymentId(int deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public ErrorBuilder withId(int id) {
        this.id = id;
        return this;
    }

    public ErrorBuilder withSampleIndex(int sampleIndex) {
        this.sampleIndex = sampleIndex;
        return this;
    }

    public ErrorBuilder withScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
        return this;
    }

    public ErrorBuilder withTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public ErrorBuilder withType(int type) {
        this.type = type;
        return this;
    }
}
