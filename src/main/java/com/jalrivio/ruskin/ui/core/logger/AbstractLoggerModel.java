/*
 * Models a connected logger in one of two roles fixed at construction: a hardware model that reads
 * and writes settings through an L1Proxy, and a UI model that holds an editable copy backed by a
 * hardware model. Most getters are lazy caches. When the cached field is null (or 0 for the long
 * times and periods), they fetch from the proxy or the backing model and keep the result, while
 * live readings such as time, battery voltage and download progress are fetched on each call. Most
 * setters store the value locally, notify registered listeners with USER_CHANGE and write to the
 * device only in the hardware role, so UI edits stay local. checkSchedule validates the current
 * settings through these getters and records a verdict, a message and battery and memory
 * estimates. The backend computes those estimates and limits from a LoggerDescription that the UI
 * model builds from its own settings.
 */
package com.jalrivio.ruskin.ui.core.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Abstract base for both roles. Which constructor a subclass calls decides modelType, and only
 * UILoggerModel instances get the UI role.
 */
public abstract class AbstractLoggerModel {

	private static final Logger LOG = Logger.getLogger(AbstractLoggerModel.class);	

	/**
	 * Localized message templates for checkSchedule. Those formatted with Locale.ENGLISH print
	 * numbers with a dot decimal separator whatever the user's locale; the rest are used as they
	 * are or concatenated with numbers.
	 */
	private static final String ALTITUDE_HIGHER_THAN_WATER = Messages.AbstractLoggerModel_CHECK_SCHEDULE_ALTITUDE_HIGHER_THAN_WATER;
	private static final String AVAILABLE_BATTERY = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_BATTERY;
	private static final String AVAILABLE_MEMORY = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_MEMORY;
	private static final String AVERAGING_MAX = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MAX;
	private static final String AVERAGING_MUST_BE_LESS_THAN_SAMPLING = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MUST_BE_LESS_THAN_SAMPLING;
	private static final String AVERAGING_MUST_BE_GREATER_THAN_ZERO = Messages.AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MUST_BE_GREATER_THAN_ZERO;
	private static final String CLOCKS_NOT_SYNCED = Messages.AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED;
	private static final String CURRENT_AFTER_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_CURRENT_AFTER_END;
	private static final String MAX_HYSTERESIS_65535_DUE_TO_SAMPING = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MAX_HYSTERESIS_65535_DUE_TO_SAMPING;
	private static final String MIN_SAMPLING_PERIOD = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MIN_SAMPLING_PERIOD;
	private static final String MINIMUM_SAMPLIING_DUE_TO_BURST = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_SAMPLIING_DUE_TO_BURST;
	private static final String MINIMUM_WAVE_SAMPLIING_DUE_TO_BURST = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_Wave_SAMPLIING_DUE_TO_BURST;
	private static final String SAMPLING_PERIOD_TOO_LARGE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE;
	private static final String SELECT_VALID_BURST_LENGTH = Messages.AbstractLoggerModel_CHECK_SCHEDULE_SELECT_VALID_BURST_LENGTH;
	private static final String START_AFTER_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_AFTER_END;
	private static final String START_EQUALS_END = Messages.AbstractLoggerModel_CHECK_SCHEDULE_START_EQUALS_END;
	private static final String THRESHOLD_IN_RANGE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLD_IN_RANGE;
	private static final String THRESHOLDING_INTERVAL_LARGER_THAN_ZERO = Messages.AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLDING_INTERVAL_LARGER_THAN_ZERO;
	private static final String MINIMUM_THRESHOLDING_INTERVAL = Messages.AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_THRESHOLDING_INTERVAL;
	private static final String THRESHOLDING_VALUE_REQUIRED = Messages.AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLDING_VALUE_REQUIRED;
	private static final String VALID = Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID;
	private static final String VALID_NO_ESTIMATES = Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID_NO_ESTIMATES;
	private static final String WAVE_SAMLPING_LARGER_THAN_ZERO = Messages.AbstractLoggerModel_CHECK_SCHEDULE_WAVE_SAMLPING_LARGER_THAN_ZERO;
	private static final String WAVE_SAMPLING_PERIOD_MULTIPLE_TIDE_SAMPLING_PERIOD = Messages.AbstractLoggerModel_CHECK_SCHEDULE_WAVE_SAMPLING_PERIOD_MULTIPLE_TIDE_SAMPLING_PERIOD;
	private static final String WILL_REQUIRE = Messages.AbstractLoggerModel_CHECK_SCHEDULE_WILL_REQUIRE;

	/**
	 * Role set by a constructor and not changed afterwards. The switches in the accessors use it
	 * to choose between proxy and hardwaremodel, and a value outside HARDWARE and UI falls through
	 * to each method's default branch.
	 */
	private LoggerModelType modelType;
	/**
	 * Registered listeners, guarded by synchronizing on the list itself in add, remove and notify;
	 * add ignores a listener that is already present.
	 */
	private final ArrayList<IPropertyChangeListener> changelisteners = new ArrayList<IPropertyChangeListener>();
	/**
	 * When true, notifyInstrumentChangeListeners sends nothing unless it is called with
	 * forceNotify.
	 */
	private Boolean suppressnotifications = false;
	public InstrumentWarningHandler iwh;	

	// Hardware models talk to the instrument through a proxy
	protected L1Proxy proxy=null;

	// UI models always have a backing hardware model that we sync to 		
	private AbstractLoggerModel hardwaremodel=null;

	// Everything we need to know about the logger
	
	// Logging
	protected long loggingstarttime=0;
	/**
	 * A value of 0 in these three means not loaded: each getter fetches again whenever its field
	 * is 0, so a genuine 0 is never cached. The sampling period is in milliseconds, since
	 * checkSchedule divides it by 1000 to compare it with second-based limits and multiplies the
	 * minimum integer period by 1000.
	 */
	protected long loggingendtime=0;
	protected long loggingsamplingperiod=0;

	// Connection information / launch information
	protected Boolean islocal;
	/**
	 * Boxed fields from here on use null to mean not yet fetched, and their getters fill them on
	 * first use. A getter that returns a primitive type throws NullPointerException on unboxing if
	 * the backend also yields null.
	 */
	protected Boolean isConnectedViaNetwork;
	protected String containerKey;
	protected Boolean issimulated;
	protected Integer connectionspeed;
	protected Integer instrumentsamplelatency;
	/**
	 * Raw channel keys as received from the device; getInstrumentChannels casts each element to
	 * String.
	 */
	protected Object[] rawInstrumentChannels;
	protected String instrumentName;

	// Calibration
	protected Boolean iscalibrated;
	/**
	 * In the hardware role this is refreshed from the proxy on every getCalibrationCoefficients
	 * call. In the UI role it is fetched once and then replaced only by setCalibrationCoefficients
	 * or updateFields.
	 */
	protected ICalibration[] calibrations;
	protected long mostRecentCaltime;
	protected ICalibration[] defaultcalibrations;
	protected Object[] calibrationcoefficientshistory;
	protected Object[] calibrationEpisode;
	protected Double[] condCorrCoefficients;
	protected Boolean supportsCondCorr;
	protected Boolean hasCondCorr;
	/**
	 * Episodes fetched by a UI model, keyed by episode index; fetching the same index again
	 * replaces the entry. The plain HashMap has no locking of its own.
	 */
	protected HashMap<Integer, Object[]> retrievedCalibrationEpisodes =
	             new HashMap<Integer, Object[]>();

	// Model/physical-level stuff
	protected String model;
	protected FirmwareVersion firmwareversion;
	protected Boolean isDeveloperVersion;
	protected String serialID;
	protected Integer memoryheaderlength;
	protected String memorytype;
	protected Integer memorycapacity;

	// Software - level stuff
	protected Boolean hasaveraging;
	protected Boolean averagingenabled;
	protected Long averagingDurationInSeconds;
	protected Long averagingMaxDurationInSeconds;
	protected Boolean hasthresholding;
	protected Boolean thresholdingenabled;
	protected Integer thresholdingChannelIndex;
	protected Boolean thresholdingGreaterThan;
	protected Double thresholdingValue;
	protected Long thresholdingSamplingPeriod;
	protected Boolean hasthresholdinghysteresis;
	protected Boolean thresholdinghysteresisenabled;
	protected Long thresholdingHysteresisDurationInSamples;
	protected Boolean haswaves;
	protected Boolean wavesEnabled;
	protected Boolean hassamplingled;
	protected Boolean samplingledenabled;
	protected Boolean hasstreaming;
	protected Boolean streamingenabled;
	protected Boolean isRS485enabled;
	protected Boolean hassixhzprofiling;
	protected Boolean sixhzprofilingenabled;
	protected Boolean poweralwaysonenabled;
	protected Boolean automaticpoweronenabled;
	protected Boolean autoRunEnabled;
	protected Boolean hasExternalPowerConnector;
	protected Boolean hasengineeringunitsoutput;
	protected Boolean engineeringunitsoutputenabled;
	protected Boolean hasinhibitdatastorage;
	protected Boolean inhibitdatastorageenabled;
	protected Boolean keptAwake;
	protected String schedulechecktext;
	/**
	 * Verdict from the last checkSchedule run. It is UNKNOWN until the first run, and
	 * schedulechecktext stays null until then.
	 */
	protected Schedule schedulecheckvalue = Schedule.UNKNOWN;
	/**
	 * Rounded percentages that checkSchedule sets only in the clock-warning, thresholding and
	 * final branches. Other branches leave the previous run's numbers in place.
	 */
	protected long batteryEstimate;
	protected long memoryEstimate;
	protected Integer memorydownloadlength;
	protected long recentloggertime;
	protected Boolean hasAutoranging;
	/**
	 * Per-channel autoranging settings indexed by zero-based channel number. Indices 0 to 23 are
	 * accepted, 24 or more throw ArrayIndexOutOfBoundsException, and a null entry means the UI
	 * model has not fetched that channel yet.
	 */
	protected Integer[] autorange_gainswitchingmode = new Integer[24];
	protected Integer[] autorange_fixedgain =  new Integer[24];
	protected Integer[] autorange_sensortype = new Integer[24];
	protected long modellastmodified;
	/**
	 * Cleared to null by the averaging and gain setters, so the next
	 * getMinimumIntegerSamplingPeriod call recomputes it from the edited settings. checkSchedule
	 * treats it as seconds and multiplies it by 1000 before comparing it with the millisecond
	 * logging period.
	 */
	protected Integer minimumIntegerSamplingPeriod;
	protected Double[] availableSubSecondSamplingPeriods;
	protected Double[] availableSubSecondSamplingRates;
	protected Integer streamingbaud;
	/**
	 * Wave sampling period in milliseconds, divided by 1000 for the description; 0 means not
	 * loaded, as with the logging times.
	 */
	protected long wavesSamplingPeriod=0;
	protected long tideSamplingPeriod;
	protected Integer waveBurstLength;
	protected Double instrumentHeight;
	protected Integer tideWaveSamplingFrequency;
	protected long tideAveragingDuration;
	/**
	 * Only the UI getter fills this, with a default of 10 when it is unset; it is never read from
	 * or written to the device.
	 */
	protected Double wavesMeanDepth;
	protected Integer factorydefaultconnectionspeed;
	private Boolean hasminimumwinversionrequired;
	private Double minimumwinversionrequired;
	protected Boolean issupported;
	protected Boolean isMS310;

	
	// construction
	
	// UI constructor
	protected AbstractLoggerModel(AbstractLoggerModel hwm) {
		// Any other subclass calling this constructor only logs an error and leaves modelType
		// null. The proxy stays null, so proxy-only methods such as getMetaTable need setProxy
		// first in this role.
		if (this instanceof UILoggerModel) {
			this.modelType = LoggerModelType.UI;
		} else {
			LOG.error("*******************************************************I am a coding fault :(");
		}
		this.hardwaremodel = hwm;
		this.proxy = null;
	}
	
	// HW constructor
	protected AbstractLoggerModel(L1Proxy pxy) {
		// Hardware role: every delegated call goes to pxy, and hardwaremodel is null, so UI
		// branches must not be reached on this instance.
		this.modelType = LoggerModelType.HARDWARE;
		this.proxy = pxy;
		this.hardwaremodel = null;
	}

	// change listeners
	
	protected void addPropertyChangeListener(IPropertyChangeListener listener) {
		// Locking the list means a registration cannot interleave with a notification pass that is
		// iterating over it.
		synchronized (this.changelisteners) {
			if (!this.changelisteners.contains(listener)) {
				this.changelisteners.add(listener);
			}
		}
	}

	// control methods
	
	public void addRetrievedCalibrationEpisode(Integer episodeIndex, Object[] episode) {
		// Called by the UI branch of getCalibrationEpisode after each fetch.
		this.retrievedCalibrationEpisodes.put(episodeIndex, episode);
	}


	// TODO this code is too long - try to partition so that errors in one don't affect the other, and also so that the
	// method length can be reduced.
	public void checkSchedule() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Wave-burst minimums: the burst length divided by the tide/wave sampling frequency is
		// treated as seconds. The tide minimum is a quarter of that quotient and the wave minimum
		// is one more than it. Example: length 2048 and frequency 4 give 512, so 128 s and 513 s.
		// Integer division truncates, and a frequency of 0 throws ArithmeticException.
		int mimimumSamplingFromWaveBurst = 0;
		int minimumWaveSamplingFromWaveBurst = 0;
		// get mimimumSamplingFromWaveBurst and minimumWaveSamplingFromWaveBurst
		if (this.hasWaves() && this.isWavesEnabled()) {
			mimimumSamplingFromWaveBurst = (this.getWavesWaveBurstLength() / this.getWavesTideWaveSamplingFrequency())
			                / 4;
			minimumWaveSamplingFromWaveBurst = (this.getWavesWaveBurstLength()
			                / this.getWavesTideWaveSamplingFrequency()) + 1;
		}
		// get range can be null 
		Double[] range = null;
		// The range check is done up front but reported only by a later branch. range holds [min,
		// max] from getThresholdingValidRange for the chosen channel.
		boolean thresholdingValueOutOfRange = false;
		if (this.hasThresholding() && this.isThresholdingEnabled()) {
			range = this.getThresholdingValidRange(this.getThresholdingChannelIndex());
			Double value = this.getThresholdingValue();
			LOG.trace("checking t_range: " + value);

			// NaN is tested explicitly because every comparison with NaN is false, so it would
			// otherwise pass both bounds. A NaN value is reported earlier in the chain with the
			// value-required message, never with the range message.
			if (value.isNaN() || value < range[0] || value > range[1]) {

				thresholdingValueOutOfRange = true;
			}
		}

		// Exactly one branch sets the verdict, and the first matching condition wins, so the order
		// is the priority. The order is: averaging limits, sampling-period bounds,
		// start/end/current time, thresholding settings, wave settings, clock sync, wave-burst
		// minimums, then estimates. Example: averaging above its maximum together with start after
		// end reports only the averaging message.
		if (this.isAveragingEnabled() && this.getAveragingDurationInSeconds() > this.getAveragingMaxDurationInSeconds()) {
			// error forbidden
			this.schedulechecktext = String.format(Locale.ENGLISH, AVERAGING_MAX, this.getAveragingMaxDurationInSeconds());
			// The message is formatted with the maximum averaging duration in seconds.
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (this.isAveragingEnabled() && this.getAveragingDurationInSeconds() >= (this.getLoggingSamplingPeriod() / 1000)) {
			//error
			this.schedulechecktext = AVERAGING_MUST_BE_LESS_THAN_SAMPLING;
			// Averaging must be shorter than the sampling period, which integer division turns
			// into whole seconds. Example: 5500 ms becomes 5, so averaging of 5 s fails here and 4
			// s passes.
			this.schedulecheckvalue = Schedule.ERROR;
		} else if (this.isAveragingEnabled() && this.getAveragingDurationInSeconds() < 1) {
			// Error
			this.schedulechecktext = AVERAGING_MUST_BE_GREATER_THAN_ZERO;
			// Reached only when averaging is enabled and within both earlier limits; durations of
			// 0 or less land here.
			this.schedulecheckvalue = Schedule.ERROR;
		} else if (!this.is6HzProfilingEnabled()	&& (this.getLoggingSamplingPeriod() < (1000 * this.getMinimumIntegerSamplingPeriod()))) {
			// error forbidden
			this.schedulechecktext = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD,
			                this.getMinimumIntegerSamplingPeriod());
			// Skipped when 6 Hz profiling is on, which is how sub-second logging periods pass.
			// Example: a minimum of 1 s becomes 1000 ms, so a 500 ms period without profiling is
			// forbidden.
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (this.getLoggingSamplingPeriod() > TimeUtils.ONE_DAY) {
			// error forbidden
			this.schedulechecktext = SAMPLING_PERIOD_TOO_LARGE;
			// The millisecond period is compared directly with TimeUtils.ONE_DAY, so both must be
			// in the same unit.
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (this.getLoggingStartTime() > this.getLoggingEndTime()) {
			// error forbidden
			this.schedulechecktext = START_AFTER_END;
			// The time-window checks come after the period checks, so a bad period hides a bad
			// start or end time.
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (this.getLoggingStartTime() == this.getLoggingEndTime()) {
			// error forbidden
			this.schedulechecktext = START_EQUALS_END;
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (this.getTime() > this.getLoggingEndTime()) {
			// error forbidden
			this.schedulechecktext = CURRENT_AFTER_END;
			// getTime reads the instrument clock on every call, so this compares the live logger
			// time, not a cached one, with the end time.
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (isThresholdingEnabled() && (Double.isNaN(this.thresholdingValue))) {
			// error
			this.schedulechecktext = String.format(THRESHOLDING_VALUE_REQUIRED);
			this.schedulecheckvalue = Schedule.ERROR;
		} else if (isThresholdingEnabled() && getThresholdingSamplingPeriod() < 1) {
			// error
			this.schedulechecktext = String.format(THRESHOLDING_INTERVAL_LARGER_THAN_ZERO);
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (isThresholdingEnabled() && getThresholdingSamplingPeriod() < this.getMinimumIntegerSamplingPeriod()) {
			// error
			this.schedulechecktext = String.format(Locale.ENGLISH, MINIMUM_THRESHOLDING_INTERVAL, this.getMinimumIntegerSamplingPeriod());
			// Compared directly with the minimum integer period, without the ×1000 applied to the
			// logging period, so both values share a unit. Example: a minimum of 2 with an
			// interval of 1 is forbidden.
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (this.isThresholdingEnabled() && this.isThresholdingHysteresisEnabled() && this.thresholdingHysteresisDurationInSamples != null
		                && !this.is6HzProfilingEnabled() && this.getLoggingSamplingPeriod() == 1000 && this.thresholdingHysteresisDurationInSamples > 65535) {
			this.schedulechecktext = String.format(MAX_HYSTERESIS_65535_DUE_TO_SAMPING);
			// Applies only at a logging period of exactly 1000 ms, without 6 Hz profiling and with
			// a hysteresis count set; a count above 65535 samples is then forbidden. Example:
			// 70000 samples at 1000 ms fails, while the same count at 2000 ms is not checked here.
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (thresholdingValueOutOfRange) {
			// Error
			this.schedulechecktext = String.format(Locale.ENGLISH, THRESHOLD_IN_RANGE, range[0], range[1]);
			// The bounds come from the range fetched before the chain; Locale.ENGLISH keeps a dot
			// decimal separator in the message.
			this.schedulecheckvalue = Schedule.ERROR;
		} else if (this.hasWaves() && this.isWavesEnabled() && this.getWavesWaveSamplingPeriod() <= 0) {
			this.schedulechecktext = String.format(WAVE_SAMLPING_LARGER_THAN_ZERO);
			// getWavesWaveSamplingPeriod fetches again while the cached period is 0, so this fires
			// only if the backend also reports 0 or a negative value.
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (this.hasWaves() && this.isWavesEnabled() && (this.waveBurstLength == null || this.waveBurstLength <= 0)) {
			// Error
			this.schedulechecktext = String.format(SELECT_VALID_BURST_LENGTH);
			// Checks the field directly, catching burst lengths of 0 and negative values.
			this.schedulecheckvalue = Schedule.ERROR;
		} else if (!TimeUtils.isInstantWithinSyncWindow(this.getTime())) {
			// Warning
			this.schedulechecktext = CLOCKS_NOT_SYNCED;
			// A clock outside the sync window only warns. Because the chain stops here, the
			// wave-burst minimum and multiple checks below are not evaluated while the clocks are
			// out of sync.
			this.schedulecheckvalue = Schedule.WARNING;
			// We still might as well fill in the battery & memory estimates.
			this.batteryEstimate = Math.round(getEstimatedBatteryUsagePercent());
			this.memoryEstimate = Math.round(getEstimatedMemoryUsage());
		} else if (this.hasWaves() && this.isWavesEnabled()	&& ((this.getLoggingSamplingPeriod() / 1000) < mimimumSamplingFromWaveBurst)) {
			// The minimum is shown as hours, minutes and seconds. Example: a 128 s minimum is
			// 128000 ms, giving 0 h, 2 min, 8 s; a 60000 ms period is 60 s, below 128, so it is
			// forbidden.
			long duration = mimimumSamplingFromWaveBurst * 1000;
			long hours = duration / 3600000L;
			long minutes = (duration % 3600000L) / 60000L;
			long seconds = (duration % 60000L) / 1000L;
			this.schedulechecktext = String.format(Locale.ENGLISH, MINIMUM_SAMPLIING_DUE_TO_BURST, hours, minutes, seconds);
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} 
		else if (this.hasWaves() && this.isWavesEnabled() && ((this.getWavesWaveSamplingPeriod() / 1000) < minimumWaveSamplingFromWaveBurst)) {
			// The wave minimum is shown the same way. Example: 513 s is 513000 ms, giving 0 h, 8
			// min, 33 s; a 480000 ms wave period is 480 s and fails.
			long duration = minimumWaveSamplingFromWaveBurst * 1000;
			long hours = duration / 3600000L;
			long minutes = (duration % 3600000L) / 60000L;
			long seconds = (duration % 60000L) / 1000L;
			this.schedulechecktext = String.format(Locale.ENGLISH, MINIMUM_WAVE_SAMPLIING_DUE_TO_BURST, hours, minutes, seconds);
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (this.hasWaves() && this.isWavesEnabled() && (this.getWavesWaveSamplingPeriod() % this.getLoggingSamplingPeriod()) != 0) {
			// The wave period must be a whole multiple of the logging period, both in
			// milliseconds, and the message shows the logging period. Example: 600000 % 60000 is 0
			// and passes; 600000 % 70000 is 40000 and fails, shown as 0 h, 1 min, 10 s.
			long duration = this.getLoggingSamplingPeriod();
			long hours = duration / 3600000L;
			long minutes = (duration % 3600000L) / 60000L;
			long seconds = (duration % 60000L) / 1000L;
			this.schedulechecktext = String.format(Locale.ENGLISH, WAVE_SAMPLING_PERIOD_MULTIPLE_TIDE_SAMPLING_PERIOD, hours, minutes, seconds);
			this.schedulecheckvalue = Schedule.FORBIDDEN;
		} else if (isThresholdingEnabled()) {
			// we can't workout if we would fit within the calculations based on battery IF we don't know how many samples. This will be a function of logging time.
			this.batteryEstimate = 0;
			this.memoryEstimate = 0;
			this.schedulechecktext = VALID_NO_ESTIMATES;
			this.schedulecheckvalue = Schedule.OKAY;
		} else {
			// Valid config having NON-zero start and stop time
			// Fill in the battery & memory fields
			this.batteryEstimate = Math.round(getEstimatedBatteryUsagePercent());
			this.memoryEstimate = Math.round(getEstimatedMemoryUsage());
			// Memory beyond 100% is an error unless data storage is inhibited. Battery beyond 100%
			// is only a warning and is checked only when memory passes. Example text: the
			// WILL_REQUIRE message, then 130% and the AVAILABLE_MEMORY message, ending in '!'.
			if (this.memoryEstimate > 100 && !this.isInhibitDataStorageEnabled()) {
				// No space left on the logger
				this.schedulechecktext = WILL_REQUIRE + " " + this.memoryEstimate + "% " + AVAILABLE_MEMORY + "!";
				this.schedulecheckvalue = Schedule.ERROR;
			} else if (this.batteryEstimate > 100) {
				// No battery left
				this.schedulechecktext = WILL_REQUIRE + " " + this.batteryEstimate + "% " + AVAILABLE_BATTERY + "!";
				this.schedulecheckvalue = Schedule.WARNING;
			} else if (this.hasWaves() && this.isWavesEnabled()	&& !this.isLoggingEnabled()	&& this.getWavesInstrumentHeight() >= this.getWavesMeanDepth()) {
				// Waves are enabled, and the instrument is 
				// out of the water for a wave deployment
				this.schedulechecktext = String.format(ALTITUDE_HIGHER_THAN_WATER);
				this.schedulecheckvalue = Schedule.WARNING;
			} else {
				this.schedulechecktext = VALID;
				// The verdict is still OKAY for a simulated logger with waves, but the text gets
				// an added notice.
				if (this.isSimulatedWithWave()) {
					this.schedulechecktext = VALID + ".  A deployment cannot be enabled for this simulated logger";
				}
				this.schedulecheckvalue = Schedule.OKAY;
			}
		}
	}
	
	// control reference methods

	public void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Always forwarded to the backing model, so this works only on a UI-role instance whose
		// hardwaremodel is set.
		this.hardwaremodel.clearStreamingBuffer();
	}
	
	// getReference methods
	
	// We get from the hardware - ie, through proxy - and cache locally
	// note that SOME of them come from the UI
	
	public Integer getAutoRangingFixedGains(int n)	throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The hardware role reads the device on each call without caching. The UI role caches per
		// channel and asks its backing model only when the slot is null, so n must be in 0..23.
		switch (this.modelType) {
		case HARDWARE:
			return proxy.getAutoRangingFixedGains(n);

		case UI:
			if (this.autorange_fixedgain[n] == null) {
				this.autorange_fixedgain[n] = this.hardwaremodel.getAutoRangingFixedGains(n);
			}
			break;
		default:
			break;
		}
		return this.autorange_fixedgain[n];
	}

	public Integer getAutoRangingGainSwitchingMode(int n) throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return proxy.getAutoRangingGainSwitchingMode(n);
		case UI:
			if (this.autorange_gainswitchingmode[n] == null) {
				this.autorange_gainswitchingmode[n] = this.hardwaremodel.getAutoRangingGainSwitchingMode(n);
			}
			break;
		default:
			break;
		}
		return this.autorange_gainswitchingmode[n];
	}

	/**
	 * Sensor-type slots follow the same per-channel cache rule. Unlike the two gain settings,
	 * setAutoRangingSensorType does not clear minimumIntegerSamplingPeriod.
	 */
	public Integer getAutoRangingSensorType(int n) throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return proxy.getAutoRangingSensorType(n);
		case UI:
			if (this.autorange_sensortype[n] == null) {
				this.autorange_sensortype[n] = this.hardwaremodel.getAutoRangingSensorType(n);
			}
			break;
		default:
			break;
		}
		return this.autorange_sensortype[n];
	}


	/**
	 * Fetched once in either role and then served from the cache. The returned array is a clone,
	 * so callers can modify it without touching the cached copy.
	 */
	public Double[] getAvailableSubSecondSamplingPeriods() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if (this.availableSubSecondSamplingPeriods == null) {
		    switch (this.modelType) {
		    case HARDWARE:
		            this.availableSubSecondSamplingPeriods = this.proxy.getAvailableSubSecondSamplingPeriods();
		            break;

		    case UI:
		            this.availableSubSecondSamplingPeriods = this.hardwaremodel.getAvailableSubSecondSamplingPeriods();
		            break;
		}
		}
		return this.availableSubSecondSamplingPeriods.clone();
	}

	/**
	 * Cached in both roles after the first fetch; setAveragingDurationInSeconds overwrites the
	 * cache directly.
	 */
	public Long getAveragingDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.averagingDurationInSeconds == null) {
				this.averagingDurationInSeconds = this.proxy.getAveragingDurationInSeconds();
			}
			break;
		case UI:
			if (this.averagingDurationInSeconds == null) {
				this.averagingDurationInSeconds = this.hardwaremodel.getAveragingDurationInSeconds();
			}
			break;
		default:
			break;
		}
		return this.averagingDurationInSeconds;
	}

	public Long getAveragingMaxDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Fetched again whenever no non-zero value is cached
		if ((this.averagingMaxDurationInSeconds == null) || (this.averagingMaxDurationInSeconds == 0)) {
			switch (this.modelType) {
			case HARDWARE:
				this.averagingMaxDurationInSeconds = this.proxy.getAveragingMaxDurationInSeconds();
				break;
			case UI:
				this.averagingMaxDurationInSeconds = this.hardwaremodel	.getAveragingMaxDurationInSeconds();
				break;
			default:
				break;
			}
		}
		// A 0 from the backend is returned but not treated as cached, so the next call asks again.
		return this.averagingMaxDurationInSeconds;
	}

	/**
	 * Never cached: each call reaches the device, through the backing model in the UI role.
	 */
	public Integer getBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getBatteryVoltage();
		case UI:
			return this.hardwaremodel.getBatteryVoltage();
		default:
			return null;
		}
	}

	/**
	 * The hardware role always reads again from the proxy and overwrites its cache, while the UI
	 * role fetches once. The clone is shallow: the array is new but its ICalibration elements are
	 * shared.
	 */
	public ICalibration[] getCalibrationCoefficients() throws RBRFatalException, RBRErrorException, 
				    RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			this.calibrations = this.proxy.getCalibrationCoefficients();
			break;
		case UI:
			if (this.calibrations == null) {
				this.calibrations = this.hardwaremodel.getCalibrationCoefficients();
			}
			break;
		default:
			break;
		}
		return this.calibrations.clone();
	}

	/**
	 * Nothing is cached by index here. Each call fetches again and keeps the latest result in
	 * calibrationEpisode; the UI role also files it in retrievedCalibrationEpisodes.
	 */
	public Object[] getCalibrationEpisode(Integer episode) throws RBRFatalException, RBRErrorException, 
		    RBRWarningException {
		switch (this.modelType) {
	    case HARDWARE:
	            this.calibrationEpisode = this.proxy.getCalibrationEpisode(episode);			    
	            break;
	    case UI:
	            this.calibrationEpisode = this.hardwaremodel.getCalibrationEpisode(episode);
				addRetrievedCalibrationEpisode(episode, this.calibrationEpisode);
	            break;
		default:
			break;
	}
		// Shallow clone: the Object elements are shared with the cached array.
		return this.calibrationEpisode.clone();
	}

	/**
	 * Synchronized on this model, so concurrent calls on the same instance run one at a time; the
	 * count is fetched fresh each time.
	 */
	public synchronized Integer getCalibrationHistoryNumberOfEpisodes()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		Integer numberOfCalibrationEpisodes = null;
		switch (this.modelType) {
		case HARDWARE:
			numberOfCalibrationEpisodes = this.proxy.getCalibrationHistoryNumberOfEpisodes();
			break;
		case UI:
			numberOfCalibrationEpisodes = this.hardwaremodel.getCalibrationHistoryNumberOfEpisodes();
			break;
		default:
			break;
		}
		return numberOfCalibrationEpisodes;
	}

	// will return NULL if no coefficients are set
	public Double[] getCondCorrCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Because null means both not fetched and no coefficients, an instrument without
		// coefficients is asked again on every call. A non-null result is returned as a clone.
		switch (this.modelType) {
		case HARDWARE:
			if (condCorrCoefficients == null) {
				this.condCorrCoefficients = this.proxy.getCondCorrCoefficients();
			} 
			break;
	    case UI:
	            if (condCorrCoefficients == null) {
	                    this.condCorrCoefficients =	this.hardwaremodel.getCondCorrCoefficients();
	            } 

	            break;
		default:
	            break;
		}
		if (this.condCorrCoefficients == null)
			return null;
		return this.condCorrCoefficients.clone();
	}

	/**
	 * Cached after the first fetch; setConnectionSpeed replaces it, and updateFields copies it
	 * from another model.
	 */
	public Integer getConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.connectionspeed == null) {
				this.connectionspeed = this.proxy.getConnectionSpeed();
			}
			break;
		case UI:
			if (this.connectionspeed == null) {
				this.connectionspeed = this.hardwaremodel.getConnectionSpeed();
			}
			break;
		default:
			break;
		}
		return this.connectionspeed;
	}

	public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.containerKey == null) {
				this.containerKey = this.proxy.getContainerKey();
			}
			break;
		case UI:
			if (this.containerKey == null) {
				this.containerKey = this.hardwaremodel.getContainerKey();
			}
			break;
		default:
			break;
		}
		return this.containerKey;
	}

	/**
	 * Live value, fetched again on each call; null outside the two roles.
	 */
	public Double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getDownloadProgress();
		case UI:
			return this.hardwaremodel.getDownloadProgress();
		default:
			return null;
		}
	}

	/**
	 * The hardware role calls the proxy's seconds-remaining method, so the result is in seconds.
	 */
	public Integer getDownloadTimeRemaining() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getDownloadSecondsRemaining();
		case UI:
			return this.hardwaremodel.getDownloadTimeRemaining();
		default:
			return null;
		}
	}

	public double getEstimatedBatteryUsageConsumption()
			throws RBRErrorException, RBRFatalException, RBRWarningException {
		// Builds a description from this model's current settings. In the hardware role
		// getInstrumentDescription logs an error and returns null, and that null is what gets
		// passed on.
		return getEstimatedBatteryUsageConsumption(getInstrumentDescription());
	}

	public double getEstimatedBatteryUsageConsumption(LoggerDescription id)	throws RBRErrorException, RBRFatalException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getEstimatedBatteryUsageConsumption(id);
		case UI:
			// The UI model hands its own description to the hardware model, which passes it to the
			// proxy. Estimates therefore reflect unsaved UI edits without writing them to the
			// device.
			return this.hardwaremodel.getEstimatedBatteryUsageConsumption(id);
		default:
			return 0;
		}
	}

	public double getEstimatedBatteryUsagePercent()	throws RBRErrorException, RBRFatalException, RBRWarningException {
		// Scales the backend's fraction to a percentage. Example: 0.25 becomes 25.0.
		return 100.0 * (getEstimatedBatteryUsagePercent(getInstrumentDescription()));
	}

	public double getEstimatedBatteryUsagePercent(LoggerDescription id) throws RBRErrorException, RBRFatalException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getEstimatedBatteryUsagePercent(id);
		case UI:
			return this.hardwaremodel.getEstimatedBatteryUsagePercent(id);
		default:
			return 0;
		}
	}

	public double getEstimatedMemoryUsage()	throws RBRErrorException, RBRFatalException, RBRWarningException {
		// Same scaling as for battery: a fraction of 1.3 becomes 130.0, which checkSchedule
		// reports as needing more than the available memory.
		return 100.0 * (getEstimatedMemoryUsage(getInstrumentDescription()));
	}

	public double getEstimatedMemoryUsage(LoggerDescription id)	throws RBRErrorException, RBRFatalException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getEstimatedMemoryUsage(id);
		case UI:
			return this.hardwaremodel.getEstimatedMemoryUsage(id);
		default:
			return 0;
		}
	}

	public Integer getFactoryDefaultConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.factorydefaultconnectionspeed == null) {
				this.factorydefaultconnectionspeed = this.proxy.getFactoryDefaultConnectionSpeed();
			}
			break;
		case UI:
			if (this.factorydefaultconnectionspeed == null) {
				this.factorydefaultconnectionspeed = this.hardwaremodel.getFactoryDefaultConnectionSpeed();
			}
			break;
		default:
			break;
		}
		return this.factorydefaultconnectionspeed;
	}

	public FirmwareVersion getFirmwareVersion() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if (this.firmwareversion == null) {
			// Routes with isUi/isHardware instead of a switch; with neither role the field stays
			// null.
			if (this.modelType.isUi()) {
				this.firmwareversion = this.hardwaremodel.getFirmwareVersion();
			} 
			else if (this.modelType.isHardware()) {
				// TODO - make sure the firmwareversion can be constructed once. 
				// i.e. that it can't get changed externally
				this.firmwareversion = this.proxy.getFirmwareVersion();
			}
		}
		return this.firmwareversion;
	}

	public String getHost() {
		// The base class has no host and returns an empty string; setHost does not change this.
		return "";
	}

	public MeasuredChannel[] getInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch (this.modelType) {
	    case HARDWARE:
	            // The hardware role fetches raw keys from the proxy. The UI role asks the backing
	            // model's getRawInstrumentChannels, which returns data only in the hardware role.
	            // In both roles the keys are cached after the first fetch.
	            if (this.rawInstrumentChannels == null) {
				this.rawInstrumentChannels = this.proxy.getInstrumentChannels();
	            }
	            break;
	    case UI:
	            if (this.rawInstrumentChannels == null) {
	                    this.rawInstrumentChannels = this.hardwaremodel.getRawInstrumentChannels();
	            }
	            break;
	    default:
	            break;
		}
        // A new MeasuredChannel array is built on every call from the cached keys.
        Integer numChannels = this.rawInstrumentChannels.length;
		MeasuredChannel[] instrumentChannels = new MeasuredChannel[numChannels];

		for (int n = 0; n < numChannels; n++) {
            String key = (String) this.rawInstrumentChannels[n];
			// Keys that ChannelMap does not know become UNKNOWN channels instead of failing.
			if (ChannelMap.getInstance().containsKey(key)) {
				instrumentChannels[n] = new MeasuredChannel((String) this.rawInstrumentChannels[n]);
            } else {
                instrumentChannels[n] = new MeasuredChannel(
                        ChannelKeyEnum.UNKNOWN.getKey());
            }

			// The display key is the one-based position plus the calibration name. Example: the
			// third raw key gives '3: ' followed by its type's calibration name.
			instrumentChannels[n].setKey(Integer.toString(n + 1) + ": " + instrumentChannels[n].getType().getCalibrationName());
        }
        return instrumentChannels;

	}

	public LoggerDescription getInstrumentDescription() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
        case UI:
                // Only the UI role builds a description: a snapshot of its current, possibly
                // edited settings for the backend's estimate and limit calculations.
                long loggingSamplingPeriod = getLoggingSamplingPeriod();

                LoggerDescription id = new CreateGenericInstrument();
                id.store(LoggerDescriptionKey.MODEL, this.getModel());
				id.store(LoggerDescriptionKey.FIRMWAREVERSION, this.getFirmwareVersion());
                id.store(LoggerDescriptionKey.SERIALNUMBER, this.getSerialID());
                id.store(LoggerDescriptionKey.LOGGINGSTARTTIME, this.getLoggingStartTime());
                id.store(LoggerDescriptionKey.LOGGINGENDTIME, this.getLoggingEndTime());
                // The cast binds before the division, so the millisecond period is narrowed to int
                // and then divided to whole seconds. Example: 60000 gives 60 and 500 gives 0.
                id.store(LoggerDescriptionKey.LOGGINGSAMPLINGPERIOD, (int) loggingSamplingPeriod / 1000);
                id.store(LoggerDescriptionKey.SAMPLELATENCY, getInstrumentSampleLatency());
										
                id.store(LoggerDescriptionKey.ISKEPTAWAKE, this.isKeptAwake());
                id.store(LoggerDescriptionKey.ISAVERAGINGENABLED, this.isAveragingEnabled());
                id.store(LoggerDescriptionKey.IS6HZPROFILINGENABLED, this.is6HzProfilingEnabled());
                id.store(LoggerDescriptionKey.AVERAGINGDURATIONINSECONDS, this.getAveragingDurationInSeconds());
                id.store(LoggerDescriptionKey.ISSTREAMINGENABLED, this.isStreamingEnabled());
				id.store(LoggerDescriptionKey.ISRS485ENABLED, this.isRS485Enabled());


				// Wave keys are stored only when the instrument has waves; otherwise only
				// HASWAVES=false is stored.
				if (this.hasWaves()) {
					id.store(LoggerDescriptionKey.HASWAVES, this.hasWaves());
					id.store(LoggerDescriptionKey.ISWAVESENABLED, this.isWavesEnabled());
					id.store(LoggerDescriptionKey.WAVESINSTRUMENTHEIGHT, this.getWavesInstrumentHeight());
					id.store(LoggerDescriptionKey.WAVESINSTRUMENTMEANDEPTH, this.getWavesMeanDepth());
					id.store(LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY, this.getWavesTideWaveSamplingFrequency());
					// The wave period goes from milliseconds to whole seconds, then through its
					// string form to an Integer. Example: 600000 gives 600; a value beyond the int
					// range makes Integer.parseInt throw NumberFormatException.
					Long waveSamplingPeriod = getWavesWaveSamplingPeriod() / 1000L;
					id.store(LoggerDescriptionKey.WAVESWAVESAMPLINGPERIOD, Integer.parseInt(waveSamplingPeriod.toString()));
					id.store(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH,this.getWavesWaveBurstLength());
				} else {
					id.store(LoggerDescriptionKey.HASWAVES, false);
				}

                MeasuredChannel[] channelarray = this.getInstrumentChannels();

				String[] channels = new String[channelarray.length];
                Integer[][] autoRangingArray = new Integer[channelarray.length][3];

				// Each row holds fixed gain, gain mode and sensor type in that order, filled
				// through the lazy autoranging getters, so channel index i must stay below 24.
				for (int i = 0; i < channelarray.length; i++) {
                    channels[i] = channelarray[i].getType().getKey();

                    Integer fixedgain = getAutoRangingFixedGains(i);
                    Integer sensortype = getAutoRangingSensorType(i);
                    Integer gainmode = getAutoRangingGainSwitchingMode(i);
										
                    autoRangingArray[i][0] = fixedgain;
                    autoRangingArray[i][1] = gainmode;
                    autoRangingArray[i][2] = sensortype;
                }
                id.store(LoggerDescriptionKey.CHANNELS, channels);
                id.store(LoggerDescriptionKey.AUTORANGINGINFO, autoRangingArray);
                // Stored as false in every description.
                id.store(LoggerDescriptionKey.HIGHCONDREADTIME, false);
             // TODO as soon as we implement the profiling setting in the UI,
             // set the appropriate value here
                return id;

        default:
                // The hardware role ends up here: it logs an error and returns null.
                LOG.error("Cannot generate a InstrumentDescription for a hardware or deployment model");
                return null;
		}
	}

	public Integer getInstrumentSampleLatency()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.instrumentsamplelatency == null) {
				this.instrumentsamplelatency = this.proxy.getInstrumentSampleLatency();
			}
			break;
		case UI:
			if (this.instrumentsamplelatency == null) {
				this.instrumentsamplelatency = this.hardwaremodel.getInstrumentSampleLatency();
			}
			break;
		default:
			break;
		}
		return this.instrumentsamplelatency;
	}

	public Integer getInstrumentStateValue() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Goes straight to the proxy in either role, so a UI model needs a proxy set through
		// setProxy.
		return this.proxy.getInstrumentStateValue();
	}

	public long getLoggingEndTime()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		// 0 triggers a fetch, so setLoggingEndTime(0) makes the next read ask the device or the
		// backing model.
		if (this.loggingendtime == 0) {
			switch (this.modelType) {
			case HARDWARE:
				this.loggingendtime = this.proxy.getLoggingEndTime();
				break;
			case UI:
				this.loggingendtime = this.hardwaremodel.getLoggingEndTime();
				break;
			default:
				break;
			}
		}
		return this.loggingendtime;
	}

	public long getLoggingSamplingPeriod()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Same 0-as-unloaded rule; the result is in milliseconds.
		if (this.loggingsamplingperiod == 0) {
			switch (this.modelType) {
			case HARDWARE:
				this.loggingsamplingperiod = this.proxy.getLoggingSamplingPeriod();
				break;
			case UI:
				this.loggingsamplingperiod = this.hardwaremodel.getLoggingSamplingPeriod();
				break;
			default:
				break;
			}
		}
		return this.loggingsamplingperiod;
	}

	public long getLoggingStartTime()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		if (this.loggingstarttime == 0) {
			switch (this.modelType) {
			case HARDWARE:
				this.loggingstarttime = this.proxy.getLoggingStartTime();
				break;
			case UI:
				this.loggingstarttime = this.hardwaremodel.getLoggingStartTime();
				break;
			default:
				break;
			}
		}
		return this.loggingstarttime;
	}

	public Integer getMemoryCapacity()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.memorycapacity == null) {
				this.memorycapacity = this.proxy.getMemoryCapacity();
			}
			break;
		case UI:
			if (this.memorycapacity == null) {
				this.memorycapacity = this.hardwaremodel.getMemoryCapacity();
			}
			break;
		default:
			break;
		}
		return this.memorycapacity;
	}

	/**
	 * Live value, never cached.
	 */
	public Integer getMemoryFree() throws RBRFatalException, RBRErrorException,	RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getMemoryFree();
		case UI:
			return this.hardwaremodel.getMemoryFree();
		default:
			return null;
		}
	}

	public Integer getMemoryHeaderLength()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.memoryheaderlength == null) {
				this.memoryheaderlength = this.proxy.getMemoryHeaderLength();
			}
			break;
		case UI:
			if (this.memoryheaderlength == null) {
				this.memoryheaderlength = this.hardwaremodel.getMemoryHeaderLength();
			}
			break;
		default:
			break;
		}
		return this.memoryheaderlength;
	}

	public Integer getMemorySamplesStored() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getMemorySamplesStored();
		case UI:
			return this.hardwaremodel.getMemorySamplesStored();
		default:
			return null;
		}
	}

	public String getMemoryType() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.memorytype == null) {
				this.memorytype = this.proxy.getMemoryType();
			}
			break;
		case UI:
			if (this.memorytype == null) {
				this.memorytype = this.hardwaremodel.getMemoryType();
			}
			break;
		default:
			break;
		}
		return this.memorytype;
	}

	public String getMetaTable() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Proxy only, whatever the role.
		String result = null;
		result = this.proxy.getMetaTable();
        return result;
	}

	public Integer getMinimumIntegerSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Recomputed from a fresh description whenever an averaging or gain setter has cleared the
		// cache.
		if (this.minimumIntegerSamplingPeriod == null) {
			// Can only get it from the current settings/sampling period
			this.minimumIntegerSamplingPeriod = getMinimumIntegerSamplingPeriod(getInstrumentDescription());
		}
		return this.minimumIntegerSamplingPeriod;
	}

    private Integer getMinimumIntegerSamplingPeriod(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException {
        // The hardware role always asks the proxy with the given description. The UI role calls
        // the backing model's private overload with its own description, and that call also
        // overwrites the hardware model's cached minimum with the result.
        switch (this.modelType) {
        case HARDWARE:
                this.minimumIntegerSamplingPeriod = this.proxy.getMinimumIntegerSamplingPeriod(id);
                break;
        case UI:
                if (this.minimumIntegerSamplingPeriod == null) {
                        this.minimumIntegerSamplingPeriod = this.hardwaremodel.getMinimumIntegerSamplingPeriod(id);
                }
                break;
        default:
                break;
        }
        return this.minimumIntegerSamplingPeriod;
}

	public Double getMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.minimumwinversionrequired == null) {
				this.minimumwinversionrequired = this.proxy.getMinimumWinVersionRequired();
			}
			break;
		case UI:
			if (this.minimumwinversionrequired == null) {
				this.minimumwinversionrequired = this.hardwaremodel.getMinimumWinVersionRequired();
			}
			break;
		default:
			break;
		}
		return this.minimumwinversionrequired;
	}

	public String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.model == null) {
				this.model = this.proxy.getModel();
			}
			break;
		case UI:
			if (this.model == null) {
				this.model = this.hardwaremodel.getModel();
			}
			break;
		default:
			break;
		}
		return this.model;
	}

	/**
	 * Fetched again on every call; the field only keeps the last value.
	 */
	public long getMostRecentCalibrationTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			this.mostRecentCaltime = this.proxy.getMostRecentCalibrationTime();
			break;
		case UI:
			this.mostRecentCaltime = this.hardwaremodel.getMostRecentCalibrationTime();
			break;
		default:
			break;
		}
		return this.mostRecentCaltime;
	}

	public L1Proxy getProxy() {
		// Null for a UI model unless setProxy was called.
		return this.proxy;
	}


	public Object[] getRawInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
        Object[] results = null;
		// The hardware role reads from the proxy on every call without caching. The UI role logs a
		// warning and returns null, so a UI model's backing model must be in the hardware role for
		// getInstrumentChannels to get keys.
		switch (this.modelType) {
		case HARDWARE:
                results = this.proxy.getInstrumentChannels(); 
		break;
	case UI:
                // TODO we don't need this yet - but if we do, we should update
                // the hardwaremodel
                LOG.warn("Code fault - should not have been called");
                break;
	default:
            break;
}
        return results;
}

	public int getRPCPort() {
		// The base class has no RPC port.
		return 0;
	}

    /**
     * These four getters only return what the last checkSchedule stored; they do not run the check
     * again.
     */
    public long getScheduleBatteryEstimate() {
		return this.batteryEstimate;
	}

	public String getScheduleCheckText() {
		return this.schedulechecktext;
	}

	public Schedule getScheduleCheckValue() {
		return this.schedulecheckvalue;
	}

	public long getScheduleMemoryEstimate() {
		return this.memoryEstimate;
	}

	public String getSerialID()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.serialID == null) {
				this.serialID = this.proxy.getSerialID();
			}
			break;
		case UI:
			if (this.serialID == null) {
				this.serialID = this.hardwaremodel.getSerialID();
			}
			break;
		default:
			break;
		}
		return this.serialID;
	}

	public Integer getThresholdingChannelIndex() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.thresholdingChannelIndex == null) {
				this.thresholdingChannelIndex = this.proxy.getThresholdingChannelIndex();
			}
			break;
		case UI:
			if (this.thresholdingChannelIndex == null) {
				this.thresholdingChannelIndex = this.hardwaremodel.getThresholdingChannelIndex();
			}
			break;
		default:
			break;
		}
		return this.thresholdingChannelIndex;
	}

	public Long getThresholdingHysteresisDurationInSamples() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if (this.thresholdingHysteresisDurationInSamples == null) {
			// Any role other than UI reads from the proxy.
			this.thresholdingHysteresisDurationInSamples = this.modelType.isUi() ? 
                            this.hardwaremodel.getThresholdingHysteresisDurationInSamples() :
                            this.proxy.getThresholdingHysteresisDurationInSamples();
	    }
		return this.thresholdingHysteresisDurationInSamples;
	}

	public Long getThresholdingSamplingPeriod()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.thresholdingSamplingPeriod == null) {
				this.thresholdingSamplingPeriod = this.proxy.getThresholdingSamplingPeriod();
			}
			break;
		case UI:
			if (this.thresholdingSamplingPeriod == null) {
				this.thresholdingSamplingPeriod = this.hardwaremodel.getThresholdingSamplingPeriod();
			}
			break;
		default:
			break;
		}
		return this.thresholdingSamplingPeriod;
	}

	public Double[] getThresholdingValidRange(Integer channelndx)	throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getThresholdingValidRange(channelndx);
		case UI:
			return this.hardwaremodel.getThresholdingValidRange(channelndx);
		default:
			return null;
		}
	}

	public Double getThresholdingValue() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// There is no UI branch: a UI model returns only its own field, which stays null until
		// setThresholdingValue or updateFields fills it.
		switch (this.modelType) {
		case HARDWARE:
			if (this.thresholdingValue == null) {
				this.thresholdingValue = this.proxy.getThresholdingValue();
			}
			break;
		default:
			break;
		}
		return this.thresholdingValue;
	}

	public Boolean getThresholdingWhenGreaterThan()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.thresholdingGreaterThan == null) {
				this.thresholdingGreaterThan = this.proxy.getThresholdingWhenGreaterThan();
			}
			break;
		case UI:
			if (this.thresholdingGreaterThan == null) {
				this.thresholdingGreaterThan = this.hardwaremodel.getThresholdingWhenGreaterThan();
			}
			break;
		default:
			break;
		}
		return this.thresholdingGreaterThan;
	}

	public long getTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Live clock read on each call; recentloggertime keeps the last value read.
		switch (this.modelType) {
		case HARDWARE:
			this.recentloggertime = this.proxy.getTime();
			break;
		case UI:
			this.recentloggertime = this.hardwaremodel.getTime();
			break;
		default:
			break;
		}
		return this.recentloggertime;
	}

	public Double[] getWavesEstimatedBandwidthFrequencies() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Delegates with this model's description, as the estimate methods do.
		return getWavesEstimatedBandwidthFrequencies(getInstrumentDescription());
	}

	private Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription id) throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.getWavesEstimatedBandwidthFrequencies(id);
		case UI:
			return this.hardwaremodel.getWavesEstimatedBandwidthFrequencies(id);
		default:
			return null;
		}
	}

	public Double getWavesInstrumentHeight()	throws RBRFatalException, RBRWarningException, RBRErrorException {
		if (this.instrumentHeight == null) {
			// Any role other than UI reads from the proxy.
			this.instrumentHeight = this.modelType.isUi() ? this.hardwaremodel.getWavesInstrumentHeight() : 
                            this.proxy.getWavesInstrumentHeight();
	}
		return this.instrumentHeight;
	}

    public Double getWavesMeanDepth() throws RBRFatalException, RBRWarningException, RBRErrorException {
        // Only the UI role supplies a depth; every other role returns null and ignores the field.
        switch (this.modelType) {
	    case UI:
	            if (this.wavesMeanDepth == null) {
	                    this.wavesMeanDepth = 10d; // TODO this is now fixed default - implement memory
	            }

	            return this.wavesMeanDepth;

        default:
	    }
        return null;
}

	public Integer getWavesTideWaveSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.tideWaveSamplingFrequency == null) {
				this.tideWaveSamplingFrequency = this.proxy.getWavesTideWaveSamplingFrequency();
			}
			break;
		case UI:
			if (this.tideWaveSamplingFrequency == null) {
				this.tideWaveSamplingFrequency = this.hardwaremodel.getWavesTideWaveSamplingFrequency();
			}
			break;
		default:
			break;
		}
		return this.tideWaveSamplingFrequency;
	}

	public Integer getWavesWaveBurstLength() throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.waveBurstLength == null) {
				 this.waveBurstLength = this.proxy.getWavesWaveBurstLength();
			}
			break;
		case UI:
			if (this.waveBurstLength == null) {
				this.waveBurstLength = this.hardwaremodel.getWavesWaveBurstLength();
		}
			break;
		default:
			break;
		}
		return this.waveBurstLength;
	}

	public long getWavesWaveSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// 0 means not loaded; a negative cached value is returned as it is.
		if (this.wavesSamplingPeriod == 0) {
			if (this.modelType.isUi()) {
				this.wavesSamplingPeriod = this.hardwaremodel.getWavesWaveSamplingPeriod();
			} else if (this.modelType.isHardware()) {
				this.wavesSamplingPeriod = this.proxy.getWavesWaveSamplingPeriod();
			}
		}
		return this.wavesSamplingPeriod;
	}

	public Boolean has6HzProfiling() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
				if (this.hassixhzprofiling == null) {
					this.hassixhzprofiling = this.proxy.has6HzProfiling();
				}
			break;
		case UI:
				if (this.hassixhzprofiling == null) {
					this.hassixhzprofiling = this.hardwaremodel.has6HzProfiling();
				}
			break;
		default:
			break;
		}
		return this.hassixhzprofiling;
	}

	public Boolean hasAutoranging() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			// The hardware role asks the proxy on each call without caching; only the UI role
			// caches.
			return this.proxy.hasAutoranging();
		case UI:
			if (this.hasAutoranging == null) {
				this.hasAutoranging = this.hardwaremodel.hasAutoranging();
	}
			break;
		default:
			break;
		}
		return this.hasAutoranging;
	}

	public Boolean hasAveraging() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.hasaveraging == null) {
				this.hasaveraging = this.proxy.hasAveraging();
			}
			break;
		case UI:
			if (this.hasaveraging == null) {
				this.hasaveraging = this.hardwaremodel.hasAveraging();
			}
			break;
		default:
			break;
		}
		return this.hasaveraging;
	}

	public Boolean hasBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.hasBatteryVoltage();
		case UI:
			return this.hardwaremodel.hasBatteryVoltage();
		default:
			return false;
		}
	}

	public boolean hasCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Proxy only, whatever the role.
		return this.proxy.hasCondCorrCoefficients();
	}

	public Boolean hasEngineeringUnitsOutput() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.hasengineeringunitsoutput == null) {
				this.hasengineeringunitsoutput = this.proxy.hasEngineeringUnitsOutput();
			}
			break;
        case UI:
			if (this.hasengineeringunitsoutput == null) {
				this.hasengineeringunitsoutput = this.hardwaremodel.hasEngineeringUnitsOutput();
			}
			break;
		default:
			break;
		}
		return this.hasengineeringunitsoutput;
	}

	/**
	 * Package-private. The hardware role is uncached and the UI role cached.
	 */
	Boolean hasExternalPowerConnector() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.hasExternalPowerConnector();
		case UI:
			if (this.hasExternalPowerConnector == null) {
				this.hasExternalPowerConnector = this.hardwaremodel.hasExternalPowerConnector();
			}
			break;
		default:
			break;
		}
		return this.hasExternalPowerConnector;
	}

	public Boolean hasInhibitDataStorage()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.hasinhibitdatastorage == null) {
				this.hasinhibitdatastorage = this.proxy.hasInhibitDataStorage();
			}
			break;
        case UI:
			if (this.hasinhibitdatastorage == null) {
				this.hasinhibitdatastorage = this.hardwaremodel.hasInhibitDataStorage();
			}
			break;
		default:
			break;
		}
		return this.hasinhibitdatastorage;
	}

	public Boolean hasMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.hasminimumwinversionrequired == null) {
				this.hasminimumwinversionrequired = this.proxy.hasMinimumWinVersionRequired();
			}
			break;
		case UI:
			if (this.hasminimumwinversionrequired == null) {
				this.hasminimumwinversionrequired = this.hardwaremodel.hasMinimumWinVersionRequired();
			}
			break;
		default:
			break;
		}
		return this.hasminimumwinversionrequired;
	}

	public Boolean hasSamplingLED()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.hassamplingled == null) {
				this.hassamplingled = this.proxy.hasSamplingLED();
			}
			break;
		case UI:
			if (this.hassamplingled == null) {
				this.hassamplingled = this.hardwaremodel.hasSamplingLED();
			}
			break;
		default:
			break;
		}
		return this.hassamplingled;
	}

	public boolean hasStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.hasstreaming == null) {
				this.hasstreaming = this.proxy.hasStreaming();
	}
			break;

		case UI:
			if (this.hasstreaming == null) {
				this.hasstreaming = this.hardwaremodel.hasStreaming();
			}
			break;
		default:
			break;
		}
		return this.hasstreaming;
	}

	public boolean hasThresholding() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.hasthresholding == null) {
				this.hasthresholding = this.proxy.hasThresholding();
	}
			break;

		case UI:
			if (this.hasthresholding == null) {
				this.hasthresholding = this.hardwaremodel.hasThresholding();
			}
			break;
		default:
			break;
		}
		return this.hasthresholding;
	}

	public Boolean hasThresholdingHysteresis() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.hasthresholdinghysteresis == null) {
				this.hasthresholdinghysteresis = this.proxy.hasThresholdingHysteresis();
			}
			break;

		case UI:
			if (this.hasthresholdinghysteresis == null) {
				this.hasthresholdinghysteresis = this.hardwaremodel.hasThresholdingHysteresis();
			}
			break;
		default:
			break;
		}
		return this.hasthresholdinghysteresis;
	}

	/**
	 * checkSchedule calls this repeatedly; after the first call the answer comes from the cache.
	 */
	public boolean hasWaves() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.haswaves == null) {
				this.haswaves = this.proxy.hasWaves();
			}
			break;
		case UI:
			if (this.haswaves == null) {
				this.haswaves = this.hardwaremodel.hasWaves();
	}
			break;
		default:
			break;
		}
		return this.haswaves;
	}

	/**
	 * Empty in the base class; a subclass may override it.
	 */
	public void instrumentWarning(InstrumentWarning e) {
	}

	public boolean is6HzProfilingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.sixhzprofilingenabled == null) {
				this.sixhzprofilingenabled = this.proxy.is6HzProfilingEnabled();
			}
			break;
		case UI:
			if (this.sixhzprofilingenabled == null) {
				this.sixhzprofilingenabled = this.hardwaremodel.is6HzProfilingEnabled();
			}
			break;
		default:
			break;
		}
		return this.sixhzprofilingenabled;
	}

	/**
	 * The hardware role always asks the proxy; in the UI role the cache is also written by
	 * setAutoRun.
	 */
	public Boolean isAutoRunEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.isAutoRunEnabled();
		case UI:
			if (this.autoRunEnabled == null) {
				this.autoRunEnabled = this.hardwaremodel.isAutoRunEnabled();
	}
			break;
		default:
			break;
		}
		return this.autoRunEnabled;
	}

	public boolean isAveragingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.averagingenabled == null) {
				this.averagingenabled = this.proxy.isAveragingEnabled();
	}
			break;
		case UI:
			if (this.averagingenabled == null) {
				this.averagingenabled = this.hardwaremodel.isAveragingEnabled();
			}
			break;
		default:
			break;
		}
		return this.averagingenabled;
	}

	public Boolean isCalibrated() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.iscalibrated == null) {
				this.iscalibrated = this.proxy.isCalibrated();
	}
			break;
		case UI:
			if (this.iscalibrated == null) {
				this.iscalibrated = this.hardwaremodel.isCalibrated();
			}
			break;
		default:
			break;
		}
		return this.iscalibrated;
	}

	/**
	 * Declares no checked exceptions, unlike most getters here.
	 */
	public boolean isConnectedViaNetwork() {
		switch (this.modelType) {
		case HARDWARE:
			if (this.isConnectedViaNetwork == null) {
				this.isConnectedViaNetwork = this.proxy.isConnectedViaNetwork();
			}
			break;
		case UI:
			if (this.isConnectedViaNetwork == null) {
				this.isConnectedViaNetwork = this.hardwaremodel.isConnectedViaNetwork();
			}
			break;
		default:
			break;
		}
		return this.isConnectedViaNetwork;
	}

	public boolean isDeveloperVersion() throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.isDeveloperVersion == null) {
				this.isDeveloperVersion = this.proxy.isDeveloperVersion();
	}
			break;
		case UI:
			if (this.isDeveloperVersion == null) {
				this.isDeveloperVersion = this.hardwaremodel.isDeveloperVersion();
			}
			break;
		default:
			break;
		}
		return this.isDeveloperVersion;
	}

	public boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.engineeringunitsoutputenabled == null) {
				this.engineeringunitsoutputenabled = this.proxy.isEngineeringUnitsOutputEnabled();
	}
			break;
        case UI:
			if (this.engineeringunitsoutputenabled == null) {
				this.engineeringunitsoutputenabled = this.hardwaremodel.isEngineeringUnitsOutputEnabled();
			}
			break;
		default:
			break;
		}
		return this.engineeringunitsoutputenabled;
	}

	public boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.isHardwareConnected();
		case UI:
			return this.hardwaremodel.isHardwareConnected();
		default:
			// Outside the two roles the model reports itself connected.
			return true;
		}
	}

	public boolean isInhibitDataStorageEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.inhibitdatastorageenabled == null) {
				this.inhibitdatastorageenabled = this.proxy.isInhibitDataStorageEnabled();
	}
			break;
		case UI:
			if (this.inhibitdatastorageenabled == null) {
				this.inhibitdatastorageenabled = this.hardwaremodel.isInhibitDataStorageEnabled();
			}
			break;
		default:
			break;
		}
		return this.inhibitdatastorageenabled;
	}

	public boolean isKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.keptAwake == null) {
				this.keptAwake = this.proxy.isKeptAwake();
	}
			break;
		case UI:
			if (this.keptAwake == null) {
				this.keptAwake = this.hardwaremodel.isKeptAwake();
			}
			break;
		default:
			break;
		}
		return this.keptAwake;
	}

	public boolean isLocal() {
		// Not fetched from anywhere: the value comes only from setLocal or updateFields, and
		// unboxing throws NullPointerException if neither has run.
		return this.islocal;
	}

	public Boolean isLoggingEnabled() throws RBRErrorException, RBRFatalException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			return this.proxy.isLoggingEnabled();
		case UI:
			// the UI model defers to its hardware model
			return this.hardwaremodel.isLoggingEnabled();
		default:
			return Boolean.FALSE;
		}
	}

	public boolean isMicroSalinometer() {
		switch (this.modelType) {
		case HARDWARE:
			if (this.isMS310 == null) {
				this.isMS310 = this.proxy.isMicroSalinometer();
			}
			break;
		case UI:
			if (this.isMS310 == null) {
				this.isMS310 = this.hardwaremodel.isMicroSalinometer();
			}

			break;
		default:
			break;
		}
		return this.isMS310;
	}

	public boolean isPowerAlwaysOnEnabled()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.poweralwaysonenabled == null) {
				this.poweralwaysonenabled = this.proxy.isPowerAlwaysOnEnabled();
	}
			break;
		case UI:
			if (this.poweralwaysonenabled == null) {
				this.poweralwaysonenabled = this.hardwaremodel.isPowerAlwaysOnEnabled();
			}
			break;
		default:
			break;
		}
		return this.poweralwaysonenabled;
	}

    public Boolean isRS485Enabled() {
		// Treats null as false. The field is set only by setRS485Enabled, never read from the
		// device, and not copied by updateFields.
		if ((this.isRS485enabled == null || this.isRS485enabled == false)) {
			return false;
		} else {
			return true;
    }
	}

	public boolean isSamplingLEDEnabled()	throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.samplingledenabled == null) {
				this.samplingledenabled = this.proxy.isSamplingLEDEnabled();
	}
			break;
        case UI:
			if (this.samplingledenabled == null) {
				this.samplingledenabled = this.hardwaremodel.isSamplingLEDEnabled();
			}
			break;
		default:
			break;
		}
		return this.samplingledenabled;
	}

	public boolean isSimulated() {
		switch (this.modelType) {
		case HARDWARE:
			if (this.issimulated == null) {
				this.issimulated = this.proxy.isSimulated();
			}
			break;
		case UI:
			if (this.issimulated == null) {
				this.issimulated = this.hardwaremodel.isSimulated();
			}
			break;
		default:
			break;
		}
		return this.issimulated;
	}

	private boolean isSimulatedWithWave() {
		// True only for a simulated logger that has waves. An RBRInstrumentException or
		// IllegalArgumentException from the checks is printed and treated as false, so
		// checkSchedule cannot fail here.
		try {
			if (!this.isSimulated() || !this.hasWaves()) {
				return false;
	}
		} catch (RBRInstrumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isStreamingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.streamingenabled == null) {
				this.streamingenabled = this.proxy.isStreamingEnabled();
	}
			break;
		case UI:
			if (this.streamingenabled == null) {
				this.streamingenabled = this.hardwaremodel.isStreamingEnabled();
			}
			break;
		default:
			break;
		}
		return this.streamingenabled;
	}

	public boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.issupported == null) {
				this.issupported = this.proxy.isSupported();
	}
			break;
		case UI:
			if (this.issupported == null) {
				this.issupported = this.hardwaremodel.isSupported();
			}
			break;
		default:
			break;
		}
		return this.issupported;
	}

	public boolean isThresholdingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.thresholdingenabled == null) {
				this.thresholdingenabled = this.proxy.isThresholdingEnabled();
	}
			break;
		case UI:
			if (this.thresholdingenabled == null) {
				this.thresholdingenabled = this.hardwaremodel.isThresholdingEnabled();
			}
			break;
		default:
			break;
		}
		return this.thresholdingenabled;
	}

	public boolean isThresholdingHysteresisEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.thresholdinghysteresisenabled == null) {
				this.thresholdinghysteresisenabled = this.proxy.isThresholdingHysteresisEnabled();
			}
			break;
		case UI:
			if (this.thresholdinghysteresisenabled == null) {
				this.thresholdinghysteresisenabled = this.hardwaremodel.isThresholdingHysteresisEnabled();
			}
			break;
		default:
			break;
		}
		return this.thresholdinghysteresisenabled;
	}

	public boolean isWavesEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
		case HARDWARE:
			if (this.wavesEnabled == null) {
				this.wavesEnabled = this.proxy.isWavesEnabled();
			}
			break;
		case UI:
			if (this.wavesEnabled == null) {
				this.wavesEnabled = this.hardwaremodel.isWavesEnabled();
			}
			break;
		default:
			break;
		}
		return this.wavesEnabled;
	}

	public void manualDisconnect() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Proxy only, whatever the role.
		this.proxy.manualDisconnect();
	}

    public long maximizeLoggingEndTimeForBatteryUsage() throws RBRErrorException, RBRFatalException, RBRWarningException {
        // Uses this model's description, as the estimate methods do; outside the two roles
        // TimeUtils.getMaximumLoggerTime() is returned.
        return maximizeLoggingEndTimeForBatteryUsage(getInstrumentDescription());
    }

    public long maximizeLoggingEndTimeForBatteryUsage(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch (this.modelType) {
        case HARDWARE:
                return this.proxy.maximizeLoggingEndTimeForBatteryUsage(id);
        case UI:
                return this.hardwaremodel.maximizeLoggingEndTimeForBatteryUsage(id);
        default:
                return TimeUtils.getMaximumLoggerTime();
        }
    }

    public long minimizeSamplingPeriodForBatteryUsage() throws RBRErrorException, RBRFatalException, RBRWarningException {
        return minimizeSamplingPeriodForBatteryUsage(getInstrumentDescription());
    }

    public long minimizeSamplingPeriodForBatteryUsage(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException {
        switch (this.modelType) {
        case HARDWARE:
                return this.proxy.minimizeSamplingPeriodForBatteryUsage(id);
        case UI:
                return this.hardwaremodel.minimizeSamplingPeriodForBatteryUsage(id);
        default:
                // The fallback outside the two roles is 1000.
                return 1000;
        }
}

	
	// Control methods

	protected void notifyInstrumentChangeListeners(InstrumentOperation operation) {
		this.notifyInstrumentChangeListeners(operation, false);
	}

	protected void notifyInstrumentChangeListeners(InstrumentOperation operation, boolean forceNotify) {
		// Builds one event per listener, with the operation name as property name and null old and
		// new values. Listeners run while the list lock is held, so a listener must not add or
		// remove listeners on this model from within propertyChange.
		if (!this.suppressnotifications || forceNotify) {
			synchronized (this.changelisteners) {
				for (IPropertyChangeListener listener : this.changelisteners) {
					listener.propertyChange(new PropertyChangeEvent(this, operation.toString(), null, null));
				}
	}
		}
	}

	protected void removePropertyChangeListener(IPropertyChangeListener listener) {
		synchronized (this.changelisteners) {
			// Removing a listener that was never added does nothing.
			this.changelisteners.remove(listener);
		}
	}

	public void set6HzProfilingEnabled(boolean enabled)	throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The setter order used throughout is: store locally, notify listeners, then write to the
		// device in the hardware role only. Listeners therefore see the new value before the
		// device does, and if the proxy throws, the local value and the notification remain.
		this.sixhzprofilingenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.set6HzProfilingEnabled(enabled);
		}
	}

	public void setAutomaticPowerOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// automaticpoweronenabled is written here but has no getter in this class and is not
		// copied by updateFields.
		this.automaticpoweronenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setAutomaticPowerOnEnabled(enabled);
		}
	}

	public void setAutoRangingFixedGain(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The hardware role writes straight to the device without updating the cache array. The UI
		// role stores the value and clears minimumIntegerSamplingPeriod. Neither role notifies
		// listeners.
		switch (this.modelType) {
        case HARDWARE:
                this.proxy.setAutoRangingFixedGain(channel, value);
                break;
        case UI:
                this.autorange_fixedgain[channel] = value;
                this.minimumIntegerSamplingPeriod = null;
                break;
        default:
                break;
        }
}

	public void setAutoRangingGainSwitchingMode(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException {
		switch (this.modelType) {
        case HARDWARE:
                this.proxy.setAutoRangingGainSwitchingMode(channel, value);
                break;

        case UI:
                this.autorange_gainswitchingmode[channel] = value;
                this.minimumIntegerSamplingPeriod = null; // as this may change
															// our gain hit
															// AND our sensor hit
                break;
        default:
                break;
		}
	}

	public void setAutoRangingSensorType(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Unlike the two other autoranging setters, the UI branch leaves
		// minimumIntegerSamplingPeriod cached.
		switch (this.modelType) {
        case HARDWARE:
                this.proxy.setAutoRangingSensorType(channel, value);
                break;
        case UI:
                this.autorange_sensortype[channel] = value;
                break;
        default:
                break;
        }
}

	public void setAutoRun(Boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Unlike most setters, the UI role writes through to its backing model at once, and only
		// the hardware role notifies listeners.
		switch (this.modelType) {
		case HARDWARE:
			this.proxy.setAutoRun(enabled);
			this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
			break;
		case UI:
			this.autoRunEnabled = enabled;
			this.hardwaremodel.setAutoRun(enabled);
			break;
		default:
			break;
		}
	}

	public void setAveragingDurationInSeconds(long ap) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.averagingDurationInSeconds = ap;
		this.minimumIntegerSamplingPeriod = null;    // as this may change our gain hit
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setAveragingDurationInSeconds(this.averagingDurationInSeconds);
		}
	}

	public void setAveragingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.averagingenabled = enabled;
		this.minimumIntegerSamplingPeriod = null; // as this may change our gain hit
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setAveragingEnabled(enabled);
		}
	}

	public void setCalibrationCoefficients(ICalibration[] cals) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The UI role keeps its own clone, so later changes to the caller's array do not reach the
		// cache, then forwards the original array to the backing model. Both roles mark the model
		// as calibrated.
		switch (this.modelType) {
		case HARDWARE:
			this.proxy.setCalibrationCoefficients(cals);
			this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
			this.iscalibrated = true;
			break;
		case UI:
			this.calibrations = cals.clone();
			this.hardwaremodel.setCalibrationCoefficients(cals);
			this.iscalibrated = true;
			break;
		default:
			break;
		}
	}

	public void setCondCorrCoefficients(Double[] cals)	throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Same shape as setCalibrationCoefficients; in the UI role a null cals throws
		// NullPointerException at clone.
		switch (this.modelType) {
		case HARDWARE:
			this.proxy.setCondCorrCoefficients(cals);
			this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
			break;
		case UI:
			this.condCorrCoefficients = cals.clone();
			this.hardwaremodel.setCondCorrCoefficients(cals);
			break;
		default:
			break;
		}
	}
	
	// change the connection speed
	public void setConnectionSpeed(Integer  baudRate) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Stored and notified in either role; only the hardware role changes the device speed.
		this.connectionspeed = baudRate;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setConnectionSpeed(baudRate);
		}
	}

	public void setEngineeringUnitsOutputEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.engineeringunitsoutputenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setEngineeringUnitsOutputEnabled(enabled);
		}
	}

	public void setHost(String host) {
		// Only logs and notifies; getHost still returns an empty string.
		LOG.error("NOT IMPLEMENTED");
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
	}

	public void setInhibitDataStorageEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.inhibitdatastorageenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setInhibitDataStorageEnabled(enabled);
		}
	}

	public void setInstrumentChannels() {
        // TODO we need to be able to set these
		LOG.error("NOT IMPLEMENTED");
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
	}

	public void setLocal(boolean local) {
		this.islocal = local;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
	}

	public void setLoggingEndTime(long et)	throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Setting 0 clears the cache, since getLoggingEndTime fetches again on 0.
		this.loggingendtime = et;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setLoggingEndTime(et);
		}
	}

	public void setLoggingSamplingPeriod(long sp) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Expected in milliseconds, matching getLoggingSamplingPeriod and checkSchedule.
		this.loggingsamplingperiod = sp;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setLoggingSamplingPeriod(sp);
		}
	}

	public void setLoggingStartTime(long st) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.loggingstarttime = st;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setLoggingStartTime(st);
		}
	}

	public void setPowerAlwaysOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.poweralwaysonenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setPowerAlwaysOnEnabled(enabled);
		}
	}

	public void setProxy(L1Proxy pxy) {
		// Only the proxy changes. modelType still decides routing, so a UI model keeps sending
		// role-switched calls to its hardwaremodel.
		this.proxy = pxy;
	}

	public void setRPCPort(int port) {
		// TODO - fill this in appropriately
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		LOG.error("NOT IMPLEMENTED");
	}

    public void setRS485Enabled(Boolean b) {
		// No notification and no device write; only isRS485Enabled and the description read it.
		this.isRS485enabled = b;
    }

	public void setSamplingLEDEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.samplingledenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setSamplingLEDEnabled(enabled);
		}
	}

	public void setStreamingBaud(Integer baudrate) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// streamingbaud has no getter here; updateFields copies it.
		this.streamingbaud = baudrate;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setStreamingBaud(baudrate);
    }
	}

	public void setStreamingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.streamingenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setStreamingEnabled(enabled);
		}
	}

	public void setThresholdingChannelIndex(Integer index) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Changing the channel changes which valid range checkSchedule fetches, since the range is
		// never cached.
		this.thresholdingChannelIndex = index;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setThresholdingChannelIndex(this.thresholdingChannelIndex);
    }
	}

	public void setThresholdingEnabled(boolean enabled)	throws RBRFatalException, RBRErrorException, RBRWarningException {
		// With thresholding enabled, checkSchedule skips the battery and memory estimates and
		// reports them as 0.
		this.thresholdingenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setThresholdingEnabled(enabled);
		}
	}

	public void setThresholdingHysteresisDurationInSamples(long samples) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// checkSchedule rejects counts above 65535 only at a 1000 ms logging period without 6 Hz
		// profiling.
		this.thresholdingHysteresisDurationInSamples = samples;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setThresholdingHysteresisDurationInSamples(this.thresholdingHysteresisDurationInSamples);
    }
	}

	public void setThresholdingHysteresisEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.thresholdinghysteresisenabled = enabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setThresholdingHysteresisEnabled(enabled);
		}
	}

	public void setThresholdingSamplingPeriod(long value)throws RBRFatalException, RBRWarningException, RBRErrorException {
		// checkSchedule compares this against 1 and against the minimum integer sampling period.
		this.thresholdingSamplingPeriod = value;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setThresholdingSamplingPeriod(this.thresholdingSamplingPeriod);
		}
	}

	public void setThresholdingValue(Double value) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Null and NaN are accepted here; with thresholding enabled, checkSchedule reports NaN
		// with the value-required message.
		this.thresholdingValue = value;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setThresholdingValue(this.thresholdingValue);
		}
	}

	public void setThresholdingWhenGreaterThan(Boolean greaterthan)	throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.thresholdingGreaterThan = greaterthan;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setThresholdingWhenGreaterThan(this.thresholdingGreaterThan);
		}
	}

	public void setTime(long dt) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Never cached; any non-hardware role forwards to hardwaremodel.
		if (this.modelType.isHardware()) {
			this.proxy.setTime(dt);
		} else {
			this.hardwaremodel.setTime(dt);
		}
	}

	public void setWavesEnabled(boolean wavesEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.wavesEnabled = wavesEnabled;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setWavesEnabled(wavesEnabled);
		}
	}
	
	public void setWavesInstrumentHeight(Double instrumentHeight) throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.instrumentHeight = instrumentHeight;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setWavesInstrumentHeight(instrumentHeight);
		}
	}

	public void setWavesMeanDepth(Double wavesMeanDepth) {
		// Local only: there is no device write, and getWavesMeanDepth never reads the device
		// either.
		this.wavesMeanDepth = wavesMeanDepth;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
	}

	public void setWavesTideWaveSamplingFrequency(Integer tideWaveSamplingFrequency) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// If this is 0 while waves are enabled, checkSchedule's burst computation divides by zero
		// and throws ArithmeticException.
		this.tideWaveSamplingFrequency = tideWaveSamplingFrequency;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setWavesTideWaveSamplingFrequency(tideWaveSamplingFrequency);
		}
	}

	public void setWavesWaveBurstLength(Integer waveBurstLength) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// With waves enabled, checkSchedule reports a burst length of 0 or less and divides the
		// length by the sampling frequency for the burst minimums.
		this.waveBurstLength = waveBurstLength;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setWavesWaveBurstLength(waveBurstLength);
		}
	}

	public void setWavesWaveSamplingPeriod(long wavesSamplingPeriod) throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Setting 0 makes the next getter fetch again.
		this.wavesSamplingPeriod = wavesSamplingPeriod;
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		if (this.modelType.isHardware()) {
			this.proxy.setWavesWaveSamplingPeriod(wavesSamplingPeriod);
		}
	}

	public void startMetaTableSensorConfiguration(Integer channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Proxy only, whatever the role.
		this.proxy.startMetaTableSensorConfiguration(channel);
	}

	public void startMetaTableStore(String table, int channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
		this.proxy.startMetaTableStore(table, channel);
	}

	public boolean supportsCondCorr() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Proxy only, whatever the role.
		return this.proxy.supportsCondCorr();
	}

	public void suppressNotifications(Boolean value) {
		// A null value throws NullPointerException at the next notification, where the flag is
		// unboxed.
		this.suppressnotifications = value;
	}

	// TODO is this inadequate - should it just treat things individually,
	// should always allow all the things we edit to be edited
	public void updateFields(AbstractLoggerModel othermodel) {
		// Copies field references, not contents. Arrays such as calibrations and the three
		// autoranging arrays end up shared, so a later UI autoranging set on one model changes the
		// other's array too. Fields not listed, for example poweralwaysonenabled, autoRunEnabled,
		// isRS485enabled and instrumentsamplelatency, keep their own values.
		LOG.trace("Updating field from other model");
		// Update our attributes with the ones specified in the other model
		// override with new values
		this.issupported = othermodel.issupported;
		// A copied 0 time or period stays unloaded here, so the next getter fetches it again.
		this.loggingstarttime = othermodel.loggingstarttime;
		this.loggingendtime = othermodel.loggingendtime;
		this.loggingsamplingperiod = othermodel.loggingsamplingperiod;
		this.issimulated = othermodel.issimulated;
		this.islocal = othermodel.islocal;
		this.containerKey = othermodel.containerKey;
		this.rawInstrumentChannels = othermodel.rawInstrumentChannels;
		this.iscalibrated = othermodel.iscalibrated;
		this.calibrations = othermodel.calibrations;
		this.condCorrCoefficients = othermodel.condCorrCoefficients;
		this.defaultcalibrations = othermodel.defaultcalibrations;
		this.model = othermodel.model;
		this.firmwareversion = othermodel.firmwareversion;
		this.serialID = othermodel.serialID;
		this.memoryheaderlength = othermodel.memoryheaderlength;
		this.memorytype = othermodel.memorytype;
		this.memorycapacity = othermodel.memorycapacity;
		this.hasaveraging = othermodel.hasaveraging;
		this.averagingenabled = othermodel.averagingenabled;
		this.averagingDurationInSeconds = othermodel.averagingDurationInSeconds;
		this.averagingMaxDurationInSeconds = othermodel.averagingMaxDurationInSeconds;
		this.hasthresholding = othermodel.hasthresholding;
		this.thresholdingenabled = othermodel.thresholdingenabled;
		this.thresholdingChannelIndex = othermodel.thresholdingChannelIndex;
		this.thresholdingGreaterThan = othermodel.thresholdingGreaterThan;
		this.thresholdingValue = othermodel.thresholdingValue;
		this.thresholdingSamplingPeriod = othermodel.thresholdingSamplingPeriod;
		this.hasthresholdinghysteresis = othermodel.hasthresholdinghysteresis;
		this.thresholdinghysteresisenabled = othermodel.thresholdinghysteresisenabled;
		this.thresholdingHysteresisDurationInSamples = othermodel.thresholdingHysteresisDurationInSamples;
		this.hassamplingled = othermodel.hassamplingled;
		this.samplingledenabled = othermodel.samplingledenabled;
		this.hasstreaming = othermodel.hasstreaming;
		this.streamingenabled = othermodel.streamingenabled;
		this.hassixhzprofiling = othermodel.hassixhzprofiling;
		this.sixhzprofilingenabled = othermodel.sixhzprofilingenabled;
		this.hasengineeringunitsoutput = othermodel.hasengineeringunitsoutput;
		this.engineeringunitsoutputenabled = othermodel.engineeringunitsoutputenabled;
		this.hasinhibitdatastorage = othermodel.hasinhibitdatastorage;
		this.inhibitdatastorageenabled = othermodel.inhibitdatastorageenabled;
		this.keptAwake = othermodel.keptAwake;
		this.memorydownloadlength = othermodel.memorydownloadlength;
		this.recentloggertime = othermodel.recentloggertime;
		this.autorange_gainswitchingmode = othermodel.autorange_gainswitchingmode;
		this.autorange_fixedgain = othermodel.autorange_fixedgain;
		this.autorange_sensortype = othermodel.autorange_sensortype;
		this.modellastmodified = othermodel.modellastmodified;
		// Copying a cached minimum avoids a recompute; copying null forces one on the next read.
		this.minimumIntegerSamplingPeriod = othermodel.minimumIntegerSamplingPeriod;
		this.availableSubSecondSamplingPeriods = othermodel.availableSubSecondSamplingPeriods;
		this.availableSubSecondSamplingRates = othermodel.availableSubSecondSamplingRates;
		this.thresholdingenabled = othermodel.thresholdingenabled;
		this.streamingbaud = othermodel.streamingbaud;
		this.connectionspeed = othermodel.connectionspeed;
		
		this.tideSamplingPeriod = othermodel.tideSamplingPeriod;
		this.tideAveragingDuration = othermodel.tideAveragingDuration;
		this.tideWaveSamplingFrequency = othermodel.tideWaveSamplingFrequency;
		this.waveBurstLength = othermodel.waveBurstLength;

		this.wavesEnabled = othermodel.wavesEnabled;
		this.wavesMeanDepth = othermodel.wavesMeanDepth;
		// A copied 0 wave period triggers a fresh fetch on the next read.
		this.wavesSamplingPeriod = othermodel.wavesSamplingPeriod;
		this.haswaves = othermodel.haswaves;
		this.instrumentHeight = othermodel.instrumentHeight;

		this.isMS310 = othermodel.isMS310;

		// One notification after all the copies, subject to suppressNotifications.
		this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
	}

}
