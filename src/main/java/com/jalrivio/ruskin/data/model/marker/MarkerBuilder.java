/*
 * Collects optional marker values in boxed fields, where null means a value was not given. build
 * copies only the given values onto a new Marker, so omitted ones keep Marker's defaults. The
 * builder keeps its state after build, so each call yields a separate Marker with the same values.
 */
package com.jalrivio.ruskin.data.model.marker;

import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventType;

import java.util.Optional;

public class MarkerBuilder {
    private Integer channelIndex;
    private String notes;
    private Long sampleIndex;
    private Integer scheduleId;
    /**
     * Holds either an L2Error or an L2EventType; each withSource call replaces the previous one.
     */
    private Object source;
    private Long timestamp;

    /**
     * Instances come only from create().
     */
    private MarkerBuilder() {}

    public static MarkerBuilder create() {

        return new MarkerBuilder();
    }

    public Marker build() {
        var marker = new Marker();

        Optional.ofNullable(channelIndex).ifPresent(marker::setChannelIndex);
        Optional.ofNullable(notes).ifPresent(marker::setNotes);
        Optional.ofNullable(sampleIndex).ifPresent(marker::setSampleIndex);
        Optional.ofNullable(scheduleId).ifPresent(marker::setScheduleId);
        // The two type filters route the stored source to the matching setSource overload. At most
        // one of them applies, and with no source the marker's source stays null.
        Optional.ofNullable(source)
            .filter(L2Error.class::isInstance)
            .map(L2Error.class::cast)
            .ifPresent(marker::setSource);
            Optional.ofNullable(source)
            .filter(L2EventType.class::isInstance)
            .map(L2EventType.class::cast)
            .ifPresent(marker::setSource);
        Optional.ofNullable(timestamp).ifPresent(marker::setTimestamp);
        return marker;
    }

    public MarkerBuilder withChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
        return this;
    }

    public MarkerBuilder withSource(L2Error source){
        this.source = source;
        return this;
    }

    public MarkerBuilder withSource(L2EventType source){
        this.source = source;
        return this;
    }

    public MarkerBuilder withNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public MarkerBuilder withSampleIndex(long sampleIndex) {
        this.sampleIndex = sampleIndex;
        return this;
    }

    public MarkerBuilder withScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
        return this;
    }

    public MarkerBuilder withTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
