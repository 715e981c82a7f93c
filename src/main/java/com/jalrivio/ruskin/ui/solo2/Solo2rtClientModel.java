/*
 * Adds a serial-speed rule and its own settings check to the Solo2 client model. verifyParameters
 * walks an ordered chain of rules and stores the first match's message and severity in the
 * inherited parameterCheckText and parameterCheckValue fields, so a later rule runs only when
 * every earlier one passes. Near the end it calls getMinimumBaudForSchedule, which estimates the
 * byte rate of continuous sampling and picks the slowest listed baud rate that carries it; every
 * other sampling mode needs only 1200.
 */
package com.jalrivio.ruskin.ui.solo2;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

public class Solo2rtClientModel extends Solo2ClientModel {

	public Solo2rtClientModel(IL2ServerModel server, Map<String, Object> descriptionParameters) {
		super(server, descriptionParameters);
	}

	/**
	 * Calculate the minimum serial connection speed according to schedule.
	 *
	 * @return the minimum connection speed according to user settings
	 */
	public int getMinimumBaudForSchedule() {
		// Starting value and fallback: if no listed rate is fast enough, or only 115200 itself is,
		// the method returns 115200, because the loop only accepts rates strictly below the
		// current minimum.
		int minBaud = 115200;
		
		// Only CONTINUOUS sampling is sized from the data rate; every other mode falls through to
		// the fixed 1200 below.
		switch (getSamplingMode()) {
		case CONTINUOUS:
			long samplePeriod = getLoggingSamplingPeriod();
			// Bytes per sample: 10 per channel, 2 between each pair of channels and 11 fixed, so
			// three channels give 30 + 4 + 11 = 45.
			int dataSize = this.getInstrumentChannels().length * 10 + (this.getInstrumentChannels().length - 1) * 2 + 11;
			long bytesPerSecond;
			// Periods are in milliseconds; sub-second periods use the samples per second from the
			// SubSecondPeriod table, slower ones use integer division, so 45 bytes every 2000 ms
			// gives 22 bytes per second.
			if (samplePeriod < 1000) {
				bytesPerSecond = SubSecondPeriod.getRate(samplePeriod).getSamplesPerSecond() * dataSize;
			} else {
				bytesPerSecond = dataSize * 1000L / samplePeriod;
			}
			// Each baud is taken as ten bits per byte. The loop keeps the smallest rate whose byte
			// capacity strictly exceeds the need, so the order of BAUDS does not matter; at 45
			// bytes per second any listed rate of 460 or more qualifies.
			for (int baud : BaudUtility.BAUDS) {
				if (baud / 10 > bytesPerSecond && baud < minBaud) {
					minBaud = baud;
				}
			}
			return minBaud;
		}
		
		return 1200;
	}

	@Override
	public boolean isCurrentlyStreaming() {
		return hardwareModel.isStreamingEnabled();
	}


	@Override
	public void verifyParameters() throws RBRErrorException {
		// Both stay 0 unless tides, waves, bursting or averaging is on, and also for a sub-second
		// period that is not exactly a table period; the mode rules below then see a zero
		// duration.
		long calculatedBurstDuration = 0;
		long calculatedBurstDurationLimit = 0;

		if ((hasTides() && isTidesEnabled())
				|| (hasWaves() && isWavesEnabled())
				|| (hasBursting() && isBurstingEnabled())
				|| (hasAveraging() && isAveragingEnabled())) // if tides, waves, bursting or averaging is enabled
		{
			int loggingSamplingPeriod = (int) getLoggingSamplingPeriod();

			if (loggingSamplingPeriod < 1000) // sub-second
			{
				SubSecondPeriod ssPeriod = SubSecondPeriod.getRate(loggingSamplingPeriod);

				// Only an exact table period is used. The burst length is rounded up to a whole
				// second, so 250 ms times 10 samples is 2500 ms, stored as 3000. The limit works
				// out to the time taken by 65535 samples at that rate, in milliseconds.
				if (ssPeriod.getPeriod() == loggingSamplingPeriod) {
					calculatedBurstDuration = ssPeriod.getPeriod() * getBurstingCount();
					calculatedBurstDuration = (calculatedBurstDuration % 1000 == 0)
							? calculatedBurstDuration
							: ((calculatedBurstDuration / 1000) + 1) * 1000;
					calculatedBurstDurationLimit =
							65535000L / ssPeriod.getSamplesPerSecond();
				}
			} else {
				// For periods of a second or more the duration is count times period with no
				// rounding, and the limit is 65535 periods; at 1000 ms that is 65,535,000 ms.
				calculatedBurstDuration = getBurstingCount() * getLoggingSamplingPeriod();
				calculatedBurstDurationLimit = 65535L * getLoggingSamplingPeriod();
			}
		}

		// Rules are checked in this order and the first match wins, so moving a branch changes
		// which message the user sees. A write in progress only warns; the data-format and regimes
		// problems are ERROR, and the other failures are FORBIDDEN.
		if (isWritingParameters()) {
			parameterCheckText = "Writing settings to instrument....";
			parameterCheckValue = ParameterCheck.WARNING;
		} else if (getLoggingSamplingPeriod() > Duration.ofDays(1).toMillis()) {
			parameterCheckText = Solo2ClientModel.SAMPLING_PERIOD_TOO_LARGE;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingSamplingPeriod() < getMinimumSamplingPeriod()
				&& getLoggingSamplingPeriod() >= 1000) {
			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingSamplingPeriod() <= 0) {
			// Zero or negative periods reuse the same minimum-period message.
			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingStartTime() > getLoggingEndTime()) {
			parameterCheckText = Solo2ClientModel.START_AFTER_END;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingStartTime() == getLoggingEndTime()) {
			parameterCheckText = Solo2ClientModel.START_EQUALS_END;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getTime() > getLoggingEndTime()
				&& !getThresholdingInformation().isEnabled()
				&& !getRegimesInformation().isEnabled()) {
			// A schedule ending before the current time is rejected only when neither thresholding
			// nor regimes is on.
			parameterCheckText = Solo2ClientModel.CURRENT_AFTER_END;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE) && getBurstingInterval() == 0) {
			parameterCheckText = Solo2ClientModel.TIDAL_MEASUREMENT_PERIOD_IS_ZERO;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE)
				&& getBurstingCount() > 65535L) {
			// Splits the millisecond limit into hours, minutes and seconds for the message:
			// 65,535,000 ms gives 18 h 12 min 15 s. The limit is the one computed at the top, so
			// it is 0 when that block set nothing.
			int hLimit = (int) (calculatedBurstDurationLimit / (3600 * 1000));
			int mLimit = (int) (calculatedBurstDurationLimit % (3600 * 1000) / (60 * 1000));
			int sLimit = (int) (calculatedBurstDurationLimit % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(Locale.ENGLISH, Solo2ClientModel.MAX_AVG_DURATION, hLimit, mLimit, sLimit);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE)
				&& getLoggingSamplingPeriod() >= 1000
				&& calculatedBurstDuration < getLoggingSamplingPeriod() * 2) {
			// The averaging window must span at least two sampling periods; the suggested minimum
			// is twice the period, so a 30,000 ms period gives 0 h 1 min 0 s.
			int hMinInterval = (int) (2 * getLoggingSamplingPeriod() / (3600 * 1000));
			int mMinInterval = (int) (2 * getLoggingSamplingPeriod() % (3600 * 1000) / (60 * 1000));
			int sMinInterval = (int) (2 * getLoggingSamplingPeriod() % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.TIDE_DURATION_LESS_THAN_AVG_PERIOD, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE)
				&& getLoggingSamplingPeriod() >= 1000
				&& calculatedBurstDuration % getLoggingSamplingPeriod() != 0) {
			// The window must be a whole number of sampling periods; the suggestion is the next
			// multiple above it, so a 4000 ms period with a 10,000 ms window gives 4000 × 3 =
			// 12,000 ms, shown as 0 h 0 min 12 s.
			int hMinInterval =
					(int)
							((getLoggingSamplingPeriod() * (calculatedBurstDuration / getLoggingSamplingPeriod() + 1))
									/ (3600 * 1000));
			int mMinInterval =
					(int)
							((getLoggingSamplingPeriod() * (calculatedBurstDuration / getLoggingSamplingPeriod() + 1))
									% (3600 * 1000)
									/ (60 * 1000));
			int sMinInterval =
					(int)
							((getLoggingSamplingPeriod() * (calculatedBurstDuration / getLoggingSamplingPeriod() + 1))
									% (60 * 1000)
									/ 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE)
				&& calculatedBurstDuration >= getBurstingInterval()) {
			// The interval between windows must be longer than the window; the suggestion adds one
			// second, so a 60,000 ms window gives 61,000 ms, shown as 0 h 1 min 1 s.
			int hMinInterval = (int) ((calculatedBurstDuration + 1000) / (3600 * 1000));
			int mMinInterval = (int) ((calculatedBurstDuration + 1000) % (3600 * 1000) / (60 * 1000));
			int sMinInterval = (int) ((calculatedBurstDuration + 1000) % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE) && calculatedBurstDuration == 0) {
			// A zero duration gets past the earlier TIDE rules only for sub-second periods,
			// because for longer ones the two-period rule already catches it; the message then
			// asks for one second.
			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.TIDE_DURATION_LESS_THAN_AVG_PERIOD, 0, 0, 1);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getBurstingInterval() == 0) {
			// The AVERAGE rules repeat the TIDE rules step for step, with averaging message texts.
			parameterCheckText = Solo2ClientModel.AVERAGE_MEASUREMENT_PERIOD_IS_ZERO;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE)
				&& getBurstingCount() > 65535L) {
			int hLimit = (int) (calculatedBurstDurationLimit / (3600 * 1000));
			int mLimit = (int) (calculatedBurstDurationLimit % (3600 * 1000) / (60 * 1000));
			int sLimit = (int) (calculatedBurstDurationLimit % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(Locale.ENGLISH, Solo2ClientModel.MAX_AVG_DURATION, hLimit, mLimit, sLimit);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE)
				&& getLoggingSamplingPeriod() >= 1000
				&& calculatedBurstDuration < getLoggingSamplingPeriod() * 2) {
			int hMinInterval = (int) (2 * getLoggingSamplingPeriod() / (3600 * 1000));
			int mMinInterval = (int) (2 * getLoggingSamplingPeriod() % (3600 * 1000) / (60 * 1000));
			int sMinInterval = (int) (2 * getLoggingSamplingPeriod() % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.AVG_DURATION_LESS_THAN_AVG_PERIOD, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE)
				&& getLoggingSamplingPeriod() >= 1000
				&& calculatedBurstDuration % getLoggingSamplingPeriod() != 0) {
			int hMinInterval =
					(int)
							((getLoggingSamplingPeriod() * (calculatedBurstDuration / getLoggingSamplingPeriod() + 1))
									/ (3600 * 1000));
			int mMinInterval =
					(int)
							((getLoggingSamplingPeriod() * (calculatedBurstDuration / getLoggingSamplingPeriod() + 1))
									% (3600 * 1000)
									/ (60 * 1000));
			int sMinInterval =
					(int)
							((getLoggingSamplingPeriod() * (calculatedBurstDuration / getLoggingSamplingPeriod() + 1))
									% (60 * 1000)
									/ 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE)
				&& calculatedBurstDuration >= getBurstingInterval()) {
			int hMinInterval = (int) ((calculatedBurstDuration + 1000) / (3600 * 1000));
			int mMinInterval = (int) ((calculatedBurstDuration + 1000) % (3600 * 1000) / (60 * 1000));
			int sMinInterval = (int) ((calculatedBurstDuration + 1000) % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.AVG_SAMPLING_SHORTER_THAN_AVG_DURATION, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE) && calculatedBurstDuration == 0) {
			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.AVG_DURATION_LESS_THAN_AVG_PERIOD, 0, 0, 1);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingInterval() == 0) {
			parameterCheckText = Solo2ClientModel.WAVE_MEASUREMENT_PERIOD_IS_ZERO;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.WAVE)
				&& getBurstingCount() > 65535L) {
			// WAVE and BURST cap the sample count at 65535 and report the cap itself rather than a
			// duration.
			parameterCheckText =
					String.format(Locale.ENGLISH, Solo2ClientModel.MAX_BST_COUNT, 65535);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.WAVE)
				&& calculatedBurstDuration < 1000
				&& getLoggingSamplingPeriod() < 1000) {
			// A wave burst shorter than a second at a sub-second period gets the one-second
			// message.
			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.SAMPLING_SHORTER_THAN_BST_DURATION, 0, 0, 1);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.WAVE)
				&& getBurstingInterval() <= calculatedBurstDuration) {
			// Equality also fails here: the interval must be strictly longer than the burst, and
			// the suggestion is the burst plus one second.
			int hMinInterval = (int) ((calculatedBurstDuration + 1000) / (3600 * 1000));
			int mMinInterval = (int) ((calculatedBurstDuration + 1000) % (3600 * 1000) / (60 * 1000));
			int sMinInterval = (int) ((calculatedBurstDuration + 1000) % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.SAMPLING_SHORTER_THAN_BST_DURATION, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.WAVE)
				&& getLoggingSamplingPeriod() < getMinimumSamplingPeriod()
				&& getLoggingSamplingPeriod() >= 1000) {
			int hMinInterval =
					(int) ((getMinimumSamplingPeriod() + 1000) / (3600 * 1000));
			int mMinInterval =
					(int)
							((getMinimumSamplingPeriod() + 1000) % (3600 * 1000)
									/ (60 * 1000));
			int sMinInterval =
					(int) ((getMinimumSamplingPeriod() + 1000) % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, BST_SHORTER_THAN_MIN_SAMPLING_DURATION, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingInterval() == 0) {
			parameterCheckText = Solo2ClientModel.BURST_MEASUREMENT_PERIOD_IS_ZERO;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.BURST)
				&& getBurstingCount() > 65535L) {
			parameterCheckText =
					String.format(Locale.ENGLISH, Solo2ClientModel.MAX_BST_COUNT, 65535);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.BURST)
				&& calculatedBurstDuration < 1000
				&& getBurstingInterval() < 1000) {
			// For BURST the one-second message is used when both the burst and the interval are
			// under a second.
			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.INTERVAL_SHORTER_THAN_BST_DURATION, 0, 0, 1);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.BURST)
				&& calculatedBurstDuration >= getBurstingInterval()) {
			// Same burst-plus-one-second suggestion as in the other modes.
			int hMinInterval = (int) ((calculatedBurstDuration + 1000) / (3600 * 1000));
			int mMinInterval = (int) ((calculatedBurstDuration + 1000) % (3600 * 1000) / (60 * 1000));
			int sMinInterval = (int) ((calculatedBurstDuration + 1000) % (60 * 1000) / 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.INTERVAL_SHORTER_THAN_BST_DURATION, hMinInterval, mMinInterval, sMinInterval);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getDataFormat().equals(L2DataFormat.CALBIN00) && !getOutputFormat().isCalibrated()) {
			// Reported as ERROR rather than FORBIDDEN, like the regimes-order rule below.
			parameterCheckText = Solo2ClientModel.EASYPARSE_FORMAT_ERROR;
			parameterCheckValue = ParameterCheck.ERROR;
		} else if (getRegimesInformation().isEnabled() && !getRegimesInformation().verify()) {
			parameterCheckText = Solo2ClientModel.REGIMES_WRONG_ORDER;
			parameterCheckValue = ParameterCheck.ERROR;
		} else if (getThresholdingInformation().isEnabled()
				&& getThresholdingInformation().getInterval()
				< uiModel.getCalculatedChannelReadTime(
				getThresholdingInformation().getChannelIndex())) {
			// The thresholding interval must be at least the read time of the watched channel; the
			// read time is split into hours, minutes and seconds, and the message also names that
			// channel through its index into getInstrumentChannels().
			int hMinInterval = uiModel.getCalculatedChannelReadTime(getThresholdingInformation()
					.getChannelIndex());

			hMinInterval =
					(int) (hMinInterval / (3600 * 1000));
			int mMinInterval =
					(int)
							(uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex())
									% (3600 * 1000)
									/ (60 * 1000));
			int sMinInterval =
					(int)
							(uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex())
									% (60 * 1000)
									/ 1000);

			parameterCheckText =
					String.format(
							Locale.ENGLISH, Solo2ClientModel.THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME, hMinInterval, mMinInterval, sMinInterval,
							getInstrumentChannels()[getThresholdingInformation().getChannelIndex()].getName());
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getThresholdingInformation().isEnabled()) {
			// With thresholding on, battery and memory estimates are cleared and a
			// valid-without-estimates message is shown; regimes get the same treatment just below.
			batteryEstimate = 0L;
			memoryEstimate = 0L;

			parameterCheckText = Solo2ClientModel.VALID_NO_ESTIMATES;
			parameterCheckValue = ParameterCheck.OKAY;
		} else if (getRegimesInformation().isEnabled()) {
			batteryEstimate = 0L;
			memoryEstimate = 0L;
			parameterCheckText = Solo2rtClientModel.VALID_NO_ESTIMATES_REGIMES;
			parameterCheckValue = ParameterCheck.OKAY;
		} else if (getSerialConnectionSpeed() < getMinimumBaudForSchedule()) {
			// The baud rule runs only after every schedule rule passes, and only CONTINUOUS mode
			// can need more than 1200.
			parameterCheckText = "Minimum baud is " + getMinimumBaudForSchedule() + " due to sampling speed";
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else {
			parameterCheckText = Solo2ClientModel.VALID;
			parameterCheckValue = ParameterCheck.OKAY;
		}
	}
}
