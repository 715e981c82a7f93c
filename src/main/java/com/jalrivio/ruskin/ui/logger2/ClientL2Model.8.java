package com.jalrivio.ruskin.ui.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Represents a Client L2 Logger.
 */
public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener, IInterInstrumentMediatorListener, ICalibrationModel {
    // Parameter Check messages.
    //Messages shared with AbstractLoggerModel
    protected static final String CLOCKS_NOT_SYNCED = Messages.AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED;
    protected static final String CURRENT_AFTER_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_CURRENT_AFTER_END;
    protected static final String SAMPLING_PERIOD_TOO_LARGE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE;
    protected static final String MIN_SAMPLING_PERIOD = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MIN_SAMPLING_PERIOD;
    protected static final String MAX_SAMPLING_PERIOD = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MAX_SAMPLING_PERIOD;
    protected static final String START_AFTER_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_AFTER_END;
    protected static final String START_EQUALS_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_EQUALS_END;
    protected static final String VALID = Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID;
    protected static final String VALID_NO_ESTIMATES = Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID_NO_ESTIMATES;
    //Messages specific to ClientL2Model
    protected static final String TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION = Messages.ClientL2Model_TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION;
    protected static final String AVG_SAMPLING_SHORTER_THAN_AVG_DURATION = Messages.ClientL2Model_AVG_SAMPLING_SHORTER_THAN_AVG_DURATION;
    protected static final String SAMPLING_SHORTER_THAN_BST_DURATION = Messages.ClientL2Model_SAMPLING_SHORTER_THAN_BST_DURATION;
    protected static final String INTERVAL_SHORTER_THAN_BST_DURATION = Messages.ClientL2Model_INTERVAL_SHORTER_THAN_BST_DURATION;
    protected static final String TIDAL_MEASUREMENT_PERIOD_IS_ZERO = Messages.ClientL2Model_TIDAL_MEASUREMENT_SPEED_IS_ZERO;
    protected static final String WAVE_MEASUREMENT_PERIOD_IS_ZERO = Messages.ClientL2Model_WAVE_MEASUREMENT_SPEED_IS_ZERO;
    protected static final String BURST_MEASUREMENT_PERIOD_IS_ZERO = Messages.ClientL2Model_BURST_MEASUREMENT_SPEED_IS_ZERO;
    protected static final String AVERAGE_MEASUREMENT_PERIOD_IS_ZERO = Messages.ClientL2Model_AVERAGE_MEASUREMENT_SPEED_IS_ZERO;
    protected static final String MAX_BST_COUNT = Messages.ClientL2Model_MAX_BST_COUNT;
    protected static final String MAX_AVG_DURATION = Messages.ClientL2Model_MAX_AVG_DURATION;
    protected static final String BST_SHORTER_THAN_MIN_SAMPLING_DURATION = Messages.ClientL2Model_BST_SHORTER_THAN_MIN_SAMPLING_DURATION;
    protected static final String AVG_DURATION_LESS_THAN_AVG_PERIOD = Messages.ClientL2Model_AVG_DURATION_LESS_THAN_AVG_PERIOD;
    protected static final String TIDE_DURATION_LESS_THAN_AVG_PERIOD = Messages.ClientL2Model_TIDE_DURATION_LESS_THAN_AVG_PERIOD;
    protected static final String AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL = Messages.ClientL2Model_AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL;
    protected static final String SERIAL_STREAMING_FAST_WARNING = Messages.ClientL2Model_SERIAL_STREAMING_FAST_WARNING;
    protected static final String THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME = Messages.ClientL2Model_THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME;
    protected static final String INTEGRATION_TOO_SMALL = Messages.ClientL2Model_INTEGRATION_TOO_SMALL;
    protected static final String INTEGRATION_TOO_LARGE = Messages.ClientL2Model_INTEGRATION_TOO_LARGE;
    protected static final String SENSORSETTLING_TOO_SMALL = Messages.ClientL2Model_SENSORSETTLING_TOO_SMALL;
    protected static final String SENSORSETTLING_TOO_LARGE = Messages.ClientL2Model_SENSORSETTLING_TOO_LARGE;
    protected static final String VALID_NO_ESTIMATES_TWIST = Messages.ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_TWIST;

    /**
     * Performs the parameter checks on the L2 logger.
     * @throws RBRErrorException
     */
    @Override
    public void verifyParameters() throws RBRErrorException {
        // Each check below is a branch of one else-if chain, so only the first match sets the text
        // and level. Put stricter checks ahead of looser ones.
        Long bstDuration = null;
        Long maxBstDuration = null;
        long maxSamplePeriodMS = getMaxBurstSamplingPeriod();
        boolean hasBST = false;
        L2ParosUserSettings checkSettings = null;

        // Only the first Paros channel with an out-of-range setting is kept. Its specific message
        // is chosen later, in the checkSettings branch.
        for (L2RuskinChannel chn : uiModel.getChannels()) {
            if (chn.getSensor() instanceof L2BPRParosSensor) {
                L2ParosUserSettings settings = ((L2BPRParosSensor) chn.getSensor()).getSettings();
                if (settings.getIntegrationTime() < 20 || settings.getSensorSettlingTime() < 10 ||
                    settings.getIntegrationTime() > 65000 || settings.getSensorSettlingTime() > 172800000) {
                    checkSettings = settings;
                    break;
                }
            }
        }

        // The burst duration and its ceiling are only computed when some burst-style mode is
        // enabled. Otherwise both stay null and hasBST stays false.
        if (isTidesEnabled() || isWavesEnabled() || isBurstingEnabled() || isAveragingEnabled()) {
            long samplingInterval = getLoggingSamplingPeriod();
            // Periods under one second must match a SubSecondPeriod rate exactly. If they don't,
            // bstDuration and maxBstDuration are left null.
            if (samplingInterval < 1000) {
                SubSecondPeriod period = SubSecondPeriod.getRate(samplingInterval);

                if (period.getPeriod() == samplingInterval) {
                    // For example, a 250 ms period with a count of 6 gives 1500 ms.
                    bstDuration = period.getPeriod() * getBurstingCount();
                    // Round the burst duration up to a whole second
                    bstDuration = bstDuration % 1000 == 0 ? (bstDuration) : (bstDuration / 1000 + 1) * 1000;
                    // The ceiling is 65535 seconds expressed in ms, divided by the rate. At 4
                    // samples per second that is 65535000 / 4 = 16383750 ms.
                    maxBstDuration = 65535000L / period.getSamplesPerSecond();
                }
            } else {
                final long sInterval =  getLoggingSamplingPeriod();
                // For whole-second periods, the duration is the count times the period. For
                // example, 10 samples at 2000 ms gives 20000 ms.
                bstDuration = getBurstingCount() * (int) sInterval;
                // The ceiling is 65535 samples at the current period, in ms.
                maxBstDuration = 65535l * (int) sInterval;
            }
            hasBST = true;
        }

        //Apply the conditions for parameter check to be valid or invalid
        if (isWritingParameters()) {
            // While settings are being written, every other check is skipped and only a warning is
            // shown.
            parameterCheckText = STATUS_WRITING_SETTINGS;
            parameterCheckValue = ParameterCheck.WARNING;
        } else if (getLoggingSamplingPeriod() > TimeUtils.ONE_DAY) {
            parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (hasBST && getLoggingSamplingPeriod() > maxSamplePeriodMS) {
            long maxSP = maxSamplePeriodMS;
            parameterCheckText = String.format(Locale.ENGLISH, MAX_SAMPLING_PERIOD,
                    TimeUtils.getDurationHour(maxSP),
                    TimeUtils.getDurationMinute(maxSP),
                    TimeUtils.getDurationSecond(maxSP));

            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() < getMinimumSamplingPeriod() && getLoggingSamplingPeriod() >= 1000) {
            parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() <= 0) {
            parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() > getLoggingEndTime()) {
            parameterCheckText = START_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        }  else if (getLoggingStartTime() == getLoggingEndTime()) {
            parameterCheckText = START_EQUALS_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        }  else if (getTime() > getLoggingEndTime() &&
                !getThresholdingInformation().isEnabled() &&
                !getTwistActivationInformation().isEnabled() &&
                !getRegimesInformation().isEnabled()) {
            parameterCheckText = CURRENT_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isSerialStreamingEnabled() && getLoggingSamplingPeriod() < 1000 && getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.770")) && getFirmwareType().equals(FirmwareType.L2)) {
            parameterCheckText = SERIAL_STREAMING_FAST_WARNING;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && getBurstingInterval() == 0) {
            parameterCheckText = TIDAL_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && ((getBurstingCount() > 65535l || bstDuration > maxBstDuration))){
            long time = maxBstDuration;

            parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && bstDuration != null && (getLoggingSamplingPeriod() >= 1000 && bstDuration < getLoggingSamplingPeriod() * 2)) {
            long time = getLoggingSamplingPeriod() * 2;

            parameterCheckText = String.format(Locale.ENGLISH, TIDE_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && bstDuration != null && (getLoggingSamplingPeriod() >= 1000 && (bstDuration % getLoggingSamplingPeriod() != 0))) {
            // This suggests the next multiple of the period. For example, a period of 2000 ms and
            // a duration of 5000 ms gives 2000 * (2 + 1) = 6000 ms.
            long time = getLoggingSamplingPeriod() * (bstDuration / getLoggingSamplingPeriod() + 1);

            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && bstDuration != null && getBurstingInterval() < bstDuration) {
            long time = bstDuration;

            parameterCheckText = String.format(Locale.ENGLISH, TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && bstDuration != null && bstDuration == 0) {
            parameterCheckText = String.format(Locale.ENGLISH, TIDE_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getBurstingInterval() == 0) {
            parameterCheckText = AVERAGE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && ((getBurstingCount() > 65535l || bstDuration > maxBstDuration))){
            long time = maxBstDuration;

            parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && bstDuration != null && (getLoggingSamplingPeriod() >= 1000 && bstDuration < getLoggingSamplingPeriod()*2)) {
            long time = getLoggingSamplingPeriod()*2;

            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && bstDuration != null && (getLoggingSamplingPeriod() > 999 && (bstDuration % getLoggingSamplingPeriod() != 0))) {
            long time = getLoggingSamplingPeriod() * (bstDuration / getLoggingSamplingPeriod() + 1);

            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && bstDuration != null && getBurstingInterval() < bstDuration) {
            long time = bstDuration;
            parameterCheckText = String.format(Locale.ENGLISH, AVG_SAMPLING_SHORTER_THAN_AVG_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && bstDuration != null && bstDuration == 0) {
            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingInterval() == 0) {
            parameterCheckText = WAVE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && ((getBurstingCount() > 65535l || bstDuration > maxBstDuration))){
            parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && bstDuration != null && (bstDuration < 1000) && getLoggingSamplingPeriod() < 1000) {
            long time = 1_000;

            parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SHORTER_THAN_BST_DURATION,
                    (TimeUtils.getDurationHour(time)),
                    (TimeUtils.getDurationMinute(time)),
                    (TimeUtils.getDurationSecond(time)));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingInterval() < bstDuration) {
            long time = bstDuration;

            parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SHORTER_THAN_BST_DURATION,
                    (TimeUtils.getDurationHour(time)),
                    (TimeUtils.getDurationMinute(time)),
                    (TimeUtils.getDurationSecond(time)));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && getLoggingSamplingPeriod() < getMinimumSamplingPeriod() && getLoggingSamplingPeriod() >= 1000) {
            // The suggested value is the minimum sampling period plus one second.
            long time = getMinimumSamplingPeriod() + 1_000;
            parameterCheckText = String.format(Locale.ENGLISH, BST_SHORTER_THAN_MIN_SAMPLING_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingInterval() == 0) {
            parameterCheckText = BURST_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && ((getBurstingCount() > 65535l || bstDuration > maxBstDuration))){
            parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && bstDuration < 1000 && getBurstingInterval() < 1000) {
            long time = 1_000;
            parameterCheckText = String.format(Locale.ENGLISH, INTERVAL_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingInterval() < bstDuration) {
            long time = bstDuration;
            parameterCheckText = String.format(Locale.ENGLISH, INTERVAL_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (checkSettings != null) {
            if (checkSettings.getIntegrationTime() < 20) {
                parameterCheckText = INTEGRATION_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (checkSettings.getSensorSettlingTime() < 10) {
                parameterCheckText = SENSORSETTLING_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (checkSettings.getIntegrationTime() > 65000) {
                parameterCheckText = INTEGRATION_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (checkSettings.getSensorSettlingTime() > 172800000) {
                parameterCheckText= SENSORSETTLING_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            }
        } else if (getRegimesInformation().isEnabled() && !getRegimesInformation().verify()) {
            parameterCheckText = REGIMES_WRONG_ORDER;
            parameterCheckValue = ParameterCheck.ERROR;
        } else if (getNewDataFormat().equals(L2DataFormat.CALBIN00) && !getOutputFormat().isCalibrated()) {
            parameterCheckText = EASYPARSE_FORMAT_ERROR;
            parameterCheckValue = ParameterCheck.ERROR;
        } else if (hasQuartzPressureChannels() && getNewDataFormat().equals(L2DataFormat.CALBIN00)) {
            parameterCheckText = LOSS_OF_RESOLUTION_FOR_BPR_WITH_EASYPARSE_FORMAT;
            parameterCheckValue = ParameterCheck.WARNING;
            // Warnings still show estimates. Values below 1 are shown as 0, and all others are
            // rounded.
            batteryEstimate = getEstimatedBatteryUsagePercent() < 1 ? 0 : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = getEstimatedMemoryUsage() < 1 ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (!isClockValid() && !isGated() && !getRegimesInformation().isEnabled() && !getModelType().equals(Model.RBRSOLO)) {
            parameterCheckText = CLOCKS_NOT_SYNCED;
            parameterCheckValue = ParameterCheck.WARNING;
            batteryEstimate = getEstimatedBatteryUsagePercent() < 1 ? 0 : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = getEstimatedMemoryUsage() < 1 ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (getThresholdingInformation().isEnabled() && getThresholdingInformation().getInterval() < uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex())) {
            long time =  uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex());
            parameterCheckText = String.format(Locale.ENGLISH, THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME,
                    TimeUtils.getDurationHour(time),
                    TimeUtils.getDurationMinute(time),
                    TimeUtils.getDurationSecond(time),
                    getInstrumentChannels()[getThresholdingInformation().getChannelIndex()].getName());
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSerialAuxiliarySettings().isEnabled() && (getSerialAuxiliarySettings().getHold() < 10 || getSerialAuxiliarySettings().getHold() > 120000)) {
            // Auxiliary serial hold and setup must both be between 10 and 120000 inclusive.
            parameterCheckText = "Auxiliary serial hold value must be between " + 10 + " and " + 120000;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSerialAuxiliarySettings().isEnabled() && (getSerialAuxiliarySettings().getSetup() < 10 || getSerialAuxiliarySettings().getSetup() > 120000)) {
            parameterCheckText = "Auxiliary serial setup value must be between " + 10 + " and " + 120000;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getThresholdingInformation().isEnabled()) {
            // Thresholding, twist activation and regimes make the run length unknown, so the
            // estimates are zeroed and a no-estimate message is used.
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = VALID_NO_ESTIMATES;
            parameterCheckValue = ParameterCheck.OKAY;
        } else if (getTwistActivationInformation().isEnabled()) {
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = VALID_NO_ESTIMATES_TWIST;
            parameterCheckValue = ParameterCheck.OKAY;
        } else if (getRegimesInformation().isEnabled()) {
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = VALID_NO_ESTIMATES_REGIMES;
            parameterCheckValue = ParameterCheck.OKAY;
        } else {
            // Compute the estimates before choosing the message
            double bd = getEstimatedBatteryUsagePercent();
            double memd = getEstimatedMemoryUsage();

            batteryEstimate = bd < 1 ? 0 : Math.round(bd);
            memoryEstimate = memd < 1 ? 0 : Math.round(memd);

            // When streaming continues after memory is full, the battery estimate is bumped by
            // one. The message shows when memory runs out.
            if (memd > 100 && (isSerialStreamingEnabled() || isUSBStreamingEnabled())) {
                batteryEstimate+=1;
                parameterCheckText = String.format(Locale.ENGLISH, STREAMING_AFTER_FULL_MEMORY, TimeUtils.formatInstantForParameterCheck(calculateEndTimeForMemoryLimit()));
                parameterCheckValue = ParameterCheck.WARNING;
            } else if (isSerialStreamingEnabled() && getSerialConnectionSpeed() / 10 < getStreamingBytesPerSecond()) {
                parameterCheckText = "Serial bandwidth is insufficient to support the number of streaming channels in the output format selected.";
                parameterCheckValue = ParameterCheck.WARNING;
            } else if (isSimulationModeEnabled()) {
                parameterCheckText = SIMULATION_MODE_WARNING;
                parameterCheckValue = ParameterCheck.WARNING;
            } else if (getSamplingMode().equals(SamplingMode.WAVE) || getSamplingMode().equals(SamplingMode.BURST)) {
                // For wave and burst modes, the message reports the time of the first burst
                // sample.
                long currentTime = getLoggingStartTime();

                if (!getStartNow()) {
                    long now = getTime();
                    // The start is stepped forward in whole burst intervals until it reaches now.
                    // A zero interval never gets here, because the earlier zero-interval checks
                    // stop it.
                    while (currentTime < now) {
                        currentTime += getBurstingInterval();
                    }
                } else {
                    // With start-now, the first burst falls one interval after the logging start
                    // time.
                    currentTime += getBurstingInterval();
                }

                // The UTC offset is given in hours and converted to seconds. For example, -3.5 h
                // gives -12600 s, and fractional-hour zones are kept.
                OffsetDateTime firstSample = Instant.ofEpochMilli(currentTime).atOffset(ZoneOffset.ofTotalSeconds((int) (getOffsetFromUtc() * 3600.0)));

                parameterCheckText = VALID + " - " + String.format(Locale.ENGLISH, FIRST_BURST_SAMPLE, firstSample.getHour(), firstSample.getMinute(), firstSample.getSecond());
                parameterCheckValue = ParameterCheck.OKAY;
            } else {
                parameterCheckText = VALID;
                parameterCheckValue = ParameterCheck.OKAY;
            }
        }
    }
}
