/*
 * Models one module's power draw from its settling, read, idle and sleep phases and the sampling
 * schedules that wake it. Callers and subclasses set phase durations and wattages and register
 * schedules with addSamplingSchedule. calculatePowerInJoulesViaAlgorithm then merges the phase
 * timings with the schedules' time distribution into energy per second of the effective sampling
 * period. The setMax methods and updateActiveTimes only raise stored timings, so values from
 * several channels merge into the longest.
 */
package com.jalrivio.ruskin.data.gen4.power;

import com.jalrivio.ruskin.data.gen4.AutonomyEngine3_5;
import com.jalrivio.ruskin.data.gen4.Ranges;
import com.jalrivio.ruskin.data.gen4.TimeDistribution;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPowerModule {
    private static final int DAY_IN_MS = 86400000;
    protected static final int FE_BUS_TIME_MS = 10;
    private final int baseAddress;
    private int calculatedLatency;
    private int calculatedReadTime;
    private double continuousPowerInWatts;
    private double idlePowerInWatts;
    private final Map<SamplingSchedule, Integer> samplingSchedules = new HashMap<>();
    private int readTime = 0;
    private double readPowerInWatts;
    private int settlingTime = 0;
    private double settlingPowerInWatts;
    private double sleepPowerInWatts;
    private final String type;

    protected AbstractPowerModule(String type, int baseAddress) {
        this.baseAddress = baseAddress;
        this.type = type;
    }

    /**
     * Replaces any on time already stored for an equal schedule rather than keeping the larger
     * one, unlike the setMax methods.
     */
    public void addSamplingSchedule(SamplingSchedule schedule, int maximumOnTime) {
        getSamplingSchedules().put(schedule, maximumOnTime);
    }

    protected double calculatePowerInJoulesViaAlgorithm(boolean includeSleep) {
        // Also returns zero when no schedule is registered, so the period lookup below runs only
        // when some schedule has channels.
        if(!hasChannels()){
            return 0;
        }

        int effectiveChannelSamplingPeriod = AutonomyEngine3_5.getEffectiveSamplingPeriodForChannel(getSamplingSchedulesSet());
        Ranges ranges = new Ranges(getSettlingTime(), getReadTime(), effectiveChannelSamplingPeriod);
        for (Map.Entry<SamplingSchedule, Integer> schedule : getSamplingSchedules().entrySet()) {
            ranges.addRangesForChannel(schedule.getKey(), schedule.getValue());
        }
        TimeDistribution timeDistribution = ranges.getTimeDistribution();
        // A read-time share of exactly 1 means the module never powers down within the period, so
        // the continuous-draw figure replaces the phase sum.
        if (timeDistribution.getReadTime() == 1) {
            return getContinuousPowerInWatts();
        }

        // getReadTime is the subclass's value, not the raw field returned by getBaseReadTime.
        double settlingPower = getSettlingTime() * getSettlingPowerInWatts();
        double readPower = getReadTime() * getReadPowerInWatts();
        double idlePower = convertPercentOnTimeToTimeInSeconds(timeDistribution.getIdleTime(), effectiveChannelSamplingPeriod) * getIdlePowerInWatts();
        double sleepPower = includeSleep ? convertPercentOnTimeToTimeInSeconds(timeDistribution.getSleepTime(), effectiveChannelSamplingPeriod) * getSleepPowerInWatts() : 0;
        // Dividing by 1000 and then by the period in seconds gives energy per second. Example: 10
        // ms settling at 0.5 W plus 20 ms reading at 1 W, with no idle or sleep, gives 25, then
        // 0.025, then 0.025 over a 1000 ms period.
        double totalEnergy = (settlingPower + readPower + idlePower + sleepPower) / 1000;

        // Convert LCM from ms to seconds:
        return totalEnergy / (effectiveChannelSamplingPeriod / 1000d);
    }

    /**
     * Scales the fraction by 1000 and divides by the period in seconds; 0.5 with a 2000 ms period
     * gives 500 / 2 = 250.
     */
    protected double convertPercentOnTimeToTimeInSeconds(double percentOnTimePerSecond, int lcm) {
        double newLcm = lcm / 1000.0;
        // For a period of 0 the reciprocal is infinite, so the result is 0.
        if (lcm < 1) newLcm = 1 / (lcm / 1000.0);
        // Convert % On Time per * sec to % ontime per (lcm)
        return (percentOnTimePerSecond * 1000) / newLcm;
    }

    public int getBaseAddress() {
        return baseAddress;
    }

    protected int getBaseReadTime() {
        return readTime;
    }

    public int getCalculatedLatency() {
        return calculatedLatency;
    }

    public int getCalculatedReadTime() {
        return calculatedReadTime;
    }

    public double getContinuousPowerInWatts() {
        return continuousPowerInWatts;
    }

    protected int getFastestSamplingRate() {
        // Takes the smallest fastest-period across all schedules, truncated to int, or one day in
        // milliseconds when no schedule is registered.
        return getSamplingSchedules().keySet().stream().map(s -> s.getFastestSamplingPeriod()).map(Long::intValue).min(Integer::compare).orElse(DAY_IN_MS);
    }

    public double getIdlePowerInWatts() {
        return idlePowerInWatts;
    }

    public int getPowerOnTime() {
        return settlingTime + getReadTime();
    }

    public double getReadPowerInWatts() {
        return readPowerInWatts;
    }

    public abstract int getReadTime();

    /**
     * @return Integer value is the maximum on time recorded for the schedule.
     */
    public Map<SamplingSchedule, Integer> getSamplingSchedules() {
        // Returns the live map, so changes made through it alter this module's state.
        return samplingSchedules;
    }

    public Set<SamplingSchedule> getSamplingSchedulesSet() {
        return samplingSchedules.keySet();
    }

    public double getSettlingPowerInWatts() {
        return settlingPowerInWatts;
    }

    public int getSettlingTime() {
        return settlingTime;
    }

    public double getSleepPowerInWatts() {
        return sleepPowerInWatts;
    }

    public String getType() {
        return type;
    }


    public void setContinuousPowerInWatts(double continuousPowerInWatts) {
        this.continuousPowerInWatts = continuousPowerInWatts;
    }

    public void setDescriptionCalculatedLatency(int descriptionCalculatedLatency) {
        this.calculatedLatency = descriptionCalculatedLatency;
    }

    public void setDescriptionCalculatedReadTime(int descriptionCalculatedReadTime) {
        this.calculatedReadTime = descriptionCalculatedReadTime;
    }

    public void setIdlePowerInWatts(double idlePowerInWatts) {
        this.idlePowerInWatts = idlePowerInWatts;
    }

    protected void setMaxCalculatedLatency(int calculatedLatency) {
        // Each setMax method keeps the larger of the stored and given value, so a shorter timing
        // never lowers an earlier one.
        this.calculatedLatency = Math.max(this.calculatedLatency, calculatedLatency);
    }

    protected void setMaxCalculatedReadTime(int calculatedReadTime) {
        this.calculatedReadTime = Math.max(this.calculatedReadTime, calculatedReadTime);
    }

    protected void setMaxReadTime(int readTime) {
        this.readTime = Math.max(this.readTime, readTime);
    }

    protected void setMaxSettlingTime(int settlingTime) {
        this.settlingTime = Math.max(this.settlingTime, settlingTime);
    }

    public void setReadPowerInWatts(double readPowerInWatts) {
        this.readPowerInWatts = readPowerInWatts;
    }

    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    public void setSettlingPowerInWatts(double settlingPowerInWatts) {
        this.settlingPowerInWatts = settlingPowerInWatts;
    }

    public void setSettlingTime(int settlingTime) {
        this.settlingTime = settlingTime;
    }

    public void setSleepPowerInWatts(double sleepPowerInWatts) {
        this.sleepPowerInWatts = sleepPowerInWatts;
    }

    protected void updateActiveTimes(int calculatedLatency, int calculatedReadTime, int settlingTime, int readTime) {
        setMaxSettlingTime(settlingTime);
        setMaxReadTime(readTime);
        setMaxCalculatedReadTime(calculatedReadTime);
        setMaxCalculatedLatency(calculatedLatency);
    }

    private boolean hasChannels() {
        // Only schedules with a non-empty channel set count.
        return this.samplingSchedules.keySet().stream().anyMatch(s -> !s.getChannels().isEmpty());
    }
}
