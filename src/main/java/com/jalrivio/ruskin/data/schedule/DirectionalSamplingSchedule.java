package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Samples at a fast period and a slow period depending on the profiling direction.
 */
public class DirectionalSamplingSchedule extends SamplingSchedule {
    /** Simulated average percent of time executed according to fast period */
    private static final double AUTONOMY_SIMULATION_DUTY_CYCLE = 0.6d;

    private static final String AUTONOMY_WARNING_TEXT = Messages.DirectionalSamplingInformation_AUTONOMY_SIMULATION_WARNING;

    /**
     * Default cast detection value; only set as a field default and by the explicit-value
     * constructors.
     */
    public static final String DEFAULT_CAST_DETECTION = "off"; //$NON-NLS-1$
    public static final long DEFAULT_FAST_PERIOD = 1000L;
    public static final long DEFAULT_SLOW_PERIOD = 5000L;
    public static final double DEFAULT_THRESHOLD = 10.0d;

    /** Get the Warning text */
    public static String getAutonomySimulationWarning() {
        return String.format(AUTONOMY_WARNING_TEXT, getDutyCyleString());
    }

    private static String getDutyCyleString() {
        // Truncates to a whole percent, so a duty cycle of 0.6 prints as "60%".
        return String.format("%d%%", (int) (100 * AUTONOMY_SIMULATION_DUTY_CYCLE)); //$NON-NLS-1$
    }

    /**
     * Estimate samping rate.
     */
    @Override
    public double getSamplesPerSecond() {
        // A zero averaged period would otherwise divide by zero; report zero samples per second
        // instead.
        if (getAveragedSamplingPeriod() == 0) return 0.0;
        return 1000 / (double) getAveragedSamplingPeriod();
    }

    /** Get the duty cycle used for simulation */
    public static double getSimulationDutyCycle() {
        return AUTONOMY_SIMULATION_DUTY_CYCLE;
    }

    private String castDetection = DEFAULT_CAST_DETECTION;

    private boolean directionalSampling = false;

    private Long slowPeriod = DEFAULT_SLOW_PERIOD;

    private Long fastPeriod = DEFAULT_FAST_PERIOD;

    private Double slowThreshold = DEFAULT_THRESHOLD;

    private Double fastThreshold = DEFAULT_THRESHOLD;

    private Direction direction = Direction.ASCENDING;


    /**
     * @param hasDirectionalSampling Is directional sampling available for a newly created schedule?
     */
    public DirectionalSamplingSchedule (boolean hasDirectionalSampling) {
        this.directionalSampling = hasDirectionalSampling;
    }

    /**
     * Upgrade a regular schedule.
     * @param schedule SamplingSchedule
     */
    public DirectionalSamplingSchedule(SamplingSchedule schedule) {
        // Copies only the base settings; the directional fields keep their declared defaults and
        // directionalSampling stays false.
        super(schedule);
        setMode(SamplingMode.DDSAMPLING);
    }

    /**
     * Copy Constructor
     * @param schedule - Contains information to create a clone of.
     */
    public DirectionalSamplingSchedule(DirectionalSamplingSchedule schedule){
        // Fails fast with a message before the base copy runs.
        super(Objects.requireNonNull(schedule, "DirectionalSamplingSchedule cannot be null"));
        this.directionalSampling = schedule.hasDirectionalSampling();
        this.castDetection = schedule.getCastDetection();
        this.slowPeriod = schedule.getSlowPeriod();
        this.fastPeriod = schedule.getFastPeriod();
        this.slowThreshold = schedule.getSlowThreshold();
        this.fastThreshold = schedule.getFastThreshold();
        this.direction = schedule.getDirection();
    }

    /**
     * Creates a default SamplingSchedule for DDsampling.
     *
     * @param label          the schedule label
     */
    public DirectionalSamplingSchedule(String label) {
        super(SamplingMode.DDSAMPLING, label);
    }

    public DirectionalSamplingSchedule(int id, String label, Direction direction,
                                       String castDetection, long fastPeriod, long slowPeriod,
                                       double fastThreshold, double slowThreshold) {
        super(id, SamplingMode.DDSAMPLING, label);
        this.direction = direction;
        this.castDetection = castDetection;
        this.fastPeriod = fastPeriod;
        this.slowPeriod = slowPeriod;
        this.fastThreshold = fastThreshold;
        this.slowThreshold = slowThreshold;
    }

    public DirectionalSamplingSchedule(String label, List<ChannelGroup> channelGroups,
                                       boolean storedInMemory, StreamMode streamMode,
                                       Direction direction, String castDetection, long fastPeriod, long slowPeriod,
                                       double fastThreshold, double slowThreshold) {
        super(SamplingMode.DDSAMPLING, label, channelGroups, storedInMemory, streamMode);
        this.direction = direction;
        this.castDetection = castDetection;
        this.fastPeriod = fastPeriod;
        this.slowPeriod = slowPeriod;
        this.fastThreshold = fastThreshold;
        this.slowThreshold = slowThreshold;
    }

    /**
     * Creates a DDSampling schedule, using an existing list of ChannelGroups from a given map of
     * schedule settings and channel group.
     *
     * @param structureSettings
     *            the structure settings
     * @param groups
     *            the groups to be used/processed
     * @param scheduleLabel
     *            the label for the schedule
     */
    public DirectionalSamplingSchedule(String scheduleLabel, final Map<String, String> structureSettings,
                                       final List<ChannelGroup> groups) {
        super(SamplingMode.DDSAMPLING, scheduleLabel, structureSettings, groups);

        // Missing keys fall back to defaults; a malformed number throws NumberFormatException and
        // an unknown direction throws IllegalArgumentException.
        this.direction = Direction.get(structureSettings.getOrDefault("direction",
                Direction.ASCENDING.toString())); //$NON-NLS-1$
        this.fastPeriod = Long.parseLong(structureSettings.getOrDefault("fastperiod",
                String.valueOf(DEFAULT_FAST_PERIOD)));
        this.fastThreshold = Double.parseDouble(structureSettings.getOrDefault("fastthreshold",
                String.valueOf(DEFAULT_THRESHOLD)));
        this.slowPeriod = Long.parseLong(structureSettings.getOrDefault("slowperiod",
                String.valueOf(DEFAULT_SLOW_PERIOD)));
        this.slowThreshold = Double.parseDouble(structureSettings.getOrDefault("slowthreshold",
                String.valueOf(DEFAULT_THRESHOLD)));
    }

    @Override
    public DirectionalSamplingSchedule copy() {
        return new DirectionalSamplingSchedule(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof DirectionalSamplingSchedule)) {
            return false;
        }
        // Equality rests on matching hash codes once the base equality and type checks pass.
        if (obj.hashCode() == this.hashCode()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equalsSettings(SamplingSchedule schedule) {
        // Compares only the DDSampling-specific settings beyond the base; directionalSampling is
        // not part of this comparison.
        if (super.equalsSettings(schedule) && (schedule instanceof DirectionalSamplingSchedule)) {
            DirectionalSamplingSchedule ddSamplingSchedule = (DirectionalSamplingSchedule) schedule;
            if (Objects.equals(castDetection, ddSamplingSchedule.castDetection)
                && Objects.equals(direction, ddSamplingSchedule.direction)
                && Objects.equals(fastPeriod, ddSamplingSchedule.fastPeriod)
                && Objects.equals(fastThreshold, ddSamplingSchedule.fastThreshold)
                && Objects.equals(slowPeriod, ddSamplingSchedule.slowPeriod)
                && Objects.equals(slowThreshold, ddSamplingSchedule.slowThreshold)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Blends the fast and slow rates by the simulated duty cycle and turns the blend back into a
     * period in milliseconds. Example: fast 1000 ms and slow 5000 ms give rates 1.0 and 0.2 per
     * second, so 0.6*1.0 + 0.4*0.2 = 0.68 per second, about 1470 ms.
     */
    public long getAveragedSamplingPeriod() {
        // Convert the period to a rate, handling sub-second periods
        final double fastRateMilli = fastPeriod < 1000
                                     ? SubSecondPeriod.periodToRate(fastPeriod.intValue()) : 1000d / fastPeriod;

        // Convert the period to a rate, handling sub-second periods
        final double slowRateMilli = slowPeriod < 1000
                                     ? SubSecondPeriod.periodToRate(slowPeriod.intValue()) : 1000d / slowPeriod;

        final double sampleRateMilli = AUTONOMY_SIMULATION_DUTY_CYCLE * fastRateMilli +
                                       (1 - AUTONOMY_SIMULATION_DUTY_CYCLE) * slowRateMilli;
        // Truncates toward zero rather than rounding.
        return (int) ((1 / sampleRateMilli) * 1000);
    }

    public String getCastDetection() {
        return castDetection;
    }

    public void setCastDetection(final String castDetection) {
        this.castDetection = castDetection;
        notifyListeners("castDetection");
    }

    public Direction getDirection() {
        return direction;
    }

    public Long getFastPeriod() {
        return fastPeriod;
    }

    public Double getFastThreshold() {
        return fastThreshold;
    }

    /**
     * Returns the minimum of the fast and slow sampling period.
     */
    @Override
    public long getFastestSamplingPeriod() {
        // Takes the smaller of the two even when fast and slow are swapped.
        return Math.min(getFastPeriod(), getSlowPeriod());
    }

    @Override
    public int getLoggingSamplingPeriod(int samplingPeriod) {
        // The argument is ignored; the fast period always decides the logging period.
        return getFastPeriod().intValue();
    }

    @Override
    public Map<String, String> toMap() {
        final Map<String, String> map = super.toMap();
        // Null fields are left out of the map, so reading it back falls back to the defaults for
        // those keys.
        if (getDirection() != null) {
            // Written in lower case; Direction.get matches without regard to case, so the value
            // parses back.
            map.put("direction", getDirection().getName().toLowerCase(Locale.ROOT)); //$NON-NLS-1$
        }
        if (getFastPeriod() != null) {
            map.put("fastperiod", String.valueOf(getFastPeriod())); //$NON-NLS-1$
        }
        if (getSlowPeriod() != null) {
            map.put("slowperiod", String.valueOf(getSlowPeriod())); //$NON-NLS-1$
        }
        if (getFastThreshold() != null) {
            map.put("fastthreshold", String.valueOf(getFastThreshold())); //$NON-NLS-1$
        }
        if (getSlowThreshold() != null) {
            map.put("slowthreshold", String.valueOf(getSlowThreshold())); //$NON-NLS-1$
        }

        return map;
    }

    public Long getSlowPeriod() {
        return slowPeriod;
    }

    public Double getSlowThreshold() {
        return slowThreshold;
    }

    public boolean hasDirectionalSampling() {
        return directionalSampling;
    }

    @Override
    public int hashCode() {
        // Includes directionalSampling, which equalsSettings does not compare, so two schedules
        // can match in settings yet be unequal.
        return Objects.hash(super.hashCode(), castDetection, direction, directionalSampling, fastPeriod, fastThreshold,
                            slowPeriod, slowThreshold);
    }

    /**
     * Checks if the sub-second sampling period is outside a blanking period, if
     * the minimum sampling period is in milliseconds.
     *
     * @param samplingPeriod
     *            in milliseconds or sub-seconds
     * @param minimumSamplingPeriod
     *            in milliseconds
     * @return True if the sub-second period is outside a blanking period.
     */
    private static boolean isPeriodOutsideBlankingPeriod(final long samplingPeriod, final long minimumSamplingPeriod) {
        // Check for sub-second period outside blanking when compared to
        // minimum sampling period
        return (minimumSamplingPeriod >= 1000L && samplingPeriod < 1000);
    }

    /**
     * A period passes if it meets the minimum or is a sub-second period checked against a
     * whole-second minimum.
     */
    private static boolean isPeriodValid(final long samplingPeriod, final long minimumSamplingPeriod) {
        return (samplingPeriod >= minimumSamplingPeriod ||
                isPeriodOutsideBlankingPeriod(samplingPeriod, minimumSamplingPeriod));
    }

    /**
     * Validates if the DDSampling schedule is valid.
     *
     * @return true if the fast period is below the slow period and both thresholds are non-zero, else false
     */
    public boolean isValid(){
        // Unboxes each value, so a null period or threshold throws NullPointerException.
        return getFastPeriod() < getSlowPeriod()
            && getFastThreshold() != 0
            && getSlowThreshold() != 0;
    }

    /**
     * Set the default values for DDSampling
     */
    public void setDefaults() {
        // Direction and cast detection are left unchanged, and no listeners are notified.
        slowPeriod = DEFAULT_SLOW_PERIOD;
        fastPeriod = DEFAULT_FAST_PERIOD;
        slowThreshold = fastThreshold = DEFAULT_THRESHOLD;
    }

    public void setDirection(final Direction direction) {
        this.direction = direction;
        notifyListeners("direction");
    }

    public void setDirectionalSampling(boolean boundary) {
        this.directionalSampling = boundary;
        // The listener key is "enabled", not the field name.
        notifyListeners("enabled");
    }

    /**
     * Sets the fast sampling period.
     *
     * @param ascentPeriod
     *            The sampling period in milliseconds.
     */
    public void setFastPeriod(Long ascentPeriod) {
        this.fastPeriod = ascentPeriod;
        notifyListeners("fastPeriod");
    }

    /**
     * Sets the threshold for fast sampling.
     *
     * @param fastThreshold
     *            Threshold for activating fast sampling
     */
    public void setFastThreshold(Double fastThreshold) {
        this.fastThreshold = fastThreshold;
        notifyListeners("fastThreshold");
    }

    /**
     * Sets the slow sampling period.
     *
     * @param decentPeriod
     *            The sampling period in milliseconds.
     */
    public void setSlowPeriod(Long decentPeriod) {
        this.slowPeriod = decentPeriod;
        notifyListeners("slowPeriod");
    }

    /**
     * Sets the threshold for slow sampling.
     *
     * @param slowThreshold
     *            Threshold for activating slow sampling
     */
    public void setSlowThreshold(Double slowThreshold) {
        this.slowThreshold = slowThreshold;
        notifyListeners("slowThreshold");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Directional sampling: ").append(directionalSampling).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("Direction: ").append(direction).append("\n"); //$NON-NLS-1$
        sb.append("Cast detection: ").append(castDetection).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("Fast period: ").append(fastPeriod).append("\n"); //$NON-NLS-1$
        sb.append("Fast threshold: ").append(fastThreshold).append("\n"); //$NON-NLS-1$
        sb.append("Slow period: ").append(slowPeriod).append("\n"); //$NON-NLS-1$
        sb.append("Slow threshold: ").append(slowThreshold).append("\n"); //$NON-NLS-1$
        sb.append(super.toString()).append("\n"); //$NON-NLS-1$
        return sb.toString();
    }

    public boolean verifyMinimumSamplingPeriod(long minimumSamplingPeriod) {
        // Both periods must pass; a null period throws NullPointerException on unboxing.
        if (isPeriodValid(fastPeriod, minimumSamplingPeriod) && isPeriodValid(slowPeriod, minimumSamplingPeriod) ) {
            return true;
        }
        return false;
    }

    public boolean verifySamplingPeriodOrder() {
        // A strict comparison, so equal fast and slow periods fail.
        if (fastPeriod < slowPeriod) {
            return true;
        }
        return false;
    }
}
