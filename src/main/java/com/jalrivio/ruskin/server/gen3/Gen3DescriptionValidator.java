/*
 * Validates a logger description before it is used: validate resets the status, then runs fixed
 * checks on Paros pressure settings, sampling rate and start/end times, the sampling-mode
 * schedule, streaming bandwidth, thresholding and twist gating, auxiliary serial timing,
 * simulation mode, data format and streaming on older firmware. Each check reports through the
 * inherited updateStatus with a CRITICAL, WARNING or INFO severity. The per-mode checks wrap the
 * description's period, burst count and burst interval in schedule objects and ask those objects
 * for limits. A StatusException from any check ends the run and its status becomes the result;
 * otherwise the status collected in the validator is returned.
 */
package com.jalrivio.ruskin.server.gen3;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.validation.AbstractValidator;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.common.validation.StatusException;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.instrument.InstrumentDescriptionValidator;

/**
 * The result lives in inherited instance state set by setCurrentStatus, so two validate calls on
 * the same instance overwrite each other's status.
 */
public class Gen3DescriptionValidator<T extends L2Description> extends AbstractValidator<T>
		implements InstrumentDescriptionValidator<T> {

	@Override
	public Status validate(T description) {
		// Resets the result so a status left by an earlier validate call on this instance does not
		// carry over into this one.
		setCurrentStatus(new Status("", Severity.NONE));
		// The call order decides which problem is reported when a check stops the run by throwing
		// StatusException.
		try {
			checkBprParosSettings(description);
			checkSamplingRateInfo(description);
			checkSamplingModeInfo(description);
			checkStreamingInfo(description);
			checkGatingInfo(description);
			checkSerialAuxilarySettings(description);
			checkSimulationSettings(description);
			checkEasyParse(description);
			checkLegacyStreamingInfo(description);
		} catch (StatusException e) {
			// The exception's status replaces whatever was collected, and the checks after the one
			// that threw are not run.
			return e.getStatus();
		}
		return getCurrentStatus();
	}

	protected void checkAveragingInfo(AverageSamplingSchedule average) throws StatusException {
		if (average.isPeriodZero())
			updateStatus(Messages.ClientL2Model_AVERAGE_MEASUREMENT_SPEED_IS_ZERO, Severity.CRITICAL);

		if (average.isDurationTooLong() || average.hasTooManySamplesPerBurst()) {
			long maxBurstingDuration = average.getMaximumDuration();
			updateStatus(String.format(Messages.Gen4ClientModel_MAX_MEASUREMENT_DURATION,
					Long.valueOf(TimeUtils.getDurationHour(maxBurstingDuration)),
					Long.valueOf(TimeUtils.getDurationMinute(maxBurstingDuration)),
					Long.valueOf(TimeUtils.getDurationSecond(maxBurstingDuration))), Severity.CRITICAL);
		}

		// Skipped when the duration is too short, because the check at the end of this method
		// reports that case with its own minimum.
		if (!average.isDurationTooShort() && !average.isAveragingDurationMultipleOfMeasurementPeriod()) {
			// Rounds up to the next whole multiple of the period using integer division, for
			// example period 3000 and duration 10000 give 3000 × (3 + 1) = 12000.
			long nextAveragingMultiple = average.getMeasurementPeriod() * (average.getMeasurementDuration()
					/ average.getMeasurementPeriod() + 1);
			updateStatus(String.format(Messages.ClientL2Model_AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
					Long.valueOf(TimeUtils.getDurationHour(nextAveragingMultiple)),
					Long.valueOf(TimeUtils.getDurationMinute(nextAveragingMultiple)),
					Long.valueOf(TimeUtils.getDurationSecond(nextAveragingMultiple))), Severity.CRITICAL);
		}

		if (average.isPeriodShorterThanDuration()) {
			// The suggested minimum period is the measurement duration itself, so a period at
			// least that long clears this check.
			long minimumAveragingMeasurementPeriod = average.getMeasurementDuration();
			updateStatus(
					String.format(Messages.Gen4ClientModel_PERIOD_SHORTER_THAN_MEASUREMENT_DURATION,
							Long.valueOf(TimeUtils.getDurationHour(minimumAveragingMeasurementPeriod)),
							Long.valueOf(TimeUtils.getDurationMinute(minimumAveragingMeasurementPeriod)),
							Long.valueOf(TimeUtils.getDurationSecond(minimumAveragingMeasurementPeriod))),
					Severity.CRITICAL);
		}

		if (average.isDurationTooShort()) {
			long minimumAveragingDuration = average.getMinimumDuration();
			updateStatus(String.format(Messages.Gen4ClientModel_MEASUREMENT_DURATION_LESS_THAN_MEASUREMENT_PERIOD,
					Long.valueOf(TimeUtils.getDurationHour(minimumAveragingDuration)),
					Long.valueOf(TimeUtils.getDurationMinute(minimumAveragingDuration)),
					Long.valueOf(TimeUtils.getDurationSecond(minimumAveragingDuration))), Severity.CRITICAL);
		}

	}

	protected void checkBurstingInfo(BurstSamplingSchedule burst) throws StatusException {
		if (burst.isPeriodZero())
			updateStatus(Messages.ClientL2Model_BURST_MEASUREMENT_SPEED_IS_ZERO, Severity.CRITICAL);

		// Either limit gives the same message, which states the fixed cap of 65535 samples per
		// burst.
		if (burst.isDurationTooLong() || burst.hasTooManySamplesPerBurst())
			updateStatus(String.format(Messages.ClientL2Model_MAX_BST_COUNT, Long.valueOf(65535L)),
					Severity.CRITICAL);

		if (burst.isDurationTooShort()) {
			// The minimum burst duration shown to the user is the fixed value 1000 rather than one
			// taken from the schedule.
			long minimumBurstingDuration = 1000L;
			updateStatus(String.format(Messages.ClientL2Model_INTERVAL_SHORTER_THAN_BST_DURATION,
					Long.valueOf(TimeUtils.getDurationHour(minimumBurstingDuration)),
					Long.valueOf(TimeUtils.getDurationMinute(minimumBurstingDuration)),
					Long.valueOf(TimeUtils.getDurationSecond(minimumBurstingDuration))), Severity.CRITICAL);
		}

		if (burst.isPeriodShorterThanDuration()) {
			// Unlike the averaging check, the suggested period comes from the schedule's
			// getMinimumPeriod and not from the measurement duration.
			long mimimumBurstPeriod = burst.getMinimumPeriod();
			updateStatus(
					String.format(Messages.Gen4ClientModel_PERIOD_SHORTER_THAN_MEASUREMENT_DURATION,
							Long.valueOf(TimeUtils.getDurationHour(mimimumBurstPeriod)),
							Long.valueOf(TimeUtils.getDurationMinute(mimimumBurstPeriod)),
							Long.valueOf(TimeUtils.getDurationSecond(mimimumBurstPeriod))),
					Severity.CRITICAL);
		}

	}

	protected void checkRegimesInfo(RegimesSamplingSchedule regimes) throws StatusException {
		// A disabled regimes schedule produces no status at all; when it is enabled, a valid order
		// still adds an INFO note that no estimates are given.
		if (regimes.isEnabled()) {
			if (!regimes.verify()) {
				updateStatus(Messages.ClientL2Model_REGIMES_WRONG_ORDER, Severity.CRITICAL);
			} else {
				updateStatus(Messages.ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_REGIMES, Severity.INFO);
			}
		}

	}

	protected void checkSamplingModeInfo(T description) throws StatusException {

		// These three values are the raw inputs for every schedule built below; for REGIMES the
		// description's own schedule is used instead.
		long samplingPeriod = description.getLoggingSamplingPeriod();
		long burstCount = description.getBurstingCount();
		long burstInterval = description.getBurstingInterval();
		switch (description.getSamplingMode()) {
		case AGGREGATE: {
			// UnsupportedOperationException is not a StatusException, so validate does not catch
			// it and it reaches the caller.
			throw new UnsupportedOperationException("Aggregate sampling not supported in S/L3");
		}
		case AVERAGE:
			// Average and burst schedules take count before interval, while the tide and wave
			// schedules below take interval before count.
			checkAveragingInfo(new AverageSamplingSchedule("", samplingPeriod, burstCount, burstInterval));
			break;
		case BURST:
			checkBurstingInfo(new BurstSamplingSchedule("", samplingPeriod, burstCount, burstInterval));
			break;
		case TIDE:
			checkTideInfo(new TideSamplingSchedule("", samplingPeriod, burstInterval, burstCount));
			break;
		case WAVE:
			checkWaveInfo(new WaveSamplingSchedule("", samplingPeriod, burstInterval, burstCount), description);
			break;
		case REGIMES:
			checkRegimesInfo(description.getRegimesSamplingSchedule());
			break;
		// Any other mode gets no schedule check.
		default:
			break;
		}
	}

	protected void checkTideInfo(TideSamplingSchedule tide) throws StatusException {
		if (tide.isPeriodZero())
			updateStatus(Messages.ClientL2Model_TIDAL_MEASUREMENT_SPEED_IS_ZERO, Severity.CRITICAL);

		if (tide.isDurationTooLong() || tide.hasTooManySamplesPerBurst()) {
			long maxBurstingDuration = tide.getMaximumDuration();
			updateStatus(String.format(Messages.Gen4ClientModel_MAX_MEASUREMENT_DURATION,
					Long.valueOf(TimeUtils.getDurationHour(maxBurstingDuration)),
					Long.valueOf(TimeUtils.getDurationMinute(maxBurstingDuration)),
					Long.valueOf(TimeUtils.getDurationSecond(maxBurstingDuration))), Severity.CRITICAL);
		}

		if (tide.isDurationTooShort()) {
			long minimumAveragingDuration = tide.getMinimumDuration();
			updateStatus(String.format(Messages.ClientL2Model_TIDE_DURATION_LESS_THAN_AVG_PERIOD,
					Long.valueOf(TimeUtils.getDurationHour(minimumAveragingDuration)),
					Long.valueOf(TimeUtils.getDurationMinute(minimumAveragingDuration)),
					Long.valueOf(TimeUtils.getDurationSecond(minimumAveragingDuration))), Severity.CRITICAL);
		}

		// The multiple rule is applied only when there is a nonzero duration and a period of at
		// least 1000; shorter periods skip it, and a zero duration is never flagged here.
		if (tide.getMeasurementDuration() != 0 && tide.getMeasurementPeriod() >= 1000
				&& !tide.isTideDurationMultipleOfMeasurementPeriod()) {
			// Same round-up as the averaging check: period 4000 and duration 9000 give 4000 × (2 +
			// 1) = 12000.
			long nextAveragingMultiple = tide.getMeasurementPeriod()
					* (tide.getMeasurementDuration() / tide.getMeasurementPeriod() + 1);
			updateStatus(String.format(Messages.ClientL2Model_AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
					Long.valueOf(TimeUtils.getDurationHour(nextAveragingMultiple)),
					Long.valueOf(TimeUtils.getDurationMinute(nextAveragingMultiple)),
					Long.valueOf(TimeUtils.getDurationSecond(nextAveragingMultiple))), Severity.CRITICAL);
		}

		if (tide.isPeriodShorterThanDuration()) {
			long minimumAveragingMeasurementPeriod = tide.getMeasurementDuration();
			updateStatus(String.format(Messages.ClientL2Model_TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION,
					Long.valueOf(TimeUtils.getDurationHour(minimumAveragingMeasurementPeriod)),
					Long.valueOf(TimeUtils.getDurationMinute(minimumAveragingMeasurementPeriod)),
					Long.valueOf(TimeUtils.getDurationSecond(minimumAveragingMeasurementPeriod))), Severity.CRITICAL);
		}

	}

	protected void checkWaveInfo(WaveSamplingSchedule wave, L2Description description) throws StatusException {
		if (wave.isPeriodZero())
			updateStatus(Messages.ClientL2Model_WAVE_MEASUREMENT_SPEED_IS_ZERO, Severity.CRITICAL);

		// Wave checks only the samples-per-burst limit, not duration length, and report the same
		// 65535 cap as burst mode.
		if (wave.hasTooManySamplesPerBurst())
			updateStatus(String.format(Messages.ClientL2Model_MAX_BST_COUNT, Long.valueOf(65535L)),
					Severity.CRITICAL);

		if (wave.isPeriodShorterThanDuration()) {
			long minimumWavePeriod = wave.getMeasurementDuration();
			updateStatus(String.format(Messages.ClientL2Model_SAMPLING_SHORTER_THAN_BST_DURATION,
					Long.valueOf(TimeUtils.getDurationHour(minimumWavePeriod)),
					Long.valueOf(TimeUtils.getDurationMinute(minimumWavePeriod)),
					Long.valueOf(TimeUtils.getDurationSecond(minimumWavePeriod))), Severity.CRITICAL);
		}

		long mimimumSamplingPeriod = description.getMinimumSamplingPeriod();
		// Periods below 1000 are not held to the description's minimum here; for a period between
		// 1000 and the minimum, the message suggests the minimum plus 1000, for example 2000 gives
		// 3000.
		if (wave.getMeasurementPeriod() < mimimumSamplingPeriod && wave.getMeasurementPeriod() >= 1000) {
			long minimumSamplingDuration = mimimumSamplingPeriod + 1000;
			updateStatus(String.format(Messages.ClientL2Model_BST_SHORTER_THAN_MIN_SAMPLING_DURATION,
					Long.valueOf(TimeUtils.getDurationHour(minimumSamplingDuration)),
					Long.valueOf(TimeUtils.getDurationMinute(minimumSamplingDuration)),
					Long.valueOf(TimeUtils.getDurationSecond(minimumSamplingDuration))), Severity.CRITICAL);
		}

		// Only a WARNING, so this condition alone does not give the result a critical severity.
		if (description.getBurstMeanDepth() < description.getInstrumentAltitude())
			updateStatus(Messages.TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH, Severity.WARNING);

	}

	private void checkBprParosSettings(L2Description description) throws StatusException {
		// Each Paros pressure channel is checked on its own, in channel order.
		for (L2RuskinChannel channel : description.getChannels()) {
			if (channel.getSensor() instanceof L2BPRParosSensor) {
				L2ParosUserSettings paros = ((L2BPRParosSensor) channel.getSensor()).getSettings();
				// The else-if chain reports one range problem per channel, checked as integration
				// below 20, settling below 10, integration above 65000, then settling above
				// 172800000.
				if (paros.getIntegrationTime() < 20) {
					updateStatus(Messages.ClientL2Model_INTEGRATION_TOO_SMALL, Severity.CRITICAL);
				} else if (paros.getSensorSettlingTime() < 10) {
					updateStatus(Messages.ClientL2Model_SENSORSETTLING_TOO_SMALL, Severity.CRITICAL);
				} else if (paros.getIntegrationTime() > 65000) {
					updateStatus(Messages.ClientL2Model_INTEGRATION_TOO_LARGE, Severity.CRITICAL);
				} else if (paros.getSensorSettlingTime() > 172800000) {
					updateStatus(Messages.ClientL2Model_SENSORSETTLING_TOO_LARGE, Severity.CRITICAL);
				}
			}
		}
		// Quartz pressure channels stored with the cal-binary data format get a resolution-loss
		// warning.
		if (description.hasQuartzPressureChannels() && description.getNewDataFormat().isCalBinary()) {
			updateStatus(Messages.ClientL2Model_LOSS_OF_RESOLUTION_FOR_BPR_WITH_EASYPARSE_FORMAT, Severity.WARNING);
		}
	}

	private void checkEasyParse(L2Description description) throws StatusException {
		// The cal-binary data format requires a calibrated output format; any other output format
		// combined with it is critical.
		if (description.getNewDataFormat().isCalBinary() && !description.getOutputFormat().isCalibrated()) {
			updateStatus(Messages.ClientL2Model_EASYPARSE_FORMAT_ERROR, Severity.CRITICAL);
		}
	}

	private void checkGatingInfo(L2Description description) throws StatusException {
		checkThresholding(description);
		checkTwistActivation(description);
	}

	private void checkLegacyStreamingInfo(L2Description description) throws StatusException {
		// All three must hold: serial streaming on, a sampling period under 1000, and firmware
		// older than 10.770.
		if (description.isSerialStreamingEnabled() && description.getLoggingSamplingPeriod() < 1000
				&& description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.770"))) {
			updateStatus(Messages.ClientL2Model_SERIAL_STREAMING_FAST_WARNING, Severity.CRITICAL);
		}
	}

	protected void checkSamplingRateInfo(T description) throws StatusException {

		// A period above one day is reported alone; the minimum-period and start/end checks below
		// then do not run.
		if (description.getLoggingSamplingPeriod() > TimeUtils.ONE_DAY) {
			updateStatus(Messages.AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE, Severity.CRITICAL);
		} else if (description.getLoggingSamplingPeriod() < description.getMinimumSamplingPeriod()
				&& description.getLoggingSamplingPeriod() >= 1000 || description.getLoggingSamplingPeriod() <= 0) {
			updateStatus(String.format(Messages.AbstractLoggerModel_CHECK_SCHEDULE_MIN_SAMPLING_PERIOD,
					Integer.valueOf(description.getMinimumSamplingPeriod() / 1000)), Severity.CRITICAL);
		} else {
			// Start and end times are compared only when the period passed both checks above; a
			// start equal to the end gets its own message.
			if (description.getLoggingStartTime() > description.getLoggingEndTime()) {
				updateStatus(Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_AFTER_END, Severity.CRITICAL);
			}
			if (description.getLoggingStartTime() == description.getLoggingEndTime()) {
				updateStatus(Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_EQUALS_END, Severity.CRITICAL);
			}
		}

	}

	private void checkSerialAuxilarySettings(L2Description description) throws StatusException {
		StreamSerialAuxilarySettings aux = description.getStreamSerialAux1Settings();
		// A disabled auxiliary serial port skips both range checks.
		if (!aux.isEnabled()) {
			return;
		}
		// Hold and setup must each lie in 10 to 120000 inclusive; the early return means at most
		// one of the two problems is reported.
		if (aux.getHold() < 10 || aux.getHold() > 120000) {
			updateStatus(String.format("Auxiliary serial hold value must be between %d and %d",
					Integer.valueOf(10), Integer.valueOf(120000)),
					Severity.CRITICAL);
			return;
		}
		if (aux.getSetup() < 10 || aux.getSetup() > 120000) {
			updateStatus(String.format("Auxiliary serial setup value must be between %d and %d",
					Integer.valueOf(10), Integer.valueOf(120000)),
					Severity.CRITICAL);
			return;
		}
	}

	private void checkSimulationSettings(L2Description description) throws StatusException {
		if (description.isSimulationModeEnabled()) {
			updateStatus(Messages.ClientL2revGModel_SIMULATION_MODE_WARNING, Severity.WARNING);
		}
	}

	private void checkStreamingInfo(L2Description description) throws StatusException {
		if (description.isRS232StreamingEnabled()) {
			// The connection speed divided by 10 gives bytes per second at ten line bits per byte;
			// at 9600 that is 960, so a format needing 1000 bytes per second raises the warning.
			if (description.getSerialConnectionSpeed() / 10 < description.getStreamingBytesPerSecond()) {
				updateStatus(
						"Serial bandwidth is insufficient to support the number of streaming channels in the output format selected.",
						Severity.WARNING);
			}
		}
	}

	/**
	 * Takes the wider InstrumentDescription type, unlike the other gating check, and stays
	 * protected so subclasses can call or override it.
	 */
	protected void checkThresholding(InstrumentDescription description) throws StatusException {
		L2ThresholdingInformation threshold = description.getThresholdingInformation();
		if (!threshold.isEnabled()) {
			return;
		}
		int thresholdingChannelIndex = threshold.getChannelIndex();
		// The read time is worked out for the channel at the thresholding index, and that index
		// also picks the channel name used in the message.
		int thresholdingChannelReadTime = description.calculateThresholdingChannelReadTime(thresholdingChannelIndex);
		// The thresholding interval must be no shorter than the time it takes to read that
		// channel.
		if (threshold.getInterval() < thresholdingChannelReadTime) {
			updateStatus(
					String.format(Messages.ClientL2Model_THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME,
							Long.valueOf(TimeUtils.getDurationHour(thresholdingChannelReadTime)),
							Long.valueOf(TimeUtils.getDurationMinute(thresholdingChannelReadTime)),
							Long.valueOf(TimeUtils.getDurationSecond(thresholdingChannelReadTime)),
							description.getMeasuredChannels()[thresholdingChannelIndex].getName()),
					Severity.CRITICAL);
		}

		updateStatus("", Severity.NONE);
	}

	private void checkTwistActivation(L2Description description) throws StatusException {
		// An enabled twist activation gets no range checks here; it only makes the updateStatus
		// call below.
		L2TwistActivationInformation info = description.getTwistActivationInformation();
		if (!info.isEnabled()) {
			return;
		}
		updateStatus("", Severity.NONE);
	}

}
