/*
 * Simulates a data-logging instrument entirely in memory, answering the IRBRLogger and IProtocol
 * calls from its own fields instead of through the transport it is given. The constructor unpacks
 * a LoggerDescription into those fields, turns the raw calibration history into calibration
 * objects, zero-fills a memory header and wraps the instance in an L1ServerModel, which initialise
 * and shutdown notify through instrumentFound and instrumentLost. Simulated data reaches callers
 * by two paths: addFakeSample appends bytes to memoryBuffer, which the memory getters measure and
 * transferDownload copies out, while getSampleAllChannels builds a live reading from ramping
 * counters or sine waves. A download runs on a thread started by startDownload, which shares the
 * public progress and stopDownloading fields with this object. Many accessors stamp lastSpokenTo
 * with the current time, and getTime, getLastSpokenTo and getLastHeardFrom report that stamp.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Some accessors are synchronized on the instance, which orders them against each other but not
 * against the unsynchronized methods or the public fields that other code may write directly.
 */
public class RBRSimulatedLogger implements IRBRLogger, IProtocol {

	private static final Logger LOG = Logger.getLogger(RBRSimulatedLogger.class);

	/**
	 * Seeded from the clock and shared by every instance, so each run gives a different starting
	 * temperature and a different serial offset for MLM containers.
	 */
	private static final Random RANDOM = new Random(System.currentTimeMillis());

	/**
	 * Built as the last step of the constructor with this object passed in, so it can read any
	 * field the constructor has already filled.
	 */
	public InstrumentServerModel serverLoggerModel;

	public Boolean isPublic;
	public Boolean isKeptAwake;
	/**
	 * Wall-clock milliseconds of the last call that stamped it; getTime both refreshes and returns
	 * it, and getLastHeardFrom reports the same value.
	 */
	protected long lastSpokenTo;

	// Logger Description
	protected String model;
	protected String serialID;
	protected FirmwareVersion firmwareVersion;
	/**
	 * Equal to channels.length once the constructor has run; it sizes the arrays built by
	 * getCalibrationCoefficients and getSampleAllChannels.
	 */
	protected Integer numberOfChannels;
	protected Integer minimumIntegerSamplingPeriod;
	/**
	 * Unlike the other description values the constructor does not set this one, so it stays null
	 * until setMinimulIntegerSamplingPeriodWithPowerCycling is called; isPowerAlwaysOnRequired
	 * unboxes it and needs that call first.
	 */
	protected Integer minimumIntegerSamplingPeriodWithPowerCycling;
	protected Double[] availableSubSecondSamplingRates = null;
	/**
	 * The constructor sets STATE_NOT_ENABLED and setLoggingEnabled switches between that and
	 * STATE_NOT_YET_LOGGING; getInstrumentState derives its answer from this field.
	 */
	public RBRInstrumentState state = null;

	// Logging Description
	private Boolean hasBatteryVoltage;

	/**
	 * Holds null whenever the description reports no battery voltage, so getBatteryVoltage can
	 * return null.
	 */
	protected Integer batteryVoltage;
	protected long loggingStartTime;
	protected long loggingEndTime;
	protected Integer loggingSamplingPeriod;
	/**
	 * Holds the coefficients of the newest calibration episode after construction and a clone of
	 * the array passed to setCalibrationCoefficients afterwards.
	 */
	protected ICalibration[] calibrations = null;
	/**
	 * Channel keys in description order; a channel's position here is the index used by the
	 * calibration, autoranging and thresholding methods.
	 */
	protected String[] channels = null;

	// Memory description
	public ArrayList<Byte> memoryBuffer = new ArrayList<Byte>();

	// Non logger description
	protected long lastLiveReadingTimeStamp = System.currentTimeMillis();
	/**
	 * Set together with lastLiveReadingTimeStamp by each getSampleAllChannels call, so it holds
	 * the latest reading and when it was taken.
	 */
	protected Object[] lastLiveReading = null;
	protected long liveReadingLifeTime = 1000;
	/**
	 * Returned as is by getTimeTillSleep; the constructor does not set it, so it starts at 0.
	 */
	public int timeTillSleep;
	/**
	 * Nothing in this class creates this buffer, so it stays null unless other code assigns it,
	 * which is why clearStreamingBuffer checks for null.
	 */
	public FixedLengthFIFO<Object[]> streamingBuffer;

	/**
	 * Uniform in the range 0 up to but excluding 50, drawn once per instance from the shared
	 * generator.
	 */
	Double startTemperature = RANDOM.nextDouble() * 50;
	Double currentTemperature = startTemperature;

	/**
	 * Integer.MAX_VALUE marks that no download is running; startDownload replaces it with the
	 * start time and stopDownload restores the marker.
	 */
	private long downloadStarted = Integer.MAX_VALUE;
	/**
	 * Read as a fraction where 1.0 means finished, as getDownloadSecondsRemaining computes 1.0
	 * minus it; transferDownload sets it back to 0.0.
	 */
	public Double progress = 0.0;
	/**
	 * Replaced by a new thread on each startDownload call; the previous reference is dropped
	 * without being joined.
	 */
	private Thread downloaddelaythread;
	/**
	 * Set to true by stopDownload so that code polling it can end the transfer.
	 */
	public boolean stopDownloading = false;

	// Instrument Structure
	private Integer memoryheaderlength;
	private String memorytype;
	private Integer memorysize;
	private Integer instrumentsamplelatency;
	private boolean hasengineeringunits;
	private boolean isengineergingunitsenabled;
	private boolean hasaveraging;
	private boolean isaveragingenabled;
	private long averagingdurationinseconds;
	private boolean hassamplingled;
	private boolean issamplingledenabled;
	private Boolean hasstreaming;
	public Boolean isstreamingenabled;
	private Boolean has6hzprofiling;
	private Boolean is6hzprofilingenabled;
	private Boolean hasinhibitdatastorage;
	private Boolean isinhibitdatastorageenabled;
	private Boolean isbatteryvoltageduringrealtimeenabled;
	private Boolean isserialduringrealtimeenabled;
	private Boolean hasbatteryvoltageduringrealtime;
	private Boolean hasserialduringrealtime;
	RuskinDataset dataset = null;
	private AutoRangingInfo[] autoranginginfo = null;

	private Boolean iscalibrated;
	/**
	 * Lazily filled cache for isCalibrationRequired; setCalibrationCoefficients resets it to null
	 * so the next call recomputes it.
	 */
	private boolean[] isCalibrationRequired;

	private Integer factorydefaultconnectionspeed;
	private Boolean issimulated;
	private Integer connectionspeed;
	private Boolean hasexternalpower;
	private Boolean hasautoranging;
	private Boolean isexternalpowerenabled;
	private Boolean hasmodemcontrol;
	private Boolean ismodemcontrolenabled;
	private Integer averagingmaxdurationinseconds;
	private Integer streamingconnectionspeed;
	private Integer wavestidewavesamplingfrequency;
	private Double wavesinstrumentheight;
	private Integer waveswaveburstlength;
	private Boolean hasthresholding;
	private Boolean isthresholdingenabled;
	private Integer thresholdingchannelindex;
	private Boolean thresholdingwhengreaterthan;
	private Double thresholdingvalue;
	private Long thresholdingsamplingperiod;
	private Boolean hasthresholdinghysteresis;
	private Boolean isthresholdinghysteresisenabled;
	private Long thresholdinghysteresisdurationinsamples;
	private Boolean hashighratesamplingfrequency;
	private Integer highratesamplingfrequency;
	private Boolean haswaves;
	private Boolean iswavesenabled;
	private Integer waveswavesamplingperiod;
	/**
	 * Ramp for non-temperature channels in addFakeSample: the value moves by the current step of
	 * plus or minus 2 and the step reverses at the ends.
	 */
	private Integer fakeDataValueSample = 2;
	private Integer increaseFakeSample = 2;
	/**
	 * Stored samples and live readings keep separate temperature counters and steps, so
	 * addFakeSample and getSampleAllChannels advance independent ramps.
	 */
	private Integer fakeDataValueSampleTemperature = 105; // Default temperature value
	private Integer fakeDataValueFetchTemperature = 105;
	/**
	 * The step sits in a one-element array so changeTemperatureValue can reverse its sign in
	 * place; a plain Integer argument would only change a local copy.
	 */
	private final Integer[] increaseTemperatureValueSample = { 6 };
	private final Integer[] increaseTemperatureValueFetch = { 6 };
	/**
	 * Upper and lower bounds of the temperature ramp; a step that would leave the range 107 to 167
	 * is reversed.
	 */
	private final Integer highestTemperatureValue = 167;
	private final Integer lowestTemperatureValue = 107;
	private Integer fakeDataValueFetchRinkoDO = 105;
	/**
	 * The dissolved-oxygen step starts at 0, so the fetch value stays at 105: 105 plus 0 is below
	 * 107, the step flips to 0 and 105 is returned again.
	 */
	private final Integer[] increaseRinkoDOValueFetch = { 0 };
	private final Integer highestRinkoDOValue = 167;
	private final Integer lowestRinkoDOValue = 107;

	/**
	 * Each element is an episode Object[] holding a Long timestamp at index 0 and one ICalibration
	 * per channel after it; index 0 of the history is the newest episode because
	 * setCalibrationCoefficients prepends.
	 */
	private Object[] calibrationHistory;

	/**
	 * Volatile so a value written by one thread is seen by the others without locking.
	 */
	public volatile Boolean isConnected = false;

	/**
	 * Overwritten from the description in the constructor; the value "MLM" triggers the randomised
	 * serial number there.
	 */
	protected String containerKey = "NO_CONTAINER";

	/**
	 * Constructor for the simulated RBR logger class.
	 * 
	 * @param id
	 *            Description structure loaded with the information for the
	 *            logger.
	 * @param _transport
	 *            transport, unused by the simulation
	 */

	public RBRSimulatedLogger(LoggerDescription id, ITransport _transport) {
		// if essentials are present, continue.
		if (!id.isComplete()) {
			// if ID was incomplete, write to error log and return to calling
			// function.
			LOG.error("ID appears to be missing stuff");
			// Returning here leaves every description field at its default, including null
			// channels, state and calibrationHistory, and serverLoggerModel unset.
			return;
		}

		// Unpack general logger description
		this.model = (String) id.read(LoggerDescriptionKey.MODEL);
		// Appending "" turns whatever object the description holds into a String, so a numeric
		// serial is stored as its decimal text.
		this.serialID = id.read(LoggerDescriptionKey.SERIALNUMBER) + "";
		// The firmware number is stored as a Double and formatted to three decimals with
		// Locale.ROOT so the separator is a dot in any default locale; for example 1.1 becomes
		// "1.100".
		this.firmwareVersion = FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", (Double) id.read(LoggerDescriptionKey.FIRMWAREVERSION)));

		// Unpack Logger Structure
		this.instrumentsamplelatency = (Integer) id.read(LoggerDescriptionKey.SAMPLELATENCY);
		// The description hands back an Object[], which cannot be cast to String[] directly, so
		// each element is cast and copied.
		Object[] tempChannels = (Object[]) id.read(LoggerDescriptionKey.CHANNELS);
		channels = new String[tempChannels.length];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = (String) tempChannels[i];
		}

		this.numberOfChannels = channels.length;

		this.memorytype = (String) id.read(LoggerDescriptionKey.MEMORYTYPE);
		this.memoryheaderlength = (Integer) id.read(LoggerDescriptionKey.MEMORYHEADERLENGTH);
		this.memorysize = (Integer) id.read(LoggerDescriptionKey.MEMORYCAPACITY);

		// Needs memoryheaderlength, so it must stay after the line that reads it.
		setMemory();

		this.iscalibrated = (Boolean) id.read(LoggerDescriptionKey.ISCALIBRATED);
		// Replaces the raw coefficient arrays of each episode with calibration objects in place,
		// starting at index 1 so the timestamp at index 0 is kept.
		this.calibrationHistory = (Object[]) id.read(LoggerDescriptionKey.CALIBRATIONHISTORY);
		for (int i = 0; i < calibrationHistory.length; i++) {
			Object[] episode = (Object[]) calibrationHistory[i];
			for (int k = 1; k < episode.length; k++) {
				double[] calibrations = new double[((Object[]) episode[k]).length];
				Object[] calibrationObject = (Object[]) episode[k];
				for (int l = 0; l < calibrations.length; l++) {
					calibrations[l] = (Double) calibrationObject[l];
				}
				// More than four coefficients selects the dissolved-oxygen type: an array of 6
				// doubles becomes RinkoDisolvedOxygenCalibration, an array of 4 becomes
				// GenericCalibration.
				if (calibrations.length > 4) {
					episode[k] = (ICalibration) new RinkoDisolvedOxygenCalibration(calibrations);
				} else {
					episode[k] = (ICalibration) new GenericCalibration(calibrations);
				}
			}
			calibrationHistory[i] = episode;
		}

		// Must follow the conversion loop and the iscalibrated read, since
		// getCalibrationCoefficients checks that flag and casts the episode entries to calibration
		// types.
		try {
			this.calibrations = getCalibrationCoefficients();
		} catch (InstrNotCalibratedException e) {
			// An uncalibrated description only logs here and leaves calibrations null;
			// construction continues.
			LOG.error(e.getMessage());
		}

		this.loggingStartTime = (Long) id.read(LoggerDescriptionKey.LOGGINGSTARTTIME);
		this.loggingEndTime = (Long) id.read(LoggerDescriptionKey.LOGGINGENDTIME);
		this.loggingSamplingPeriod = (Integer) id.read(LoggerDescriptionKey.LOGGINGSAMPLINGPERIOD);

		this.isPublic = (Boolean) id.read(LoggerDescriptionKey.ISPUBLIC);
		this.isKeptAwake = (Boolean) id.read(LoggerDescriptionKey.ISKEPTAWAKE);
		this.minimumIntegerSamplingPeriod = (Integer) id.read(LoggerDescriptionKey.MINIMUMINTEGERSAMPLINGPERIOD);
		// Same element-wise copy as for the channels, producing a Double[] for
		// getAvailableSubSecondSamplingPeriods to clone.
		Object tmp[] = (Object[]) id.read(LoggerDescriptionKey.AVAILABLESUBSECONDSAMPLINGRATES);
		Double tmp2[] = new Double[tmp.length];
		for (int n = 0; n < tmp.length; n++) {
			tmp2[n] = (Double) tmp[n];
		}
		this.availableSubSecondSamplingRates = tmp2;

		this.factorydefaultconnectionspeed = (Integer) id.read(LoggerDescriptionKey.FACTORYDEFAULTCONNECTIONSPEED);
		this.connectionspeed = (Integer) id.read(LoggerDescriptionKey.CONNECTIONSPEED);
		this.issimulated = (Boolean) id.read(LoggerDescriptionKey.ISSIMULATED);
		this.hasautoranging = (Boolean) id.read(LoggerDescriptionKey.HASAUTORANGING);
		this.hasBatteryVoltage = (Boolean) id.read(LoggerDescriptionKey.HASBATTERYVOLTAGE);
		// Unboxes the flag, so the description must contain HASBATTERYVOLTAGE.
		if (hasBatteryVoltage) {
			this.batteryVoltage = (Integer) id.read(LoggerDescriptionKey.BATTERYVOLTAGE);
		} else {
			this.batteryVoltage = null;
		}
		this.hasexternalpower = (Boolean) id.read(LoggerDescriptionKey.HASEXTERNALPOWER);
		this.isexternalpowerenabled = (Boolean) id.read(LoggerDescriptionKey.ISEXTERNALPOWERENABLED);
		this.hasmodemcontrol = (Boolean) id.read(LoggerDescriptionKey.HASMODEMCONTROL);
		this.ismodemcontrolenabled = (Boolean) id.read(LoggerDescriptionKey.ISMODEMCONTROLENABLED);
		this.isbatteryvoltageduringrealtimeenabled = (Boolean) id.read(LoggerDescriptionKey.ISBATTERYVOLTAGEDURINGREALTIMEENABLED);
		this.isserialduringrealtimeenabled = (Boolean) id.read(LoggerDescriptionKey.ISSERIALDURINGREALTIMEENABLED);
		this.hasbatteryvoltageduringrealtime = (Boolean) id.read(LoggerDescriptionKey.HASBATTERYVOLTAGEDURINGREALTIME);
		this.hasserialduringrealtime = (Boolean) id.read(LoggerDescriptionKey.HASSERIALDURINGREALTIME);

		this.hasengineeringunits = (Boolean) id.read(LoggerDescriptionKey.HASENGINEERINGUNITS);
		this.isengineergingunitsenabled = (Boolean) id.read(LoggerDescriptionKey.ISENGINEERINGUNITSENABLED);
		this.hasaveraging = (Boolean) id.read(LoggerDescriptionKey.HASAVERAGING);
		this.isaveragingenabled = (Boolean) id.read(LoggerDescriptionKey.ISAVERAGINGENABLED);
		// The duration arrives as an Integer and is widened to the long field.
		this.averagingdurationinseconds = ((Integer) id.read(LoggerDescriptionKey.AVERAGINGDURATIONINSECONDS)).intValue();
		this.averagingmaxdurationinseconds = (Integer) id.read(LoggerDescriptionKey.AVERAGINGMAXDURATIONINSECONDS);
		this.hassamplingled = (Boolean) id.read(LoggerDescriptionKey.HASSAMPLINGLED);
		this.issamplingledenabled = (Boolean) id.read(LoggerDescriptionKey.ISSAMPLINGLEDENABLED);
		this.hasstreaming = (Boolean) id.read(LoggerDescriptionKey.HASSTREAMING);
		this.isstreamingenabled = (Boolean) id.read(LoggerDescriptionKey.ISSTREAMINGENABLED);
		this.streamingconnectionspeed = (Integer) id.read(LoggerDescriptionKey.STREAMINGCONNECTIONSPEED);
		this.hasinhibitdatastorage = (Boolean) id.read(LoggerDescriptionKey.HASINHIBITDATASTORAGE);
		this.isinhibitdatastorageenabled = (Boolean) id.read(LoggerDescriptionKey.ISINHIBITDATASTORAGEENABLED);
		this.has6hzprofiling = (Boolean) id.read(LoggerDescriptionKey.HAS6HZPROFILING);
		this.is6hzprofilingenabled = (Boolean) id.read(LoggerDescriptionKey.IS6HZPROFILINGENABLED);

		this.hasthresholding = (Boolean) id.read(LoggerDescriptionKey.HASTHRESHOLDING);
		this.isthresholdingenabled = (Boolean) id.read(LoggerDescriptionKey.ISTHRESHOLDINGENABLED);
		this.thresholdingchannelindex = (Integer) id.read(LoggerDescriptionKey.THRESHOLDINGCHANNELINDEX);
		this.thresholdingwhengreaterthan = (Boolean) id.read(LoggerDescriptionKey.THRESHOLDINGWHENGREATERTHAN);
		this.thresholdingvalue = (Double) id.read(LoggerDescriptionKey.THRESHOLDINGVALUE);
		// Reading through Number accepts either an Integer or a Long stored under this key.
		this.thresholdingsamplingperiod = ((Number) id.read(LoggerDescriptionKey.THRESHOLDINGSAMPLINGPERIOD)).longValue();
		this.hasthresholdinghysteresis = (Boolean) id.read(LoggerDescriptionKey.HASTHRESHOLDINGHYSTERESIS);
		this.isthresholdinghysteresisenabled = (Boolean) id.read(LoggerDescriptionKey.ISTHRESHOLDINGHYSTERESISENABLED);
		// Also read through Number and widened, for the same reason as the sampling period above.
		this.thresholdinghysteresisdurationinsamples = ((Number) id.read(LoggerDescriptionKey.THRESHOLDINGHYSTERESISDURATIONINSAMPLES)).longValue();
		this.hashighratesamplingfrequency = (Boolean) id.read(LoggerDescriptionKey.HASHIGHRATESAMPLINGFREQUENCY);
		this.highratesamplingfrequency = (Integer) id.read(LoggerDescriptionKey.HIGHRATERSAMPLINGFREQUENCY);

		this.haswaves = (Boolean) id.read(LoggerDescriptionKey.HASWAVES);
		this.iswavesenabled = (Boolean) id.read(LoggerDescriptionKey.ISWAVESENABLED);
		this.waveswavesamplingperiod = (Integer) id.read(LoggerDescriptionKey.WAVESWAVESAMPLINGPERIOD);
		this.waveswaveburstlength = (Integer) id.read(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH);
		this.wavesinstrumentheight = (Double) id.read(LoggerDescriptionKey.WAVESINSTRUMENTHEIGHT);
		this.wavestidewavesamplingfrequency = (Integer) id.read(LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY);

		// Every successfully constructed simulator starts in the not-enabled state until
		// setLoggingEnabled(true) is called.
		this.state = RBRInstrumentState.STATE_NOT_ENABLED;

		// Each entry is three Integers that are passed positionally to the AutoRangingInfo
		// constructor; the array is sized to the number of entries, so channel indices beyond it
		// are not covered.
		Object[] autorangingData = (Object[]) id.read(LoggerDescriptionKey.AUTORANGINGINFO);
		this.autoranginginfo = new AutoRangingInfo[autorangingData.length];
		// One scratch array is reused for every entry, since its three values are read straight
		// into the constructor call.
		Integer[] tempAutorangingData = new Integer[3];
		for (int j = 0; j < autorangingData.length; j++) {
			Object[] autoRangingEntry = (Object[]) autorangingData[j];
			tempAutorangingData[0] = (Integer) autoRangingEntry[0];
			tempAutorangingData[1] = (Integer) autoRangingEntry[1];
			tempAutorangingData[2] = (Integer) autoRangingEntry[2];
			this.autoranginginfo[j] = new AutoRangingInfo(tempAutorangingData[0], tempAutorangingData[1], tempAutorangingData[2]);
		}

		// Placed after all fields are filled because the model receives this object.
		this.serverLoggerModel = new L1ServerModel(this);

		this.containerKey = (String) id.read(LoggerDescriptionKey.CONTAINERKEY);
		// instruments in an MLM container get a randomised serial number
		if (this.containerKey.equals("MLM")) {
			// Adds a random offset from 0 to 9999 to the numeric serial; for example "12345" can
			// become "15012". A non-numeric serial makes parseInt throw NumberFormatException.
			Integer serial = Integer.parseInt(this.serialID) + RANDOM.nextInt(10000);
			this.serialID = serial.toString();
		}

	}

	/* Some commands */

	public void addFakeSample(boolean is6hzEnabled) {
		// Three bytes per channel make one sample, matching the divisor of 3 in
		// getMemorySamplesStored; with 6 Hz profiling, 18 bytes per channel are six samples per
		// call.
		int iterationPerChannelPerSecond = 3;
		if (is6hzEnabled) {
			iterationPerChannelPerSecond = 18;
		}
		for (String channel : channels) {
			for (int j = 0; j < iterationPerChannelPerSecond; j++) {
				if (channel.equalsIgnoreCase(ChannelKeyEnum.TEMPERATURE.getKey())) {
					// Only the first byte of each three-byte group carries the temperature ramp
					// and the other two are zero; with 18 iterations, j equals 0, 3, 6, 9, 12 and
					// 15 write ramp values.
					if (j % 3 == 0) {
						fakeDataValueSampleTemperature = changeTemperatureValue(fakeDataValueSampleTemperature.intValue(), increaseTemperatureValueSample);
						// byteValue keeps the low eight bits, so ramp values above 127 are stored
						// as negative bytes; 150 becomes -106.
						memoryBuffer.add(fakeDataValueSampleTemperature.byteValue());
					} else {
						memoryBuffer.add((byte) 0);
					}
				} else {
					// Each byte adds the step; from 254 the sum 256 reaches 255, so the step turns
					// to -2 and 254 is stored, and from 4 the sum 2 turns it back to +2, storing
					// 4, so the stored values run between 4 and 254.
					fakeDataValueSample = fakeDataValueSample.intValue() + increaseFakeSample.intValue();
					if (fakeDataValueSample.intValue() >= 255) {
						increaseFakeSample = -2;
						fakeDataValueSample = fakeDataValueSample.intValue() + increaseFakeSample.intValue();
					} else if (fakeDataValueSample.intValue() <= 2) {
						increaseFakeSample = 2;
						fakeDataValueSample = fakeDataValueSample.intValue() + increaseFakeSample.intValue();
					}
					// value ramps up and down between 2 and 255
					memoryBuffer.add(fakeDataValueSample.byteValue());
				}
			}
		}
	}

	/**
	 * Adds the step and, if the result leaves the range 107 to 167, flips the shared step and
	 * applies it once, which undoes the move and returns to the previous value; from 165 with step
	 * 6, 171 is too high, the step becomes -6 and 165 is returned.
	 */
	private int changeRinkoDOValue(int amount, Integer[] increase) {
		amount = amount + increase[0].intValue();
		if (amount > highestRinkoDOValue.intValue() || amount < lowestRinkoDOValue.intValue()) {
			increase[0] = (-increase[0].intValue());
			amount = amount + increase[0].intValue();
		}
		return amount;
	}

	/**
	 * Same reflection as for dissolved oxygen, on the temperature bounds; from 163 with step 6,
	 * 169 is too high, the step becomes -6 and 163 is returned, then 157 on the next call.
	 */
	private int changeTemperatureValue(int amount, Integer[] increase) {
		amount = amount + increase[0].intValue();
		if (amount > highestTemperatureValue.intValue() || amount < lowestTemperatureValue.intValue()) {
			increase[0] = (-increase[0].intValue());
			amount = amount + increase[0].intValue();
		}
		return amount;
	}

	public void clearStreamingBuffer() {
		// Guards against the buffer never having been assigned.
		if (this.streamingBuffer != null) {
			this.streamingBuffer.clear();
		}
	}

	public void configInstrumentIDString(String instrumentIdString) throws InstrCommException, RBRIllegalArgumentException {

	}

	public String configureMetaTable(String channel) throws InstrCommException {
		return null;
	}

	public void doPrimarySetup() throws InstrCommException {

	}

	public void doSecondarySetup() throws InstrCommException {

	}

	public void enableEthernetMode(boolean enable) throws InstrCommException {

	}

	public void enableMS310PumpMotor(boolean enable) throws InstrCommException {

	}

	public void enableMS310StandardSampleValve(boolean enable) throws InstrCommException {

	}

	public void enableSoftwarePumpControl(boolean enable) throws InstrCommException {

	}

	public void eraseCalibrationMemory() {
		LOG.error("eraseCalibrationMemory NOT IMPLEMENTED");
		// Stamps the last contact time even though nothing is erased.
		this.lastSpokenTo = System.currentTimeMillis();
	}

	public Integer factoryGetAdvancedCommsLevel() {
		return null;
	}

	public Integer factoryGetAveragingLevel() {
		return null;
	}

	public Integer factoryGetCurrentPicInterrogationAddress() {
		return null;
	}

	public Integer factoryGetEngUnitsLevel() {
		return null;
	}

	public Integer factoryGetMaxDownloadBaud() {
		return null;
	}

	public Integer factoryGetModemCtrLevel() {
		return null;
	}

	public Integer factoryGetRSCommLevel() {
		return null;
	}

	public Integer factoryGetStartCharLevel() {
		return null;
	}

	public Integer factoryGetThresholdingLevel() {
		return null;
	}

	public boolean factoryGHasTestingCapability() {
		return false;
	}

	public boolean factoryHasHysteresis() {
		return false;
	}

	public boolean factoryHasMultiDrop() {
		return false;
	}

	public boolean factoryHasPuck() {
		return false;
	}

	public boolean factoryHasUVComms() {
		return false;
	}

	public void factoryInterrogateFrontEndCards() {

	}

	public boolean factoryIsCapableAveraging() {
		return false;
	}

	public boolean factoryIsCapableBatteryReadout() {
		return false;
	}

	public boolean factoryIsCapableDiagnosticTests() {
		return false;
	}

	public boolean factoryIsCapableEngUnits() {
		return false;
	}

	public boolean factoryIsCapableExtPower() {
		return false;
	}

	public boolean factoryIsCapableFrontEndComms() {
		return false;
	}

	public boolean factoryIsCapableHFsampling() {
		return false;
	}

	public boolean factoryIsCapableHysteresis() {
		return false;
	}

	public boolean factoryIsCapableModemCtr() {
		return false;
	}

	public boolean factoryIsCapableMultiDropRS485() {
		return false;
	}

	public boolean factoryIsCapableProfiling() {
		return false;
	}

	public boolean factoryIsCapablePuck() {
		return false;
	}

	public boolean factoryIsCapableRealtime() {
		return false;
	}

	public boolean factoryIsCapableThresholding() {
		return false;
	}

	public boolean factoryIsCapableWaves() {
		return false;
	}

	public void factoryOpenFrontEndCommsChannel() {

	}

	public void factoryResetCalibrationCoefficients(String serialID) throws InstrCommException, InstrCalibrationFailedException {

	}

	public void factorySetBasicConfigurationTable(char[] newBasicConfigurationTable) {

	}

	public void factorySetCapableAveraging(boolean set) {

	}

	public void factorySetCapableDiagnosticTests(boolean set) {

	}

	public void factorySetCapableEngUnits(boolean set) {

	}

	public void factorySetCapableExtendedDataRange(boolean set) {

	}

	public void factorySetCapableExtPower(boolean set) {

	}

	public void factorySetCapableFrontEndComms(boolean set) {

	}

	public void factorySetCapableHFsampling(boolean set) {

	}

	public void factorySetCapableHysteresis(boolean set) {

	}

	public void factorySetCapableModemCtr(boolean set) {

	}

	public void factorySetCapableMultiDropRS485(boolean set) {

	}

	public void factorySetCapableProfiling(boolean set) {

	}

	public void factorySetCapablePuck(boolean set) {

	}

	public void factorySetCapableRealtime(boolean set) {

	}

	public void factorySetCapableThresholding(boolean set) {

	}

	public void factorySetCapableWaves(boolean set) {

	}

	public void factorySetEngineeringUnitsOutputEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException, InstrCommException {

	}

	public void factorySetHasGenericSerial(boolean hadGenericSerial) {

	}

	public void factorySetLoggerConversionTime(Integer readingTime) {

	}

	public void factorySetLoggerLatency(Integer latency) {

	}

	public void factorySetLoggerModemBackPorch(Integer modemBackPorch) {

	}

	public void factorySetLoggerModemFrontPorch(Integer modemFrontPorch) {

	}

	public void factorySetModemDTRLevels(Integer modemActiveLevel, Integer modemInactiveLevel) {

	}

	public void factoryStopInterrogationOfFrontEndCards() {

	}

	public void factoryWriteAdvancedFeatureConfigTable() throws InstrCommException, RBRIllegalArgumentException {

	}

	public void factoryWriteConfigurationTable() throws InstrCommException, RBRIllegalArgumentException {

	}

	public void factoryWriteExtendedConfigurationTable() throws InstrCommException, RBRIllegalArgumentException {

	}

	public void factoryWriteFactoryModemCtrl() throws RBRIllegalArgumentException, InstrCommException {

	}

	public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException {

	}

	/*
	 * Interface Methods
	 */

	public HashMap<String, Object> getAdvancedInstrumentFeatures() {
		lastSpokenTo = System.currentTimeMillis();
		LOG.error("getAdvancedInstrumentFeatures NOT IMPLEMENTED");
		return null;
	}

	/**
	 * The channel index goes straight into the autoranging array, so an index beyond the entries
	 * read from the description throws ArrayIndexOutOfBoundsException.
	 */
	public final Integer getAutoRangingFixedgain(int channel) {
		return autoranginginfo[channel].getFixedGain();
	}

	public final Integer getAutoRangingGainSwitchingMode(int channel) {
		return autoranginginfo[channel].getGainSwitchingModeValue();
	}

	public final Integer getAutoRangingSensorType(int channel) {
		return autoranginginfo[channel].getSensorTypeValue();
	}

	public Double[] getAvailableSubSecondSamplingPeriods() {
		// Returns a copy so callers cannot replace entries in the stored array.
		return availableSubSecondSamplingRates.clone();
	}

	public long getAveragingDurationInSeconds() {
		lastSpokenTo = System.currentTimeMillis();
		return this.averagingdurationinseconds;
	}

	public long getAveragingMaxDurationInSeconds() {
		lastSpokenTo = System.currentTimeMillis();
		// The stored Integer is unboxed and widened to long.
		return averagingmaxdurationinseconds.intValue();
	}

	public synchronized Integer getBatteryVoltage() {
		lastSpokenTo = System.currentTimeMillis();
		return batteryVoltage;
	}

	public Object[] getCalibrationAllEpisode() throws InstrNotCalibratedException {
		lastSpokenTo = System.currentTimeMillis();
		if (isCalibrated()) {
			// A shallow copy: callers get a new outer array but share the episode arrays inside
			// it.
			return calibrationHistory.clone();
		}
		throw new InstrNotCalibratedException();
	}

	/**
	 * Reads only episode 0, the newest, and maps its entry j to channel j - 1; channels without an
	 * entry remain null in the returned array.
	 */
	public synchronized ICalibration[] getCalibrationCoefficients() throws InstrNotCalibratedException {
		lastSpokenTo = System.currentTimeMillis();
		if (isCalibrated()) {
			ICalibration[] gcNew = new ICalibration[numberOfChannels];
			for (int i = 0; i < 1; i++) {
				Object[] channelEntry = ((Object[]) calibrationHistory[i]);
				// entry 0 holds the episode time, the rest are per-channel calibrations
				for (int j = 0; j < channelEntry.length; j++) {
					if (j != 0) {
						if (channelEntry[j] instanceof RinkoDisolvedOxygenCalibration) {
							gcNew[j - 1] = (RinkoDisolvedOxygenCalibration) channelEntry[j];
						} else {
							gcNew[j - 1] = (GenericCalibration) channelEntry[j];
						}
					}
				}
			}
			return gcNew;
		}
		throw new InstrNotCalibratedException();
	}

	public Object[] getCalibrationEpisode(Integer episode) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException {
		// Indexes count from the newest episode; an index at or past the history length raises the
		// checked exception.
		if (calibrationHistory.length <= episode) {
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		return (Object[]) calibrationHistory[episode];
	}

	public IOProgressEventType getCalibrationExpiryCheckProgress() {
		return IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS;
	}

	public Integer getCalibrationHistoryNumberOfEpisodes() throws InstrCommException {
		return null;
	}

	public String getChannelPolarity(Integer channel) {
		return null;
	}

	public Double[] getCondCorrCoefficients() {
		return null;
	}

	public Integer getConnectionSpeed() {
		return 19200;
	}

	public String getContainerKey() {
		return containerKey;
	}

	public double[] getDefaultCalibrationCoefficients(int channel) {
		lastSpokenTo = System.currentTimeMillis();
		LOG.warn("getDefaultCalibrationCoefficients NOT IMPLEMENTED");
		return null;
	}

	public String getDNSSDResource() {
		return "_rbrinstrument._tcp";
	}

	public synchronized double getDownloadProgress() {
		lastSpokenTo = System.currentTimeMillis();
		// With no buffer the reported progress is 0.
		if (this.memoryBuffer == null) {
			return 0;
		}
		return this.progress;
	}

	/**
	 * Estimates time left from the average rate so far: started 20 s ago with progress 0.25, the
	 * rate is 0.0125 per second and 0.75 / 0.0125 gives 60 seconds.
	 */
	public synchronized Integer getDownloadSecondsRemaining() {
		if (this.downloadStarted == Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		double timeelapsed = (System.currentTimeMillis() - this.downloadStarted) / 1000.0d;
		Double downloadtimeremaining = ((1.0d - this.progress) / (this.progress / timeelapsed));
		lastSpokenTo = System.currentTimeMillis();
		if (this.memoryBuffer == null) {
			return Integer.MAX_VALUE;
		}
		// Double.intValue clamps an infinite estimate to Integer.MAX_VALUE and turns NaN into 0,
		// so progress 0 after some elapsed time yields Integer.MAX_VALUE and progress 0 with no
		// elapsed time yields 0.
		return downloadtimeremaining.intValue();
	}

	public Object[] getErrors() {
		lastSpokenTo = System.currentTimeMillis();
		LOG.error("getErrors NOT IMPLEMENTED");
		return null;
	}
	public Baudrates getFactoryDefaultConnectionSpeed() throws InstrCommException {
		return Baudrates.BAUD_DEFAULT;
	}

	public String getFirmwareString() {
		return null;
	}

	public FirmwareVersion getFirmwareVersion() {
		return this.firmwareVersion;
	}

	public String getFrontEndCard(int moduleAddress) throws InstrCommNullReturnException {
		return null;
	}

	public Integer getHighRateSamplingFrequency() {
		LOG.error("getHighRateSamplingFrequency NOT IMPLEMENTED");
		lastSpokenTo = System.currentTimeMillis();
		return 4;
	}

	public Integer[] getInstrumentAttachedModules() throws InstrCapabilityUnsupportedException {
		return null;
	}

	public char[] getInstrumentChannelAddresses() {
		return null;
	}

	public Object[] getInstrumentChannels() {
		LOG.debug("getInstrumentChannels(): ");
		for (String channel : channels) {
			LOG.debug(channel);
		}
		// Logs every channel at debug level and returns a copy of the channel keys.
		return this.channels.clone();
	}

	public String getInstrumentIDString() throws InstrCommException {
		LOG.error("getInstrumentIDString() NOT IMPLEMENTED");
		return "";
	}

	public String getInstrumentName() {
		// Joins model and serial with a space, so an MLM instance shows its randomised serial
		// here.
		return this.model + " " + this.serialID.toString();
	}

	public Integer getInstrumentSampleConversionDelay() {
		return 200;
	}

	public Integer getInstrumentSampleLatency() {
		return this.instrumentsamplelatency;
	}

	/**
	 * The state is turned into its hex code and mapped back through RBRInstrumentState.hexToState,
	 * so the result is whatever state that code maps to.
	 */
	public synchronized RBRInstrumentState getInstrumentState() throws InstrCommException {
		short hexvalue = getInstrumentStateValue();

		return RBRInstrumentState.hexToState(hexvalue);
	}

	public synchronized String getInstrumentStateString() throws InstrCommException {
		return getInstrumentState().getMessage();
	}

	public synchronized Short getInstrumentStateValue() {
		return state.getHexValue();
	}

	public long getLastHeardFrom() {
		return this.lastSpokenTo;
	}

	public long getLastSpokenTo() {
		return lastSpokenTo;
	}

	public synchronized long getLoggingEndTime() {
		return loggingEndTime;
	}

	public synchronized Integer getLoggingSamplingPeriod() {
		return loggingSamplingPeriod;
	}

	public synchronized long getLoggingStartTime() {

		return loggingStartTime;
	}

	public Integer getMemoryCapacity() {
		// Capacity excludes the header; a memory size of 1000 with an 8-byte header gives 992.
		return this.memorysize - this.memoryheaderlength;
	}

	public synchronized Integer getMemoryFree() {
		// Free memory is capacity minus the bytes written after the header.
		return getMemoryCapacity() - getMemoryUsed();
	}

	public Integer getMemoryHeaderLength() {
		return this.memoryheaderlength;
	}

	public synchronized Integer getMemorySamplesStored() {
		lastSpokenTo = System.currentTimeMillis();
		// Counts bytes past the header, then divides by 3 bytes per sample and by the channel
		// count; with an 8-byte header, 44 bytes in the buffer and 2 channels, 36 / 3 / 2 gives 6.
		// Integer division drops partial samples.
		return (((this.memoryBuffer.size() - this.memoryheaderlength) / 3) / getInstrumentChannels().length);
	}

	public String getMemoryType() {
		return memorytype;
	}

	public Integer getMemoryUsed() {
		lastSpokenTo = System.currentTimeMillis();
		// setMemory leaves only the header, so this returns 0 right after logging is enabled.
		return this.memoryBuffer.size() - getMemoryHeaderLength();
	}

	public String getMetaTable() {
		return null;
	}

	public String getMetaTable(String channel) throws InstrCommException {
		return null;
	}

	public String getMetaTableRetrievalStatus() {
		return null;
	}

	public String getMetaTableStatus() {
		return null;
	}

	public Integer getMinimumIntegerSamplingPeriod() {
		return this.minimumIntegerSamplingPeriod;
	}

	public Double getMinimumWinVersionRequired() {
		return null;
	}

	public String getModel() {
		LOG.warn("Model is : " + model);
		return this.model;
	}

	public Integer getModemActiveLevel() {
		return null;
	}

	public Integer getModemBackPorch() {
		return null;
	}

	public Integer getModemFrontPorch() {
		return null;
	}

	public long getMostRecentCalibrationTime() {
		// Index 0 is the newest episode and its element 0 is the Long timestamp; an empty history
		// throws ArrayIndexOutOfBoundsException.
		Object[] episode = (Object[]) this.calibrationHistory[0];
		return (Long) episode[0];
	}

	public Integer getNumberOfInstrumentChannels() {
		this.lastSpokenTo = System.currentTimeMillis();
		return this.channels.length;
	}

	public synchronized Object[] getSampleAllChannels() {
		lastSpokenTo = System.currentTimeMillis();
		// Slot 0 holds the time as decimal text and slots 1 to numberOfChannels hold one value per
		// channel.
		Object[] tmp = new Object[1 + numberOfChannels];
		tmp[0] = Long.toString(getTime());
		if (isEngineeringUnitsOutputEnabled()) {
			for (int n = 0; n < numberOfChannels; n++) {
				// Engineering units give a sine between -1 and 1 whose period grows with the
				// channel index: the divisor 4000 * (n + 1) ms gives about 25 seconds for channel
				// 0 and 50 seconds for channel 1.
				tmp[n + 1] = Math.sin((double) System.currentTimeMillis() / (4000 * (n + 1)));
			}
		}

		else {
			for (int n = 0; n < numberOfChannels; n++) {
				// Temperature and dissolved-oxygen temperature channels share one counter, so a
				// reading with both advances that ramp twice.
				if (channels[n].equalsIgnoreCase(ChannelKeyEnum.TEMPERATURE.getKey())
						|| channels[n].equalsIgnoreCase(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
					fakeDataValueFetchTemperature = changeTemperatureValue(fakeDataValueFetchTemperature.intValue(),
							increaseTemperatureValueFetch);
					// The ramp value is shifted up by two bytes; 111 becomes 111 * 65536 =
					// 7274496.
					tmp[n + 1] = (fakeDataValueFetchTemperature * 256 * 256);
				} // temperature ramps between the lowest and highest temperature values
				else if (channels[n].equalsIgnoreCase(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					fakeDataValueFetchRinkoDO = changeRinkoDOValue(fakeDataValueFetchRinkoDO.intValue(), increaseRinkoDOValueFetch);
					tmp[n + 1] = (fakeDataValueFetchRinkoDO * 256 * 256);
				} // RinkoDO ramps between the lowest and highest RinkoDO values
				else { // All other Channel values
					// Oscillates within 100 of 983040, so the values lie between 982940 and
					// 983140, with a faster period than the engineering-unit sine.
					tmp[n + 1] = ((int) (100 * Math.sin((double) System.currentTimeMillis() / (400 * (n + 1))))) + 983040; // 256*256*15
				}
			}
		}
		// Caches the reading and its time for the live-reading fields.
		this.lastLiveReadingTimeStamp = System.currentTimeMillis();
		this.lastLiveReading = tmp;
		return tmp;
	}

	public String getSerialID() {
		return this.serialID;
	}

	public final FixedLengthFIFO<Object[]> getStreamingBatteryVoltageBuffer() {
		LOG.error("not implemented");
		return null;
	}

	public final Integer getStreamingBaud() {
		lastSpokenTo = System.currentTimeMillis();
		return this.streamingconnectionspeed;
	}

	public final FixedLengthFIFO<Object[]> getStreamingBuffer() {
		LOG.error("not implemented");
		return null;
	}

	public final FixedLengthFIFO<Object[]> getStreamingWaveBurstBuffer() {
		LOG.error("not implemented");
		return null;
	}

	public Integer getThresholdingChannel() {
		lastSpokenTo = System.currentTimeMillis();
		return this.thresholdingchannelindex;
	}

	public Long getThresholdingHysteresisDurationInSamples() {
		lastSpokenTo = System.currentTimeMillis();
		return thresholdinghysteresisdurationinsamples;
	}

	public Long getThresholdingSamplingPeriod() {
		return this.thresholdingsamplingperiod;
	}

	public Double[] getThresholdingValidRange(Integer channelndx) throws InstrCapabilityUnsupportedException {
		// Checked before the coefficients are read, so an uncalibrated instance fails with the
		// capability exception.
		if (iscalibrated == false) {
			throw new InstrCapabilityUnsupportedException("Instrument not calibrated, cannot calculate threshold limits.");
		}
		double[] calCoeffs = null;
		ICalibration[] calibration = null;
		try {
			calibration = getCalibrationCoefficients();
		} catch (InstrNotCalibratedException e) {
			e.printStackTrace();
		}
		// Uses the coefficients of the newest episode for the requested channel; at least four
		// coefficients are read below.
		calCoeffs = calibration[channelndx].getCoefficients();

		double highValue;
		double lowValue;
		// For temperature the upper limit is fixed at 100.0 and the lower one comes from
		// evaluating the cubic at a logarithm of the constant x, then taking the reciprocal and
		// subtracting 273.15.
		if (channels[channelndx].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			highValue = 100.0;
			double x = 0.9999998807907033;
			x = Math.log((1 / x) - 1);
			lowValue = calCoeffs[0] + (calCoeffs[1] * x) + (calCoeffs[2] * x * x) + (calCoeffs[3] * x * x * x);
			lowValue = 1 / lowValue;
			lowValue -= 273.1500;
		}

		else {
			String thresCh = channels[channelndx];
			// Other channels take their polarity limit from ChannelMap, scale it by 0x0FFFFFF and
			// evaluate the cubic there for the upper value; the lower value is coefficient 0, the
			// cubic at x equal to 0.
			ChannelType.Polarity pol = ChannelMap.getInstance().get(thresCh).getPolarity();
			double hlimit = pol.getLimit();
			double x = hlimit / 0x0FFFFFF;
			highValue = calCoeffs[0] + (calCoeffs[1] * x) + (calCoeffs[2] * x * x) + (calCoeffs[3] * x * x * x);
			lowValue = calCoeffs[0];
		}
		// Multiplying by 100, taking the ceiling and dividing again rounds up to two decimals:
		// 2.001 becomes 2.01 and -3.14159 becomes -3.14.
		highValue *= 100;
		highValue = Math.ceil(highValue);
		highValue /= 100;
		lowValue *= 100;
		lowValue = Math.ceil(lowValue);
		lowValue /= 100;
		return new Double[] { lowValue, highValue };
	}

	public Double getThresholdingValue() throws InstrCapabilityUnsupportedException {
		lastSpokenTo = System.currentTimeMillis();
		return this.thresholdingvalue;
	}

	public boolean getThresholdingWhenGreaterThan() throws InstrCapabilityUnsupportedException {
		return this.thresholdingwhengreaterthan;
	}

	/**
	 * Returns the current wall-clock time and records it as the last contact.
	 */
	public synchronized long getTime() {
		this.lastSpokenTo = System.currentTimeMillis();
		return this.lastSpokenTo;
	}

	public int getTimeTillSleep() {
		return this.timeTillSleep;
	}

	public boolean getWakeupFirst() {
		LOG.error("getWakeupFirst() NOT IMPLEMENTED");
		return false;
	}

	/**
	 * Validates against the description passed in, not this instance's fields, checking height
	 * against depth first, then sampling frequency, then burst length. Comparing an Integer with
	 * an int literal unboxes it, so a missing value throws NullPointerException.
	 */
	public Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription id) throws RBRIllegalArgumentException {
		Double min_freq = null;
		Double max_freq = null;
		Double instrHeight = (Double) id.read(LoggerDescriptionKey.WAVESINSTRUMENTHEIGHT);
		Double meanDepth = (Double) id.read(LoggerDescriptionKey.WAVESINSTRUMENTMEANDEPTH);
		Integer samplerRate = (Integer) id.read(LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY);
		Integer burstLen = (Integer) id.read(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH);
		if (instrHeight > meanDepth) {
			throw new RBRIllegalArgumentException("Instrument height can not be greater then mean depth of water");

		} else if (samplerRate != 1 && samplerRate != 2 && samplerRate != 4) {
			throw new RBRIllegalArgumentException("Wave Sampling frequency can only be 1, 2 or 4Hz");

		} else if (burstLen != 512 && burstLen != 1024 && burstLen != 2048 && burstLen != 4096) {
			throw new RBRIllegalArgumentException("Wave burst length can only be 512, 1024, 2048 or 4096");

		} else {
			// The lowest resolvable frequency is samples per second over samples per burst; 4 Hz
			// with a 512 burst gives 0.0078125 Hz.
			min_freq = ((double) samplerRate / burstLen);
			// The second depth argument is the water above the instrument, mean depth minus
			// instrument height.
			max_freq = Waves.waveFindMaxFreq(meanDepth, meanDepth - instrHeight, burstLen, samplerRate);

		}

		return new Double[] { min_freq, max_freq };
	}

	public Double getWavesInstrumentHeight() throws InstrCapabilityUnsupportedException {
		// Each waves getter fills a missing value with a default through its setter before
		// returning it: height 1.00, frequency 4, burst length 512 and period 1800.
		if (wavesinstrumentheight == null) {
			this.setWavesInstrumentHeight(1.00);
		}
		return this.wavesinstrumentheight;
	}

	public Integer getWavesTideAndWaveSamplingFrequency() throws InstrCapabilityUnsupportedException {
		if (wavestidewavesamplingfrequency == null) {
			this.setWavesTideWaveSamplingFrequency(4);
		}
		return this.wavestidewavesamplingfrequency;
	}

	public Integer getWavesWaveBurstLength() throws InstrCapabilityUnsupportedException {
		if (waveswaveburstlength == null) {
			this.setWavesWaveBurstLength(512);
		}
		return this.waveswaveburstlength;
	}

	public Integer getWavesWaveSamplingPeriod() throws InstrCapabilityUnsupportedException {
		if (waveswavesamplingperiod == null) {
			this.setWavesWaveSamplingPeriod(1800);
		}
		return this.waveswavesamplingperiod;
	}

	public boolean has6HzProfiling() {
		lastSpokenTo = System.currentTimeMillis();
		return this.has6hzprofiling;
	}

	public boolean hasAutoranging() {
		return hasautoranging;
	}

	public boolean hasAveraging() {
		lastSpokenTo = System.currentTimeMillis();
		return this.hasaveraging;
	}

	public final synchronized boolean hasBatteryVoltage() {
		return this.hasBatteryVoltage;
	}

	public boolean hasBatteryVoltageDuringRealtime() {
		lastSpokenTo = System.currentTimeMillis();
		return this.hasbatteryvoltageduringrealtime;
	}

	public boolean hasChannelExtendedDataRange(Integer channel) {
		return false;
	}

	public boolean hasChannelRangeSwitching(Integer channel) {
		return false;
	}

	public boolean hasCondCorrCoefficients() throws InstrCommException {
		return false;
	}

	public boolean hasEngineeringUnitsOutput() {
		lastSpokenTo = System.currentTimeMillis();
		return this.hasengineeringunits;
	}

	public boolean hasExternalPowerConnector() {
		return this.hasexternalpower;
	}

	public boolean hasHighRateSamplingFrequency() {
		LOG.error("hasHighRateSamplingFrequency NOT IMPLEMENTED");
		return false;
	}

	public boolean hasInhibitDataStorage() {
		lastSpokenTo = System.currentTimeMillis();
		return this.hasinhibitdatastorage;
	}

	public boolean hasMetaTableActionCompleted() {
		return false;
	}

	public boolean hasMetaTableRetrievalCompleted() {
		return false;
	}

	public boolean hasMinimumWinVersionRequired() {
		return false;
	}

	public boolean hasSamplingLED() {
		lastSpokenTo = System.currentTimeMillis();
		return this.hassamplingled;
	}

	public boolean hasSerialDuringRealtime() {
		lastSpokenTo = System.currentTimeMillis();
		return this.hasserialduringrealtime;
	}

	public boolean hasStreaming() {
		lastSpokenTo = System.currentTimeMillis();
		return hasstreaming;
	}

	public boolean hasThresholding() {
		lastSpokenTo = System.currentTimeMillis();
		return hasthresholding;
	}

	public boolean hasThresholdingHysteresis() {
		lastSpokenTo = System.currentTimeMillis();
		return hasthresholdinghysteresis;
	}

	public boolean hasWaves() {
		lastSpokenTo = System.currentTimeMillis();
		return haswaves;
	}

	public void initialise() {
		try {
			// Communication errors while reporting the instrument are printed and not passed to
			// the caller.
			this.serverLoggerModel.instrumentFound();
		} catch (InstrCommException e) {
			e.printStackTrace();
		}
	}

	public boolean is6HzProfilingEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return this.is6hzprofilingenabled;
	}

	public boolean isAutoRunEnabled() {
		LOG.error("not implemented");
		return false;
	}

	public boolean isAveragingEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return this.isaveragingenabled;
	}

	public boolean isBatteryVoltageDuringRealtimeEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return this.isbatteryvoltageduringrealtimeenabled;
	}

	public boolean isBinaryOutputStreamingEnabled() {
		LOG.error("not implemented");
		return false;
	}

	public boolean isCalibrated() {
		return this.iscalibrated;
	}

	public boolean[] isCalibrationRequired() throws InstrCommException {
		// Computed once and cached until setCalibrationCoefficients clears it; channels whose key
		// matches no ChannelKeyEnum stay false.
		if (isCalibrationRequired == null) {
			isCalibrationRequired = new boolean[channels.length];
			for (int i = 0; i < isCalibrationRequired.length; i++) {
				for (ChannelKeyEnum channel : ChannelKeyEnum.values()) {
					if (channels[i].equals(channel.getKey())) {
						isCalibrationRequired[i] = false;
						// An interval of 0 means the channel is never checked and stays false.
						if (channel.getCalibrationInterval().intValue() == 0) {
							continue;
						}
						Integer interval = channel.getCalibrationInterval();
						// Walks the history from newest to oldest and stops at the first episode
						// that TimeUtils reports as expired; if none is expired the channel stays
						// false.
						for (Object element : calibrationHistory) {
							Object[] episode = (Object[]) element;
							long episodeDateTime = (Long) episode[0];
							if (TimeUtils.isCalibrationExpired(episodeDateTime, interval)) {
								ICalibration calCoeffs = (ICalibration) episode[i + 1];
								ICalibration current = null;
								try {
									current = getCalibrationCoefficients()[i];
								} catch (InstrNotCalibratedException e) {
									LOG.error(e.getMessage());
								}
								// compare the current coefficients and the
								// episode coefficients
								// as they may be different

								if (!Arrays.equals(calCoeffs.getCoefficients(), current.getCoefficients())) {
									isCalibrationRequired[i] = false;
									break;
								} else {

									LOG.info(channel.getCalibrationName() + " requires recalibration");
									isCalibrationRequired[i] = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		// Returns a copy so callers cannot alter the cached flags.
		return isCalibrationRequired.clone();
	}

	public boolean isCapableAveraging() {
		return false;
	}

	public boolean isCapableDiagnosticTests() {
		return false;
	}

	public boolean isCapableEngUnits() {
		return false;
	}

	public boolean isCapableExtPower() {
		return false;
	}

	public boolean isCapableFrontEndComms() {
		return false;
	}

	public boolean isCapableHFsampling() {
		return false;
	}

	public boolean isCapableHysteresis() {
		return false;
	}

	public boolean isCapableModemCtr() {
		return false;
	}

	public boolean isCapableProfiling() {
		return false;
	}

	public boolean isCapableRealtime() {
		return false;
	}

	public boolean isCapableThresholding() {
		return false;
	}

	public boolean isCapableWaves() {
		return false;
	}

	public boolean isConnected() {
		lastSpokenTo = System.currentTimeMillis();
		// Stamps the contact time and reports connected regardless of the isConnected field.
		return true;
	}

	public boolean isConnectedViaNetwork() {
		return false;
	}

	public boolean isCurrentlyStreaming() {
		return false;
	}

	public boolean isDeveloperVersion() {
		return false;
	}

	public boolean isEngineeringUnitsOutputEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return this.isengineergingunitsenabled;
	}

	public boolean isFactoryMode() {
		return false;
	}

	public boolean isFinishedFrontEndInterrogation() {
		return false;
	}

	public boolean isInhibitDataStorageEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return this.isinhibitdatastorageenabled;
	}

	public boolean isKeptAwake() {
		return this.isKeptAwake;
	}

	public synchronized boolean isLoggingEnabled() throws InstrCommException {
		// Derived from the simulated state, so it follows setLoggingEnabled.
		return getInstrumentState().isLogging();
	}

	public boolean isMicroSalinometer() {
		return false;
	}

	public boolean isPingingEnabled() {
		return true;
	}

	public boolean isPowerAlwaysOnEnabled() {
		LOG.error("not implemented");
		return false;
	}
	
	public boolean isPowerAlwaysOnRequired(Integer samplingPeriod, Integer latency, Object[] channels) {
		// True only when the minimum period is at most the requested period and that period is
		// below the power-cycling minimum; with minimums 1 and 10, a period of 5 gives true while
		// 10 or 0 give false. Latency and channels are not consulted.
		if (samplingPeriod < this.minimumIntegerSamplingPeriodWithPowerCycling && samplingPeriod >= this.minimumIntegerSamplingPeriod) {
			return true;
		} else {
			return false;
		}
	}	


	public boolean isPublic() {
		return this.isPublic;
	}

	public boolean isSamplingLEDEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return this.issamplingledenabled;
	}

	public boolean isSerialDuringRealtimeEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return this.isserialduringrealtimeenabled;
	}

	public boolean isStreaming() {
		return this.isstreamingenabled;
	}

	public boolean isSupported() {
		// Supported unless the firmware is older than Version.MIN_SUPPORTED_FIRMWARE_VERSION; an
		// equal version counts as supported.
		return !this.firmwareVersion.isOlderThan(Version.MIN_SUPPORTED_FIRMWARE_VERSION);
	}

	public boolean isThresholdingEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return isthresholdingenabled;
	}

	public boolean isThresholdingHysteresisEnabled() {
		lastSpokenTo = System.currentTimeMillis();
		return isthresholdinghysteresisenabled;
	}

	public boolean isWavesEnabled() {
		LOG.error("isWavesEnabled() NOT IMPLEMENTED");
		return this.iswavesenabled;
	}

	public void ms310FillFlush(boolean enable) throws InstrCommException {

	}

	public void ms310StandardChamber(boolean standardChamber) throws InstrCommException {

	}

	public void readModemConfigurationTable() throws InstrCommException {

	}

	public void readStreamingData() {
		LOG.error("readStreamingData Not implemented...");
	}

	public void resetStartCharacteristics() {

	}

	public Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException {
		return null;
	}

	public void set6HzProfilingEnabled(boolean ON_OFF) {
		lastSpokenTo = System.currentTimeMillis();
		this.is6hzprofilingenabled = ON_OFF;
	}

	public void setAutomaticPowerOnEnabled(boolean enable) {
		LOG.error("not implemented");
	}

	public final void setAutoRangingFixedgain(int channel, int value) {
		// The value is passed through to the AutoRangingInfo entry for that channel index.
		autoranginginfo[channel].setNumericFixedGain(value);
	}

	public final void setAutoRangingGainSwitchingMode(int channel, int value) {
		// The integer is used as an enum ordinal: 0 picks the first constant, and a value outside
		// the constants throws ArrayIndexOutOfBoundsException.
		AutoRangingInfo.GainSwitchingMode[] modes = AutoRangingInfo.GainSwitchingMode.values();
		autoranginginfo[channel].setGainSwitchingMode(modes[value]);
	}

	public final void setAutoRangingSensorType(int channel, int value) {
		AutoRangingInfo.SensorType[] types = AutoRangingInfo.SensorType.values();
		autoranginginfo[channel].setSensorType(types[value]);
	}

	public void setAutoRun(boolean ON_OFF) {

	}

	public void setAveragingEnabled(boolean enable) {
		lastSpokenTo = System.currentTimeMillis();
		isaveragingenabled = enable;
	}

	public void setAveragingDurationInSeconds(long duration) {
		lastSpokenTo = System.currentTimeMillis();
		this.averagingdurationinseconds = duration;
	}

	public void setBatteryVoltageDuringRealtimeEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException {

	}

	public void setCalibrationCoefficients(ICalibration[] cals) {
		lastSpokenTo = System.currentTimeMillis();
		// Builds a new episode with the current time at index 0 and a fresh calibration object per
		// channel after it.
		Object[] newHistoryEntry = new Object[cals.length + 1];
		newHistoryEntry[0] = lastSpokenTo;
		for (int n = 0; n < cals.length; n++) {
			LOG.info("Calibration: " + cals[n]);
			calibrations = cals.clone();
			double[] coefficients = cals[n].getCoefficients();
			// Exactly four coefficients make a GenericCalibration and any other count makes a
			// RinkoDisolvedOxygenCalibration, unlike the constructor, which needs more than four
			// for that type.
			if (coefficients.length == 4) {
				newHistoryEntry[n + 1] = (ICalibration) new GenericCalibration(coefficients);
			} else {
				newHistoryEntry[n + 1] = (ICalibration) new RinkoDisolvedOxygenCalibration(coefficients);
			}
		}
		// store calibration coefficients in calibration history
		Object[] tempHistory = new Object[calibrationHistory.length + 1];
		for (int i = 1; i <= calibrationHistory.length; i++) {
			tempHistory[i] = calibrationHistory[i - 1];
		}
		tempHistory[0] = newHistoryEntry;
		calibrationHistory = tempHistory;
		// invalidate internal Calibration required check as it needs to be
		// reinterrogated
		isCalibrationRequired = null;
	}

	public void setCapableAveraging(boolean set) {

	}

	public void setCapableDiagnosticTests(boolean set) {

	}

	public void setCapableEngUnits(boolean set) {

	}

	public void setCapableExtPower(boolean set) {

	}

	public void setCapableFrontEndComms(boolean set) {

	}

	public void setCapableHFsampling(boolean set) {

	}

	public void setCapableHysteresis(boolean set) {

	}

	public void setCapableModemCtr(boolean set) {

	}

	public void setCapableProfiling(boolean set) {

	}

	public void setCapableRealtime(boolean set) {

	}

	public void setCapableThresholding(boolean set) {

	}

	public void setCapableWaves(boolean set) {

	}

	public void setCondCorrCoefficients(Double[] coeffs) {

	}

	public void setConnectionSpeed(Integer baud) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException {

	}

	public void setEngineeringUnitsOutputEnabled(boolean ON_OFF) {
		this.isengineergingunitsenabled = ON_OFF;
		this.lastSpokenTo = System.currentTimeMillis();
	}

	public void setFactoryDefaultConnectionSpeed(Integer Baud) throws RBRIllegalArgumentException, InstrCommException {

	}

	public void setFSMOKToPing(boolean enablePing) {

	}

	public void setHighRateSamplingFrequency(Integer Freq) {
		LOG.error("setHighRateSamplingFrequency NOT IMPLEMENTED");
		lastSpokenTo = System.currentTimeMillis();
	}

	public void setInhibitDataStorageEnabled(boolean ON_OFF) {
		lastSpokenTo = System.currentTimeMillis();
		this.isinhibitdatastorageenabled = ON_OFF;
	}

	public void setInstrumentTempBaudRate(Integer newTempBaudRate) {
		LOG.error("setInstrumentTempBaudRate NOT IMPLEMENTED");
	}

	public synchronized void setLoggingEnabled(boolean enabled) {
		// Enabling replaces memory with a fresh header, discarding earlier samples, and moves to
		// not-yet-logging; disabling keeps the memory and only changes the state.
		if (enabled) {
			setMemory();
			state = RBRInstrumentState.STATE_NOT_YET_LOGGING;
		} else {
			state = RBRInstrumentState.STATE_NOT_ENABLED;
			LOG.info("Instrument stopped");
		}

	}

	public synchronized void setLoggingEndTime(long endtime) {
		lastSpokenTo = System.currentTimeMillis();
		loggingEndTime = endtime;
		LOG.debug("set logging end time to " + endtime);
	}

	public synchronized void setLoggingSamplingPeriod(Integer period) {
		lastSpokenTo = System.currentTimeMillis();
		loggingSamplingPeriod = period;
		LOG.debug("set logging sampling period to " + period);
	}

	public synchronized void setLoggingStartTime(long starttime) {
		lastSpokenTo = System.currentTimeMillis();
		loggingStartTime = starttime;
		LOG.debug("set logging start time to " + starttime);
	}

	/**
	 * Resets the memory buffer to a header of zero bytes.
	 */
	private void setMemory() {
		// Assigns a new list rather than clearing the old one, so code still holding the previous
		// list keeps its contents.
		this.memoryBuffer = new ArrayList<Byte>();
		for (int i = 0; i < memoryheaderlength; i++) {
			memoryBuffer.add((byte) 0);
		}
	}

	public synchronized void setMemoryClear() {
		lastSpokenTo = System.currentTimeMillis();
		LOG.error("setMemoryClear NOT IMPLEMENTED");
	}

	public String setMetaTable(String table, String channel) throws InstrCommException {
		return null;
	}

	public void setMinimulIntegerSamplingPeriod(Integer minimumIntegerSamplingPeriod) {
		// Together with the next setter, this supplies the two bounds that isPowerAlwaysOnRequired
		// compares.
		this.minimumIntegerSamplingPeriod = minimumIntegerSamplingPeriod;
	}
	
	public void setMinimulIntegerSamplingPeriodWithPowerCycling(Integer minimumIntegerSamplingPeriod) {
		this.minimumIntegerSamplingPeriodWithPowerCycling = minimumIntegerSamplingPeriod;
	}	

	public void setNewStartCharacteristics() {

	}

	public void setPowerAlwaysOnEnabled(boolean enable) {
		LOG.error("not implemented");
	}

	public void setSamplingLEDEnabled(boolean ON_OFF) {
		lastSpokenTo = System.currentTimeMillis();
		this.issamplingledenabled = ON_OFF;
	}

	public void setSerialDuringRealtimeEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException {

	}

	public void setStreamingBaud(Integer speed) {
		lastSpokenTo = System.currentTimeMillis();
		this.streamingconnectionspeed = speed;
	}

	public void setStreamingEnabled(boolean enabled) {
		this.isstreamingenabled = enabled;
		this.lastSpokenTo = System.currentTimeMillis();
	}

	public void setThresholdingChannel(Integer channel) {
		lastSpokenTo = System.currentTimeMillis();
		this.thresholdingchannelindex = channel;
	}

	public void setThresholdingEnabled(boolean enable) {
		isthresholdingenabled = enable;
	}

	public void setThresholdingHysteresisDurationInSamples(long value) {
		lastSpokenTo = System.currentTimeMillis();
		thresholdinghysteresisdurationinsamples = value;
	}

	public void setThresholdingHysteresisEnabled(boolean enable) {
		lastSpokenTo = System.currentTimeMillis();
		isthresholdinghysteresisenabled = enable;
	}

	public void setThresholdingSamplingPeriod(long period) {
		lastSpokenTo = System.currentTimeMillis();
		this.thresholdingsamplingperiod = period;
	}

	public void setThresholdingValue(Double value) throws InstrCapabilityUnsupportedException, InstrNotCalibratedException, InstrCommException {
		lastSpokenTo = System.currentTimeMillis();
		this.thresholdingvalue = value;
	}

	public void setThresholdingWhenGreaterThan(boolean greaterthan) throws InstrCapabilityUnsupportedException, InstrCommException {
		this.thresholdingwhengreaterthan = greaterthan;
	}

	public synchronized void setTime(long now, boolean utc) {
		lastSpokenTo = System.currentTimeMillis();
		LOG.error("setTime NOT IMPLEMENTED");
	}

	public void setWakeupFirst(boolean wakeupfirst_) {
		LOG.error("setWakeupFirst() NOT IMPLEMENTED");

	}

	public void setWavesEnabled(boolean enable) {
		LOG.error("setWavesEnabled() NOT IMPLEMENTED");
	}

	public void setWavesInstrumentHeight(Double height) throws InstrCapabilityUnsupportedException {
		// The waves setters store any value without range checks; only
		// getWavesEstimatedBandwidthFrequencies validates, and it reads its values from a
		// description.
		this.wavesinstrumentheight = height;

	}

	public void setWavesTideWaveSamplingFrequency(Integer tideWaveSamplFreq) throws InstrCapabilityUnsupportedException {
		this.wavestidewavesamplingfrequency = tideWaveSamplFreq;

	}

	public void setWavesWaveBurstLength(Integer wbLength) throws InstrCapabilityUnsupportedException {
		this.waveswaveburstlength = wbLength;

	}

	public void setWavesWaveSamplingPeriod(Integer wavesSamplingPeriod) throws InstrCapabilityUnsupportedException {
		this.waveswavesamplingperiod = wavesSamplingPeriod;

	}

	public final void shutdown() {
		LOG.warn("Instrument shutdown");
		// Tells the server model the instrument is gone; the local fields are left as they are.
		this.serverLoggerModel.instrumentLost();
	}

	public void startCalibrationExpiryCheck() {

	}

	public void startDownload(boolean fullspeed) {
		lastSpokenTo = System.currentTimeMillis();
		// Records the start time used by getDownloadSecondsRemaining; fullspeed is not used, and
		// neither progress nor stopDownloading is reset here.
		downloadStarted = System.currentTimeMillis();
		// Each call starts a separate thread running DownloadDelayRunnable with this instance.
		downloaddelaythread = new Thread(new DownloadDelayRunnable(this));
		downloaddelaythread.start();
	}

	public void startDownloadFullMemory(boolean fullspeed) {
		LOG.error("startDownloadFullMemory NOT IMPLEMENTED");
	}

	public void startMetaTableRetrieval(String channel) {

	}

	public void startMetaTableSensorConfiguration(String channel) {

	}

	public void startMetaTableStore(String table, String channel) {

	}

	public synchronized void stopDownload() {
		lastSpokenTo = System.currentTimeMillis();
		stopDownloading = true;
		// Restoring the marker makes getDownloadSecondsRemaining report Integer.MAX_VALUE again.
		downloadStarted = Integer.MAX_VALUE;
	}

	public boolean supportsCondCorr() {
		return false;
	}

	public byte[] transferDownload() {
		if (memoryBuffer == null) {
			// With no buffer a single zero byte is returned instead of an empty array.
			return new byte[1];
		}
		// Copies every byte, the zero header included, then resets progress to 0.0 for the next
		// download.
		byte[] result = new byte[memoryBuffer.size()];
		for (int n = 0; n < memoryBuffer.size(); n++) {
			result[n] = memoryBuffer.get(n);
		}
		this.progress = 0.0d;
		return result;
	}

	public String wakeUp() {
		LOG.error("WakeUp NOT IMPLEMENTED");
		return null;
	}

	public void writeAutorangingInformation() {

	}
}
