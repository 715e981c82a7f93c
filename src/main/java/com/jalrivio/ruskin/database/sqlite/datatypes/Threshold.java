/*
 * Mutable pairing of a channel index and a condition index with an interval and a numeric value,
 * with value-based equals and hashCode over all four fields.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import java.util.Objects;

public class Threshold {

    private int channelIndex;
    private int conditionIndex;
    private int interval;
    private double value;

    public Threshold() {
        // Empty
    }

    public Threshold(int channelIndex, int conditionIndex, int interval, double value) {
        this.channelIndex = channelIndex;
        this.conditionIndex = conditionIndex;
        this.interval = interval;
        this.value = value;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public int getConditionIndex() {
        return conditionIndex;
    }

    public int getInterval() {
        return interval;
    }

    public double getValue() {
        return value;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public void setConditionIndex(int conditionIndex) {
        this.conditionIndex = conditionIndex;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Threshold threshold = (Threshold) o;
        // Objects.equals boxes each primitive, so value is compared with Double.equals, which
        // compares bit patterns: two NaN values are equal while 0.0 and -0.0 are not, unlike with
        // the == operator.
        return Objects.equals(channelIndex, threshold.channelIndex) &&
                Objects.equals(conditionIndex, threshold.conditionIndex) &&
                Objects.equals(interval, threshold.interval) &&
                Objects.equals(value, threshold.value);
    }

    @Override
    public int hashCode() {
        // Covers the same four fields as equals, and Double hashing follows the same bit
        // comparison, so equal thresholds always hash alike.
        return Objects.hash(channelIndex, conditionIndex, interval, value);
    }
}
