package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Logger scheduled configuration for {@link SamplingMode#BURST BURST sampling}. Burst sampling
 * records a number of measurements with a fixed period between samples (defined by {@link
 * #getMeasurementPeriod()}), with the next burst beginning on a defined interval ({@link
 * #getPeriod()}.
 *
 * The duration of a burst is limited to 24 hours.
 */
public class BurstSamplingSchedule extends SamplingSchedule {

    /**
     * Default of 1000 ms for both the measurement period and the burst period.
     */
    protected static final long DEFAULT_PERIOD = 1000L;
    /**
     * Maximum samples in one burst, checked by hasTooManySamplesPerBurst and used to derive the
     * sub-second maximum duration.
     */
    public static final long MAX_SAMPLES_PER_BURST = 65535;

    /**
     * 86,400,000 ms is 24 hours, the duration limit for one burst.
     */
    private static final long MAX_BURST_SAMPLING_PERIOD = 86_400_000;

    // Measurement period and measurement count define the burst
    protected Long measurementCount = 1L;
    protected Long measurementPeriod = DEFAULT_PERIOD;

    // Total time covered by a burst.
    protected long duration =
                calculateBurstDuration(measurementCount, measurementPeriod);

    // Interval between the starts of consecutive bursts.
    private Long period = DEFAULT_PERIOD;

    // The max possible duration of a burst.
    protected long maxDuration = calculateMaxBurstDuration(measurementPeriod);

    /**
     * Copies the derived duration and maxDuration instead of recalculating, so the copy keeps them
     * even if they are out of step with the inputs.
     */
    protected BurstSamplingSchedule(BurstSamplingSchedule other) {
        super(Objects.requireNonNull(other, "BurstSamplingSchedule cannot be null"));

        this.measurementPeriod = other.measurementPeriod;
        this.measurementCount = other.measurementCount;
        this.period = other.period;
        this.duration = other.duration;
        this.maxDuration = other.maxDuration;
    }

    protected BurstSamplingSchedule(int id, SamplingMode mode, String label, long measurementPeriod, long measurementCount, long period, List<ChannelGroup> groups) {
        super(id, mode, label);

        this.measurementPeriod = measurementPeriod;
        this.measurementCount = measurementCount;
        this.period = period;
        this.duration = calculateBurstDuration(measurementCount, measurementPeriod);
        this.maxDuration = calculateMaxBurstDuration(measurementPeriod);

        setChannelGroups(groups);
    }

    public BurstSamplingSchedule(int id, String label, long measurementPeriod, long measurementCount, long period) {
        this(id, SamplingMode.BURST, label, measurementPeriod, measurementCount, period, Collections.emptyList());
    }

    protected BurstSamplingSchedule(SamplingMode mode, String label){
        super(mode, label);
    }

    protected BurstSamplingSchedule(SamplingMode mode, String label, long measurementPeriod, long measurementCount, long period) {
        this(mode, label, measurementPeriod, measurementCount, period, Collections.emptyList());
    }

    protected BurstSamplingSchedule(SamplingMode mode, String label, long measurementPeriod, long measurementCount, long period, List<ChannelGroup> groups) {
        super(mode, label);
        this.measurementPeriod = measurementPeriod;
        this.measurementCount = measurementCount;
        this.period = period;
        this.duration = calculateBurstDuration(measurementCount, measurementPeriod);
        this.maxDuration = calculateMaxBurstDuration(measurementPeriod);

        setChannelGroups(groups);
    }

    protected BurstSamplingSchedule(SamplingMode mode, String label, long measurementPeriod, long measurementCount, long period, List<ChannelGroup> groups, boolean storedInMemory, StreamMode stream){
        super(mode, label, groups, storedInMemory, stream);
        this.measurementPeriod = measurementPeriod;
        this.measurementCount = measurementCount;
        this.period = period;
        this.duration = calculateBurstDuration(measurementCount, measurementPeriod);
        this.maxDuration = calculateMaxBurstDuration(measurementPeriod);
    }

    protected BurstSamplingSchedule(SamplingMode mode, String label, List<ChannelGroup> groups){
        this(mode, label);
        setChannelGroups(groups);
    }

    /**
     * Keys missing from the properties keep the field defaults; values that are not numbers make
     * parseLong throw NumberFormatException.
     */
    protected BurstSamplingSchedule(SamplingMode mode, String label, Map<String, String> properties, List<ChannelGroup> groups){
        super(mode, label, properties, groups);

        if (properties.containsKey("period"))
            period = Long.parseLong(properties.get("period"));

        if (properties.containsKey("measurementperiod"))
            measurementPeriod = Long.parseLong(properties.get("measurementperiod"));

        if (properties.containsKey("measurementcount"))
            measurementCount = Long.parseLong(properties.get("measurementcount"));

        // Derived values are recomputed once after all three keys are read, so the order of the
        // keys does not matter.
        duration = calculateBurstDuration(measurementCount, measurementPeriod);
        maxDuration = calculateMaxBurstDuration(measurementPeriod);
    }

    public BurstSamplingSchedule(SamplingSchedule other) {
        super(other);

        this.setMode(SamplingMode.BURST);
    }

    public BurstSamplingSchedule(String label) {
        super(SamplingMode.BURST, label);
    }

    public BurstSamplingSchedule(String label, long measurementPeriod, long measurementCount, long period) {
        this(label, measurementPeriod, measurementCount, period, Collections.emptyList());
    }

    public BurstSamplingSchedule(String label, long measurementPeriod, long measurementCount, long period, List<ChannelGroup> groups) {
        this(SamplingMode.BURST, label, measurementPeriod, measurementCount, period, groups);
    }

    public BurstSamplingSchedule(String label, long measurementPeriod, long measurementCount, long period, List<ChannelGroup> groups, boolean storedInMemory, StreamMode stream) {
        this(SamplingMode.BURST, label, measurementPeriod, measurementCount, period, groups, storedInMemory, stream);
    }

    public BurstSamplingSchedule(String label, Map<String, String> options, List<ChannelGroup> groups) {
        this(SamplingMode.BURST, label, options, groups);
    }

    /**
     * Calculate the total length of time a burst takes to complete.
     *
     * @param measurementCount the number of samples.
     * @param measurementPeriod the period between samples.
     * @return the duration of the burst, in milliseconds.
     */
    private long calculateBurstDuration(long measurementCount, long measurementPeriod){
        long duration = 0;
        // Sub-second periods count whole seconds as 1000 ms each and add one sample period per
        // leftover sample; e.g. 25 samples at 10 per second give 2000 + 500 = 2500 ms.
        if (measurementPeriod < 1000) {
            SubSecondPeriod rate = SubSecondPeriod.getRate(measurementPeriod);

            // Whole seconds in milliseconds, plus the remaining samples
            duration =   ((measurementCount / rate.getSamplesPerSecond()) * 1000)
                        + ((measurementCount % rate.getSamplesPerSecond()) * 1000) / rate.getSamplesPerSecond();
        }else{
            // multiply count by period
            duration = measurementCount * measurementPeriod;
        }
        return duration;
    }

    /**
     * Calculate the maximum duration a burst could be with the given measurement period. The maximum number of samples
     * that can be taken is limited. Longer bursts are only allowed with longer measurement periods.
     *
     * @param measurementPeriod measurement period.
     * @return the maximum possible duration of a burst sample with the specified period.
     */
    protected long calculateMaxBurstDuration(long measurementPeriod){
        // Sub-second: maximum samples scaled to milliseconds over the rate, e.g. 65535 * 1000 / 8
        // for 8 per second. Otherwise the 24 hour constant times the period.
        if(measurementPeriod < 1000){
            SubSecondPeriod period = SubSecondPeriod.getRate(measurementPeriod);

            // Maximum samples divided by samples per second, expressed in milliseconds
            return (MAX_SAMPLES_PER_BURST*1000) / period.getSamplesPerSecond();
        }else{
            return MAX_BURST_SAMPLING_PERIOD * measurementPeriod;
        }
    }

    @Override
    public BurstSamplingSchedule copy() {
        return new BurstSamplingSchedule(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
                return true;
        }

        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof BurstSamplingSchedule)){
            return false;
        }

        // Equality beyond the superclass rests on the hash, which covers the burst fields
        // including the derived durations.
        if(obj.hashCode() == this.hashCode()){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean equalsSettings(SamplingSchedule other) {
        // Check the common schedule settings first
        var flag = super.equalsSettings(other);

        if (!flag) return false;
        if (!(other instanceof BurstSamplingSchedule)) return false;

        BurstSamplingSchedule otherCast = (BurstSamplingSchedule) other;

        // Check all fields
        if (!Objects.equals(period, otherCast.period)) return false;
        if (!Objects.equals(measurementCount, otherCast.measurementCount)) return false;
        if (!Objects.equals(measurementPeriod, otherCast.measurementPeriod)) return false;

        return true;
    }

    /**
     * Get the number of events captured per second.
     *
     * @return number of events.
     */
    @Override
    public double getEventsPerSecond() {
        // A null period throws on unboxing and a zero period gives infinity; there is no guard
        // here.
        return 1000.0 / (double) getPeriod();
    }

    /**
     * The fastest sampling period active on a schedule.
     *
     * @return a sampling period, in milliseconds.
     */
    @Override
    public long getFastestSamplingPeriod() {
        return getPeriod();
    }

    @Override
    public int getLoggingSamplingPeriod(int minimumLoggingPeriod) {
        // The burst period is narrowed to int regardless of the minimum logging period argument.
        return getPeriod().intValue();
    }

    public long getMaximumDuration(){
        return maxDuration;
    }

    @Override
    public Long getMeasurementCount() {
        return measurementCount;
    }

    @Override
    public Long getMeasurementDuration() {
        return duration;
    }

    @Override
    public Long getMeasurementPeriod() {
        return measurementPeriod;
    }

    public long getMinimumDuration(){
        return 1;
    }

    /**
     * Get the minimum time that must elapse between bursts.
     * @return a measurement in milliseconds.
     */
    public long getMinimumPeriod(){
        // With periods of a second or more the minimum gap is count times period, e.g. 5 samples
        // at 2000 ms gives 10000 ms.
        if (measurementPeriod >= 1000)
            return measurementCount * measurementPeriod;

        int samplesPerSecond = SubSecondPeriod.getRate(getMeasurementPeriod()).getSamplesPerSecond();

        // If less than a second is to be taken by a burst, the waiting period must still be at least
        // one second.
        if (samplesPerSecond > measurementCount)
            return 1000L;

        // Number of waiting seconds is the number  of seconds needed to get the requested samples
        long waitingSeconds = (measurementCount + samplesPerSecond - 1) / samplesPerSecond;

        return waitingSeconds * 1000L;
    }

    public Long getPeriod() {
        return period;
    }

    @Override
    public Long getSamplingPeriod() {
        return period;
    }

    /**
     * Get how many samples are captured per second.
     *
     * @return number of samples.
     */
    @Override
    public double getSamplesPerSecond() {
        // Guards against null or zero in either value before dividing.
        if (getPeriod() == null || getPeriod() == 0 || getMeasurementCount() == null || getMeasurementCount() == 0)
            return 0;

        // Average duration of each sample
        final double averageDuration = (double) getPeriod() / getMeasurementCount();
        return 1000.0 / averageDuration;
    }

    @Override
    public int hashCode() {
        // Derived durations are part of the hash, so equals also compares them.
        return Objects.hash(super.hashCode(), measurementCount, period, measurementPeriod, duration, maxDuration);
    }

    public boolean hasTooManySamplesPerBurst(){
        if(measurementCount > MAX_SAMPLES_PER_BURST) return true;

        return false;
    }

    public boolean isDurationTooLong(){
        if(duration > MAX_BURST_SAMPLING_PERIOD) return true;

        return false;
    }

    public boolean isDurationTooShort(){
        if(duration < getMinimumDuration()) return true;

        return false;
    }

    public boolean isPeriodShorterThanDuration(){
        // Unboxing throws if the period is null.
        if(period < duration) return true;

        return false;
    }

    public boolean isPeriodZero(){
        if(this.getPeriod() == 0L) return true;

        return false;
    }

    @Override
    public void setMeasurementCount(Long measurementCount) {
        // Listeners are notified before the duration is recomputed, so they see the old duration.
        this.measurementCount = measurementCount;

        notifyListeners("measurementCount");

        // With either value null the duration keeps its last value.
        if(Objects.isNull(measurementCount) || Objects.isNull(measurementPeriod))
            return;

        this.duration = calculateBurstDuration(measurementCount, measurementPeriod);
    }

    @Override
    public void setMeasurementPeriod(Long samplingPeriod) {
        this.measurementPeriod = samplingPeriod;

        notifyListeners("measurementPeriod");

        // A null period or count leaves both duration and maxDuration unchanged.
        if(Objects.isNull(samplingPeriod) || Objects.isNull(measurementCount))
            return;

        this.duration = calculateBurstDuration(measurementCount, samplingPeriod);
        this.maxDuration = calculateMaxBurstDuration(samplingPeriod);
    }

    public void setPeriod(Long period) {
        this.period = period;
        notifyListeners("period");
    }

    @Override
    public void setSamplingPeriod(Long period){
        setPeriod(period);
    }

    @Override
    public Map<String, String> toMap() {
        var properties = super.toMap();

        if (getPeriod() != null)
            properties.put("period", Long.toString(getPeriod()));

        if (getMeasurementPeriod() != null)
            properties.put("measurementperiod", Long.toString(getMeasurementPeriod()));

        if (getMeasurementCount() != null)
            properties.put("measurementcount", Long.toString(getMeasurementCount()));

        return properties;
    }

    @Override
    public String toString() {
        final var sb = new StringBuilder();

        sb.append("Measurement period:    ").append(measurementPeriod).append("\n");
        sb.append("Measurement count:        ").append(measurementCount).append("\n");
        sb.append("Period:     ").append(period).append("\n");
        sb.append("Measurement duration:     ").append(duration).append("\n");
        sb.append("Max burst duration: ").append(maxDuration).append("\n");
        sb.append(super.toString()).append("\n");

        return sb.toString();
    }

}
