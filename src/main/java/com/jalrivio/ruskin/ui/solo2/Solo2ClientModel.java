/*
 * Adapts the shared logger client model to this instrument family. It adds a power threshold and
 * skips the parent's shipment finalization for realtime flavours. It recalculates remaining
 * battery capacity when logging is switched off and offers a time-limited prompt for a
 * power-scheme firmware update. verifyParameters first derives a burst duration and its ceiling
 * from the sampling period and burst count. It then walks an ordered chain of checks in which the
 * first match sets the inherited parameterCheckText and parameterCheckValue fields. Battery and
 * memory estimates are computed only when no check matches and neither thresholding nor regimes
 * are enabled.
 */
package com.jalrivio.ruskin.ui.solo2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;

public class Solo2ClientModel extends ClientL2Model {

	/**
	 * Used by verifyParameters when the battery estimate comes out negative; it is raised as a
	 * WARNING, not FORBIDDEN.
	 */
	protected static final String REPLACE_BATTERY = Messages.Solo2ClientModel_REPLACE_BATTERY;

	public Solo2ClientModel(final IL2ServerModel _hardwareModel, final Map<String, Object> _config) {
		super(_hardwareModel, _config);
	}

	@Override
	public boolean checkPowerRequirements() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Power readings are refreshed before the comparison so the check uses current values; the
		// test is strict, so a reading of exactly 2.9 returns false.
		updatePowerInformation();
		if (getInternalPower() > 2.9) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean finalizeShipment() {
		// Realtime flavours skip the parent's finalization and report success unconditionally.
		if (!getFlavour().isRealtime()) {
			return super.finalizeShipment();
		}
		return true;
	}

	@Override
	public long getEstimatedSamples() {
		// Delegates to uiModel rather than to the parent's estimate.
		return uiModel.getEstimatedSamples();
	}

	public L2Flavour getFlavour() {
		return uiModel.getFlavour();
	}

	/**
	 * Returns true when no suppression window is active: either no start time is stored (0) or at
	 * least 14 days have passed. For example, a start stored 15 days ago gives 15.0 days and true,
	 * while 13.5 days gives false.
	 */
	private boolean isDisabledMagicSchemeUpdateMessageTimeExpired() {
		final long start = RBRPreferences.getMagicSchemeUpdateMessageForTwoWeeksStartDate(getSerialID());
		if (start == 0) {
			// this is the default value
			// so it doesn't exist so shouldn't be disabled
			return true;
		}
		final long diff = System.currentTimeMillis() - start;
		// Floating-point division keeps partial days, so 13.9 days still counts as inside the
		// window; 14 days is 1,209,600,000 ms.
		final double days = diff / (1000.0 * 60.0 * 60.0 * 24.0);
		if (days >= 14.0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSmallLogger() {
		return true;
	}

	@Override
	public void setLoggingEnabled(final boolean _loggingEnable) throws RBRFatalException, RBRErrorException {
		// The parent handles the request first. Only when logging is being turned off and the
		// capability exists is the remaining capacity recalculated from the memory currently used.
		super.setLoggingEnabled(_loggingEnable);
		if (!_loggingEnable) {
			if (uiModel.hasRemainingBatteryCapacityCapability()) {
				uiModel.calculateRemainingBatteryCapacity(hardwareModel.getMemoryUsed());
			}
		}
	}

	/**
	 * The gates run in order: the update must be allowed, the firmware service must recommend it,
	 * the scheme must not already be in use, channels must exist, the sampling period must be
	 * under 30 s, and the suppression window must not be active. For example, a period of exactly
	 * 30,000 ms returns false.
	 */
	public boolean showMagicFirmwareUpdatePage() {
		if (!isFirmwareUpdateAllowed()) {
			return false;
		}

		if (FirmwareService.isUpdateRecommended(uiModel.getDescription().getSerialID(), getFirmwareType().getTypeInteger(), uiModel.getDescription().getPCBVersion(), getFirmwareVersion()) == false) {
			return false;
		}

		if (isUsingMagicPowerScheme()) {
			return false;
		} else if ((getChannels() == null || getChannels().length == 0) || getLoggingSamplingPeriod() >= 30_000) {
			return false;
		} else if (isDisabledMagicSchemeUpdateMessageTimeExpired()) {
			return true;
		}
		return false;
	}

	@Override
	protected void updateShippingDescription() throws Exception {
		super.updateShippingDescription();
		// isWritingParameters is set around the mode switch, so verifyParameters reports the
		// "Writing settings" warning while the switch is in progress.
		if (getFlavour().isRealtime()) {
			setIsWritingParameters(true);
			switchRTToCustomerMode();
			setIsWritingParameters(false);
		}
	}

	@Override
	public void verifyParameters() throws RBRErrorException {
		// Both durations stay 0 unless a burst-style mode is enabled or the sub-second period is
		// not an exact rate; later checks then see 0.
		long burstingDuration = 0; // in ms
		long maxBurstingDuration = 0; // in ms
		boolean bursting = false;

		if (isTidesEnabled() || isWavesEnabled() || isBurstingEnabled() || isAveragingEnabled()) {
			final int samplingPeriod = (int) getLoggingSamplingPeriod();
			// Only periods that SubSecondPeriod maps back to exactly the same value produce a
			// duration; any other sub-second period leaves both durations at 0.
			if (samplingPeriod < 1000) {
				final SubSecondPeriod period = SubSecondPeriod.getRate(samplingPeriod);
				// Only when the sampling period is a valid sub-second rate
				if (period.getPeriod() == samplingPeriod) {
					burstingDuration = period.getPeriod() * getBurstingCount();
					// Round the burstingDuration upto the nearest second
					burstingDuration = ((burstingDuration % 1000) == 0) ? burstingDuration : (((burstingDuration / 1000) + 1) * 1000);
					// The ceiling is 65,535 samples at this rate, using integer division; at 4
					// samples per second it is 65,535,000 / 4 = 16,383,750 ms.
					maxBurstingDuration = (1000L * 65535L) / period.getSamplesPerSecond();
				}
			} else {
				// For periods of 1 s or more, 60 samples at 1,000 ms gives 60,000 ms; the ceiling
				// is 65,535 periods.
				burstingDuration = getBurstingCount() * getLoggingSamplingPeriod();
				maxBurstingDuration = (getLoggingSamplingPeriod() * 65535L);
			}
			bursting = true;
		}

		// The branches are mutually exclusive and order decides which message wins, so moving a
		// check changes what the user sees; the writing state suppresses every other check.
		if (isWritingParameters()) {
			parameterCheckText = "Writing settings to instrument....";
			parameterCheckValue = ParameterCheck.WARNING;
		} else if (getLoggingSamplingPeriod() > Duration.ofDays(1L).toMillis()) {
			parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (bursting && getLoggingSamplingPeriod() > 1_800_000L) {
			parameterCheckText = String.format(Locale.ENGLISH, MAX_SAMPLING_PERIOD, 0L, 30L, 0L);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingSamplingPeriod() < getMinimumSamplingPeriod() && getLoggingSamplingPeriod() >= 1000) {
			parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingSamplingPeriod() < 1000 && getChannels()[0].isRangingAutomatic()) {
			parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingSamplingPeriod() <= 0) {
			parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingStartTime() > getLoggingEndTime()) {
			parameterCheckText = START_AFTER_END;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getLoggingStartTime() == getLoggingEndTime()) {
			parameterCheckText = START_EQUALS_END;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getTime() > getLoggingEndTime() && !getThresholdingInformation().isEnabled() && !getRegimesInformation().isEnabled()) {
			parameterCheckText = CURRENT_AFTER_END;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE) && getBurstingInterval() == 0L) {
			parameterCheckText = TIDAL_MEASUREMENT_PERIOD_IS_ZERO;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE) && getBurstingCount() > 65535L) {
			long duration = maxBurstingDuration;
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;

			parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE) && getLoggingSamplingPeriod() >= 1000 && burstingDuration < 2 * getLoggingSamplingPeriod()) {
			long duration = 2 * getLoggingSamplingPeriod();
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, TIDE_DURATION_LESS_THAN_AVG_PERIOD, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE) && getLoggingSamplingPeriod() >= 1000 && (burstingDuration % getLoggingSamplingPeriod()) != 0) {
			// The suggested value is the next multiple of the sampling period above the current
			// burst duration.
			long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE) && getBurstingInterval() <= burstingDuration) {
			long duration = burstingDuration + 1000;
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.TIDE) && burstingDuration == 0) {
			parameterCheckText = String.format(Locale.ENGLISH, TIDE_DURATION_LESS_THAN_AVG_PERIOD, 0L, 0L, 1L);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getBurstingInterval() == 0L) {
			parameterCheckText = AVERAGE_MEASUREMENT_PERIOD_IS_ZERO;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getBurstingCount() > 65535L) {
			long duration = maxBurstingDuration;
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;

			parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getLoggingSamplingPeriod() > 999 && burstingDuration < 2 * getLoggingSamplingPeriod()) {
			long duration = 2 * getLoggingSamplingPeriod();
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_LESS_THAN_AVG_PERIOD, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getLoggingSamplingPeriod() > 999 && (burstingDuration % getLoggingSamplingPeriod()) != 0) {
			long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getBurstingInterval() <= burstingDuration) {
			long duration = burstingDuration + 1000;
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, AVG_SAMPLING_SHORTER_THAN_AVG_DURATION, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.AVERAGE) && burstingDuration == 0) {
			parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_LESS_THAN_AVG_PERIOD, 0L, 0L, 1L);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingInterval() == 0) {
			parameterCheckText = WAVE_MEASUREMENT_PERIOD_IS_ZERO;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingCount() > 65535L) {
			// WAVE and BURST cap the sample count directly at 65,535 instead of reporting a
			// duration ceiling.
			parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
			// If burst duration is less than 1s and the sampling period is at most 1s
		} else if (getSamplingMode().equals(SamplingMode.WAVE) && burstingDuration < 1000 && getLoggingSamplingPeriod() <= 1000) {
			parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SHORTER_THAN_BST_DURATION, 0L, 0L, 1L);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingInterval() <= burstingDuration) {
			long duration = burstingDuration + 1000;
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SHORTER_THAN_BST_DURATION, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
			// If the sampling period is at least 1s and less than the minimum sampling period of the instrument
		} else if (getSamplingMode().equals(SamplingMode.WAVE) && getLoggingSamplingPeriod() < getMinimumSamplingPeriod() && getLoggingSamplingPeriod() >= 1000) {
			// The suggestion is the instrument's minimum sampling period plus one second.
			long duration = getMinimumSamplingPeriod() + 1000;
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, BST_SHORTER_THAN_MIN_SAMPLING_DURATION, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingInterval() == 0) {
			parameterCheckText = BURST_MEASUREMENT_PERIOD_IS_ZERO;
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingCount() > 65535L) {
			parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
			// If burst duration is less than 1s and the bursting interval is less than 1s
		} else if (getSamplingMode().equals(SamplingMode.BURST) && burstingDuration < 1000 && getBurstingInterval() < 1000) {
			parameterCheckText = String.format(Locale.ENGLISH, INTERVAL_SHORTER_THAN_BST_DURATION, 0L, 0L, 1L);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingInterval() <= burstingDuration) {
			long duration = burstingDuration + 1000;
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, INTERVAL_SHORTER_THAN_BST_DURATION, hours, mins, secs);
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getDataFormat().equals(L2DataFormat.CALBIN00) && !getOutputFormat().isCalibrated()) {
			parameterCheckText = EASYPARSE_FORMAT_ERROR;
			parameterCheckValue = ParameterCheck.ERROR;
		} else if (getChannels()[0].isTurbidityChannel() && (getFirmwareVersion().isOlderThan(FirmwareVersion.of("3.100")) == false) && !isSimulated()) {
			parameterCheckText = "Firmware version must be downgraded prior to next deployment";
			parameterCheckValue = ParameterCheck.ERROR;
		} else if (getRegimesInformation().isEnabled() && !getRegimesInformation().verify()) {
			parameterCheckText = REGIMES_WRONG_ORDER;
			parameterCheckValue = ParameterCheck.ERROR;
		} else if (getThresholdingInformation().isEnabled() && getThresholdingInformation().getInterval() < uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex())) {
			int interval = uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex());
			long duration = interval;
			long hours = duration / (60 * 60 * 1000);
			duration = duration % (60 * 60 * 1000);
			long mins = duration / (60 * 1000);
			duration = duration % (60 * 1000);
			long secs = duration / 1000;
			parameterCheckText = String.format(Locale.ENGLISH, THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME, hours, mins, secs, getInstrumentChannels()[getThresholdingInformation().getChannelIndex()].getName());
			parameterCheckValue = ParameterCheck.FORBIDDEN;
		} else if (getThresholdingInformation().isEnabled()) {
			// Estimates are zeroed and a valid-without-estimates message is shown for
			// thresholding, and likewise for regimes below.
			batteryEstimate = 0;
			memoryEstimate = 0;
			parameterCheckText = VALID_NO_ESTIMATES;
			parameterCheckValue = ParameterCheck.OKAY;
		} else if (getRegimesInformation().isEnabled()) {
			batteryEstimate = 0;
			memoryEstimate = 0;
			parameterCheckText = VALID_NO_ESTIMATES_REGIMES;
			parameterCheckValue = ParameterCheck.OKAY;
		} else {

			// Get data
			double batteryEstimateDouble = getEstimatedBatteryUsagePercent();
			double memoryEstimateDouble = getEstimatedMemoryUsage();
			// Values below 1, including negatives, are shown as 0, and others are rounded half up,
			// so 0.6 becomes 0 and 12.5 becomes 13.
			batteryEstimate = batteryEstimateDouble < 1.0 ? 0 : Math.round(batteryEstimateDouble);
			memoryEstimate = memoryEstimateDouble < 1.0 ? 0 : Math.round(memoryEstimateDouble);

			// Battery check
			if (batteryEstimateDouble < 0) {
				parameterCheckText = REPLACE_BATTERY;
				parameterCheckValue = ParameterCheck.WARNING;
			} else if (getSamplingMode().equals(SamplingMode.WAVE) || getSamplingMode().equals(SamplingMode.BURST)) {
				long potentialStartOfData = getLoggingStartTime();
				final long currentTime = getTime();
				// A scheduled start is stepped forward by whole intervals until it is not before
				// now. For example, a 10:00:00 start at 10:07:30 with a 5-minute interval gives
				// 10:10:00. Start-now adds one interval. The loop ends because earlier branches
				// forbid a zero interval for WAVE and BURST.
				if (getStartNow() == false) {
					while (potentialStartOfData < currentTime) {
						potentialStartOfData += getBurstingInterval();
					}
				} else {
					potentialStartOfData += getBurstingInterval();
				}
				// The UTC offset is in hours and may be fractional, so -3.5 becomes -12,600 s.
				final OffsetDateTime dt = Instant.ofEpochMilli(potentialStartOfData).atOffset(ZoneOffset.ofTotalSeconds((int) (3600.0 * getParameters().getOffsetFromUTC())));
				parameterCheckText = VALID + " - " + String.format(Locale.ENGLISH, FIRST_BURST_SAMPLE, dt.getHour(), dt.getMinute(), dt.getSecond());
				parameterCheckValue = ParameterCheck.OKAY;
			} else {
				parameterCheckText = VALID;
				parameterCheckValue = ParameterCheck.OKAY;
			}

		}
	}

}
