/*
 * Checks Solo3 power and validates a proposed sampling configuration, building on the Solo2 client
 * model. verifyParameters runs an ordered chain of checks. The first one that fails writes a
 * message and a severity into parameterCheckText and parameterCheckValue. When every check passes,
 * it refreshes batteryEstimate and memoryEstimate and, for wave or burst modes, reports when the
 * first burst sample falls. The burst duration from computeBurstingDuration feeds the interval,
 * tide and averaging checks.
 */
package com.jalrivio.ruskin.ui.model.solo3;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.solo2.Solo2ClientModel;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;

/**
 * SL3ClientModel class controls instrument configuration for the Solo3
 */
public class SL3ClientModel extends Solo2ClientModel {

    /** error/status text messages for invalid parameters in a sampling regime */
    protected static final String SAMPLING_SPEED_TOO_FAST_FOR_BAUD = Messages.ClientL2Model_SAMPLING_SPEED_TOO_FAST_FOR_BAUD;

    /**
     * INTERVAL_SHORTER_THAN_DURATION and DURATION_SHORTER_THAN_SPEED serve as format strings
     * filled with hours, minutes and seconds; INTERVAL_IS_ZERO and COUNT_IS_ZERO are shown as they
     * are.
     */
    protected static final String INTERVAL_SHORTER_THAN_DURATION = Messages.ClientL3Model_INTERVAL_SHORTER_THAN_DURATION;

    protected static final String DURATION_SHORTER_THAN_SPEED = Messages.ClientL3Model_DURATION_SHORTER_THAN_SPEED;

    protected static final String INTERVAL_IS_ZERO = Messages.ClientL3Model_INTERVAL_IS_ZERO;

    protected static final String COUNT_IS_ZERO = Messages.ClientL3Model_COUNT_IS_ZERO;

    protected static final String SPEED_IS_ZERO = Messages.ClientL3Model_SPEED_IS_ZERO;

    /**
     * Maximum number of samples in the bursting algorithm/cycle.
     * 
     */
    private static final int MAX_BURST_COUNT = 65535;

    /**
     * Constructor
     * 
     * @param solo
     *            The Device to set the configuration for
     * @param config
     *            Configuration settings from previous session
     */
    public SL3ClientModel(IL2ServerModel solo, Map<String, Object> config) {
        super(solo, config);
    }

    /**
     * Returns true if power equals or passes the Battery Requirements
     * 
     * @return power status
     * @throws RBRFatalException
     *             Fatal error when battery level is too low to communicate with the unit
     * @throws RBRWarningException
     *             Warning when battery level is low, but still improving performance can be improved
     * @throws RBRErrorException
     *             Error when battery level is low. External battery required.
     */
    @Override
    public boolean checkPowerRequirements() throws RBRFatalException, RBRWarningException, RBRErrorException {
        // True only with internal power and a reading above 1.0; the upper bound of 2.0 applies
        // only without LTC support. So 1.5 passes either way, 2.5 passes only with LTC support,
        // and exactly 1.0 always fails.
        if (hasInternalPower()) {
            if (!supportstLtcBatteries()) {
                // power must also stay below an upper limit without LTC battery support
                if (getInternalPower() > 1.0 && getInternalPower() < 2.0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // no upper limit when LTC batteries are supported
                if (getInternalPower() > 1.0) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Burst length in milliseconds, chosen by case. For a sub-second period, the count is divided
     * by the samples per second and rounded up to whole seconds: count 10 at 4 per second gives
     * ceil(2.5) = 3, so 3000. For a period of at least 1 s without averaging or tides, count times
     * period is rounded up to a whole second: 5 × 1500 = 7500, which becomes 8000. Otherwise
     * averagingDuration is used as is.
     */
    private long computeBurstingDuration() {
        long duration = getLoggingSamplingPeriod();
        if (duration < 1000) {
            long samplingPeriod = (long) Math.ceil(
                    (double) getBurstingCount() / SubSecondPeriod.getRate(getLoggingSamplingPeriod()).getSamplesPerSecond());
            duration = samplingPeriod * 1000;
        } else if (!isAveragingEnabled() && !isTidesEnabled()) {
            double samplingPeriod = Math.ceil((double) (getBurstingCount() * getLoggingSamplingPeriod()) / 1000);
            duration = (long) (samplingPeriod * 1000);
        } else {
            duration = averagingDuration;
        }
        return duration;
    }

    private boolean isBurstySamplingRegime() {
        // Any one of tides, waves, bursting or averaging enables the burst duration and the
        // burst-specific checks in verifyParameters.
        return isTidesEnabled() || isWavesEnabled() || isBurstingEnabled() || isAveragingEnabled();
    }

    // ========================= VerifyParameters ========================== //

    /**
     * Verifies all the relevant parameters to a Logger 3's sampling mode (like start time, end time, sampling
     * period, etc) and assigns a warning message in case of error
     */
    @Override
    public void verifyParameters() throws RBRErrorException {

        // These defaults stand for a plain continuous regime; burstingDuration stays 0 unless a
        // bursty regime is enabled.
        long burstingDuration = 0L;
        long maxBSTDuration = 86400000L; // 24 hours
        boolean bursting = false;

        // If bursting modes are enabled, the sampling period must be
        // at most 2 minutes. Otherwise it must be at most 24 hours.
        if (isBurstySamplingRegime()) {
            burstingDuration = computeBurstingDuration(); // millisec
            // The maximum is capped at 65535 samples of the period. A 1000 ms period gives
            // 65535000 ms, below 24 h; a 2000 ms period gives 131070000 ms, so 24 h wins. This
            // limit is used only in the averaging-duration message.
            maxBSTDuration = Math.min(maxBSTDuration, (MAX_BURST_COUNT * getLoggingSamplingPeriod())); // in millisec
            bursting = true;
        }

        if (isWritingParameters()) {

            // While settings are being written, this warning replaces every other check.
            parameterCheckText = "Writing settings to instrument...."; //$NON-NLS-1$

            parameterCheckValue = ParameterCheck.WARNING;

        } else if (getLoggingSamplingPeriod() > TimeUtils.ONE_DAY) { // Cycle period must be <= ONE_DAY 

            parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (bursting && (getLoggingSamplingPeriod() > (120 * 1000))) { // Cycle period must be <= 2min 

            // 120000 ms is split into 0 h, 2 min and 0 s for the message.
            parameterCheckText = String.format( //
                    Locale.ENGLISH, //
                    MAX_SAMPLING_PERIOD, //
                    TimeUtils.getDurationHour(120 * 1000), //
                    TimeUtils.getDurationMinute(120 * 1000), //
                    TimeUtils.getDurationSecond(120 * 1000) //
            );

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if ((getLoggingSamplingPeriod() < getMinimumSamplingPeriod()) && //
                (getLoggingSamplingPeriod() >= 1000)) {

            // Only periods of 1000 ms or more are held to the minimum; sub-second periods skip
            // this check. The minimum is shown in whole seconds by integer division, so 2500 shows
            // as 2.
            parameterCheckText = String.format( //
                    Locale.ENGLISH, //
                    MIN_SAMPLING_PERIOD, //
                    getMinimumSamplingPeriod() / 1000 //
            );

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (getLoggingSamplingPeriod() <= 0) {

            // A zero or negative period reaches here, because the previous branch requires at
            // least 1000 ms, and it reuses the minimum-period message.
            parameterCheckText = String.format( //
                    Locale.ENGLISH, //
                    MIN_SAMPLING_PERIOD, //
                    getMinimumSamplingPeriod() / 1000 //
            );

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (getLoggingStartTime() > getLoggingEndTime()) {

            parameterCheckText = START_AFTER_END;

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (getLoggingStartTime() == getLoggingEndTime()) {

            parameterCheckText = START_EQUALS_END;

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (getTime() > getLoggingEndTime()) {

            // A deployment whose end has already passed on the instrument's clock is rejected.
            parameterCheckText = CURRENT_AFTER_END;

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (isBurstySamplingRegime() && (getBurstingInterval() == 0)) {

            // This zero-interval check comes before the interval-versus-duration comparison, so a
            // zero interval gets its own message.
            parameterCheckText = INTERVAL_IS_ZERO;

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if ((isWavesEnabled() || isBurstingEnabled()) && (getBurstingCount() == 0)) {

            // A zero count is rejected only for waves or bursting; tides and averaging take their
            // duration from averagingDuration instead.
            parameterCheckText = COUNT_IS_ZERO;

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (isBurstySamplingRegime() && (getBurstingCount() > MAX_BURST_COUNT)) {

            long duration = maxBSTDuration;

            if (isTidesEnabled() || isAveragingEnabled()) {

                // Tides or averaging report the maximum duration as h/m/s; the other modes report
                // the 65535 sample limit.
                parameterCheckText = String.format( //
                        Locale.ENGLISH, //
                        MAX_AVG_DURATION, //
                        TimeUtils.getDurationHour(duration), //
                        TimeUtils.getDurationMinute(duration), //
                        TimeUtils.getDurationSecond(duration) //
                );

            } else {

                parameterCheckText = String.format( //
                        Locale.ENGLISH, //
                        MAX_BST_COUNT, //
                        MAX_BURST_COUNT //
                );
            }

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (isBurstySamplingRegime() && (getBurstingInterval() <= burstingDuration)) {

            // The suggested minimum interval is one second longer than the burst. For example, an
            // 8000 ms burst suggests 9000 ms, shown as 0 h 0 min 9 s.
            long duration = burstingDuration + 1000; // +1sec

            parameterCheckText = String.format( //
                    Locale.ENGLISH, //
                    INTERVAL_SHORTER_THAN_DURATION, //
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration) //
            );

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (getSamplingMode().equals(SamplingMode.TIDE) && //
                (getLoggingSamplingPeriod() >= 1000) && //
                (burstingDuration < 2 * getLoggingSamplingPeriod())) {

            // For a period of at least 1 s, the duration must span at least two periods. A 1000 ms
            // period with a 1500 ms duration suggests 2000 ms.
            long duration = getLoggingSamplingPeriod() * 2;

            parameterCheckText = String.format( //
                    Locale.ENGLISH, //
                    DURATION_SHORTER_THAN_SPEED, //
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration) //
            );

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (getSamplingMode().equals(SamplingMode.TIDE) && //
                (getLoggingSamplingPeriod() >= 1000) && //
                ((burstingDuration % getLoggingSamplingPeriod()) != 0)) {

            // Rounds up to the next whole multiple of the period: a 2500 ms duration with a 1000
            // ms period suggests 1000 × (2 + 1) = 3000. Exact multiples never reach here.
            long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);

            parameterCheckText = String.format( //
                    Locale.ENGLISH, //
                    AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, //
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration) //
            );

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && //
                (getLoggingSamplingPeriod() >= 1000) && //
                (burstingDuration < 2 * getLoggingSamplingPeriod())) {

            // The same two-period minimum as the tide branch above, applied to average mode.
            long duration = getLoggingSamplingPeriod() * 2;

            parameterCheckText = String.format( //
                    Locale.ENGLISH, //
                    DURATION_SHORTER_THAN_SPEED, //
                    TimeUtils.getDurationHour(duration), //
                    TimeUtils.getDurationMinute(duration), //
                    TimeUtils.getDurationSecond(duration) //
            );

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && //
                (getLoggingSamplingPeriod() >= 1000) && //
                ((burstingDuration % getLoggingSamplingPeriod()) != 0)) {

            // The same round-up to a multiple of the period as the tide branch, applied to average
            // mode.
            long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);

            parameterCheckText = String.format( //
                    Locale.ENGLISH, //
                    AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, //
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration) //
            );

            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else { // All values in acceptable ranges

            // The estimates are refreshed only once every range check has passed.
            double batteryEstimateDouble = getEstimatedBatteryUsagePercent();
            double memoryEstimateDouble = getEstimatedMemoryUsage();

            // Update battery life and memory usage estimation. Anything below 1%
            // is rounded to 0 percent.
            batteryEstimate = (batteryEstimateDouble < 1) ? 0 : Math.round(batteryEstimateDouble);
            // Values below 1, negatives included, show as 0, and the rest are rounded: 0.4 becomes
            // 0 and 12.6 becomes 13. The raw battery value is tested next, so a negative estimate
            // still triggers REPLACE_BATTERY.
            memoryEstimate = (memoryEstimateDouble < 1) ? 0 : Math.round(memoryEstimateDouble);

            if (batteryEstimateDouble < 0) {

                parameterCheckText = REPLACE_BATTERY;

                parameterCheckValue = ParameterCheck.WARNING;

            } else if (getSamplingMode().equals(SamplingMode.WAVE) || getSamplingMode().equals(SamplingMode.BURST)) {

                // For a scheduled start, whole intervals are added until the time reaches or
                // passes now. A 10:00:00 start with a 60 s interval and now at 10:02:30 gives
                // 10:03:00. Starting now gives one interval after the start time.
                long potentialStartOfData = getLoggingStartTime();
                long currentTime = getTime();

                if (!getStartNow()) {
                    while (potentialStartOfData < currentTime) {
                        potentialStartOfData += getBurstingInterval();
                    }
                } else {
                    potentialStartOfData += getBurstingInterval();
                }

                long localEpochtime = potentialStartOfData;
                // The UTC offset is in hours and is converted to seconds: -3.5 becomes -12600.
                OffsetDateTime localOffsetDateTime = //
                        Instant.ofEpochMilli(localEpochtime).atOffset(
                                ZoneOffset.ofTotalSeconds((int) (getParameters().getOffsetFromUTC() * 3600.0)));

                // time of the first burst sample, in the instrument's UTC offset
                int hour = localOffsetDateTime.getHour();
                int minute = localOffsetDateTime.getMinute();
                int second = localOffsetDateTime.getSecond();

                parameterCheckText = VALID + " - " +
                        String.format(
                                Locale.ENGLISH, //
                                FIRST_BURST_SAMPLE,
                                hour,
                                minute,
                                second);

                parameterCheckValue = ParameterCheck.OKAY;

            } else {

                parameterCheckText = VALID;

                parameterCheckValue = ParameterCheck.OKAY;
            }
        }
    }
    
    private boolean supportstLtcBatteries() {
        // The answer comes from the instrument description, and it decides whether
        // checkPowerRequirements applies its upper bound.
        return getDescription().supportsLTCBatteryOptionOnSmallLoggers();
    }


};
