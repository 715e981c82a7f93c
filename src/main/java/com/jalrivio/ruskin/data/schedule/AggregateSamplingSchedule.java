/*
 * Holds the settings of an aggregate-mode schedule: an aggregation period, a measurement count and
 * a measurement period. Each is a Long that starts at 0 and can be set to null through its setter.
 * Constructors pass the mode and label to SamplingSchedule, and only the full form stores the
 * three values; copy() goes through the protected copy constructor so the values carry over. Each
 * setter stores its value and then notifies listeners under the field's name, and equalsSettings
 * adds the three values to the base comparison.
 */
package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.data.gen4.ChannelGroup;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AggregateSamplingSchedule extends SamplingSchedule {

    private Long aggregationPeriod = 0l;
    private Long measurementCount = 0l;
    private Long measurementPeriod = 0l;

    /**
     * requireNonNull runs before the base constructor sees the argument, so a null fails with this
     * message; the three values are then copied over the 0 defaults.
     */
    protected AggregateSamplingSchedule(AggregateSamplingSchedule other) {
        super(Objects.requireNonNull(other, "AggregateSamplingSchedule cannot be null"));

        this.aggregationPeriod = other.aggregationPeriod;
        this.measurementCount = other.measurementCount;
        this.measurementPeriod = other.measurementPeriod;
    }

    public AggregateSamplingSchedule(int id, String label, long aggregationPeriod, long measurementCount, long measurementPeriod) {
        super(id, SamplingMode.AGGREGATE, label);

        this.aggregationPeriod = aggregationPeriod;
        this.measurementCount = measurementCount;
        this.measurementPeriod = measurementPeriod;
    }

    public AggregateSamplingSchedule(String label) {
        super(SamplingMode.AGGREGATE, label);
    }

    /**
     * Only the base state is taken from the other schedule; the three values keep their 0
     * defaults.
     */
    public AggregateSamplingSchedule(SamplingSchedule other) {
        super(other);
    }

    /**
     * The properties map goes only to the base constructor, so the three values keep their 0
     * defaults here.
     */
    public AggregateSamplingSchedule(String label, Map<String, String> properties, List<ChannelGroup> groups) {
        super(SamplingMode.AGGREGATE, label, properties, groups);
    }

    @Override
    public AggregateSamplingSchedule copy() {
        return new AggregateSamplingSchedule(this);
    }

    @Override
    public boolean equalsSettings(SamplingSchedule other) {
        // Check the common schedule settings first
        var flag = super.equalsSettings(other);

        if (!flag) return false;
        // Returns false for a different subclass even when the base settings match.
        if (!(other instanceof AggregateSamplingSchedule)) return false;

        AggregateSamplingSchedule otherCast = (AggregateSamplingSchedule) other;

        // Check all fields
        if (!Objects.equals(aggregationPeriod, otherCast.aggregationPeriod)) return false;
        if (!Objects.equals(measurementCount, otherCast.measurementCount)) return false;
        if (!Objects.equals(measurementPeriod, otherCast.measurementPeriod)) return false;

        return true;
    }

    public Long getAggregationPeriod() {
        return aggregationPeriod;
    }

    @Override
    public Long getMeasurementCount() {
        return measurementCount;
    }

    @Override
    public Long getMeasurementPeriod() {
        return measurementPeriod;
    }

    @Override
    public double getSamplesPerSecond() {
        // Both null and 0 give 0 instead of dividing. Otherwise the rate is 1000 divided by the
        // period in milliseconds, so 250 ms gives 4.0 samples per second. The aggregation period
        // plays no part.
        if (getMeasurementPeriod() == null || getMeasurementPeriod() == 0)
            return 0;
        return 1000.0 / getMeasurementPeriod();
    }

    public void setAggregationPeriod(Long value) {
        this.aggregationPeriod = value;

        notifyListeners("aggregationPeriod");
    }

    @Override
    public void setMeasurementCount(Long samplesPerAggregation) {
        this.measurementCount = samplesPerAggregation;

        notifyListeners("measurementCount");
    }

    @Override
    public void setMeasurementPeriod(Long samplingPeriod) {
        this.measurementPeriod = samplingPeriod;

        notifyListeners("measurementPeriod");
    }
}
