package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Logger scheduled configuration for {@link SamplingMode#AVERAGE AVERAGE sampling}. Average sampling
 * records a burst of measurements over the {@link #getMeasurementDuration() duration}, with period between
 * samples defined by {@link #getMeasurementPeriod()}.
 */
public class AverageSamplingSchedule extends BurstSamplingSchedule {

    /**
     * The mode is passed explicitly because the burst superclass is shared by burst and average
     * schedules.
     */
    public AverageSamplingSchedule(String label) {
        super(SamplingMode.AVERAGE, label);
    }

    public AverageSamplingSchedule(String label, long measurementPeriod, int measurementCount, long period, List<ChannelGroup> groups) {
        super(SamplingMode.AVERAGE, label, measurementPeriod, measurementCount, period, groups);
    }

    public AverageSamplingSchedule(String label, long measurementPeriod, long measurementCount, long period, List<ChannelGroup> groups, boolean storedInMemory, StreamMode stream) {
        super(SamplingMode.AVERAGE, label, measurementPeriod, measurementCount, period, groups, storedInMemory, stream);
    }

    public AverageSamplingSchedule(String label, long measurementPeriod, long measurementCount, long period) {
        super(SamplingMode.AVERAGE, label, measurementPeriod, measurementCount, period);
    }

    public AverageSamplingSchedule(int id, String label, long measurementPeriod, long measurementCount, long period) {
        super(id, SamplingMode.AVERAGE, label, measurementPeriod, measurementCount, period, Collections.emptyList());
    }

    /**
     * The mode is forced to AVERAGE after copying, since the superclass copy keeps the mode of the
     * source.
     */
    public AverageSamplingSchedule(SamplingSchedule other) {
        super(other);

        this.setMode(SamplingMode.AVERAGE);
    }

    /**
     * Deserialize from properties.
     *
     * @param schedulename name to give the schedule
     * @param properties   serialized schedule properties
     * @param channels     channel groups which the schedule is applied to
     */
    public AverageSamplingSchedule(String schedulename, Map<String, String> properties, List<ChannelGroup> channels) {
        super(SamplingMode.AVERAGE, schedulename, properties, channels);
    }

    /**
     * Used by copy(); the null check runs before the superclass copies the burst fields.
     */
    protected AverageSamplingSchedule(BurstSamplingSchedule other) {
        super(Objects.requireNonNull(other, "AverageSamplingSchedule cannot be null"));

        this.setMode(SamplingMode.AVERAGE);
    }

    @Override
    public AverageSamplingSchedule copy() {
        return new AverageSamplingSchedule(this);
    }

    @Override
    public long getMinimumDuration() {
        // Bursts shorter than one second need at least 1000 ms; otherwise the minimum is two
        // measurement periods, e.g. 2000 ms for a 1000 ms period.
        return this.getMeasurementDuration() < 1000 ? 1000 : getMeasurementPeriod() * 2;
    }

    @Override
    public double getSamplesPerSecond() {
        // Rate is one averaged value per burst period, not per measurement; a null or zero period
        // gives zero.
        if (getPeriod() == null || getPeriod() == 0)
            return 0;

        return 1000.0 / getPeriod();
    }

    /**
     * Find if this schedule's averaging duration is a multiple of the measurement period. If the measurement period is
     * less that 1000ms, this will always return true.
     *
     * @return true is the duration is a multiple of the measurement period
     */
    public boolean isAveragingDurationMultipleOfMeasurementPeriod() {
        // Sub-second periods always pass because the count is derived from whole seconds times the
        // rate; e.g. 5000 ms duration with 2000 ms period fails.
        if(this.getMeasurementPeriod() >= 1000 && (this.getMeasurementDuration() % this.getMeasurementPeriod()) != 0){
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void setMeasurementPeriod(Long measurementPeriod) {
        // A null period is stored without recalculating or notifying, leaving count and duration
        // at their previous values.
        if (measurementPeriod == null) {
            this.measurementPeriod = null;
            return;
        }
        // The current duration is read before the period changes, so the duration is kept and the
        // count is rederived from it.
        duration = getMeasurementDuration();
        this.measurementPeriod = measurementPeriod;
        measurementCount = calculateCount(measurementPeriod, duration);
        maxDuration = calculateMaxBurstDuration(measurementPeriod);

        notifyListeners("measurementPeriod");
    }

    @Override
    public void setMeasurementDuration(Long duration) {
        // Unboxing throws if the measurement period was set to null.
        long measurementPeriod = this.measurementPeriod;
        // The count is computed before the duration is stored, with the new duration as argument.
        measurementCount = calculateCount(measurementPeriod, duration);
        this.duration = duration;

        notifyListeners("measurementDuration");
    }

    private long calculateCount(long measurementPeriod, long duration) {
        // Sub-second periods use the rate's samples per second over whole seconds, so any fraction
        // of a second in the duration is dropped, e.g. 2500 ms counts as 2 seconds.
        if (measurementPeriod < 1000) {
            SubSecondPeriod rate = SubSecondPeriod.getRate(measurementPeriod);

            return (duration / 1000) * rate.getSamplesPerSecond();
        }

        // Integer division drops any remainder, e.g. 5500 ms at 2000 ms gives 2 measurements.
        return duration/ measurementPeriod;
    }

}
