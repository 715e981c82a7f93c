package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

public class Gen4ClientModel extends ClientL2Model
implements Gen4FactoryConfiguration {

    @Override
    public void verifyParameters() throws RBRErrorException{

        Long burstingDuration = null;
        Long maxBSTDuration = null;
        // Fetched once up front so that the sampling-period limit check below uses the same value
        // it reports.
        long maxBSTSamplingPeriod = getMaxBurstSamplingPeriod();
        boolean bursting = false;

        L2ParosUserSettings errorSetting = null;

        for(L2RuskinChannel channel : uiModel.getChannels()) {
            if(channel.getSensor() instanceof L2BPRParosSensor) {
                L2ParosUserSettings settings = ((L2BPRParosSensor)channel.getSensor()).getSettings();
                // These are the accepted Paros ranges: integration time 20 to 65000 and settling
                // time 10 to 172800000. Only the first channel outside them is kept. Its message
                // is reported only if none of the schedule checks earlier in the chain has already
                // fired.
                if(settings.getIntegrationTime() < 20 || settings.getSensorSettlingTime() < 10 || settings.getIntegrationTime() > 65000 || settings.getSensorSettlingTime() > 172800000 ) {
                    errorSetting = settings;
                    break;
                }
            }
        }

        // A burst-type schedule is active if any of tides, waves, bursting or averaging is
        // enabled. Only then are the burst duration and its limit computed, and the
        // sampling-period limit check depends on this flag.
        if (isTidesEnabled() || isWavesEnabled() || isBurstingEnabled() || isAveragingEnabled()) {
            final long samplingPeriod = getLoggingSamplingPeriod();
            // Periods under 1000 ms are sub-second rates and must match a fixed SubSecondPeriod.
            // Longer periods are used as given.
            if (samplingPeriod < 1000) {
                final SubSecondPeriod period = SubSecondPeriod.getRate(samplingPeriod);
                // Only a period that exactly matches a SubSecondPeriod sets the duration values.
                // Any other sub-second period leaves burstingDuration and maxBSTDuration null. The
                // later checks that test for null then skip their rule.
                if (period.getPeriod() == samplingPeriod) {
                    burstingDuration = period.getPeriod() * getBurstingCount();
                    // Rounds the burst duration up to a whole second whenever it is not already
                    // one. For example, 250 ms × 10 samples = 2500 ms, which becomes 3000 ms.
                    // Every duration check below compares against this rounded value.
                    burstingDuration = ((burstingDuration % 1000) == 0) ? burstingDuration : (1 + burstingDuration / 1000) * 1000;
                    // For sub-second rates the limit is 65535 samples at the period's samples per
                    // second, expressed in ms. For example, at 4 samples per second the limit is
                    // 65535000 / 4 = 16383750 ms.
                    maxBSTDuration = 65535000L / period.getSamplesPerSecond();
                }
            } else {
                // Here the burst duration is the sample count times the period, with no rounding
                // to whole seconds. For example, 10 samples at 1500 ms gives 15000 ms.
                burstingDuration = getBurstingCount()  * (int) getLoggingSamplingPeriod();
                // The limit is 65535 samples at the logging period. For example, a 2000 ms period
                // gives 131070000 ms.
                maxBSTDuration = 65535L * (int) getLoggingSamplingPeriod();
            }
            bursting = true;
        }

        // This is one else-if chain, so the first matching rule sets both the text and the
        // severity. The order therefore decides which single problem is shown, and moving a branch
        // changes what the user sees first. A write in progress outranks every other check.
        if (isWritingParameters()) {
            parameterCheckText = STATUS_WRITING_SETTINGS;
            parameterCheckValue = ParameterCheck.WARNING;
        } else if (getLoggingSamplingPeriod() > TimeUtils.ONE_DAY) {
            parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (bursting && getLoggingSamplingPeriod() > maxBSTSamplingPeriod) {
            final long duration = maxBSTSamplingPeriod;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_SAMPLING_PERIOD,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if ((getLoggingSamplingPeriod() < getMinimumSamplingPeriod()) && (getLoggingSamplingPeriod() >= 1000)) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MIN_SAMPLING_PERIOD,
                    getMinimumSamplingPeriod() / 1000
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() <= 0) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MIN_SAMPLING_PERIOD,
                    getMinimumSamplingPeriod() / 1000
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() > getLoggingEndTime()) {
            parameterCheckText = START_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() == getLoggingEndTime()) {
            parameterCheckText = START_EQUALS_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getTime() > getLoggingEndTime()
                && !getThresholdingInformation().isEnabled()
                && !getTwistActivationInformation().isEnabled()
                && !getRegimesInformation().isEnabled()) {
            parameterCheckText = CURRENT_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isSerialStreamingEnabled()
                && getLoggingSamplingPeriod() < 1000
                && getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.770"))
                && getFirmwareType().equals(FirmwareType.L2)) {
            parameterCheckText = SERIAL_STREAMING_FAST_WARNING;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && getBurstingInterval() == 0) {
            parameterCheckText = TIDAL_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && ((getBurstingCount() > 65535L
                || burstingDuration > maxBSTDuration)))  {
            final long duration = maxBSTDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_AVG_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && burstingDuration != null
                && getLoggingSamplingPeriod() >= 1000
                && ( burstingDuration < 2 * getLoggingSamplingPeriod())) {
            // The averaging duration must span at least two sampling periods. For example, a 3000
            // ms period requires at least 6000 ms. Sub-second periods skip this rule because their
            // duration was already rounded to whole seconds.
            final long duration = 2 * getLoggingSamplingPeriod();
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    TIDE_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && burstingDuration != null
                && getLoggingSamplingPeriod() >= 1000
                && ((burstingDuration % getLoggingSamplingPeriod() != 0))) {
            // The suggested value is the next multiple of the period above the duration. For
            // example, with a 5000 ms period and a 12000 ms duration the suggestion is 5000 × (2 +
            // 1) = 15000 ms.
            final long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && burstingDuration != null
                && getBurstingInterval() < burstingDuration) {
            final long duration = burstingDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && burstingDuration != null
                && (burstingDuration == 0)) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    TIDE_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && getBurstingInterval() == 0) {
            parameterCheckText = AVERAGE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && ((getBurstingCount() > 65535L
                || burstingDuration > maxBSTDuration)))  {
            final long duration = maxBSTDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_AVG_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstingDuration != null
                && getLoggingSamplingPeriod() >= 1000
                && ( burstingDuration < 2 * getLoggingSamplingPeriod())) {
            final long duration = 2 * getLoggingSamplingPeriod();
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstingDuration != null
                && getLoggingSamplingPeriod() > 999
                && ((burstingDuration % getLoggingSamplingPeriod() != 0))) {
            final long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstingDuration != null
                && getBurstingInterval() < burstingDuration) {
            final long duration = burstingDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_SAMPLING_SHORTER_THAN_AVG_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstingDuration != null
                && ((burstingDuration == 0))) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    AVG_DURATION_LESS_THAN_AVG_PERIOD,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && getBurstingInterval() == 0) {
            parameterCheckText = WAVE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && ((getBurstingCount() > 65535L
                || burstingDuration > maxBSTDuration)))  {
            // For waves the limit message always quotes the 65535 count, even when the duration
            // limit was the one exceeded.
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_BST_COUNT,
                    65535
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && (burstingDuration != null)
                && (burstingDuration < 1000)
                && (getLoggingSamplingPeriod() < 1000)) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    SAMPLING_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && getBurstingInterval() < burstingDuration) {
            final long duration = burstingDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    SAMPLING_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && getLoggingSamplingPeriod() < getMinimumSamplingPeriod()
                && getLoggingSamplingPeriod() >= 1000) {
            // The suggested duration is one second above the minimum sampling period.
            final long duration = getMinimumSamplingPeriod() + 1000;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    BST_SHORTER_THAN_MIN_SAMPLING_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)

            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
                && getBurstingInterval() == 0) {
            parameterCheckText = BURST_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
                && ((getBurstingCount() > 65535L
                || burstingDuration > maxBSTDuration)))  {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    MAX_BST_COUNT,
                    65535
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
                && (burstingDuration < 1000)
                && (getBurstingInterval() < 1000)) {
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    INTERVAL_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(1000),
                    TimeUtils.getDurationMinute(1000),
                    TimeUtils.getDurationSecond(1000)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
                && getBurstingInterval() < burstingDuration) {
            final long duration = burstingDuration;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    INTERVAL_SHORTER_THAN_BST_DURATION,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration)
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (errorSetting != null) {
            // These tests run in the same order as the range check above, so the first limit
            // broken is the one reported.
            if(errorSetting.getIntegrationTime() < 20) {
                parameterCheckText = INTEGRATION_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if(errorSetting.getSensorSettlingTime() < 10) {
                parameterCheckText = SENSORSETTLING_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if(errorSetting.getIntegrationTime() > 65000) {
                parameterCheckText = INTEGRATION_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if(errorSetting.getSensorSettlingTime() > 172800000) {
                parameterCheckText = SENSORSETTLING_TOO_LARGE;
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
            batteryEstimate = (getEstimatedBatteryUsagePercent() < 1) ? 0 : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = (getEstimatedMemoryUsage() < 1) ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (!isClockValid() && !isGated() && !getRegimesInformation().isEnabled() && !(getModelType().equals(Model.RBRSOLO))) {
            parameterCheckText = CLOCKS_NOT_SYNCED;
            parameterCheckValue = ParameterCheck.WARNING;
            batteryEstimate = (getEstimatedBatteryUsagePercent() < 1) ? 0 : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = (getEstimatedMemoryUsage() < 1) ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (getThresholdingInformation().isEnabled() && getThresholdingInformation().getInterval() < uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex())){
            final int interval = uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex());
            final long duration = interval;
            parameterCheckText = String.format(
                    Locale.ENGLISH,
                    THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME,
                    TimeUtils.getDurationHour(duration),
                    TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration),
                    getInstrumentChannels()[getThresholdingInformation().getChannelIndex()].getName()
            );
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if(getSerialAuxiliarySettings().isEnabled() && (getSerialAuxiliarySettings().getHold() < 10 || getSerialAuxiliarySettings().getHold() > 120000)) {
            parameterCheckText = "Auxiliary serial hold value must be between " + "10"  + " and " + "120000" ;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if(getSerialAuxiliarySettings().isEnabled() && (getSerialAuxiliarySettings().getSetup() < 10 || getSerialAuxiliarySettings().getSetup() > 120000)){
            parameterCheckText = "Auxiliary serial setup value must be between " + "10" + " and " + "120000";
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else {
            // Triggered starts make the logging time unknown, so battery and memory estimates are
            // forced to 0. Thresholding takes precedence over twist activation, and twist
            // activation over regimes.
            if (getThresholdingInformation().isEnabled()) {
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
                final double batteryEstimateDouble = getEstimatedBatteryUsagePercent();
                final double memoryEstimateDouble = getEstimatedMemoryUsage();
                // Usage below 1 is shown as 0. Anything else is rounded to the nearest whole
                // number, so 1.4 becomes 1 and 1.5 becomes 2.
                batteryEstimate = (batteryEstimateDouble < 1) ? 0 : Math.round(batteryEstimateDouble);
                memoryEstimate = (memoryEstimateDouble < 1) ? 0 : Math.round(memoryEstimateDouble);

                // Memory above 100% is only a warning when streaming is on, since data keeps
                // flowing after memory fills. The message gives the time at which memory runs out.
                if (memoryEstimateDouble > 100 && (isSerialStreamingEnabled() || isUSBStreamingEnabled())) {
                    batteryEstimate += 1;
                    parameterCheckText = String.format(
                            Locale.ENGLISH,
                            STREAMING_AFTER_FULL_MEMORY,
                            TimeUtils.formatInstantForParameterCheck(calculateEndTimeForMemoryLimit())
                    );
                    parameterCheckValue = ParameterCheck.WARNING;
                } else if (isSerialStreamingEnabled() && (getSerialConnectionSpeed() / 10) < getStreamingBytesPerSecond()){
                    parameterCheckText = "Serial bandwidth is insufficient to support the number of streaming channels in the output format selected.";
                    parameterCheckValue = ParameterCheck.WARNING;
                } else if((isSimulationModeEnabled())){
                    parameterCheckText = SIMULATION_MODE_WARNING;
                    parameterCheckValue = ParameterCheck.WARNING;
                } else if(getSamplingMode().equals(SamplingMode.WAVE) || getSamplingMode().equals(SamplingMode.BURST)){
                    long potentialStartOfData = getLoggingStartTime();
                    final long currentTime = getTime();

                    // Advance to the first burst that starts at or after the current time
                    if(!getStartNow()){
                        // This steps by whole intervals until it reaches the current time. For
                        // example, start 10:00, interval 15 min and now 10:32 gives 10:45. The
                        // loop cannot spin on a zero interval, because the WAVE and BURST branches
                        // above already reject an interval of 0 before reaching here.
                        while(potentialStartOfData < currentTime){
                            potentialStartOfData += getBurstingInterval();
                        }
                    } else {
                        // With start-now, the first burst is reported one interval after the
                        // logging start time. It is not reported at the start time itself.
                        potentialStartOfData += getBurstingInterval();
                    }

                    // The UTC offset is in hours and may be fractional, so it is converted to
                    // whole seconds. For example, 5.5 h becomes 19800 s. Only hour, minute and
                    // second are shown, so the date of the first burst is not part of the message.
                    final OffsetDateTime dt = Instant.ofEpochMilli(potentialStartOfData).atOffset(ZoneOffset.ofTotalSeconds((int)(getOffsetFromUtc() * 3600.0)));

                    parameterCheckText = VALID + " - " + String.format(Locale.ENGLISH, FIRST_BURST_SAMPLE, dt.getHour(), dt.getMinute(), dt.getSecond());
                    parameterCheckValue = ParameterCheck.OKAY;
                }else {
                    parameterCheckText = VALID;
                    parameterCheckValue = ParameterCheck.OKAY;
                }
            }
        }
    }


}
