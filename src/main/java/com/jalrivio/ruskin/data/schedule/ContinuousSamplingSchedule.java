/*
 * Holds a continuous-mode schedule: a single period that is read and written as both the sampling
 * and the measurement period, a cast-detection flag, and an optional samples-per-second override.
 * Values arrive through constructors, through setters that notify listeners, or from a string map
 * whose "period" and "castdetection" keys toMap writes back in the same form. Rates come from the
 * period unless the override has been set, while active, read and settling times are the largest
 * value over the schedule's channels. equals and equalsSettings both run the base-class check
 * first and then compare cast detection and period.
 */
package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.SamplingRate;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Logger scheduled configuration for {@link SamplingMode#CONTINUOUS CONTINUOUS sampling}. Continuous
 * sampling records measurements at a {@link #getFastestSamplingPeriod() constant period}.
 */
public class ContinuousSamplingSchedule extends SamplingSchedule {

    /**
     * castDetection starts false and period starts null until a constructor or setter fills it.
     * samplesPerSecond stays null unless setSamplesPerSecond is called, and while it is null the
     * rate is derived from period.
     */
    private Boolean castDetection = false;
    private Long period;
    private Integer samplesPerSecond;

    protected ContinuousSamplingSchedule(ContinuousSamplingSchedule other) {
        super(Objects.requireNonNull(other, "ContinuousSamplingSchedule cannot be null"));

        this.castDetection = other.castDetection;
        this.period = other.period;
        this.samplesPerSecond = other.samplesPerSecond;
    }

    /**
     * Leaves period null and castDetection false, and unlike the constructor below it does not
     * call setMode.
     */
    public ContinuousSamplingSchedule(SamplingSchedule other) {
        super(other);
    }

    public ContinuousSamplingSchedule(int id, String label, long period, boolean castDetection) {
        super(id, SamplingMode.CONTINUOUS, label);
        this.period = period;
        this.castDetection = castDetection;
    }

    public ContinuousSamplingSchedule(SamplingSchedule other, long samplingPeriod) {
        super(other);
        this.period = samplingPeriod;

        this.setMode(SamplingMode.CONTINUOUS);

    }

    public ContinuousSamplingSchedule(String label) {
        super(SamplingMode.CONTINUOUS, label);
    }


    public ContinuousSamplingSchedule(String label, long samplingPeriod) {
        this(label);

        this.period = samplingPeriod;
    }

    public ContinuousSamplingSchedule(String label, int samplingPeriod, boolean castDetection) {
        this(label, samplingPeriod);
        this.castDetection = castDetection;
    }

    public ContinuousSamplingSchedule(String label, List<ChannelGroup> groups, boolean storedInMemory, StreamMode stream, long samplingPeriod, boolean castDetection){
        super(SamplingMode.CONTINUOUS, label, groups, storedInMemory, stream);
        this.period = samplingPeriod;
        this.castDetection = castDetection;
    }

    public ContinuousSamplingSchedule(long samplingPeriod, List<ChannelGroup> channels, boolean castDetection) {
        // The label is "sch_default" followed by the period as formatted by SamplingRate.
        this(String.format("%s%s", "sch_default", SamplingRate.formatToString(samplingPeriod)), samplingPeriod, channels,
                castDetection);
    }

    public ContinuousSamplingSchedule(String label, long samplingPeriod, List<ChannelGroup> channels, boolean castDetection){
        super(SamplingMode.CONTINUOUS, label, channels);
        this.period = samplingPeriod;
        this.castDetection = castDetection;
    }

    public ContinuousSamplingSchedule(String label, Map<String, String> properties, List<ChannelGroup> groups){
        super(SamplingMode.CONTINUOUS, label, properties, groups);

        // A non-numeric "period" value makes Long.parseLong throw NumberFormatException; a missing
        // key leaves period null.
        if (properties.containsKey("period"))
            period = Long.parseLong(properties.get("period"));

        if (properties.containsKey("castdetection")) {
            // Only the exact string "on" turns detection on; any other value sets false, which
            // matches the "on"/"off" that toMap writes.
            castDetection = properties.get("castdetection").equals("on");
        }
    }

    @Override
    public ContinuousSamplingSchedule copy() {
        return new ContinuousSamplingSchedule(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
                return true;
        }

        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof ContinuousSamplingSchedule)) {
            return false;
        }

        // After the base check, equality rests on hashCode, which combines the base hash with
        // castDetection and period; samplesPerSecond is not part of it.
        if(obj.hashCode() == this.hashCode()){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean equalsSettings(SamplingSchedule other) {
        var flag = super.equalsSettings(other);

        if (!flag) return false;
        if (!(other instanceof ContinuousSamplingSchedule)) return false;

        ContinuousSamplingSchedule otherCast = (ContinuousSamplingSchedule) other;

        // samplesPerSecond is not compared, so two schedules with different overrides can still
        // match here.
        if (!Objects.equals(castDetection, otherCast.castDetection)) return false;
        if (!Objects.equals(period, otherCast.period)) return false;

        return true;
    }

    @Override
    public Map<String, String> toMap() {
        var properties = super.toMap();

        if (getSamplingPeriod() != null) {
            properties.put("period", Long.toString(getSamplingPeriod()));
        }

        if (hasCastDetection() != null) {
            properties.put("castdetection", hasCastDetection() ? "on" : "off");
        }

        return properties;
    }

    @Override
    public long getActiveTimeMillis(){
        // Takes the largest active time among the channels, or 1000 ms when there are none.
        // getReadTimeMillis and getSettlingTimeMillis below follow the same pattern with read time
        // and latency.
        return getChannels().stream().mapToLong(L2RuskinChannel::getActiveTimeMillis).max().orElse(1000L);
    }

    @Override
    public int getLoggingSamplingPeriod(int minimumLoggingPeriod) {
        // minimumLoggingPeriod is ignored. The period is narrowed to int, and a null period throws
        // NullPointerException.
        return getSamplingPeriod().intValue();
    }

    @Override
    public Long getMeasurementPeriod() {
        return period;
    }

    @Override
    public long getFastestSamplingPeriod() {
        // Auto-unboxing the returned Long throws NullPointerException while period is null.
        return getSamplingPeriod();
    }

    @Override
    public long getReadTimeMillis(){
        return getChannels().stream().mapToLong(L2RuskinChannel::getReadTime).max().orElse(1000L);
    }

    @Override
    public Long getSamplingPeriod() {
        return period;
    }

    @Override
    public double getSamplesPerSecond() {
        // A set override wins even after the period changes, because neither period setter clears
        // it.
        if (samplesPerSecond != null) {
            return samplesPerSecond;
        }
        if (getSamplingPeriod() == null || getSamplingPeriod() == 0) {
            return 0;
        }
        // For example, a 125 ms period gives 8.0 samples per second, and a null or 0 period gives
        // 0 above.
        return 1000.0 / getSamplingPeriod();
    }

    @Override
    public void setSamplesPerSecond(int rate) {
        // Unlike the other setters, this one does not notify listeners, and toMap does not write
        // the value.
        samplesPerSecond = rate;
    }

    @Override
    public long getSettlingTimeMillis(){
        return getChannels().stream().mapToLong(L2RuskinChannel::getLatency).max().orElse(1000L);
    }

    public Boolean hasCastDetection() {
        return castDetection;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), castDetection, period);
    }

    /**
     * Checks if the continuous sampling period is shorter than one second.
     *
     * @return true if the period is less than 1000 milliseconds.
     */
    public boolean isFast() {
        // Unboxing a null period in this comparison throws NullPointerException.
        if (period < 1000L) return true;

        return false;
    }

    public void setCastDetection(Boolean castDetection) {
        this.castDetection = castDetection;

        notifyListeners("castDetection");
    }

    @Override
    public void setMeasurementPeriod(Long samplingPeriod) {
        // Writes the same field as setSamplingPeriod and reports it under "samplingPeriod", so
        // both names change one value.
        this.period = samplingPeriod;

        notifyListeners("samplingPeriod");
    }

    @Override
    public void setSamplingPeriod(Long samplingPeriod) {
        this.period = samplingPeriod;

        notifyListeners("samplingPeriod");
    }


    @Override
    public String toString() {
        final var sb = new StringBuilder();

        sb.append("Cast detection:     ").append(castDetection).append("\n");
        sb.append("Sampling period:    ").append(period).append("\n");
        sb.append(super.toString()).append("\n");

        return sb.toString();
    }
}
