/*
 * Fluent builder for Event that follows the same pattern as ErrorBuilder with aux and notes added:
 * with calls record values on the builder and return it, and build copies each recorded value onto
 * a new Event.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.builder;

import com.jalrivio.ruskin.database.sqlite.datatypes.Event;

import java.util.Optional;

public class EventBuilder {
    /**
     * Every field stays null until its with method runs; the long and int arguments are autoboxed
     * when assigned.
     */
    private Long aux;
    private Integer channelIndex;
    private Integer deploymentId;
    private Integer id;
    private String notes;
    private Integer sampleIndex;
    private Integer scheduleId;
    private Long timestamp;
    private Integer type;

    private EventBuilder() {
    }

    public static EventBuilder create() {
        return new EventBuilder();
    }

    /**
     * Only non-null values reach the Event setters, so an Event built from a fresh builder keeps
     * every default of its no-argument constructor; calling build twice yields two separate Event
     * objects.
     */
    public Event build() {
        Event event = new Event();
        Optional.ofNullable(aux).ifPresent(event::setAux);
        Optional.ofNullable(channelIndex).ifPresent(event::setChannelIndex);
        Optional.ofNullable(deploymentId).ifPresent(event::setDeploymentId);
        Optional.ofNullable(id).ifPresent(event::setId);
        Optional.ofNullable(notes).ifPresent(event::setNotes);
        Optional.ofNullable(sampleIndex).ifPresent(event::setSampleIndex);
        Optional.ofNullable(scheduleId).ifPresent(event::setScheduleId);
        Optional.ofNullable(timestamp).ifPresent(event::setTstamp);
        Optional.ofNullable(type).ifPresent(event::setType);
        return event;
    }

    public EventBuilder withAux(long aux) {
        this.aux = aux;
        return this;
    }

    public EventBuilder withChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
        return this;
    }

    public EventBuilder withDeploymentId(int deploymentId) {
        this.deploymentId = deploymentId;
        return this;
    }

    public EventBuilder withId(int id) {
        this.id = id;
        return this;
    }

    /**
     * Unlike the other with methods this one takes an object, so withNotes(null) is accepted and
     * leaves notes unset, the same as never calling it.
     */
    public EventBuilder withNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public EventBuilder withSampleIndex(int sampleIndex) {
        this.sampleIndex = sampleIndex;
        return this;
    }

    public EventBuilder withScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
        return this;
    }

    public EventBuilder withTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public EventBuilder withType(int type) {
        this.type = type;
        return this;
    }
}
