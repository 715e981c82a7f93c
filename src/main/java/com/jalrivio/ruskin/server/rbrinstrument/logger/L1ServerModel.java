/*
 * Wraps one connected IRBRLogger for the server: most methods set the local sleep flag to awake,
 * forward the call to the instrument, and convert instrument exceptions into RBRErrorException,
 * RBRWarningException or RBRFatalException. Slow-changing answers are cached in nullable fields
 * that setters refresh after a successful write. A session runs through instrumentFound, which
 * starts the FSMLoggerModel and announces the instrument to the ServerEvent listeners, then
 * initialize, which reads details, schedule, calibration and thresholding, and ends in
 * instrumentLost, which notifies listeners, stops the FSM, disconnects and clears the caches. A
 * comm failure on most reads and writes calls instrumentLost, so one failure ends the whole
 * session. A separate group of methods estimates battery drain, memory fill, minimum sampling
 * period and battery-limited schedules from a LoggerDescription, sharing channel counts kept in
 * the Channels enum.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.events.logger1.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.logger1.ServerEvent;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.AutorangingChannelLatency;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InstrumentInternalSampleProcessingLatency;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * A busy failure is caught first and reported as RBRErrorException with the connection kept. Any
 * other InstrCommException usually calls instrumentLost and becomes RBRFatalException. Unsupported
 * capabilities become errors or warnings, depending on the method.
 */
public class L1ServerModel implements InstrumentServerModel {

    /**
     * Channel types with their per-channel current draw, counted while
     * estimating battery usage
     */
    private enum Channels {
        /**
         * The first constructor argument is the current drawn by one channel of that kind, added
         * to the 5 mA microcontroller base in the estimators. The second is the starting count,
         * which is 0 for every constant.
         */
        TEMP1(1, 0),
        TEMP8(7, 0),
        TEMP16(8, 0),
        TEMP24(8, 0),
        PRES(1, 0),
        COND(4, 0),
        PARO(5, 0),
        FL(15, 0),
        FLUV(30, 0),
        TU(6, 0),
        TRANS(30, 0),
        PH(1, 0),
        DO(1, 0),
        RINKODO(33, 0),
        PAR(1, 0),
        OPTODE(100, 0),
        UNKNOWN(2, 0);

        /**
         * Fixed per-channel current for this kind of channel, read only through getTotalCurrent.
         */
        private int current;
        /**
         * Number of channels of this kind counted by the estimator now running. Enum constants are
         * single shared objects, so the count stays visible to every caller until resetCount runs.
         */
        private int count;

        Channels(int current, int count) {
            this.current = current;
            this.count = count;
        }

        int getCount() {
            return count;
        }

        /**
         * Count times per-channel current: with COND counted twice this gives 2 * 4 = 8, widened
         * to double.
         */
        public double getTotalCurrent() {
            return count * current;
        }

        void incrementCount() {
            count++;
        }

        void resetCount() {
            count = 0;
        }

        /**
         * Used by the temperature grouping to replace many TEMP1 counts with one TEMP8, TEMP16 or
         * TEMP24 entry.
         */
        public void setCount(int count) {
            this.count = count;
        }
    }

    private static final Logger LOG = Logger.getLogger(L1ServerModel.class);

    // Helper variable to access Logger function
    public IRBRLogger instrument;

    /**
     * L1ServerModel Simple Constructor - no automatic connection to an
     * instrument
     */
    public L1ServerModel(IRBRLogger instrument) {

        // Network and factory flags are read from the instrument once here. isConnectedViaNetwork
        // and isFactoryMode later return these copies without asking again.
        this.instrument = instrument;

        // This constructor always records the instrument as kept awake.
        iskeptawake = true;
        isConnectedViaNetwork = instrument.isConnectedViaNetwork();
        isFactoryMode = instrument.isFactoryMode();

        // Only the RBRSimulatedLogger type counts as simulated. The flag decides whether
        // instrumentLost announces the removal and shuts the instrument down.
        if (instrument instanceof RBRSimulatedLogger) {
            issimulated = true;
        } else {
            issimulated = false;
        }

        // Only a supported, non-simulated instrument outside factory mode starts in the
        // initialising state. isSupported() queries the instrument here and caches the answer;
        // initialize clears the flag when it completes.
        if (isFactoryMode) {
            isInitialising = false;
        } else if (issimulated) {
            isInitialising = false;
        } else if (this.isSupported()) {
            isInitialising = true;
        } else {
            isInitialising = false;
        }

        // Save private reference to object so it can be referenced in inner threads
        server = this;
    }

    /**
     * L1ServerModel Advanced Constructor
     * <p/>
     * @param instrument Connected instrument
     * @param keptAwake whether the instrument is always kept awake
     */
    public L1ServerModel(IRBRLogger instrument, boolean keptAwake) {

        // This constructor leaves isInitialising unset. isInitialising() then fills its flag
        // lazily on first use.
        this.instrument = instrument;

        // Takes the kept-awake choice from the caller. Unlike the simpler constructor, this leaves
        // isInitialising null, so isInitialising() computes it on first use.
        iskeptawake = keptAwake;
        isConnectedViaNetwork = instrument.isConnectedViaNetwork();
        isFactoryMode = instrument.isFactoryMode();

        // Same simulated check as the other constructor, so simulation handling does not depend on
        // which constructor built the object.
        if (instrument instanceof RBRSimulatedLogger) {
            issimulated = true;
        } else {
            issimulated = false;
        }

        // Save private reference to object so it can be referenced in inner threads
        server = this;
    }

    /*//////////////////////////////////////////////////////////////////////
     //
     // Private variables
     //
     ////////////////////////////////////////////////////////////////////////*/
    // Reference to this object passed to listeners
    private final L1ServerModel server;
    // New protocol related items
    private Boolean isInitialising;
    /**
     * The Boolean, Integer, Long, String and array fields below act as caches: null means not yet
     * read from the instrument, and instrumentLost sets most of them back to null so a new
     * connection reads them again.
     */
    private Boolean isConnectedViaNetwork;
    /**
     * Set once in the constructor and only reported through isKeptAwake.
     */
    private final boolean iskeptawake;
    private Boolean issimulated;
    private Boolean isFactoryMode;
    private String model;
    private String serialID;
    private FirmwareVersion firmwareVersion;
    private String firmwareString;
    private Boolean developerVersion;
    /**
     * Kept only in this object: instrumentGoneToSleep sets SLEEPING, and instrumentWokenUp sets
     * AWAKE again on the next call that touches the instrument.
     */
    private SleepStatus sleepStatus = SleepStatus.AWAKE;
    // Schedule
    private Long loggingStartTime;
    private Long loggingEndTime;
    private Integer loggingSamplingPeriod;
    // streaming and RS485
    private Boolean capableStreaming;
    private Boolean enabledStreaming;
    /**
     * Set only through setCurrentlyStreaming_internal; isCurrentlyStreaming treats null as false
     * and stores false.
     */
    private Boolean enabledCurrentlyStreaming;
    private Boolean capableSerialDuringStreaming;
    private Boolean capableBatteryVoltageDuringRealtime;
    private Integer factoryDefaultBaud;
    private Integer streamingBaud;
    // Engineering units
    private Boolean capableInhibitDataStorage;
    private Boolean enabledInhibitDataStorage;
    private Boolean capableEngineeringUnitsOutput;
    private Boolean enabledEngineeringUnitsOutput;
    private Boolean capable6HzProfiling;
    private Boolean enabled6HzProfiling;
    // LED
    private Boolean capableSamplingLED;
    private Boolean enabledSamplingLED;
    // Thresholding
    private Boolean capableThresholding;
    private Boolean enabledThresholding;
    private Integer thresholdingChannelIndex;
    // Hysteresis
    private Boolean capableThresholdingHysteresis;
    private Boolean enabledThresholdingHysteresis;
    // Waves
    private Boolean capableWaves;
    // General memory cap + type
    private String memoryType;
    // Calibration values (need calibration status flag for error detection!)
    private Boolean iscalibrated;
    /**
     * Handed out as a clone of the array, so callers cannot replace the cached elements;
     * setCalibrationCoefficients replaces the whole array.
     */
    private ICalibration[] calibrationCoefficients;
    /**
     * Overwritten on every getCalibrationAllEpisode call and cleared by instrumentLost; it is
     * never served from cache.
     */
    private Object[] calibrationCoefficientsHistory;
    // Averaging and memory related items
    private Boolean capableAveraging;
    private Long averagingDurationInSeconds;
    private Boolean enabledAveraging;
    private Long averagingMaxDurationInSeconds;
    private Integer memoryHeaderLength;
    private Integer memoryCapacity;
    // Channels
    private Object[] instrumentChannels;
    /**
     * Raw addresses as chars; getInstrumentChannelAddresses converts each to its numeric code on
     * every call.
     */
    private char[] instrumentChannelAddresses;
    // Timing 
    private Integer instrumentSampleLatency;
    private Integer instrumentSampleConversionDelay;
    // Live reading items
    private final long lastlivereadingtimestamp = System.currentTimeMillis();
    private Object[] lastlivereading = null;
    /**
     * Lifetime in ms of a cached live reading: getCachedSampleAllChannels asks the instrument
     * again once this much time has passed.
     */
    private final long livereadinglifetime = 1000; // ms
    // sampling period
    protected Integer minimumIntegerSamplingPeriod = null;
    // sampling period with power cycling
    protected Integer minimumIntegerSamplingPeriodWithPowerCycling = null;
    // Subsecond sampling period items
    protected Double[] availableSubSecondSamplingRates = null;
    // Finite state machine
    private FSMLoggerModel fsm;
    // Conductivity correction
    private Double[] condcorrcoefficients;
    // Power budget used by the battery estimations
    Double availablePower = 3.6E06;
    /**
     * Cached answer of isSupported, which both the constructor and initialize rely on to skip the
     * detailed reads for unsupported firmware.
     */
    private Boolean isSupported;
    private Boolean isMicroSalinometer;

    /**
     * @return true
     */
    public boolean advertiseOnlyOnLocalHost() {
        // Always true, whatever the instrument or mode.
        return true;
    }

    /**
     *
     * L1ServerModel Controller - deals with buffers on streaming loggers
     *
     *
     */
    public void clearStreamingBuffer() {
        // Passes straight to the instrument; no cached field here depends on the buffer contents.
        instrument.clearStreamingBuffer();
    }

    /**
     *
     * L1ServerModel Public Methods and Layer API - Master
     *
     *
     */
    public final void configIDString() throws InstrCommException, RBRIllegalArgumentException {
        // linked to ideal of instrumentIDString associated to model and
        // serialID task
        String newIdString = "RBR " + model + " %f " + serialID;
        LOG.info("MASTER: Write new Instrument ID String: " + newIdString);

        // The string is built from the model and serialID fields directly rather than their
        // getters, so both should have been read first; a null field is concatenated as the text
        // null. With model X and serial 12345 the string is RBR X %f 12345.
        instrument.configInstrumentIDString(newIdString);

    }

    /**
     * Writes the instrument ID string
     *
     * @param idString
     * @throws RBRErrorException
     *             with functional description of error
     */
    public void configInstrumentIDString(String idString)
            throws RBRErrorException {
        try {
            // Both failure kinds become RBRErrorException carrying only the message. The
            // connection is left open, even on a comm failure.
            instrument.configInstrumentIDString(idString);
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());

        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Create a map certain details about an instrument
     *
     * @return
     */
    private HashMap<String, Object> createInstrumentMap() {
        // Define
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Record
        map.put("serviceName", getServiceName());
        // Every value comes from a getter, so building the map queries the instrument for any item
        // not yet cached and fills those caches. serviceName alone triggers the model and serial
        // reads.
        LOG.info("serviceName: " + map.get("serviceName"));
        map.put("serialID", getSerialID());
        LOG.info("serialID: " + map.get("serialID"));
        map.put("model", getModel());
        LOG.info("model: " + map.get("model"));
        map.put("firmware", getFirmwareVersion().toString());
        LOG.info("firmware: " + map.get("firmware"));
        map.put("isDeveloperVersion", isDeveloperVersion());
        // The boolean getters return primitives that autobox to Boolean, so equals(true) compares
        // against Boolean.TRUE when forming the log text.
        LOG.info("isDeveloperVersion: " + ((map.get("isDeveloperVersion").equals(true)) ? "true" : "false"));
        map.put("isSupported", isSupported());
        LOG.info("isSupported: " + ((map.get("isSupported").equals(true)) ? "true" : "false"));
        map.put("isSimulated", isSimulated());
        LOG.info("isSimulated: " + ((map.get("isSimulated").equals(true)) ? "true" : "false"));
        map.put("instrumentSleepStatus", this.getInstrumentSleepStatus());
        map.put("isInitialising", isInitialising());
        LOG.info("isInitialising: " + ((map.get("isInitialising").equals(true)) ? "true" : "false"));
        map.put("isFactory", isFactoryMode());
        LOG.info("isFactory: " + ((map.get("isFactory").equals(true)) ? "true" : "false"));

        return map;
    }

    /**
     * Specifies the valve to use standard sample water
     *
     * @throws RBRErrorException
     */
    public void enableMS310StandardSampleValve(boolean standardChamber) throws RBRErrorException {
        // A comm failure becomes RBRErrorException without calling instrumentLost, so the session
        // survives a failed valve command.
        try {
            // The instrument expects the inverted flag
            instrument.enableMS310StandardSampleValve(!standardChamber);
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Instructs a MicroSalinometer to use software control of the pump
     */
    public void enableSoftwarePumpControl(boolean enable) throws RBRErrorException {
        try {
            // Same error mapping as the valve command; the connection is kept on failure.
            instrument.enableSoftwarePumpControl(enable);
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Not implemented
     */
    public final void eraseCalibrationMemory() {
        LOG.warn("eraseCalibrationMemory NOT IMPLEMENTED");
    }

    /**
     * @return the advancedCommsEnabled
     */
    public Integer factoryGetAdvancedCommsLevel() {
        // The factory getters and setters that follow forward straight to the instrument. They
        // neither wake the local sleep flag nor read or fill any cache, so each call reflects the
        // instrument's current answer.
        return instrument.factoryGetAdvancedCommsLevel();
    }

    /**
     * @return the val
     */
    public Integer factoryGetAveragingLevel() {
        return instrument.factoryGetAveragingLevel();
    }

    /**
     * @return the val
     */
    public Integer factoryGetCurrentPicInterrogationAddress() {
        return instrument.factoryGetCurrentPicInterrogationAddress();
    }

    /**
     * @return the val
     */
    public Integer factoryGetEngUnitsLevel() {
        return instrument.factoryGetEngUnitsLevel();
    }

    /**
     * @return the val
     */
    public Integer factoryGetMaxDownloadBaud() {
        return instrument.factoryGetMaxDownloadBaud();
    }

    /**
     * @return the val
     */
    public Integer factoryGetModemCtrLevel() {
        return instrument.factoryGetModemCtrLevel();
    }

    /**
     * @return the val
     */
    public Integer factoryGetRSCommLevel() {
        return instrument.factoryGetRSCommLevel();
    }

    /**
     * @return the val
     */
    public Integer factoryGetStartCharLevel() {
        return instrument.factoryGetStartCharLevel();
    }

    /**
     * @return the val
     */
    public Integer factoryGetThresholdingLevel() {
        return instrument.factoryGetThresholdingLevel();
    }

    /**
     * @return the testingCapability
     */
    public boolean factoryGHasTestingCapability() {
        return instrument.factoryGHasTestingCapability();
    }

    /**
     * @return the hasHysteresis
     */
    public boolean factoryHasHysteresis() {
        return instrument.factoryHasHysteresis();
    }

    /**
     * @return multiDrop
     */
    public boolean factoryHasMultiDrop() {
        return instrument.factoryHasMultiDrop();
    }

    /**
     * @return the hasPuck
     */
    public boolean factoryHasPuck() {
        return instrument.factoryHasPuck();
    }

    /**
     * @return
     */
    public boolean factoryHasUVComms() {
        return instrument.factoryHasUVComms();
    }

    /**
     *
     */
    public void factoryInterrogateFrontEndCards() {
        instrument.factoryInterrogateFrontEndCards();
    }

    /**
     * @return the capableAveraging
     */
    public boolean factoryIsCapableAveraging() {
        return instrument.factoryIsCapableAveraging();
    }

    /**
     * @return the capableBatteryReadout
     */
    public boolean factoryIsCapableBatteryReadout() {
        return instrument.factoryIsCapableBatteryReadout();
    }

    /**
     * @return the capableDiagnosticTests
     */
    public boolean factoryIsCapableDiagnosticTests() {
        return instrument.factoryIsCapableDiagnosticTests();
    }

    /**
     * @return the capableEngUnits
     */
    public boolean factoryIsCapableEngUnits() {
        return instrument.factoryIsCapableEngUnits();
    }

    /**
     * @return the capableExtPower
     */
    public boolean factoryIsCapableExtPower() {
        return instrument.factoryIsCapableExtPower();
    }

    /**
     * @return capableFrontEndComms
     */
    public boolean factoryIsCapableFrontEndComms() {
        return instrument.factoryIsCapableFrontEndComms();
    }

    /**
     * @return the capableHFsampling
     */
    public boolean factoryIsCapableHFsampling() {
        return instrument.factoryIsCapableHFsampling();
    }

    /**
     * @return the capableHysteresis
     */
    public boolean factoryIsCapableHysteresis() {
        return instrument.factoryIsCapableHysteresis();
    }

    /**
     * @return the capableModemCtr
     */
    public boolean factoryIsCapableModemCtr() {
        return instrument.factoryIsCapableModemCtr();
    }

    /**
     * @return capableMultiDropRS485
     */
    public boolean factoryIsCapableMultiDropRS485() {
        return instrument.factoryIsCapableMultiDropRS485();
    }

    /**
     * @return the capableProfiling
     */
    public boolean factoryIsCapableProfiling() {
        return instrument.factoryIsCapableProfiling();
    }

    /**
     * @return the capablePuck
     */
    public boolean factoryIsCapablePuck() {
        return instrument.factoryIsCapablePuck();
    }

    /**
     * @return the capableRealtime
     */
    public boolean factoryIsCapableRealtime() {
        return instrument.factoryIsCapableRealtime();
    }

    /**
     * @return the capableThresholding
     */
    public boolean factoryIsCapableThresholding() {
        return instrument.factoryIsCapableThresholding();
    }

    /**
     * @return the capableWaves
     */
    public boolean factoryIsCapableWaves() {
        return instrument.factoryIsCapableWaves();
    }

    /**
     * @throws RBRErrorException
     */
    public void factoryOpenFrontEndCommsChannel() throws RBRErrorException {
        try {
            // Only InstrCommIOException is caught and converted to RBRErrorException.
            instrument.factoryOpenFrontEndCommsChannel();
        } catch (InstrCommIOException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * MUST be done post setCalibration
     *
     * @param serialID
     *            user written instrument serial number for calibration
     * @throws RBRErrorException
     */
    public void factoryResetCalibrationCoefficients(String serialID) throws RBRErrorException {
        try {
            // Comm and calibration failures are both reported as RBRErrorException without
            // disconnecting.
            instrument.factoryResetCalibrationCoefficients(serialID);
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());

        } catch (InstrCalibrationFailedException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     *
     */
    public void factorySetBasicConfigurationTable(char[] newBasicConfigurationTable) {
        instrument.factorySetBasicConfigurationTable(newBasicConfigurationTable);
    }

    /**
     * @param enableCapability
     *            the capableAveraging to set
     */
    public void factorySetCapableAveraging(boolean enableCapability) {
        instrument.factorySetCapableAveraging(enableCapability);
    }

    /**
     * @param enableCapability
     *            the val to set
     */
    public void factorySetCapableEngUnits(boolean enableCapability) {
        instrument.factorySetCapableEngUnits(enableCapability);
    }

    /**
     * @param enableCapability
     *            the val to set
     */
    public void factorySetCapableExtendedDataRange(boolean enableCapability) {
        instrument.factorySetCapableExtendedDataRange(enableCapability);
    }

    /**
     * @param enableCapability
     *            the val to set
     */
    public void factorySetCapableExtPower(boolean enableCapability) {
        instrument.factorySetCapableExtPower(enableCapability);
    }

    /**
     * @param enableCapability
     *            the capableHFsampling to set
     */
    public void factorySetCapableHFsampling(boolean enableCapability) {
        instrument.factorySetCapableHFsampling(enableCapability);
    }

    /**
     * @param enableCapability
     *            the capableHysteresis to set
     */
    public void factorySetCapableHysteresis(boolean enableCapability) {
        instrument.factorySetCapableHysteresis(enableCapability);
    }

    /**
     * @param enableCapability
     *            the capable to set
     */
    public void factorySetCapableModemCtr(boolean enableCapability) {
        instrument.factorySetCapableModemCtr(enableCapability);
    }

    /**
     * @param enableCapability
     */
    public void factorySetCapableMultiDropRS485(boolean enableCapability) {
        instrument.factorySetCapableMultiDropRS485(enableCapability);
    }

    /**
     * @param enableCapability
     *            the val to set
     */
    public void factorySetCapableProfiling(boolean enableCapability) {
        instrument.factorySetCapableProfiling(enableCapability);
    }

    /**
     * @param enableCapability
     *            the capablePuck to set
     */
    public void factorySetCapablePuck(boolean enableCapability) {
        instrument.factorySetCapablePuck(enableCapability);
    }

    /**
     * @param enableCapability
     *            the val to set
     */
    public void factorySetCapableRealtime(boolean enableCapability) {
        instrument.factorySetCapableRealtime(enableCapability);
    }

    /**
     * @param enableCapability
     *            the capableThresholding to set
     */
    public void factorySetCapableThresholding(boolean enableCapability) {
        instrument.factorySetCapableThresholding(enableCapability);
    }

    /**
     * @param enableCapability
     *            the capableWaves to set
     */
    public void factorySetCapableWaves(boolean enableCapability) {
        instrument.factorySetCapableWaves(enableCapability);
    }

    /**
     * @param enableCapability
     */
    public void factorySetEngineeringUnitsOutputEnabled(boolean enableCapability) throws RBRErrorException {
        // Unlike the non-factory setEngineeringUnitsOutputEnabled, this leaves the
        // enabledEngineeringUnitsOutput cache untouched, so isEngineeringUnitsOutputEnabled may
        // still return the value read earlier.
        try {
            instrument.factorySetEngineeringUnitsOutputEnabled(enableCapability);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param hasGenericSerial
     *            the hasGenericSerial to set
     */
    public void factorySetHasGenericSerial(boolean hasGenericSerial) {
        instrument.factorySetHasGenericSerial(hasGenericSerial);
    }

    /**
     *
     */
    public void factorySetLoggerConversionTime(Integer readingTime) {
        instrument.factorySetLoggerConversionTime(readingTime);

    }

    /**
     *
     */
    public void factorySetLoggerLatency(Integer latency) {
        instrument.factorySetLoggerLatency(latency);

    }

    /**
     *
     */
    public void factorySetLoggerModemBackPorch(Integer modemBackPorch) {
        instrument.factorySetLoggerModemBackPorch(modemBackPorch);

    }

    /**
     *
     */
    public void factorySetLoggerModemFrontPorch(Integer modemFrontPorch) {
        instrument.factorySetLoggerModemFrontPorch(modemFrontPorch);

    }

    /**
     *
     */
    public void factorySetModemDTRLevels(Integer modemActiveLevel, Integer modemInactiveLevel) {

        instrument.factorySetModemDTRLevels(modemActiveLevel, modemInactiveLevel);

    }

    /**
     *
     */
    public void factoryStopInterrogationOfFrontEndCards() {
        instrument.factoryStopInterrogationOfFrontEndCards();
    }

    /**
     * @throws RBRErrorException
     */
    public void factoryWriteAdvancedFeatureConfigTable() throws RBRErrorException {
        // The configuration table writes all map comm and argument failures to RBRErrorException
        // and keep the connection open.
        try {
            instrument.factoryWriteAdvancedFeatureConfigTable();
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());

        }

    }

    /**
     * @throws RBRErrorException
     */
    public void factoryWriteConfigurationTable() throws RBRErrorException {
        try {
            instrument.factoryWriteConfigurationTable();
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());

        }

    }

    /**
     * @throws RBRErrorException
     */
    public void factoryWriteExtendedConfigurationTable() throws RBRErrorException {
        try {
            instrument.factoryWriteExtendedConfigurationTable();
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     *
     */
    public void factoryWriteFactoryModemCtrl() throws RBRErrorException {
        try {
            instrument.factoryWriteFactoryModemCtrl();
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     * @throws RBRErrorException
     */
    public void factoryWriteSuppresstionMask() throws RBRErrorException {
        try {
            instrument.factoryWriteSuppresstionMask();
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     * Fills a chamber with water All existing water will be displaced
     *
     * @param standardChamber
     *            if true will connect the standard chamber, other wise the
     *            electrode
     * @throws RBRErrorException
     */
    public void fillChamber(boolean standardChamber) throws RBRErrorException {
        try {
            // The pump is stopped before the valve moves, then ms310FillFlush(true) starts the
            // fill. A failure at any step skips the remaining steps and surfaces as
            // RBRErrorException.
            instrument.enableMS310PumpMotor(false);
            // The instrument expects the inverted flag
            instrument.enableMS310StandardSampleValve(!standardChamber);
            instrument.ms310FillFlush(true);
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Flushes a chamber with water
     *
     * @param standardChamber
     *            if true will connect the standard chamber, other wise the
     *            electrode
     * @throws RBRErrorException
     */
    public void flushChamber(boolean standardChamber) throws RBRErrorException {
        try {
            // Same order as fillChamber; only the final ms310FillFlush flag differs.
            instrument.enableMS310PumpMotor(false);
            // The instrument expects the inverted flag
            instrument.enableMS310StandardSampleValve(!standardChamber);
            instrument.ms310FillFlush(false);
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Gets the fixed gain for a given channel. Only valid if gain is in Fixed
     * gain mode
     *
     * @param channel
     *            the index of the channel
     * @return The fixed gain as an integer index
     * @throws RBRErrorException
     */
    public final int getAutoRangingFixedgain(int channel) throws RBRErrorException {
        // The three autoranging getters read fresh from the instrument each time. An unsupported
        // capability becomes RBRErrorException.
        instrumentWokenUp();
        try {
            return instrument.getAutoRangingFixedgain(channel);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Retrieves the gain switching mode for a given channel
     *
     * @param channel
     *            the index of the channel in the sensor array
     * @return The mode as an integer index
     * @throws RBRErrorException
     */
    public final int getAutoRangingGainSwitchingMode(int channel) throws RBRErrorException {
        instrumentWokenUp();
        try {
            return instrument.getAutoRangingGainSwitchingMode(channel);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Gets the sensor type for the channel - important for Autoranging gain
     * switching algorithms
     *
     * @param channel
     *            the index of the channel in the sensor array
     * @return The sensor type as an integer index
     * @throws RBRErrorException
     */
    public final int getAutoRangingSensorType(int channel) throws RBRErrorException {
        instrumentWokenUp();
        try {
            return instrument.getAutoRangingSensorType(channel);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * List available sub-second sampling periods
     *
     * @return Double array of available sampling periods
     */
    public final Double[] getAvailableSubSecondSamplingPeriods() {
        // first check cache
        if (availableSubSecondSamplingRates == null) {
            // Read once per session and cached; each call returns a copy of the cached array so
            // callers cannot alter it.
            instrumentWokenUp();
            availableSubSecondSamplingRates = instrument.getAvailableSubSecondSamplingPeriods();
        }
        return availableSubSecondSamplingRates.clone();
    }

    /**
     * @return Averaging period in seconds
     */
    public final Long getAveragingDurationInSeconds() throws RBRFatalException {
        // Cached after the first successful read and updated by setAveragingDurationInSeconds. A
        // comm failure drops the connection through instrumentLost before a fatal error is
        // reported, and the cache stays null.
        if (averagingDurationInSeconds == null) {
            instrumentWokenUp();
            try {
                averagingDurationInSeconds = instrument.getAveragingDurationInSeconds();
            } catch (InstrCommException e) {
                instrumentLost();
                throw new RBRFatalException(e.getMessage());

            }
        }
        return averagingDurationInSeconds;
    }

    /**
     * @return Maximum averaging period in seconds
     */
    public final Long getAveragingMaxDurationInSeconds() throws RBRFatalException {
        // Cached like the averaging duration; no setter in this class changes it.
        if (averagingMaxDurationInSeconds == null) {
            instrumentWokenUp();
            try {
                averagingMaxDurationInSeconds = instrument.getAveragingMaxDurationInSeconds();
            } catch (InstrCommException e) {
                instrumentLost();
                throw new RBRFatalException(e.getMessage());

            }
        }
        return averagingMaxDurationInSeconds;
    }

    /**
     * @return Battery voltage in mV Used for monitoring the instrument's
     *         battery voltage
     *
     *         NOTE: This method does not stop activity on the instrument doing
     *         an instantaneous reading.
     *
     *
     */
    public final Integer getBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException {
        // Busy and other comm failures both call instrumentLost, but busy is reported as an error
        // and the rest as fatal; an unsupported capability is only a warning. The voltage is read
        // fresh on every call.
        instrumentWokenUp();
        try {
            return instrument.getBatteryVoltage();
        } catch (InstrCommBusyException e) {
            instrumentLost();
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRWarningException(e.getMessage());
        }
    }

    /**
     * @return Live reading of object - stored in a cache for a short amount of
     *         time reducing number of calls to instrument to a reasonable
     *         level
     */
    public final Object[] getCachedSampleAllChannels() throws RBRErrorException, RBRFatalException {

        long now = System.currentTimeMillis();

        // A copy of lastlivereading is returned only when one is held and less than
        // livereadinglifetime ms have passed since lastlivereadingtimestamp. For example, 400 ms
        // after the timestamp the cache is used; 1200 ms after it the instrument is asked.
        if (lastlivereading != null && now - lastlivereadingtimestamp < livereadinglifetime) {
            LOG.debug(this.serialID + ": livereading - CACHED");
            return lastlivereading.clone();
        }
        LOG.debug(this.serialID + ": livereading - FRESH FROM LOGGER");
        // Unlike getSampleAllChannels, a comm failure here does not call instrumentLost; it is
        // reported as RBRErrorException.
        try {
            instrumentWokenUp();
            return instrument.getSampleAllChannels();
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return Returns the calibration information for all calibration episodes
     *         that have been written to an instrument's calibration history.
     *         Zero length implies instrument has no calibration episodes
     * @throws InstrCommException
     */
    public final Object[] getCalibrationAllEpisode() throws InstrCommException, InstrNotCalibratedException {
        instrumentWokenUp();
        // The history array is refreshed on every call and a clone returned. Comm failures drop
        // the connection and are rethrown unchanged.
        try {
            calibrationCoefficientsHistory = instrument.getCalibrationAllEpisode();
        } catch (InstrCommException e) {
            instrumentLost();
            throw e;
        }
        return calibrationCoefficientsHistory.clone();
    }

    /**
     * @return Calibration coefficients, cached after the first read
     */
    public ICalibration[] getCalibrationCoefficients() throws RBRErrorException, RBRFatalException, RBRWarningException {
        // Read once. Busy failures become errors without disconnecting, other comm failures
        // disconnect and are fatal, and an uncalibrated instrument is a warning. After any failure
        // the cache stays null, so the next call tries again.
        if (calibrationCoefficients == null) {
            instrumentWokenUp();
            try {
                calibrationCoefficients = instrument.getCalibrationCoefficients();
            } catch (InstrCommBusyException e) {
                throw new RBRErrorException(e.getMessage());
            } catch (InstrCommException e) {
                instrumentLost();
                throw new RBRFatalException(e.getMessage());
            } catch (InstrNotCalibratedException e) {
                throw new RBRWarningException(e.getMessage());
            }
        }

        return calibrationCoefficients.clone();

    }

    /**
     *
     * @param episode
     * @return Object[]
     * @throws RBRFatalException
     * @throws RBRWarningException
     */
    public Object[] getCalibrationEpisode(Integer episode) throws RBRFatalException, RBRWarningException
    {
        instrumentWokenUp();
        Object[] CalEp;
        try {
            // An episode the instrument does not hold is a warning only. Comm failures disconnect
            // and are fatal; the result is never cached.
            CalEp = instrument.getCalibrationEpisode(episode);
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCalibrationEpisodeDoesNoteExistException e) {
            throw new RBRWarningException(e.getMessage());
        }
        return CalEp;
    }

    /**
     *
     * @return Progress of the calibration expiry check thread
     */
    public IOProgressEventType getCalibrationExpiryCheckProgress() {
        return instrument.getCalibrationExpiryCheckProgress();
    }

    /**
     * @return int number of calibration episodes written to an instrument's
     *         calibration memory
     * @throws RBRFatalException
     */
    public Integer getCalibrationHistoryNumberOfEpisodes() throws RBRFatalException {
        // Read fresh each call; a comm failure disconnects and is reported as fatal.
        instrumentWokenUp();
        Integer numEps;
        try {
            numEps = instrument.getCalibrationHistoryNumberOfEpisodes();
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
        return numEps;
    }

    /**
     * @param channel
     * @return always null
     */
    public String getChannelPolarity(Integer channel) {
        return null;
    }

    /**
     * @return Double[] array of conductivity correction coefficients
     */
    public Double[] getCondCorrCoefficients() throws RBRErrorException, RBRWarningException {
        // The instrument is asked only when the channel list contains an inductive or electrode
        // conductivity key. Otherwise a warning is thrown and nothing is cached, so each call
        // repeats the channel check.
        if (condcorrcoefficients == null) {
            // Confirm conductivity exists
            instrumentWokenUp();
            // getInstrumentChannels fills its own cache on first use and returns a clone, so this
            // loop cannot change the cached list.
            Object[] channels = getInstrumentChannels();
            boolean hasConductivity = false;
            for (Object channel : channels) {
                if (channel.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()) ||
                        channel.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())) {
                    hasConductivity = true;
                    break;
                }
            }
            if (hasConductivity) {
                try {
                    condcorrcoefficients = instrument.getCondCorrCoefficients();
                } catch (InstrCommException e) {
                    instrumentLost();
                    throw new RBRErrorException(e.getMessage());

                } catch (InstrCapabilityUnsupportedException e) {
                    throw new RBRWarningException(e.getMessage());
                }
            } else {
                LOG.debug("This instrument doesn't support conductivity correction");
                throw new RBRWarningException("Conductivity not available, conductivity correction not applicable");
            }
        }
        return condcorrcoefficients.clone();
    }

    /**
     * Back-channel to get connection speed
     *
     * @return Integer baud
     */
    public final Integer getConnectionSpeed() {
        instrumentWokenUp();
        return instrument.getConnectionSpeed();
    }

    /**
     *
     */
    public String getContainerKey() {
        return instrument.getContainerKey();
    }

    /**
     *
     * @return array of default calibrations configured on device
     */
    public ICalibration[] getDefaultCalibrationCoefficients() {
        // The array is sized from the instrument's channel count. Each slot wraps that channel's
        // default coefficient array in a RinkoDisolvedOxygenCalibration when the channel key
        // matches the Rinko key, and in a GenericCalibration otherwise.
        ICalibration[] coefs = new ICalibration[instrument.getNumberOfInstrumentChannels()];
        for (int i = 0; i < coefs.length; i++) {
            // The channel list is fetched from the instrument on every pass rather than from the
            // local cache. The cast below needs each entry to be a String.
            Object[] channels = instrument.getInstrumentChannels();
            if (((String) channels[i]).equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
                coefs[i] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(i));
            } else {
                coefs[i] = new GenericCalibration(getDefaultCalibrationCoefficients(i));
            }
        }
        return coefs;
    }

    /**
     * @param channel
     * @return the double array of default calibration coefficients
     */
    public final double[] getDefaultCalibrationCoefficients(int channel) {

        LOG.warn("Unfinished code");

        instrumentWokenUp();
        return instrument.getDefaultCalibrationCoefficients(channel);
    }

    /**
     * @return DNS-SD service type depending on factory mode
     */
    public final String getDNSSDResource() {
        // Factory mode is read live from the instrument here, not from the isFactoryMode field
        // captured at construction.
        if (instrument.isFactoryMode()) {
            return "_rbrfactory._tcp";
        } else {
            return "_rbrlogger._tcp";
        }
    }

    /**
     * @return Current download progress
     */
    public final Double getDownloadProgress() throws RBRWarningException {
        // A comm failure drops the connection but is only reported as a warning.
        instrumentWokenUp();
        try {
            return instrument.getDownloadProgress();
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRWarningException(e.getMessage());
        }
    }

    /**
     * @return Current download time remaining
     */
    public final Integer getDownloadSecondsRemaining() throws RBRWarningException {
        // Unlike getDownloadProgress, a comm failure here keeps the connection and is only a
        // warning.
        instrumentWokenUp();
        try {
            return instrument.getDownloadSecondsRemaining();
        } catch (InstrCommException e) {
            throw new RBRWarningException(e.getMessage());
        }
    }

    /**
     * @return Estimated battery usage based on user inputs
     *
     * NOTE: This is only available once logger scan is completed and
     * internal variables are populated, currently lazily loaded to create
     * instrument pop-up in GUI
     *
     */
    public Double getEstimatedBatteryUsageConsumption(LoggerDescription id) {


        // getEstimatedBatteryUsagePercent returns the mAh estimate divided by 1000, so multiplying
        // by 1000 recovers mAh: 0.01392 becomes 13.92.
        Double batteryMAH = (getEstimatedBatteryUsagePercent(id).doubleValue() * 1000);
        return batteryMAH;
    }

    /**
     * Quiescent currents in mA; the estimators multiply them by the logging span in seconds. The
     * 1060 figure applies to models containing 060, and the Norm figure to 050 models and to the
     * embedded path.
     */
    double QuiescentCurrentNorm = 0.03; //mA
    double QuiescentCurrent1060 = 0.02; //mA
    /**
     * Per-sample figures for input loggers, chosen by whether the model contains 060 and whether
     * the sample latency equals 120. They are not final, and minimizeSamplingPeriodForBatteryUsage
     * can divide the 1060 ones in place.
     */
    double SampleAndStorageCurrent300 = 1.35;
    double SampleAndStorageCurrent120 = 1.12;
    double SampleAndStorageCurrent1060_300 = 1.63;
    double SampleAndStorageCurrent1060_120 = 1.29;
    double SampleAndStorageCurrent1060_120LP = 0.924;
    final double nominalBatCapacity = 1000.0; // mAh

    /**
     * @return Estimated battery consumption based on user inputs
     *
     * NOTE: This is only available once logger scan is completed and
     * internal variables are populated, currently lazily loaded to create
     * instrument pop-up in GUI
     */
    public Double getEstimatedBatteryUsagePercent(LoggerDescription id) {
        // readingTime and latency start from fixed or described values and are only raised by the
        // channel rules below. The result is the mAh estimate divided by 1000.
        int readingTime = 200; // ms
        long totalSamplingTime = 0; // secs 
        long numTotalSamples = 0;
        long numBursts = 0;
        double totalCurrent = 0; // mA
        double burstCurrent = 0;
        boolean type060 = false;
        boolean typeHT = false;
        // In seconds. The embedded path overwrites it with the logging period or the 6 Hz value;
        // the input path divides by samplingPeriod directly instead.
        double actualSamplingPeriod = 1; // secs

        // Define channel constants
        CharSequence logger050 = "050";
        CharSequence logger060 = "060";
        CharSequence loggerHT = "HT";

        // Every value is read from the description and cast. A missing entry or one of the wrong
        // type throws at the cast, toString or unboxing, before any estimate is made.
        String model = id.read(LoggerDescriptionKey.MODEL).toString();
        long startLogging = ((Long) id.read(LoggerDescriptionKey.LOGGINGSTARTTIME)).longValue();
        long endLogging = ((Long) id.read(LoggerDescriptionKey.LOGGINGENDTIME)).longValue();
        int samplingPeriod = ((Integer) id.read(LoggerDescriptionKey.LOGGINGSAMPLINGPERIOD)).intValue();
        int latency = ((Integer) id.read(LoggerDescriptionKey.SAMPLELATENCY)).intValue();
        boolean Is6HZProfilingEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.IS6HZPROFILINGENABLED).toString());
        boolean isAveragingEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISAVERAGINGENABLED).toString());
        long averagingDuration = ((Long) id.read(LoggerDescriptionKey.AVERAGINGDURATIONINSECONDS)).longValue();
        boolean hasWaves = Boolean.parseBoolean(id.read(LoggerDescriptionKey.HASWAVES).toString());
        boolean isWavesEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISWAVESENABLED).toString());
        int waveSamplingFrequency = ((Integer) id.read(LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY)).intValue();
        int wavesBurstLength = ((Integer) id.read(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH)).intValue();
        int wavesSamplingPeriod = ((Integer) id.read(LoggerDescriptionKey.WAVESWAVESAMPLINGPERIOD)).intValue();
        boolean hasStreaming = Boolean.parseBoolean(id.read(LoggerDescriptionKey.HASSTREAMING).toString());
        Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISSTREAMINGENABLED).toString());
        boolean isRS485Enabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISRS485ENABLED).toString());
        boolean highCondReadTime = Boolean.parseBoolean(id.read(LoggerDescriptionKey.HIGHCONDREADTIME).toString());

        // Update channel names
        Object[] channels = ((Object[]) id.read(LoggerDescriptionKey.CHANNELS));
        // Channel names are used only through their first character in the classification below.
        String[] channelString = new String[channels.length];

        for (int i = 0; i < channels.length; i++) {

            channelString[i] = channels[i].toString();

        }

        // Update auto ranging info
        Object[] autoranging = (Object[]) id.read(LoggerDescriptionKey.AUTORANGINGINFO);
        // Each entry is a three-Integer array turned into an AutoRangingInfo. The switch below
        // indexes this array by channel position for the autoranging cases, so it needs an entry
        // for every such channel.
        AutoRangingInfo[] autoRangingInfo = new AutoRangingInfo[autoranging.length];

        for (int i = 0; i < autoranging.length; i++) {

            Object[] infoArray = (Object[]) autoranging[i];
            autoRangingInfo[i] = new AutoRangingInfo(((Integer) infoArray[0]).intValue(),
                    ((Integer) infoArray[1]).intValue(),
                    ((Integer) infoArray[2]).intValue());

        }

        // Calculate sampling time
        totalSamplingTime = (endLogging - startLogging) / 1000;

        // The span in seconds is the difference of the two times divided by 1000. Models
        // containing neither 050 nor 060 take this embedded path with per-channel currents; the
        // others take the input path with fixed per-sample figures.
        if (!model.contains(logger050) && !model.contains(logger060)) {
            if (Is6HZProfilingEnabled) {
                actualSamplingPeriod = 0.166666; // effectively a 6Hz sampling period
            } else {
                actualSamplingPeriod = samplingPeriod;
            }

            // Cycle through channels, keyed by the first character of the channel name
            for (int i = 0; i < channelString.length; i++) {
                // The first character of each channel name picks the current class and may raise
                // readingTime or latency to that sensor's minimum with Math.max, so the largest
                // requirement across all channels wins. For example, channels C, T and P count
                // COND, TEMP1 and PRES and keep readingTime at 200 unless highCondReadTime lifts
                // it to 500.
                switch (channelString[i].charAt(0)) {
                    case 'C':
                    case 'S':
                        // Update conductivity 
                        if (highCondReadTime) {
                            readingTime = Math.max(readingTime, 500);
                        }
                        Channels.COND.incrementCount();
                        break;
                    case 'H':
                    case 'V':
                    case 'M':
                        Channels.PH.incrementCount();
                        break;
                    case 'D':
                        Channels.DO.incrementCount();
                        break;
                    case 'J':
                    case 'K':
                        readingTime = Math.max(readingTime, 1200);
                        Channels.OPTODE.incrementCount();
                        break;
                    case 'L':
                        latency = Math.max(latency, 1700);
                        readingTime = Math.max(readingTime, 1800);
                        Channels.PARO.incrementCount();
                        break;
                    case 'P':
                        Channels.PRES.incrementCount();
                        break;
                    case 'R':
                        Channels.PAR.incrementCount();
                        break;
                    case 'N':
                        latency = Math.max(latency, 4860);
                        Channels.TRANS.incrementCount();
                        break;
                    case 'I':
                        // An automatic variable-gain channel needs longer timing than the fixed
                        // modes. The mode comes from the autoranging entry at the same index as
                        // the channel.
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            latency = Math.max(latency, 5860);
                            readingTime = Math.max(readingTime, 860);
                        } else {
                            latency = Math.max(latency, 4860);
                        }
                        Channels.FLUV.incrementCount();
                        break;
                    case 'Y':
                    case '7':
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            readingTime = Math.max(readingTime, 1260);
                        }
                        latency = Math.max(latency, 860);
                        Channels.TU.incrementCount();
                        break;
                    case 'G':
                    case 'F':
                    case 'Z':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '8':
                    case '9':
                    case ';':
                    case ':':
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            readingTime = Math.max(readingTime, 860);
                        }
                        latency = Math.max(latency, 460);
                        Channels.FL.incrementCount();
                        break;
                    case 'O':
                        latency = Math.max(latency, 7000);
                        Channels.RINKODO.incrementCount();
                        break;
                    case 'U':
                        Channels.UNKNOWN.incrementCount();
                        break;
                    case 'T':
                        Channels.TEMP1.incrementCount();
                        break;
                    // Any other first character adds no current and no timing.
                    default:
                        break;
                }

            }

            // Deal with temps
            if (Channels.TEMP1.getCount() == 24) {
                Channels.TEMP24.setCount(1);
                Channels.TEMP1.setCount(0);
                readingTime = Math.max(readingTime, 1400);
            } else if (Channels.TEMP1.getCount() > 15) {
                Channels.TEMP16.setCount(1);
                Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
                readingTime = Math.max(readingTime, 1400);
            } else if (Channels.TEMP1.getCount() > 7) {
                Channels.TEMP8.setCount(1);
                Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
                readingTime = Math.max(readingTime, 1400);
            }

            // Adjust for sampling period
            numTotalSamples = (long) (totalSamplingTime / actualSamplingPeriod);

            // Calculate total current
            // Add microcontroller 5mA
            totalCurrent = 0;
            // The sample count above truncates the span over the period, so a one-day span of
            // 86400 s at a 10 s period gives 8640. The draw starts from the 5 mA base, and the
            // loop below adds count times per-channel current for every constant.
            totalCurrent += 5;

            for (Channels channelType : Channels.values()) {

                totalCurrent += channelType.getTotalCurrent();

            }

            // Clear channel counts
            for (Channels channelType : Channels.values()) {

                // Counts must return to zero before the next estimate, because the enum constants
                // keep them between calls.
                channelType.resetCount();

            }

            // With power always on or 6 Hz profiling, the draw lasts the whole span and gives
            // mA-seconds directly. Otherwise each sample costs latency plus readingTime, plus the
            // averaging window, in ms; this is multiplied by the sample count, divided by 1000,
            // and the quiescent draw for the whole span is added.
            if (isPowerAlwaysOnRequired(id) || Is6HZProfilingEnabled) {

                totalCurrent *= totalSamplingTime;

            } else {

                if (isAveragingEnabled && averagingDuration > 0) {

                    long averagingPeriodmilli = averagingDuration * 1000;

                    totalCurrent = totalCurrent * (latency + readingTime + averagingPeriodmilli);

                } else {

                    // Example: 11 mA (5 + COND 4 + TEMP1 1 + PRES 1) with latency 300 and
                    // readingTime 200 gives 5500 mA-ms per sample. With 8640 samples that is
                    // 47,520 mA-seconds, plus 86400 * 0.03 = 2592, so 50,112 in all.
                    totalCurrent = totalCurrent * (latency + readingTime); // ms

                }

                // the current calc is in mA*ms
                totalCurrent *= numTotalSamples;
                totalCurrent /= 1000.0;
                totalCurrent += ((totalSamplingTime) * QuiescentCurrentNorm);
            }

            // Convert to mAh
            totalCurrent = totalCurrent / (60.0 * 60.0);

            // Dividing by 3600 above turned the total into mAh, so 50,112 became 13.92. Streaming
            // with RS-485 enabled then adds 1.25 mA over the whole span, which is 30 mAh for one
            // day.
            if (hasStreaming && isRS485Enabled) {
                totalCurrent += 1.25 / (60 * 60) * (totalSamplingTime) ;
            }
            
        } else {
            // Non-embedded (i.e. Input) logger
            numTotalSamples = totalSamplingTime / samplingPeriod;

            if (model.contains(loggerHT)) {
                typeHT = true;
            }

            // A 050 model pays the Norm quiescent draw over the whole span and a 060 model the
            // 1060 figure. A model name containing both would add both.
            if (model.contains(logger050)) {

                totalCurrent += (totalSamplingTime * QuiescentCurrentNorm);

            }

            if (model.contains(logger060)) {
                type060 = true;

                totalCurrent += (totalSamplingTime * QuiescentCurrent1060);

            }

            // Calc Burst Time, assume analog has no overhead
            numBursts = 0;
            // Burst time is burst length over wave sampling frequency in whole seconds. Each burst
            // costs 0.8 per burst second plus half of 0.34 per burst sample. Example: length 1024
            // at 4 Hz is 256 s, giving 204.8 + 174.08 = 378.88 per burst, and 24 bursts in a day
            // add 9093.12.
            if (hasWaves && isWavesEnabled) {

                int burstTime = wavesBurstLength / waveSamplingFrequency;

                numBursts = totalSamplingTime / wavesSamplingPeriod;

                if (typeHT) {
                    burstCurrent = burstTime * 0.8;

                } else {
                    burstCurrent = burstTime * 0.8;
                }
                //Assume half sample time
                burstCurrent += (wavesBurstLength * 0.340 / 2.0);

                burstCurrent *= numBursts;

                totalCurrent += burstCurrent;
            }

            // Calc Sampling Time
            if (isAveragingEnabled) {

                // With averaging and no waves, every sample costs 0.8 per averaged second plus
                // 0.34, so a 5 s window costs 4.34 per sample.
                if (!hasWaves) {

                    if (typeHT) {

                        //TODO: CONFIRM CURRENT
                        totalCurrent += numTotalSamples * (averagingDuration * 0.8 + 0.34);

                    } else {

                        totalCurrent += numTotalSamples * (averagingDuration * 0.8 + 0.34);

                    }

                } else {

                    //TODO: CONFIRM CURRENT
                    int burstTime = wavesBurstLength / waveSamplingFrequency;

                    // With waves, only averaging time beyond the burst length is charged per
                    // burst, at 0.8 per second; a window no longer than the burst adds nothing.
                    // The samples not replaced by bursts pay the normal averaging cost.
                    burstCurrent = (averagingDuration - burstTime);

                    if (burstCurrent > 0) {
                        if (typeHT) {
                            burstCurrent *= numBursts * 0.8;
                        } else {
                            burstCurrent *= numBursts * 0.8;
                        }
                    } else {
                        burstCurrent = 0;
                    }

                    if (typeHT) {

                        totalCurrent += ((burstCurrent) + ((numTotalSamples - numBursts) * (averagingDuration * 0.8 + 0.34)));

                    } else {

                        totalCurrent += ((burstCurrent) + ((numTotalSamples - numBursts) * (averagingDuration * 0.8 + 0.34)));

                    }
                }
            } else {

                // Without averaging, samples outside bursts pay one fixed figure each, chosen by
                // model family and by latency being exactly 120. When bursts are at least as many
                // as samples, nothing is added.
                if ((numTotalSamples) > (numBursts)) { // For simultaneous wave/profiling cases

                    if (type060) {

                        if (latency == 120) {
                            totalCurrent += ((numTotalSamples - numBursts) * SampleAndStorageCurrent1060_120LP);
                        } else {
                            totalCurrent += ((numTotalSamples - numBursts) * SampleAndStorageCurrent1060_300);
                        }

                    } else {
                        if (latency == 120) {
                            totalCurrent += ((numTotalSamples - numBursts) * SampleAndStorageCurrent120);
                        } else {
                            totalCurrent += ((numTotalSamples - numBursts) * SampleAndStorageCurrent300);
                        }
                    }
                }
            }

            // Convert to mAh
            totalCurrent /= 3600.0;

            // After conversion to mAh, streaming with RS-485 enabled on input models adds 2.5 mA
            // over the span, which is 60 mAh for one day.
            if (hasStreaming && isRS485Enabled) {
                // 2.5mA @ 1hr
                totalCurrent += 2.5 / (60 * 60) * (totalSamplingTime) ;

            }

            LOG.debug("Current Drain: " + totalCurrent + " mAh");


        }
        // Both paths return mAh divided by 1000, which getEstimatedBatteryUsageConsumption
        // multiplies back.
        return (totalCurrent / 1000.0);
    }

    /**
     *  Get estimated memory usage based on user inputs
     *
     *  NOTE: This is only available once logger scan is completed and
     *  internal variables are populated, currently lazily loaded to create
     *  instrument pop-up in GUI
     * 
     * @return 
     */
    public final Double getEstimatedMemoryUsage(LoggerDescription id) {
        // Returns the logging span divided by the time it takes to fill memory. 0.5 means about
        // half the memory is used by the end time; values above 1 mean memory fills first.
        Integer burstLength;
        Long totalMemFillTime;
        Integer samplingPeriod;
        Integer waveSamplingPeriod;
        Long profilingPeriod = 1666L;
        boolean Is6HZProfilingEnabled;
        boolean hasWaves;
        boolean isWavesEnabled;

        // Get sampling times
        long startLogging = ((Long) id.read(LoggerDescriptionKey.LOGGINGSTARTTIME)).longValue();
        long endLogging = ((Long) id.read(LoggerDescriptionKey.LOGGINGENDTIME)).longValue();

        hasWaves = Boolean.parseBoolean(id.read(LoggerDescriptionKey.HASWAVES).toString());

        // Burst settings are read only when the description reports waves. Otherwise they are zero
        // and waves count as disabled, so the waves branch below cannot run.
        if (hasWaves) {
            burstLength = (Integer) id.read(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH);
            waveSamplingPeriod = (Integer) id.read(LoggerDescriptionKey.WAVESWAVESAMPLINGPERIOD);
            isWavesEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISWAVESENABLED).toString());
        } else {
            waveSamplingPeriod = 0;
            burstLength = 0;
            isWavesEnabled = false;
        }
        samplingPeriod = (Integer) id.read(LoggerDescriptionKey.LOGGINGSAMPLINGPERIOD);
        Is6HZProfilingEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.IS6HZPROFILINGENABLED).toString());
        // getMemoryCapacity may query the instrument on first use. The channel count below comes
        // straight from the instrumentChannels cache, which must already be filled, as
        // readInstrumentDetails does.
        int memcapacity = getMemoryCapacity();

        // Parse profiling data
        if (Is6HZProfilingEnabled) {

            // 6 Hz profiling: capacity over channels times 3 gives a sample count, and multiplying
            // by 1666 then dividing by 10000 turns it into seconds. With capacity 3000 and 2
            // channels, 500 * 1666 / 10000 = 83 s after integer truncation.
            totalMemFillTime = ((memcapacity / (instrumentChannels.length * 3)) * profilingPeriod);
            totalMemFillTime = totalMemFillTime / 10000L;

            // Parse waves data
        } else if (hasWaves && isWavesEnabled) {

            // The divisor is the memory used per wave period: (wavePeriod / samplingPeriod) * 6 +
            // 24 + 3 * burstLength, with integer division throughout. With capacity 100000, wave
            // period 600, sampling period 60 and burst length 512, that is 100000 / 1620 = 61
            // periods, or 36600 s.
            Long temp = (long) (memcapacity / (((waveSamplingPeriod / samplingPeriod) * 2 * 3) + 24 + (3 * burstLength)));
            totalMemFillTime = temp * waveSamplingPeriod;
            // Parse standard analogue data
        } else {

            // Standard sampling: capacity over channels times 3 gives a sample count, each lasting
            // one period. 3000 over 2 channels at 10 s gives 500 * 10 = 5000 s.
            totalMemFillTime = (long) (memcapacity / (instrumentChannels.length * 3)) * samplingPeriod;

        }

        Long totalSamplingSecs = (endLogging - startLogging) / 1000;
        // A 2500 s span against a 5000 s fill time gives 0.5. The division is in double, so a zero
        // fill time gives infinity or NaN rather than an exception.
        double val = totalSamplingSecs / totalMemFillTime.doubleValue();

        instrumentWokenUp();
        return val;

    }

    /**
     * @return the baud rate
     */
    public final Integer getFactoryDefaultConnectionSpeed() {
        // Deal with cached item
        if (factoryDefaultBaud == null) {
            // If the instrument cannot report its factory default, the current connection speed is
            // cached in its place and returned on later calls too.
            instrumentWokenUp();
            try {
                factoryDefaultBaud = instrument.getFactoryDefaultConnectionSpeed().getBaud();
            } catch (InstrCommException ex) {
                factoryDefaultBaud = instrument.getConnectionSpeed();
            }
        }
        return factoryDefaultBaud;
    }

    /**
     * Returns complete firmware string (e.g. "DEVELOPER 1.24") Lightweight,
     * doesn't cause a 'wakeup'
     *
     * @return Lightweight firmware string - internal to logger
     */
    public final String getFirmwareString() {
        // Read without waking the local sleep flag, and cached until instrumentLost.
        if (firmwareString == null) {
            firmwareString = instrument.getFirmwareString();
        }
        return firmwareString;
    }

    /**
     * Returns complete firmware version (Major and Minor format)
     *
     * @return Detailed firmware version - high level
     */
    public final FirmwareVersion getFirmwareVersion() {
        // Deal with cached item
        if (firmwareVersion == null) {
            instrumentWokenUp();
            firmwareVersion = instrument.getFirmwareVersion();
            // Logs the supported range once per session when the version is first read, whatever
            // the version is.
            LOG.warn("Instrument with fw " + firmwareVersion + " was connected. Max supported is " + Version.MAX_SUPPORTED_FIRMWARE_VERSION + ". Min supported is " + Version.MIN_SUPPORTED_FIRMWARE_VERSION);
        }
        return firmwareVersion;
    }

    /**
     * @param address
     *            to probe
     * @return String firmware on front end card
     * @throws RBRErrorException
     */
    public String getFrontEndCard(int address) throws RBRErrorException {
        // No wake call here; a null answer from the card becomes RBRErrorException.
        try {
            return instrument.getFrontEndCard(address);
        } catch (InstrCommNullReturnException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return Sampling frequency for tide and wave average values in
     *         tide/Average and wave disabled modes
     * @throws InstrCapabilityUnsupportedException
     * @throws InstrCommException
     */
    public final Integer getHighRateSamplingFrequency() throws InstrCapabilityUnsupportedException, InstrCommException {
        instrumentWokenUp();
        try {
            // Comm failures disconnect and are rethrown unchanged for callers that handle
            // InstrCommException themselves.
            return instrument.getHighRateSamplingFrequency();
        } catch (InstrCommException e) {
            instrumentLost();
            throw e;
        }
    }

    /**
     * @return the instrument object this object references
     */
    public IRBRLogger getInstrument() {
        return instrument;
    }

    /**
     * @return array of attached modules
     * @throws InstrCapabilityUnsupportedException
     * @throws RBRIllegalArgumentException
     */
    public final Integer[] getInstrumentAttachedModules() throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException, InstrCommException {
        // Exceptions from the instrument pass through unchanged, and comm failures do not
        // disconnect here.
        instrumentWokenUp();
        return instrument.getInstrumentAttachedModules();
    }

    /**
     * @return Integer[] array of channel addresses
     */
    public final Integer[] getInstrumentChannelAddresses() {
        // A new Integer array is built on every call from the cached chars, so the cache itself is
        // never handed out. An address char 'A' becomes 65.
        if (instrumentChannelAddresses == null) {
            instrumentWokenUp();
            instrumentChannelAddresses = instrument.getInstrumentChannelAddresses();
        }
        // Convert char addresses to integers
        Integer[] addresses = new Integer[instrumentChannelAddresses.length];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = (int) instrumentChannelAddresses[i];
        }
        return addresses;
    }

    /**
     * @return Object[] array of channels
     */
    public final Object[] getInstrumentChannels() {
        if (instrumentChannels == null) {
            instrumentWokenUp();
            // Cached on first read and always returned as a clone.
            instrumentChannels = instrument.getInstrumentChannels();
        }
        return instrumentChannels.clone();
    }

    /**
     * @return the instrument ID string
     * @throws RBRFatalException
     */
    public final String getInstrumentIDString() throws RBRFatalException {
        LOG.warn("This should be cached");
        // Read from the instrument on every call; a comm failure disconnects and is fatal.
        instrumentWokenUp();
        try {
            return instrument.getInstrumentIDString();
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }

    }

    /**
     * @return the SampleConversionTime - cached and lazily loaded
     */
    public final Integer getInstrumentSampleConversionDelay() {
        if (instrumentSampleConversionDelay == null) {
            instrumentWokenUp();
            // Cached on first read with no error handling.
            // getMinimumIntegerSamplingPeriod(LoggerDescription) reads the instrument's value
            // directly instead of this cache.
            instrumentSampleConversionDelay = instrument.getInstrumentSampleConversionDelay();
        }
        return instrumentSampleConversionDelay;
    }

    /**
     * @return the instrumentSampleLatency - to be added to sample conversion
     *         time in calculating max minimum sample time
     */
    public final Integer getInstrumentSampleLatency() {
        if (instrumentSampleLatency == null) {
            instrumentWokenUp();
            // Cached like the conversion delay; no setter in this class changes it.
            instrumentSampleLatency = instrument.getInstrumentSampleLatency();
        }
        return instrumentSampleLatency;
    }

    /**
     * @return
     */
    public final SleepStatus getInstrumentSleepStatus() {
        return this.sleepStatus;
    }

    /**
     * @return String Value of the instrument's state
     * @throws RBRFatalException
     */
    public final String getInstrumentStateString() throws RBRErrorException, RBRFatalException {
        instrumentWokenUp();
        try {
            return instrument.getInstrumentStateString();
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
    }

    /**
     * @return Short value of the instrument's state
     * @throws RBRFatalException
     */
    public final Short getInstrumentStateValue() throws RBRErrorException, RBRFatalException {
        instrumentWokenUp();
        try {
            return instrument.getInstrumentStateValue();
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
    }

    /**
     * @return long representing last time an instrument sent information
     */
    public final long getLastHeardFrom() {
        // Passes through without waking, so polling it does not disturb the sleep status.
        return instrument.getLastHeardFrom();
    }

    /**
     * @return long representing last time data was sent to instrument
     */
    public final long getLastSpokenTo() {
        return instrument.getLastSpokenTo();
    }

    /**
     * @return if logging is currently active on the instrument - as reported by
     *         the FSM
     */
    public final boolean getLoggingEnabled() {
        // Before instrumentFound creates the FSM, and after instrumentLost drops it, logging reads
        // as disabled.
        if (fsm == null) {
            return false;
        }
        return fsm.getLoggingEnabled();
    }

    /**
     * Get the current state of the logger (FSM)
     *
     * @return is Logging Enabled on the instrument
     * @throws InstrCommException
     */
    protected final boolean getLoggingEnabledHW_internal() throws InstrCommException {
        instrumentWokenUp();
        try {
            // Reads the logging state from the instrument itself, not the FSM's copy.
            return instrument.isLoggingEnabled();
        } catch (InstrCommException e) {
            instrumentLost();
            throw e;
        }
    }

    /**
     * return the END time, cached after the first read
     *
     * @return
     */
    public final long getLoggingEndTime() throws RBRFatalException {
        // Cached after the first read and updated by setLoggingEndTime; a comm failure disconnects
        // and is fatal.
        if (loggingEndTime == null) {
            instrumentWokenUp();
            try {
                loggingEndTime = instrument.getLoggingEndTime();
            } catch (InstrCommException e) {
                instrumentLost();
                throw new RBRFatalException(e.getMessage());
            }
        }
        return loggingEndTime.longValue();
    }

    /**
     * @return Logging sampling period
     */
    public final Integer getLoggingSamplingPeriod() throws RBRFatalException {
        // Cached and kept in step with setLoggingSamplingPeriod. setAveragingDurationInSeconds
        // checks the averaging window against this value.
        if (loggingSamplingPeriod == null) {
            instrumentWokenUp();
            try {
                loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();
            } catch (InstrCommException e) {
                instrumentLost();
                throw new RBRFatalException(e.getMessage());
            }
        }
        return loggingSamplingPeriod;
    }

    /**
     * return the START time, cached after the first read
     *
     * @return
     */
    public final long getLoggingStartTime() throws RBRFatalException {
        // Same caching and failure handling as the end time; setLoggingStartTime updates it.
        if (loggingStartTime == null) {
            instrumentWokenUp();
            try {
                loggingStartTime = instrument.getLoggingStartTime();
            } catch (InstrCommException e) {
                instrumentLost();
                throw new RBRFatalException(e.getMessage());
            }
        }
        return loggingStartTime.longValue();
    }

    /**
     * @return memory capacity of the instrument
     */
    public final Integer getMemoryCapacity() {
        // Cached on first read; getMemoryFree and getEstimatedMemoryUsage both build on it.
        if (memoryCapacity == null) {
            instrumentWokenUp();
            memoryCapacity = instrument.getMemoryCapacity();
        }
        return memoryCapacity;
    }

    /**
     * Calculate memory free from capacity and used memory
     */
    public final Integer getMemoryFree() throws RBRFatalException, RBRErrorException {
        try {
            // Free memory is capacity minus used, for example 1000000 - 250000 = 750000. Capacity
            // is cached, but used memory is asked from the instrument on each call.
            return Integer.valueOf(getMemoryCapacity().intValue() - getMemoryUsed().intValue());
        } catch (RBRErrorException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRFatalException e) {
            // A fatal error from getMemoryUsed has already disconnected. This second
            // instrumentLost only logs, because shutdown is already set.
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
    }

    /**
     * @return the header length in bytes, cached after the first read
     */
    public final Integer getMemoryHeaderLength() {
        // Cached on first read; nothing in this class writes it.
        if (memoryHeaderLength == null) {
            instrumentWokenUp();
            memoryHeaderLength = instrument.getMemoryHeaderLength();
        }
        return memoryHeaderLength;
    }

    /**
     * @return number of samples stored in memory, asked directly from the
     *         instrument
     * @throws RBRFatalException
     */
    public final Integer getMemorySamplesStored() throws RBRErrorException, RBRFatalException {
        // Read fresh each call. Busy failures are errors that keep the connection; other comm
        // failures disconnect and are fatal.
        instrumentWokenUp();
        try {
            return instrument.getMemorySamplesStored();
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
    }

    /**
     * @return the memType
     */
    public final String getMemoryType() {
        // Cached on first read with no error handling.
        if (memoryType == null) {
            instrumentWokenUp();
            memoryType = instrument.getMemoryType();
        }
        return memoryType;
    }

    /**
     * @return memory used on the instrument
     */
    public final Integer getMemoryUsed() throws RBRErrorException, RBRFatalException {
        // Same failure mapping as getMemorySamplesStored; never cached, since it changes while
        // logging.
        instrumentWokenUp();
        try {
            return instrument.getMemoryUsed();
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
    }

    public String getMetaTable() {
        return instrument.getMetaTable();
    }

    public String getMetaTableStatus() {
        return instrument.getMetaTableStatus();
    }

    /**
     * @return minimum sampling period for this instrument
     */
    public final Integer getMinimumIntegerSamplingPeriod() {
        // Returns the instrument's stored figure. The overload taking a LoggerDescription
        // recomputes the figure and stores it on the instrument.
        return instrument.getMinimumIntegerSamplingPeriod();
    }

    /**
     * Computes minimum sampling period for instrument based on current
     * settings.
     *
     * @return Integer the smallest sampling period, in seconds, supported by
     *         the instrument. Does not take sub second capability or standby
     *         into account.
     * @throws RBRFatalException
     */
    public final Integer getMinimumIntegerSamplingPeriod(LoggerDescription id) throws RBRFatalException {

        // Adds up one sample cycle in ms from wake-up, latency, conversion, 20 ms per channel,
        // averaging and streaming time, and power-down, then rounds up to whole seconds.
        long averagingLatency = 0;
        long streamingLatency = 0;
        // Check instrument latency figures
        long LatencyDelay = instrument.getInstrumentSampleLatency();
        long ConversionDelay = instrument.getInstrumentSampleConversionDelay();

        // Number of channels
        int NumChannels = instrument.getNumberOfInstrumentChannels();
        boolean isVariableGainSet = false;

        // Are there any autoranging channels? If so calc min dwell period (dependant on sensor (channel))
        if (instrument.hasAutoranging()) {
            // Autoranging entries are indexed for each of NumChannels channels below, so the
            // description must hold at least that many.
            Object[] autoranging = (Object[]) id.read(LoggerDescriptionKey.AUTORANGINGINFO);
            AutoRangingInfo[] autoRangingInfo = new AutoRangingInfo[autoranging.length];
            for (int i = 0; i < autoranging.length; i++) {
                Object[] infoArray = (Object[]) autoranging[i];
                autoRangingInfo[i] = new AutoRangingInfo(((Integer) infoArray[0]).intValue(),
                        ((Integer) infoArray[1]).intValue(),
                        ((Integer) infoArray[2]).intValue());
            }

            // The cast needs the instrument to return an actual String array, not just an Object
            // array that holds strings.
            String[] channels = (String[]) instrument.getInstrumentChannels();

            // Cycle through autoranging values
            int GCD = 0;
            // Each switching channel in automatic variable gain raises ConversionDelay to at least
            // 400 + its gain change delay, so the largest wins. With a conversion delay of 300 and
            // a gain change delay of 250 it becomes 650.
            for (int i = 0; i < NumChannels; i++) {
                if (autoRangingInfo[i].getSensorType() != AutoRangingInfo.SensorType.NON_SWITCHING) {
                    if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                        try {
                            GCD = AutorangingChannelLatency.getGainChangeDelay(channels[i].toUpperCase(Locale.ENGLISH));
                        } catch (RBRIllegalArgumentException e) {
                            throw new RBRFatalException("Gain Change delay for autoraning channel " + channels[i] + " not defined.");
                        }
                        //There is only one ConversionDelay 
                        if (ConversionDelay < (400 + GCD)) {
                            ConversionDelay = 400 + GCD;
                        }

                        isVariableGainSet = true;
                    } else if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_CONFUSED) {
                        // No effect on min period
                        LOG.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: " + channels[i]);
                    } else if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED) {
                        // No effect on min period
                        LOG.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: " + channels[i]);
                    } else if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.FIXED_GAIN) {
                        // No effect on min period
                        LOG.info("Found Autoranging channel but set to fixed gain which no effect on min sampling period. Channel: " + channels[i]);
                    } else {
                        // Any other gain mode on a switching sensor stops the calculation with a
                        // fatal error.
                        LOG.error("Unable to determine Autoranging settings.");
                        throw new RBRFatalException("Unable to determine Autoranging settings for channel: " + channels[i]);
                    }
                }
            }
        }

        // Next check if streaming is enabled - what the corresponding latency is
        boolean hasStreaming = Boolean.parseBoolean(id.read(LoggerDescriptionKey.HASSTREAMING).toString());
        boolean isStreamingEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISSTREAMINGENABLED).toString());
        // Streaming time approximates sending one sample line at the configured baud. At 9600 baud
        // with 3 channels, (130 + 90) * 1000 / 9600 = 22.9, truncated to 22, plus 1 gives 23 ms.
        if (hasStreaming && isStreamingEnabled) {

            Integer BaudRate = (Integer) id.read(LoggerDescriptionKey.STREAMINGCONNECTIONSPEED);
            Integer batExtra = 0;
            Integer serExtra = 0;
            boolean isBatteryVoltageDuringRealtimeEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISBATTERYVOLTAGEDURINGREALTIMEENABLED).toString());
            boolean isSerialDuringRealtimeEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISSERIALDURINGREALTIMEENABLED).toString());

            // Calculate extra time for battery and serial
            if (isBatteryVoltageDuringRealtimeEnabled) {
                // Battery voltage and serial output add 120000 / baud and 110000 / baud ms, each
                // truncated then increased by 1. At 9600 baud these are 13 and 12 ms.
                batExtra = (int) (120000f / BaudRate) + 1;
            }
            if (isSerialDuringRealtimeEnabled) {
                serExtra = (int) (110000f / BaudRate) + 1;
            }

            // Closely approximate figure
            streamingLatency = (int) (((float) (13 * 10 + 3 * 10 * NumChannels) * 1000) / BaudRate) + 1;
            streamingLatency = streamingLatency + batExtra + serExtra;

        }

        boolean isAveragingEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISAVERAGINGENABLED).toString());
        long averagingDuration = ((Long) id.read(LoggerDescriptionKey.AVERAGINGDURATIONINSECONDS)).longValue();
        // Averaging adds (duration * 6 - 1) * 167 ms, so a 2 s window adds 11 * 167 = 1837 ms.
        if (isAveragingEnabled) {
            long avrgPeriod = averagingDuration;
            averagingLatency = (avrgPeriod * 6 - 1) * 167L;
        }

        // Calculate total sample time
        float MinSamplePeriod;
        // The power-cycling figure always includes LatencyDelay.
        MinSamplePeriod = InstrumentInternalSampleProcessingLatency.CPU_WAKEUP.getLatencyInMillis() + LatencyDelay
                + ConversionDelay
                + NumChannels * 20
                + averagingLatency // Average Latency
                + streamingLatency // Streaming Latency
                + InstrumentInternalSampleProcessingLatency.CPU_POWERDOWN.getLatencyInMillis();
        // Convert to s
        MinSamplePeriod /= 1000.0f;
        // Round up to nearest sec
        MinSamplePeriod = (float) Math.ceil(MinSamplePeriod);
        // Seconds are rounded up, so 2350 ms gives 3; rint then only converts the whole float to
        // int. The figure is stored here and also pushed to the instrument.
        this.minimumIntegerSamplingPeriodWithPowerCycling = (int) (Math.rint(MinSamplePeriod));
        instrument.setMinimulIntegerSamplingPeriodWithPowerCycling(minimumIntegerSamplingPeriodWithPowerCycling);

        // The second figure counts LatencyDelay only when some channel uses automatic variable
        // gain. This is the figure the method returns.
        MinSamplePeriod = InstrumentInternalSampleProcessingLatency.CPU_WAKEUP.getLatencyInMillis()
                + ((isVariableGainSet) ? LatencyDelay : 0) + ConversionDelay
                + NumChannels * 20
                + averagingLatency // Average Latency
                + streamingLatency // Streaming Latency
                + InstrumentInternalSampleProcessingLatency.CPU_POWERDOWN.getLatencyInMillis();
        // Convert to s
        MinSamplePeriod /= 1000.0f;
        // Round up to nearest sec
        MinSamplePeriod = (float) Math.ceil(MinSamplePeriod);
        this.minimumIntegerSamplingPeriod = (int) (Math.rint(MinSamplePeriod));
        instrument.setMinimulIntegerSamplingPeriod(minimumIntegerSamplingPeriod);

        return this.minimumIntegerSamplingPeriod;
    }

    /**
     * Gives minimum version of Windows required
     *
     * @throws RBRErrorException
     */
    public final Double getMinimumWinVersionRequired() throws RBRErrorException {
        try {
            return instrument.getMinimumWinVersionRequired();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return model type ie. "Concerto" or "Duetto"
     */
    public final String getModel() {
        if (model == null) {
            instrumentWokenUp();
            model = instrument.getModel();
        }
        return model;
    }

    /**
     * @return
     */
    public Integer getModemActiveLevel() {
        return instrument.getModemActiveLevel();
    }

    /**
     * @return
     */
    public Integer getModemBackPorch() {
        return instrument.getModemBackPorch();
    }

    public Integer getModemFrontPorch() {
        return instrument.getModemFrontPorch();
    }

    /**
     * @return the mostRecentCalibrationTime
     */
    public long getMostRecentCalibrationTime() {
        return instrument.getMostRecentCalibrationTime();
    }

    /**
     * @return
     */
    public String getName() {
        return "RBRInstrument";
    }

    /**
     * @return the number of channels for this instrument
     */
    public final Integer getNumberOfInstrumentChannels() {
        // Fills the channel cache if needed, then uses its length.
        if (instrumentChannels == null) {
            instrumentWokenUp();
            getInstrumentChannels();
        }
        return instrumentChannels.length;
    }

    /**
     * Instantaneous sampling of all channels. Used for Diagnostics and On Deck
     * print screen
     *
     * @return Object array (always returns an array of equal length in line
     *         with number of channels
     */
    public final Object[] getSampleAllChannels() throws RBRErrorException, RBRFatalException {

        // Busy failures are errors that keep the connection, other comm failures disconnect and
        // are fatal, and an uncalibrated instrument is an error.
        instrumentWokenUp();
        try {
            return instrument.getSampleAllChannels();
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Instantaneous sampling of a single channel
     *
     * @return Object array of the first entry and the requested channel
     */
    public final Object[] getSampleSingleChannel(int channel) throws RBRErrorException, RBRFatalException {

        instrumentWokenUp();
        try {
            // Element 0 of a full reading is kept and channel n is read from position n + 1, so
            // channel 0 yields elements 0 and 1. An index past the end of the reading throws
            // ArrayIndexOutOfBoundsException.
            Object[] allchannels = instrument.getSampleAllChannels();
            Object[] results = {allchannels[0], allchannels[channel + 1]};
            return results;
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return nicely formatted serial string
     */
    public final String getSerialID() {
        if (serialID == null) {
            instrumentWokenUp();
            serialID = instrument.getSerialID();
        }
        return serialID;
    }

    /**
     * @return Get instrument service name as a single concatenated string
     */
    public final String getServiceName() {
        // Model and serial are joined by one space: model X with serial 12345 gives X 12345.
        // Either getter may query the instrument on first use.
        return getModel() + " " + getSerialID().toString();
    }

    /**
     * Get battery voltage buffer
     *
     * @param latestDate
     *            - the earliest voltage required (expressed as long date)
     * @return
     */
    public final Object[] getStreamedBatteryVoltages(Long latestDate) {
        LOG.trace("getStreamedBatteryVoltages");
        // Type 1 selects the battery voltage buffer.
        return getStreamedData(latestDate, 1);
    }

    /**
     * Get streaming data buffer
     *
     * @param latestDate
     * @return
     */
    public final Object[] getStreamedData(Long latestDate) {
        LOG.trace("getStreamedData");

        // Type 0 selects the streaming data buffer.
        return getStreamedData(latestDate, 0);
    }

    /**
     * @param latestDate
     *            only entries after this date are returned, all if null
     * @param type
     *            0 = streaming data, 1 = battery voltages, 2 = burst data
     * @return
     */
    private final Object[] getStreamedData(Long latestDate, int type) {

        // This default empty buffer of capacity 3600 is replaced by the instrument's buffer for
        // types 0, 1 and 2. Any other type keeps it, and the method returns an empty array.
        FixedLengthFIFO<Object[]> streamingBuffer = new FixedLengthFIFO<Object[]>((1 * 60 * 60));
        switch (type) {
            case 0:
                streamingBuffer = instrument.getStreamingBuffer();
                break;

            case 1:
                streamingBuffer = instrument.getStreamingBatteryVoltageBuffer();
                break;

            case 2:
                streamingBuffer = instrument.getStreamingWaveBurstBuffer();
                break;

        }

        // Buffer utilities from within object
        int size = streamingBuffer.size();

        LOG.trace("getStreamedData: Buffer length: " + streamingBuffer.size());

        // Buffer length 0, return nothing
        if (size == 0) {
            // An empty buffer returns an empty array without waking the sleep flag.
            return new Object[0];
        }

        // If no date given simply return all entries in the buffer
        if (latestDate == null) {
            LOG.trace("getStreamedData: returning ENTIRE buffer");

            // With no date, the whole buffer is returned as a new array.
            instrumentWokenUp();

            return streamingBuffer.toArray();

        } else {

            // Find the date of the last entry
            synchronized (streamingBuffer) {
                // The lock is on the buffer object itself, so copying and searching exclude only
                // other code that synchronizes on the same buffer.
                LOG.trace("getStreamedData: Searching for data after " + latestDate);
                Long date;
                // Element 0 of each entry must be a String holding a decimal long date; this log
                // line and the search below both cast it that way.
                LOG.trace("getStreamedData: Last known date: " + ((String) streamingBuffer.getLast()[0]).toString() + ":" + ((String) streamingBuffer.getLast()[0]).toString());

                // Copy buffer to separate array - skip the last entry when the buffer is full
                int index = -1;
                Object[] tmp;
                // When the buffer holds 3600 or more entries, the last entry is left out of the
                // copy.
                if (streamingBuffer.size() < 60 * 60 * 1) {
                    tmp = new Object[streamingBuffer.size()];
                } else {
                    tmp = new Object[streamingBuffer.size() - 1];
                }

                // Copy values
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = streamingBuffer.get(i);
                }

                // iterate through new array
                for (int j = 0; j < tmp.length; j++) {

                    // Finds the first entry whose date is strictly greater than latestDate. With
                    // dates 100, 200 and 300 and latestDate 150, index becomes 1.
                    date = Long.parseLong((String) ((Object[]) tmp[j])[0]);

                    // Locate first entry newer than the date
                    if (date > latestDate) {
                        index = j;
                        break;
                    }

                }

                // No new data
                if (index == -1) {

                    LOG.info("getStreamedData: no new data - returning nothing");
                    return new Object[0];

                }

                LOG.info("getStreamedData: returning date-limited buffer: " + (size - index) + " entries");

                instrumentWokenUp();

                // Returns the entries from index up to the size measured before locking; in the
                // example, those dated 200 and 300.
                Object[] results = streamingBuffer.subList(index, size).toArray(new Object[size - index]);

                return (results);

            }
        }
    }

    /**
     * @param latestDate
     *            - the earliest entry required (expressed as long date)
     * @return
     */
    public final Object[] getStreamedWaveBurstData(Long latestDate) {
        LOG.trace("getStreamedWaveBurstData");

        return getStreamedData(latestDate, 2);
    }

    /**
     * @return the streamingBaud
     */
    public final Integer getStreamingBaud() throws InstrCommException {
        // Cached after the first read and updated by setStreamingBaud. A comm failure disconnects
        // and is rethrown.
        if (streamingBaud == null) {
            instrumentWokenUp();
            try {
                streamingBaud = instrument.getStreamingBaud();
            } catch (InstrCommException e) {
                instrumentLost();
                throw e;
            }
        }
        return streamingBaud;
    }

    /**
     * @return the channel used during thresholding
     * @throws RBRErrorException
     */
    public final Integer getThresholdingChannelIndex() throws RBRErrorException {
        // Cached after the first read and updated by setThresholdingChannelIndex; an unsupported
        // capability is an error.
        if (thresholdingChannelIndex == null) {
            instrumentWokenUp();
            try {
                thresholdingChannelIndex = instrument.getThresholdingChannel();
            } catch (InstrCapabilityUnsupportedException e) {
                throw new RBRErrorException(e.getMessage());
            }
        }
        return thresholdingChannelIndex;
    }

    /**
     * @return Sample count used for hysteresis
     */
    public final Long getThresholdingHysteresisDurationInSamples() throws RBRFatalException, RBRErrorException {
        // Read fresh each call. Comm failures disconnect and are fatal; unsupported or invalid
        // requests are errors.
        instrumentWokenUp();
        try {
            return instrument.getThresholdingHysteresisDurationInSamples();
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return Thresholding sampling period
     */
    public final Long getThresholdingSamplingPeriod() throws RBRWarningException, RBRFatalException {
        // Read fresh each call. Comm failures disconnect and are fatal; an unsupported capability
        // is only a warning.
        instrumentWokenUp();
        try {
            return instrument.getThresholdingSamplingPeriod();
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRWarningException(e.getMessage());
        }
    }

    /**
     * @param channelndx
     * @return Double[] array of valid thresholding range
     * @throws RBRErrorException
     */
    public Double[] getThresholdingValidRange(Integer channelndx) throws RBRErrorException {
        // No wake call; an unsupported capability becomes an error.
        try {
            return instrument.getThresholdingValidRange(channelndx);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return the threshold value used during thresholding
     * @throws RBRErrorException
     */
    public final Double getThresholdingValue() throws RBRErrorException {
        // Read fresh each call and not cached; setThresholdingValue does not keep a copy either.
        instrumentWokenUp();
        try {
            return instrument.getThresholdingValue();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return the polarity of the thresholding value used i.e. true if if the
     *         sampled data's value is recorded if the data is higher than the
     *         threshold
     * @throws RBRErrorException
     */
    public final boolean getThresholdingWhenGreaterThan() throws RBRErrorException {
        try {
            instrumentWokenUp();
            return instrument.getThresholdingWhenGreaterThan();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return the current time of the instrument, as tracked by the FSM
     */
    public final long getTime() throws RBRFatalException {
        // Once instrumentLost has run, time requests fail. Otherwise the answer is the FSM's
        // tracked time, not a fresh instrument read, and it needs the FSM started by
        // instrumentFound.
        if (shutdown) {
            throw new RBRFatalException("Shutting down");
        }
        return fsm.getFSMTime();
    }

    /**
     * @return Estimated time until instrument sleeps
     */
    public final int getTimeUntilSleep() {
        // Needs the FSM to exist, so it is usable only between instrumentFound and instrumentLost.
        return fsm.getTimeUntilSleep();
    }

    /**
     * @return Estimated bandwidth frequency
     * @throws RBRErrorException
     */
    public final Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription id) throws RBRErrorException {
        instrumentWokenUp();
        try {
            // An invalid description becomes RBRErrorException; no other failure is converted
            // here.
            return instrument.getWavesEstimatedBandwidthFrequencies(id);
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return Instrument height
     * @throws RBRErrorException
     */
    public final Double getWavesInstrumentHeight() throws RBRErrorException {
        instrumentWokenUp();
        try {
            // The waves getters read fresh each call and never cache, and none of them disconnects
            // on failure.
            return instrument.getWavesInstrumentHeight();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return Sampling frequency for wave values in waveburst mode
     * @throws RBRErrorException
     */
    public final Integer getWavesTideWaveSamplingFrequency() throws RBRErrorException {
        instrumentWokenUp();
        try {
            return instrument.getWavesTideAndWaveSamplingFrequency();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return Number of samples in a wave burst
     * @throws RBRErrorException
     */
    public final Integer getWavesWaveBurstLength() throws RBRErrorException {
        instrumentWokenUp();
        try {
            return instrument.getWavesWaveBurstLength();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return Sampling interval in seconds
     * @throws RBRErrorException
     */
    public final Integer getWavesWaveSamplingPeriod() throws RBRErrorException {
        instrumentWokenUp();
        try {
            return instrument.getWavesWaveSamplingPeriod();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return boolean
     */
    public final boolean has6HzProfiling() {
        // Capability answers such as this one are read once per session and cached; instrumentLost
        // clears them.
        if (capable6HzProfiling == null) {
            instrumentWokenUp();
            capable6HzProfiling = instrument.has6HzProfiling();
        }
        return capable6HzProfiling;
    }

    /**
     * Determine if intrument has at least one autoranging channel
     *
     * @return
     */
    public final boolean hasAutoranging() {
        // Not cached and no wake call, so each call asks the instrument.
        return instrument.hasAutoranging();
    }

    /**
     * @return whether the instrument supports averaging, cached after the
     *         first read
     */
    public final boolean hasAveraging() {
        if (capableAveraging == null) {
            instrumentWokenUp();
            capableAveraging = instrument.hasAveraging();
        }
        return capableAveraging;
    }

    /**
     * @return whether the instrument can report its battery voltage
     */
    public boolean hasBatteryVoltage() {
        // Passes through without waking or caching.
        return instrument.hasBatteryVoltage();
    }

    /**
     * Inform programmer is battery voltages are streamed during realtime
     */
    public boolean hasBatteryVoltageDuringRealtime() {
        if (capableBatteryVoltageDuringRealtime == null) {
            instrumentWokenUp();
            // Cached capability; setBatteryVoltageDuringRealtimeEnabled changes the setting, not
            // this capability flag.
            capableBatteryVoltageDuringRealtime = instrument.hasBatteryVoltageDuringRealtime();
        }
        return capableBatteryVoltageDuringRealtime;
    }

    /**
     * @param channel
     * @return always false
     */
    public boolean hasChannelExtendedDataRange(Integer channel) {
        return Boolean.FALSE;
    }

    /**
     * @param channel
     * @return always false
     */
    public boolean hasChannelRangeSwitching(Integer channel) {
        return Boolean.FALSE;
    }

    /**
     * @return boolean indicating if instrument supports conductivity
     *         correction
     */
    public boolean hasCondCorrCoefficients() throws RBRErrorException {
        boolean hasCondCorrCoeffs = false;
        try {
            // Comm failures are logged and reported as errors, without disconnecting.
            hasCondCorrCoeffs = instrument.hasCondCorrCoefficients();
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            throw new RBRErrorException(e.getMessage());
        }
        return hasCondCorrCoeffs;
    }

    /**
     * Determines whether or not an instrument has engineering units output
     */
    public final boolean hasEngineeringUnitsOutput() {
        if (capableEngineeringUnitsOutput == null) {
            instrumentWokenUp();
            capableEngineeringUnitsOutput = instrument.hasEngineeringUnitsOutput();
        }
        return capableEngineeringUnitsOutput;
    }

    /**
     * Present this information to user so they know they have to connect the
     * external power
     */
    public boolean hasExternalPowerConnector() {
        return instrument.hasExternalPowerConnector();
    }

    /**
     * @return Does the instrument have the ability to update the sampling
     *         period in tide and wave average and wave disabled sub second
     *         sampling mode
     */
    public final boolean hasHighRateSamplingFrequency() {
        // Read fresh each call, unlike most capability checks in this class.
        instrumentWokenUp();
        return instrument.hasHighRateSamplingFrequency();
    }

    /**
     * @return boolean
     */
    public final boolean hasInhibitDataStorage() {
        if (capableInhibitDataStorage == null) {
            instrumentWokenUp();
            capableInhibitDataStorage = instrument.hasInhibitDataStorage();
        }
        return capableInhibitDataStorage;
    }

    public boolean hasMetaTableActionCompleted() {
        return instrument.hasMetaTableActionCompleted();
    }

    /**
     * @return Boolean
     */
    public final boolean hasMinimumWinVersionRequired() {
        return instrument.hasMinimumWinVersionRequired();
    }

    /**
     * @return boolean
     */
    public final boolean hasSamplingLED() {
        if (capableSamplingLED == null) {
            instrumentWokenUp();
            capableSamplingLED = instrument.hasSamplingLED();
        }
        return capableSamplingLED;
    }

    /**
     * Inform programmer if serial is output during realtime
     */
    public boolean hasSerialDuringRealtime() {
        if (capableSerialDuringStreaming == null) {
            instrumentWokenUp();
            capableSerialDuringStreaming = instrument.hasSerialDuringRealtime();
        }
        return capableSerialDuringStreaming;
    }

    /**
     * @return boolean
     */
    public final boolean hasStreaming() {
        if (capableStreaming == null) {
            instrumentWokenUp();
            capableStreaming = instrument.hasStreaming();
        }
        return capableStreaming;
    }

    /**
     * @return boolean
     */
    public final boolean hasThresholding() {
        if (capableThresholding == null) {
            instrumentWokenUp();
            capableThresholding = instrument.hasThresholding();
        }
        return capableThresholding;
    }

    /**
     * @return boolean
     */
    public final boolean hasThresholdingHysteresis() {
        if (capableThresholdingHysteresis == null) {
            instrumentWokenUp();
            capableThresholdingHysteresis = instrument.hasThresholdingHysteresis();
        }
        return capableThresholdingHysteresis;
    }

    /**
     * @return boolean
     */
    public final boolean hasWaves() {
        if (capableWaves == null) {
            instrumentWokenUp();
            capableWaves = instrument.hasWaves();
        }
        return capableWaves;
    }

    // INITIALISATION SEQUENCE
    /**
     * Starts the FSM and informs listeners that the instrument was added
     *
     * @throws InstrCommException
     */
    @Override
    public final void instrumentFound() throws InstrCommException {

        // The FSM is created and started before the announcement, so it exists when initialize
        // later passes it the instrument time. Each listener receives this object and a freshly
        // built map from createInstrumentMap.
        fsm = new FSMLoggerModel(this);
        fsm.start();

        for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
            listener.instrumentAdded(server, createInstrumentMap());
        }

    }

    /*////////////////////////////////////////////////////////////////////////
     //
     //
     // IInstrumentListener interface implementation
     //
     //
     ////////////////////////////////////////////////////////////////////////*/
    /**
     * Instrument has gone to sleep
     */
    public final void instrumentGoneToSleep() {

        // Only the local flag changes; instrumentWokenUp sets it back on the next call that
        // touches the instrument.
        setInstrumentSleepStatus(SleepStatus.SLEEPING);
        LOG.trace("Instrument has gone to sleep - cannot detect disconnection");

    }
    
    /**
     * Set by the first instrumentLost call. Later calls to instrumentLost return early, and
     * getTime refuses to answer once it is true.
     */
    private Boolean shutdown = false;

    /**
     * Instrument has become unavailable due to exception or explicit
     * disconnection call
     */
    @Override
    public final void instrumentLost() {

        // A repeated call only logs which method called it; elements[1] is the caller because
        // element 0 is instrumentLost itself.
        if (shutdown) {
            StackTraceElement[] elements = new Exception().getStackTrace();
            LOG.info("Called by: " + elements[1].getMethodName());
            return;
        }
        shutdown = true;
        StackTraceElement[] elements = new Exception().getStackTrace();
        LOG.info("Called by: " + elements[1].getMethodName());

        // Listener info - inform client of removal event
        if (!issimulated) {
            // Listeners hear of the removal by service name before the caches are cleared, so the
            // name still uses this session's model and serial. Simulated instruments are not
            // announced.
            for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
                listener.instrumentRemoved(this.getServiceName());
            }
        }

        // Stop any threads
        if (fsm != null) {
            // The FSM thread is interrupted and shut down, then dropped so getLoggingEnabled
            // reports false.
            fsm.interrupt();
            fsm.shutdown();
            fsm = null;
        }

        // Disconnect from instrument
        if (instrument != null) {

            // Check for MicroSalinometer + Ethernet
            if (this.isConnectedViaNetwork() && this.isMicroSalinometer()) {
                // A networked MicroSalinometer has its pump stopped and its Ethernet mode and
                // software pump control turned off before disconnecting. A failure here is only
                // logged, so the rest of the teardown still runs.
                try {
                    stopPump();
                    instrument.enableEthernetMode(false);
                    instrument.enableSoftwarePumpControl(false);
                } catch (InstrCommException | RBRErrorException e) {
                    LOG.error(e.getMessage());
                }
            }
            
            // setWakeupFirst(false) is applied to every instrument, but only non-simulated ones
            // are shut down.
            instrument.setWakeupFirst(false);
            
            if (!issimulated) {
                instrument.shutdown();
            }

        }

        // Reset all cached items, a new connection may be a different instrument
        model = null;
        // The caches are cleared last because the steps above still read the model, serial and
        // MicroSalinometer flag, and a later connection may be a different instrument.
        serialID = null;
        firmwareVersion = null;
        firmwareString = null;
        developerVersion = null;
        isConnectedViaNetwork = null;
        loggingStartTime = null;
        loggingEndTime = null;
        loggingSamplingPeriod = null;
        capableStreaming = null;
        enabledStreaming = null;
        enabledCurrentlyStreaming = null;
        factoryDefaultBaud = null;
        streamingBaud = null;
        capableInhibitDataStorage = null;
        enabledInhibitDataStorage = null;
        capableEngineeringUnitsOutput = null;
        enabledEngineeringUnitsOutput = null;
        capable6HzProfiling = null;
        enabled6HzProfiling = null;
        capableSamplingLED = null;
        enabledSamplingLED = null;
        capableThresholding = null;
        enabledThresholding = null;
        thresholdingChannelIndex = null;
        capableThresholdingHysteresis = null;
        enabledThresholdingHysteresis = null;
        capableWaves = null;
        memoryType = null;
        iscalibrated = null;
        calibrationCoefficients = null;
        calibrationCoefficientsHistory = null;
        capableAveraging = null;
        averagingDurationInSeconds = null;
        enabledAveraging = null;
        averagingMaxDurationInSeconds = null;
        memoryHeaderLength = null;
        memoryCapacity = null;
        instrumentChannels = null;
        instrumentSampleLatency = null;
        instrumentSampleConversionDelay = null;
        lastlivereading = null;
        minimumIntegerSamplingPeriod = null;
        availableSubSecondSamplingRates = null;
        isSupported = null;
        isMicroSalinometer = null;
        isInitialising = null;

    }

    /**
     * Closes down the instrument after a short delay
     */
    public final void instrumentLostSoon() {
        LOG.warn("About to close down the instrument");
        // The 2 s wait runs on a new thread so the caller returns at once. An interrupt only ends
        // the wait early; instrumentLost still runs.
        new Thread() {

            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                instrumentLost();
            }
        }.start();

    }

    /**
     * Marks the instrument as awake again
     */
    private void instrumentWokenUp() {
        // Only the local status changes; nothing is sent to the instrument.
        if (getInstrumentSleepStatus() != SleepStatus.AWAKE) {
            setInstrumentSleepStatus(SleepStatus.AWAKE);
            LOG.warn("Instrument has been woken up again");
        }
    }

    /**
     * @return boolean
     */
    public final boolean is6HzProfilingEnabled() {
        if (enabled6HzProfiling == null) {
            instrumentWokenUp();
            // Cached on first read and updated by set6HzProfilingEnabled.
            enabled6HzProfiling = instrument.is6HzProfilingEnabled();
        }
        return enabled6HzProfiling;
    }

    /**
     * Is instrument automatically set to run on startup enabled?
     *
     * @throws RBRErrorException
     */
    public boolean isAutoRunEnabled() throws RBRErrorException {
        try {
            // No wake call; an unsupported capability becomes an error.
            return instrument.isAutoRunEnabled();
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return is averaging enabled on the instrument
     */
    public final boolean isAveragingEnabled() throws RBRFatalException {
        // Cached and updated by setAveragingEnabled; a comm failure disconnects and is fatal.
        if (enabledAveraging == null) {
            instrumentWokenUp();
            try {

                enabledAveraging = instrument.isAveragingEnabled();

            } catch (InstrCommException e) {
                instrumentLost();
                throw new RBRFatalException(e.getMessage());
            }
        }
        return enabledAveraging.booleanValue();
    }

    /**
     * Is battery voltage during realtime enabled?
     */
    public boolean isBatteryVoltageDuringRealtimeEnabled() {
        return instrument.isBatteryVoltageDuringRealtimeEnabled();
    }

    /**
     * @return is instrument calibrated
     */
    public final boolean isCalibrated() throws RBRFatalException {
        // A comm failure here is fatal but, unlike most reads, does not disconnect.
        // setCalibrationCoefficients sets the cache to true after a successful write.
        if (iscalibrated == null) {
            instrumentWokenUp();
            try {

                iscalibrated = instrument.isCalibrated();

            } catch (InstrCommException e) {
                throw new RBRFatalException(e.getMessage());
            }
        }
        return iscalibrated.booleanValue();
    }

    /**
     *
     * @return Boolean array indicating calibration status, [0] = needs
     *         calibration [1] instrument is calibrated outside of expiration
     *         date
     * @throws RBRFatalException
     */
    public final boolean[] isCalibrationRequired() throws RBRFatalException {
        try {
            // Read fresh each call; a comm failure is fatal but does not disconnect.
            return instrument.isCalibrationRequired();
        } catch (InstrCommException e) {
            throw new RBRFatalException(e.getMessage());
        }
    }

    /**
     * @return is instrument connection is up or down.
     */
    public final boolean isConnected() {
        instrumentWokenUp();
        try {
            // An interrupted check reports not connected instead of throwing.
            return instrument.isConnected();
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * @return is instrument connected via the network
     */
    public final boolean isConnectedViaNetwork() {
        // Returns the value captured in the constructor.
        return isConnectedViaNetwork;
    }

    /**
     * @return boolean
     */
    public final boolean isCurrentlyStreaming() {
        if (enabledCurrentlyStreaming == null) {
            // An unset value means not streaming and is stored as false.
            enabledCurrentlyStreaming = false;
        }
        return enabledCurrentlyStreaming;
    }

    /**
     * @return is instrument a developer version
     */
    public final boolean isDeveloperVersion() {
        // Deal with cached item
        if (developerVersion == null) {
            // Read without waking the sleep flag and cached until instrumentLost.
            developerVersion = instrument.isDeveloperVersion();
        }
        return developerVersion;
    }

    /**
     * @return true/false indicating if engineering units output is currently
     *         enabled
     */
    public final boolean isEngineeringUnitsOutputEnabled() {
        // Cached on first read and updated only by the non-factory
        // setEngineeringUnitsOutputEnabled.
        if (enabledEngineeringUnitsOutput == null) {
            instrumentWokenUp();
            enabledEngineeringUnitsOutput = instrument.isEngineeringUnitsOutputEnabled();
        }
        return enabledEngineeringUnitsOutput.booleanValue();
    }

    /**
     * @return is the instrument in factory mode
     */
    public boolean isFactoryMode() {
        // Returns the constructor's copy; getDNSSDResource and initialize ask the instrument
        // directly instead.
        return isFactoryMode;
    }

    /**
     * @return true if front end interrogation is finished, false otherwise
     */
    public boolean isFinishedFrontEndInterrogation() {
        return instrument.isFinishedFrontEndInterrogation();
    }

    /**
     * @return true/false indicating if data storage is currently inhibited
     */
    public final boolean isInhibitDataStorageEnabled() {
        if (enabledInhibitDataStorage == null) {
            instrumentWokenUp();

            // Cached on first read and updated by setInhibitDataStorageEnabled.
            enabledInhibitDataStorage = instrument.isInhibitDataStorageEnabled();
        }

        return enabledInhibitDataStorage.booleanValue();
    }

    public boolean isInitialising() {

        // Fills the flag on first call from the simulated and supported checks alone; it does not
        // look at factory mode. initialize sets it to false when it finishes, and
        // setisInitialising can override it.
        if (isInitialising == null) {

            if (this.isSimulated()) {
                isInitialising = false;
            } else if (this.isSupported()) {
                isInitialising = true;
            } else {
                isInitialising = false;
            }
        }

        return isInitialising;
    }

    /**
     * Always awake or woken up on demand?
     *
     */
    public final boolean isKeptAwake() {
        return iskeptawake;
    }

    /**
     * @return is this instrument a MicroSalinometer?
     */
    public final boolean isMicroSalinometer() {
        if (isMicroSalinometer == null) {
            // Read without waking and cached until instrumentLost, which itself reads this flag
            // before clearing it.
            isMicroSalinometer = instrument.isMicroSalinometer();
        }
        return isMicroSalinometer;
    }

    /**
     * Is FSM allowed to ping
     */
    public boolean isPingingEnabled() {
        return instrument.isPingingEnabled();
    }

    /**
     * Power Always On setting
     */
    public boolean isPowerAlwaysOnEnabled() throws RBRErrorException 
    {
        try 
        {
            // No wake call; an unsupported capability becomes an error.
            return instrument.isPowerAlwaysOnEnabled();
        } 
        catch (InstrCapabilityUnsupportedException e) 
        {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Determine if PowerAlwaysOn should be set for the given settings
     *
     * @return boolean
     */
    public boolean isPowerAlwaysOnRequired(LoggerDescription id) {
        // Reads period, latency and channels from the description and leaves the decision to the
        // instrument. The embedded estimators call this for each estimate, and
        // minimizeSamplingPeriodForBatteryUsage calls it on every loop pass.
        int samplingPeriod = ((Integer) id.read(LoggerDescriptionKey.LOGGINGSAMPLINGPERIOD)).intValue();
        int latency = ((Integer) id.read(LoggerDescriptionKey.SAMPLELATENCY)).intValue();
        Object[] channels = ((Object[]) id.read(LoggerDescriptionKey.CHANNELS));
        return instrument.isPowerAlwaysOnRequired(samplingPeriod, latency, channels);
    }

    /**
     * @return boolean
     */
    public final boolean isSamplingLEDEnabled() {
        if (enabledSamplingLED == null) {
            instrumentWokenUp();
            // Cached on first read and updated by setSamplingLEDEnabled.
            enabledSamplingLED = instrument.isSamplingLEDEnabled();
        }
        return enabledSamplingLED;
    }

    /**
     * Is serial during realtime enabled?
     */
    public boolean isSerialDuringRealtimeEnabled() {
        return instrument.isSerialDuringRealtimeEnabled();
    }

    /**
     * @return Is this instrument a simulated type
     */
    public final boolean isSimulated() {
        return issimulated;
    }

    /**
     * @return true/false indicating if current instrument is streaming
     */
    public final boolean isStreaming() {
        if (enabledStreaming == null) {
            try {
                // A comm failure disconnects and reports not streaming instead of throwing;
                // nothing is cached in that case, so the next call asks again.
                instrumentWokenUp();
                enabledStreaming = instrument.isStreaming();
            } catch (InstrCommException e) {
                LOG.warn("Not well handled exception (disconnecting instrument :(): " + e.getMessage());
                instrumentLost();
                return false;
            }
        }
        return enabledStreaming.booleanValue();
    }

    /**
     * Determines if the instrument firmware is fully supported by this
     * interface.
     *
     * @return true/false
     */
    public final boolean isSupported() {
        if (isSupported == null) {
            instrumentWokenUp();
            // Cached after the first read; the constructor, readInstrumentDetails and
            // isInitialising all rely on it.
            isSupported = instrument.isSupported();
        }
        return isSupported;
    }

    /**
     * @return true/false indicating if the instrument has thresholding enabled
     * @throws RBRErrorException
     */
    public final boolean isThresholdingEnabled() throws RBRErrorException {
        if (enabledThresholding == null) {
            instrumentWokenUp();
            try {
                // Cached and updated by setThresholdingEnabled. A comm failure here is only an
                // error and does not disconnect.
                enabledThresholding = instrument.isThresholdingEnabled();

            } catch (InstrCommException e) {
                throw new RBRErrorException(e.getMessage());
            }
        }
        return enabledThresholding.booleanValue();
    }

    /**
     * @return true/false indicating if the instrument has thresholding
     *         hysteresis enabled
     * @throws RBRFatalException
     * @throws RBRErrorException
     */
    public final boolean isThresholdingHysteresisEnabled() throws RBRFatalException, RBRErrorException {
        if (enabledThresholdingHysteresis == null) {
            instrumentWokenUp();
            try {
                // Cached and updated by setThresholdingHysteresisEnabled. Comm failures disconnect
                // and are fatal; unsupported or invalid requests are errors.
                enabledThresholdingHysteresis = instrument.isThresholdingHysteresisEnabled();

            } catch (InstrCommException e) {
                instrumentLost();
                throw new RBRFatalException(e.getMessage());
            } catch (InstrCapabilityUnsupportedException e) {
                throw new RBRErrorException(e.getMessage());
            } catch (RBRIllegalArgumentException e) {
                throw new RBRErrorException(e.getMessage());
            }
        }
        return enabledThresholdingHysteresis.booleanValue();
    }

    /**
     * @return true if Waves was enabled on the current logger
     * @throws RBRFatalException
     */
    public final boolean isWavesEnabled() throws RBRFatalException {
        try {
            instrumentWokenUp();
            // Read fresh on each call and not cached.
            boolean isWavesEnabled = instrument.isWavesEnabled();
            return isWavesEnabled;
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
    }

    /**
     * End communication with an instrument.
     */
    public void manualDisconnect() {
        LOG.info("Attempting manual disconnect");
        // Runs the same teardown as any connection loss, including the listener notification.
        instrumentLost();
    }

    /**
     * Estimates the latest logging end time the available power allows
     *
     * @return long
     */
    public long maximizeLoggingEndTimeForBatteryUsage(LoggerDescription id) {

        // Computes the charge one sample period costs, then how many periods availablePower
        // covers, and returns the start time plus that many periods.
        long readingTime = 200;   // ms
        long totalSamplingTime = 0;        // secs 
        long numTotalSamples = 1;
        double totalCurrent = 0;   // mA
        double burstCurrent = 0;

        // Standard quiescent draw, replaced by the 1060 figure for models containing 060.
        double quiescentCurrent = QuiescentCurrentNorm;

        boolean type060 = false;

        boolean typeHT = false;

        double actualSamplingPeriod = 1;

        // Define channel constants
        CharSequence logger050 = "050";
        CharSequence logger060 = "060";
        CharSequence loggerHT = "HT";

        String model = id.read(LoggerDescriptionKey.MODEL).toString();

        long startLogging = ((Long) id.read(LoggerDescriptionKey.LOGGINGSTARTTIME)).longValue();
        long samplingPeriod = ((Integer) id.read(LoggerDescriptionKey.LOGGINGSAMPLINGPERIOD)).intValue();
        long latency = ((Integer) id.read(LoggerDescriptionKey.SAMPLELATENCY)).intValue();

        boolean Is6HZProfilingEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.IS6HZPROFILINGENABLED).toString());
        boolean isAveragingEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISAVERAGINGENABLED).toString());
        long averagingDuration = ((Long) id.read(LoggerDescriptionKey.AVERAGINGDURATIONINSECONDS)).longValue();

        boolean hasWaves = Boolean.parseBoolean(id.read(LoggerDescriptionKey.HASWAVES).toString());
        boolean isWavesEnabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISWAVESENABLED).toString());
        long waveSamplingFrequency = ((Integer) id.read(LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY)).intValue();
        long wavesBurstLength = ((Integer) id.read(LoggerDescriptionKey.WAVESWAVEBURSTLENGTH)).intValue();
        long wavesSamplingPeriod = ((Integer) id.read(LoggerDescriptionKey.WAVESWAVESAMPLINGPERIOD)).intValue();

        boolean hasStreaming = Boolean.parseBoolean(id.read(LoggerDescriptionKey.HASSTREAMING).toString());
        Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISSTREAMINGENABLED).toString());
        boolean isRS485Enabled = Boolean.parseBoolean(id.read(LoggerDescriptionKey.ISRS485ENABLED).toString());
        boolean highCondReadTime = Boolean.parseBoolean(id.read(LoggerDescriptionKey.HIGHCONDREADTIME).toString());

        // Update channel names
        Object[] channels = ((Object[]) id.read(LoggerDescriptionKey.CHANNELS));
        String[] channelString = new String[channels.length];

        for (int i = 0; i < channels.length; i++) {
            channelString[i] = channels[i].toString();
        }

        // Update auto ranging info
        Object[] autoranging = (Object[]) id.read(LoggerDescriptionKey.AUTORANGINGINFO);
        AutoRangingInfo[] autoRangingInfo = new AutoRangingInfo[autoranging.length];

        for (int i = 0; i < autoranging.length; i++) {

            Object[] infoArray = (Object[]) autoranging[i];
            autoRangingInfo[i] = new AutoRangingInfo(((Integer) infoArray[0]).intValue(),
                    ((Integer) infoArray[1]).intValue(),
                    ((Integer) infoArray[2]).intValue());

        }

        double currentPerSample;
        // Input loggers use the configured period as it is.
        actualSamplingPeriod = samplingPeriod;

        // Models containing 050 or 060 take the input path, the same split as the else branch of
        // getEstimatedBatteryUsagePercent.
        if (model.contains(logger050) || model.contains(logger060)) {

            if (model.contains(loggerHT)) {
                typeHT = true;
            }

            if (model.contains(logger060)) {
                type060 = true;
                quiescentCurrent = QuiescentCurrent1060;
            }

            if (hasWaves && isWavesEnabled) {

                // Same per-burst cost as the total estimate, spread over the regular periods in
                // one wave period. With 378.88 per burst and a wave period ten times the sampling
                // period, each period carries 37.888.
                long burstTime = wavesBurstLength / waveSamplingFrequency;

                if (typeHT) {
                    burstCurrent = burstTime * 0.8;

                } else {
                    burstCurrent = burstTime * 0.8;
                }

                // Assume half sample time
                burstCurrent += (wavesBurstLength * 0.340 / 2);
                burstCurrent /= (wavesSamplingPeriod / actualSamplingPeriod);
                totalCurrent += burstCurrent;
            }

            // Calc Sampling Time
            if (isAveragingEnabled) {

                if (hasWaves && isWavesEnabled) {

                    long burstTime = wavesBurstLength / waveSamplingFrequency;

                    burstCurrent = (averagingDuration - burstTime);
                    // sampleMultiple is the number of sampling periods per wave period, and the (m
                    // - 1) / m factor charges averaging only to periods not replaced by a burst.
                    // With m = 10 and a 5 s window, 0.9 * 4.34 = 3.906 is added, plus any burst
                    // share.
                    Double sampleMultiple = (wavesSamplingPeriod / actualSamplingPeriod);

                    if (burstCurrent > 0) {
                        if (typeHT) {
                            burstCurrent = burstCurrent * (1d / (sampleMultiple - 1)) * 0.8;
                        } else {
                            burstCurrent = burstCurrent * (1d / (sampleMultiple - 1)) * 0.8;
                        }
                    } else {
                        burstCurrent = 0;
                    }

                    if (typeHT) {
                        totalCurrent += burstCurrent + (((sampleMultiple - 1) / sampleMultiple) * (averagingDuration * 0.8 + 0.34));
                    } else {
                        totalCurrent += (burstCurrent) + ((averagingDuration * 0.8 + 0.34) * ((sampleMultiple - 1) / sampleMultiple));
                    }

                } else {

                    if (typeHT) {

                        totalCurrent += (averagingDuration * 0.8 + 0.34);

                    } else {
                        totalCurrent += (averagingDuration * 0.8 + 0.34);
                    }
                }

            } else if (type060) {

                // Without averaging, one fixed per-sample figure is added, chosen by model family
                // and by latency being exactly 120.
                if (latency == 120) {
                    totalCurrent += SampleAndStorageCurrent1060_120LP;
                } else {
                    totalCurrent += SampleAndStorageCurrent1060_300;
                }

            } else {

                if (latency == 120) {
                    totalCurrent += SampleAndStorageCurrent120;
                } else {
                    totalCurrent += SampleAndStorageCurrent300;
                }
            }
            // Streaming with RS-485 enabled adds 2.5 / 3600 for each period.
            if (hasStreaming && isRS485Enabled) {
                totalCurrent += 2.5 / (60 * 60); // 2.5mA @ 1hr
            }
            LOG.debug("Current Drain: " + totalCurrent + " mAh");
            // The quiescent draw for a whole period is added to the per-sample charge; at the Norm
            // 0.03 and a 60 s period that adds 1.8.
            currentPerSample = totalCurrent + quiescentCurrent * actualSamplingPeriod;
        } else {

            // Embedded path: channel classification and temperature grouping follow the same rules
            // as getEstimatedBatteryUsagePercent.
            if (Is6HZProfilingEnabled) {
                actualSamplingPeriod = 0.166666; // effectively a 6Hz sampling period
            } else {
                actualSamplingPeriod = samplingPeriod;
            }

            // Cycle through channels, keyed by the first character of the channel name
            for (int i = 0; i < channelString.length; i++) {

                switch (channelString[i].charAt(0)) {
                    case 'C':
                    case 'S':
                        // Update conductivity 
                        if (highCondReadTime) {
                            readingTime = Math.max(readingTime, 500);
                        }

                        Channels.COND.incrementCount();
                        break;
                    case 'H':
                    case 'V':
                    case 'M':
                        Channels.PH.incrementCount();
                        break;
                    case 'D':
                        Channels.DO.incrementCount();
                        break;
                    case 'J':
                    case 'K':
                        readingTime = Math.max(readingTime, 1200);
                        Channels.OPTODE.incrementCount();
                        break;
                    case 'L':
                        latency = Math.max(latency, 1700);
                        readingTime = Math.max(readingTime, 1800);
                        Channels.PARO.incrementCount();
                        break;
                    case 'P':
                        Channels.PRES.incrementCount();
                        break;
                    case 'R':
                        Channels.PAR.incrementCount();
                        break;
                    case 'N':
                        latency = Math.max(latency, 4860);
                        Channels.TRANS.incrementCount();
                        break;
                    case 'I':
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            latency = Math.max(latency, 5860);
                            readingTime = Math.max(readingTime, 860);
                        } else {
                            latency = Math.max(latency, 4860);
                        }
                        Channels.FLUV.incrementCount();
                        break;
                    case 'Y':
                    case '7':
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            readingTime = Math.max(readingTime, 1260);
                        }
                        latency = Math.max(latency, 860);
                        Channels.TU.incrementCount();
                        break;
                    case 'G':
                    case 'F':
                    case 'Z':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '8':
                    case '9':
                    case ';':
                    case ':':
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            readingTime = Math.max(readingTime, 860);
                        }
                        latency = Math.max(latency, 460);
                        Channels.FL.incrementCount();
                        break;
                    case 'O':
                        latency = Math.max(latency, 7000);
                        Channels.RINKODO.incrementCount();
                        break;
                    case 'U':
                        Channels.UNKNOWN.incrementCount();
                        break;
                    case 'T':
                        Channels.TEMP1.incrementCount();
                        break;
                    default:
                        break;
                }
            }

            // Deal with temps
            if (Channels.TEMP1.getCount() == 24) {
                Channels.TEMP24.setCount(1);
                Channels.TEMP1.setCount(0);
                readingTime = Math.max(readingTime, 1400);
            } else if (Channels.TEMP1.getCount() > 15) {
                Channels.TEMP16.setCount(1);
                Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
                readingTime = Math.max(readingTime, 1400);
            } else if (Channels.TEMP1.getCount() > 7) {
                Channels.TEMP8.setCount(1);
                Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
                readingTime = Math.max(readingTime, 1400);
            }

            // Calculate total current
            // Add microcontroller 5mA
            totalCurrent = 0;
            // Same 5 mA base plus per-channel currents; the counts are reset right after summing.
            totalCurrent += 5;

            for (Channels channelType : Channels.values()) {

                totalCurrent += channelType.getTotalCurrent();

            }

            // Clear channel counts
            for (Channels channelType : Channels.values()) {

                channelType.resetCount();

            }

            if (hasStreaming && isRS485Enabled) {
                totalCurrent += 1.25 / (60 * 60);
            }

            // onTime is the active time per sample in seconds: latency 300 and readingTime 200
            // give 0.5 s.
            Double onTime = (latency + readingTime) / 1000.0;

            // With power always on, the full draw applies every period, divided by 6 for 6 Hz
            // profiling. Otherwise the draw applies for onTime and the quiescent current for the
            // rest of the period.
            if (isPowerAlwaysOnRequired(id) || Is6HZProfilingEnabled) {

                if (Is6HZProfilingEnabled) {
                    currentPerSample = totalCurrent / 6.0;
                } else {
                    currentPerSample = totalCurrent;
                }

            } else {

                // Averaging lengthens the active time by the window, so a 2 s window on a 0.5 s
                // base gives 2.5 s.
                if (isAveragingEnabled && averagingDuration > 0) {

                    long averagingPeriodmilli = averagingDuration * 1000;

                    onTime = (latency + readingTime + averagingPeriodmilli) / 1000.0;
                }

                // Active current while on, quiescent current for the rest of the period
                currentPerSample = onTime * totalCurrent + (actualSamplingPeriod - onTime) * quiescentCurrent;
            }

        }
        // The sample count is availablePower over the per-sample charge divided by 1000, truncated
        // to a long. Example: 11 mA for 0.5 s plus 0.03 for the other 9.5 s of a 10 s period gives
        // 5.785, or about 622.3 million samples.
        numTotalSamples = Double.valueOf(availablePower / (currentPerSample / 1000.0)).longValue();

        // The span is samples times the period, truncated, and is added directly to the start time
        // read from the description.
        totalSamplingTime = (long) (numTotalSamples * actualSamplingPeriod);
        return (startLogging + totalSamplingTime );
    }

    /**
     * An approximation to minimize the sampling period for a logger based on
     * available power and other overhead
     *
     * @param id
     */
    public Integer minimizeSamplingPeriodForBatteryUsage( LoggerDescription id ) 
    {
        // With the preference on, the three 1060 fields are divided by 2 in place. The halved
        // values therefore remain for every later estimate by this object, and each further call
        // with the preference on divides them again.
        if( RBRPreferences.isHalfTR1060CurrentValuesEnabled() ) 
        {
            SampleAndStorageCurrent1060_300/=2.0;
            SampleAndStorageCurrent1060_120/=2.0;
            SampleAndStorageCurrent1060_120LP/=2.0;
        }
        // Searches whole-second periods upward from 1 and returns, in ms, the first whose
        // estimated drain over the logging span fits within availablePower.
        int readingTime = 200;   // ms
        long totalSamplingTime = 0;        // secs
        long numTotalSamples = 0;
        long numBursts = 0;
        double totalCurrent = 0;   // mA
        double burstCurrent = 0;

        boolean type060 = false;

        boolean typeHT = false;

        // Define channel constants
        CharSequence logger050 = "050";
        CharSequence logger060 = "060";
        CharSequence loggerHT = "HT";

        String model = id.read( LoggerDescriptionKey.MODEL ).toString();

        long startLogging = ( ( Long ) id.read( LoggerDescriptionKey.LOGGINGSTARTTIME ) ).longValue();
        long endLogging = ( ( Long ) id.read( LoggerDescriptionKey.LOGGINGENDTIME ) ).longValue();
        int samplingPeriod = 1;
        int latency = ( ( Integer ) id.read( LoggerDescriptionKey.SAMPLELATENCY ) ).intValue();

        boolean Is6HZProfilingEnabled = Boolean.parseBoolean( id.read( LoggerDescriptionKey.IS6HZPROFILINGENABLED ).toString() );
        boolean isAveragingEnabled = Boolean.parseBoolean( id.read( LoggerDescriptionKey.ISAVERAGINGENABLED ).toString() );
        long averagingDuration = ( ( Long ) id.read( LoggerDescriptionKey.AVERAGINGDURATIONINSECONDS ) ).longValue();

        boolean hasWaves = Boolean.parseBoolean( id.read( LoggerDescriptionKey.HASWAVES ).toString() );
        boolean isWavesEnabled = Boolean.parseBoolean( id.read( LoggerDescriptionKey.ISWAVESENABLED ).toString() );
        int waveSamplingFrequency = ( ( Integer ) id.read( LoggerDescriptionKey.WAVESTIDEWAVESAMPLINGFREQUENCY ) ).intValue();
        int wavesBurstLength = ( ( Integer ) id.read( LoggerDescriptionKey.WAVESWAVEBURSTLENGTH ) ).intValue();
        int wavesSamplingPeriod = ( ( Integer ) id.read( LoggerDescriptionKey.WAVESWAVESAMPLINGPERIOD ) ).intValue();

        boolean hasStreaming = Boolean.parseBoolean( id.read( LoggerDescriptionKey.HASSTREAMING ).toString() );
        Boolean.parseBoolean( id.read( LoggerDescriptionKey.ISSTREAMINGENABLED ).toString() );
        boolean isRS485Enabled = Boolean.parseBoolean( id.read( LoggerDescriptionKey.ISRS485ENABLED ).toString() );
        boolean highCondReadTime = Boolean.parseBoolean( id.read( LoggerDescriptionKey.HIGHCONDREADTIME ).toString() );

        // Update channel names
        Object[] channels = ( ( Object[] ) id.read( LoggerDescriptionKey.CHANNELS ) );
        String[] channelString = new String[ channels.length ];

        for ( int i = 0; i < channels.length; i++ ) {
            channelString[ i ] = channels[ i ].toString();
        }

        // Update auto ranging info
        Object[] autoranging = ( Object[] ) id.read( LoggerDescriptionKey.AUTORANGINGINFO );
        AutoRangingInfo[] autoRangingInfo = new AutoRangingInfo[ autoranging.length ];

        for ( int i = 0; i < autoranging.length; i++ ) {

            Object[] infoArray = ( Object[] ) autoranging[ i ];
            autoRangingInfo[ i ] = new AutoRangingInfo( ( ( Integer ) infoArray[ 0 ] ).intValue(),
                    ( ( Integer ) infoArray[ 1 ] ).intValue(),
                    ( ( Integer ) infoArray[ 2 ] ).intValue() );

        }

        // Calculate sampling time
        totalSamplingTime = ( endLogging - startLogging ) / 1000;

        // Input loggers rebuild the whole estimate for each candidate period, using the same terms
        // as the input path of getEstimatedBatteryUsagePercent.
        if( model.contains( logger050 ) || model.contains( logger060 ) ) {
            // Non-embedded (i.e. Input) logger

            for ( samplingPeriod = 1; samplingPeriod < 24 * 3600; samplingPeriod++ ) {

                totalCurrent = 0;

                // Adjust for sampling period
                numTotalSamples = totalSamplingTime / samplingPeriod;

                if( model.contains( loggerHT ) ) {
                    typeHT = true;
                }

                if( model.contains( logger050 ) ) {
                    totalCurrent += ( totalSamplingTime * QuiescentCurrentNorm );
                }

                if( model.contains( logger060 ) ) {
                    type060 = true;

                    totalCurrent += ( totalSamplingTime * QuiescentCurrent1060 );
                }

                // Calc Burst Time, assume analog has no overhead
                numBursts = 0;
                if( hasWaves && isWavesEnabled ) {

                    int burstTime = wavesBurstLength / waveSamplingFrequency;

                    numBursts = totalSamplingTime / wavesSamplingPeriod;

                    if( typeHT ) {
                        burstCurrent = burstTime * 0.8;

                    } else {
                        burstCurrent = burstTime * 0.8;
                    }
                    //Assume half sample time
                    burstCurrent += ( wavesBurstLength * 0.340 / 2 );

                    burstCurrent *= numBursts;

                    totalCurrent += burstCurrent;
                }

                // Calc Sampling Time
                if( isAveragingEnabled ) {

                    if( !hasWaves ) {

                        if( typeHT ) {

                            totalCurrent += numTotalSamples * ( averagingDuration * 0.8 + 0.34 );

                        } else {

                            totalCurrent += numTotalSamples * ( averagingDuration * 0.8 + 0.34 );

                        }

                    } else {

                        int burstTime = wavesBurstLength / waveSamplingFrequency;

                        burstCurrent = ( averagingDuration - burstTime );
                        if( burstCurrent > 0 ) {
                            if( typeHT ) {
                                burstCurrent *= numBursts * 0.8;
                            } else {
                                burstCurrent *= numBursts * 0.8;
                            }

                        } else {
                            burstCurrent = 0;
                        }

                        if( typeHT ) {

                            totalCurrent += ( ( burstCurrent ) + ( ( numTotalSamples - numBursts ) * ( averagingDuration * 0.8 + 0.34 ) ) );

                        } else {

                            totalCurrent += ( ( burstCurrent ) + ( ( numTotalSamples - numBursts ) * ( averagingDuration * 0.8 + 0.34 ) ) );

                        }
                    }
                } else {

                    if( ( numTotalSamples ) > ( numBursts ) ) { // For simultaneous wave/profiling cases

                        if( type060 ) {

                            if( latency == 120 ) {
                                totalCurrent += ( ( numTotalSamples - numBursts ) * SampleAndStorageCurrent1060_120LP );
                            } else {
                                totalCurrent += ( ( numTotalSamples - numBursts ) * SampleAndStorageCurrent1060_300 );
                            }

                        } else {
                            if( latency == 120 ) {
                                totalCurrent += ( ( numTotalSamples - numBursts ) * SampleAndStorageCurrent120 );
                            } else {
                                totalCurrent += ( ( numTotalSamples - numBursts ) * SampleAndStorageCurrent300 );
                            }
                        }
                    }
                }
                if( hasStreaming && isRS485Enabled ) {

                    totalCurrent += 2.5 / ( 60 * 60 ) * ( totalSamplingTime ); // 2.5mA @ 1hr
                }
                LOG.debug( "Current Drain: " + totalCurrent + " mAh" );
                // The running total is compared without the hour conversion, and the first fitting
                // period ends the search. If none fits, the loop stops with samplingPeriod at
                // 86400, which is returned as 86,400,000.
                if( totalCurrent <= availablePower ) {
                    break;
                }
            }
        }
        else {
            // Cycle through channels, keyed by the first character of the channel name
            for (int i = 0; i < channelString.length; i++) {
                // Embedded loggers classify channels once before the search, since channel counts
                // and timing do not depend on the period.
                switch (channelString[i].charAt(0)) {
                    case 'C':
                    case 'S':
                        // Update conductivity 
                        if (highCondReadTime) {
                            readingTime = Math.max(readingTime, 500);
                        }
                        Channels.COND.incrementCount();
                        break;
                    case 'H':
                    case 'V':
                    case 'M':
                        Channels.PH.incrementCount();
                        break;
                    case 'D':
                        Channels.DO.incrementCount();
                        break;
                    case 'J':
                    case 'K':
                        readingTime = Math.max(readingTime, 1200);
                        Channels.OPTODE.incrementCount();
                        break;
                    case 'L':
                        latency = Math.max(latency, 1700);
                        readingTime = Math.max(readingTime, 1800);
                        Channels.PARO.incrementCount();
                        break;
                    case 'P':
                        Channels.PRES.incrementCount();
                        break;
                    case 'R':
                        Channels.PAR.incrementCount();
                        break;
                    case 'N':
                        latency = Math.max(latency, 4860);
                        Channels.TRANS.incrementCount();
                        break;
                    case 'I':
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            latency = Math.max(latency, 5860);
                            readingTime = Math.max(readingTime, 860);
                        } else {
                            latency = Math.max(latency, 4860);
                        }
                        Channels.FLUV.incrementCount();
                        break;
                    case 'Y':
                    case '7':
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            readingTime = Math.max(readingTime, 1260);
                        }
                        latency = Math.max(latency, 860);
                        Channels.TU.incrementCount();
                        break;
                    case 'G':
                    case 'F':
                    case 'Z':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '8':
                    case '9':
                    case ';':
                    case ':':
                        if (autoRangingInfo[i].getGainSwitchingMode() == AutoRangingInfo.GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC) {
                            readingTime = Math.max(readingTime, 860);
                        }
                        latency = Math.max(latency, 460);
                        Channels.FL.incrementCount();
                        break;
                    case 'O':
                        latency = Math.max(latency, 7000);
                        Channels.RINKODO.incrementCount();
                        break;
                    case 'U':
                        Channels.UNKNOWN.incrementCount();
                        break;
                    case 'T':
                        Channels.TEMP1.incrementCount();
                        break;
                    default:
                        break;
                }
            }

            // Deal with temps
            if (Channels.TEMP1.getCount() == 24) {
                Channels.TEMP24.setCount(1);
                Channels.TEMP1.setCount(0);
                readingTime = Math.max(readingTime, 1400);
            } else if (Channels.TEMP1.getCount() > 15) {
                Channels.TEMP16.setCount(1);
                Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 16);
                readingTime = Math.max(readingTime, 1400);
            } else if (Channels.TEMP1.getCount() > 7) {
                Channels.TEMP8.setCount(1);
                Channels.TEMP1.setCount(Channels.TEMP1.getCount() - 8);
                readingTime = Math.max(readingTime, 1400);
            }

            // Every pass uses the same channel counts, which are reset only after the search. If
            // none fits, samplingPeriod ends at 86401 and is returned as 86,401,000.
            for ( samplingPeriod = 1; samplingPeriod <= 24 * 3600; samplingPeriod++ ) {

                numTotalSamples = totalSamplingTime / samplingPeriod;

                // Calculate total current
                // Add microcontroller 5mA
                totalCurrent = 0;
                totalCurrent += 5;

                for (Channels channelType : Channels.values()) {

                    totalCurrent += channelType.getTotalCurrent();

                }

                // isPowerAlwaysOnRequired looks at the description's own sampling period, not the
                // candidate being tried.
                if (isPowerAlwaysOnRequired(id) || Is6HZProfilingEnabled) {

                    totalCurrent *= totalSamplingTime;

                } else {

                    if (isAveragingEnabled && averagingDuration > 0) {

                        long averagingPeriodmilli = averagingDuration * 1000;

                        totalCurrent = totalCurrent * (latency + readingTime + averagingPeriodmilli);

                    } else {

                        totalCurrent = totalCurrent * (latency + readingTime); // ms

                    }

                    // the current calc is in mA*ms
                    totalCurrent *= numTotalSamples;
                    totalCurrent /= 1000.0;
                    totalCurrent += (totalSamplingTime) * QuiescentCurrentNorm;
                }

                if (hasStreaming && isRS485Enabled) {
                    totalCurrent += 1.25 / (60 * 60) * (totalSamplingTime);
                }

                // Compared in mA-seconds without the hour conversion; the first period that fits
                // wins.
                if (totalCurrent <= availablePower) {
                    break;
                }
            }

            // Clear channel counts
            for (Channels channelType : Channels.values()) {
                channelType.resetCount();
            }
        }
        // Seconds to ms, so a 5 s result returns 5000.
        return ( samplingPeriod * 1000 );
    }

    /**
     * Initialise: read calibration coefficients
     */
    private void readInstrumentCalibration() throws InstrCommException {

        // Any error, warning or fatal exception from either read is logged and ignored so
        // initialisation continues. A failed calibration read skips the conductivity read, since
        // both share this try block.
        try {
            // Store calibration coefficients
            calibrationCoefficients = getCalibrationCoefficients();

            // pull conductivity coefficients
            condcorrcoefficients = getCondCorrCoefficients();

        } catch (RBRErrorException e) {
            // Unsupported call, continue on
            LOG.debug("This instrument doesn't support conductivity correction");

        } catch (RBRWarningException e) {
            // Unsupported call, continue on
            LOG.debug("This instrument doesn't support conductivity correction");
        } catch (RBRFatalException e) {
            // Unsupported call, continue on
            LOG.debug("This instrument doesn't support conductivity correction");
        }
    }

    /**
     * Initialise 1. Retrieve general instrument details (regardless of
     * protocol)
     */
    private void readInstrumentDetails() throws InstrCommException, RBRFatalException {

        // All instruments
        getModel();
        getSerialID();
        getFirmwareVersion();
        isDeveloperVersion();

        // The identity values above are read for every instrument; the capability and setting
        // reads below happen only for supported firmware, each filling its cache.
        if (isSupported()) {

            // Timing
            getInstrumentSampleLatency();
            getInstrumentSampleConversionDelay();
            // Channels
            getInstrumentChannels();
            // Memory
            getMemoryCapacity();
            getMemoryHeaderLength();
            getMemoryType();
            // Averaging
            hasAveraging();
            isAveragingEnabled();
            getAveragingDurationInSeconds();
            getAveragingMaxDurationInSeconds();

            // Streaming
            hasStreaming();
            isStreaming();
            isCurrentlyStreaming();
            // A comm failure reading the streaming baud disconnects and propagates out of
            // initialize as InstrCommException.
            getStreamingBaud();
            has6HzProfiling();
            is6HzProfilingEnabled();

            // Engineering Units
            hasInhibitDataStorage();
            isInhibitDataStorageEnabled();
            hasEngineeringUnitsOutput();
            isEngineeringUnitsOutputEnabled();

            // Sampling LED
            hasSamplingLED();
            isSamplingLEDEnabled();

            // Subsecond sampling periods
            getAvailableSubSecondSamplingPeriods();
        }
    }

    /**
     * Initialise: read instrument schedule variables
     */
    private void readInstrumentSchedule() throws InstrCommException, RBRFatalException {

        // Timing
        try {
            // The schedule values are cached first, then the instrument clock seeds the FSM, which
            // must already exist from instrumentFound.
            getLoggingStartTime();
            getLoggingEndTime();
            getLoggingSamplingPeriod();

            // Retrieve time from instrument and pass it to the FSMLoggerModel
            instrumentWokenUp();
            fsm.setFSMTime(instrument.getTime());
        } catch (InstrCommException e) {
            // Comm failures disconnect and are rethrown. Fatal errors from the schedule getters
            // propagate to initialize, which converts them.
            instrumentLost();
            throw e;
        }
    }

    /**
     * Initialise: read thresholding capabilities and settings
     */
    private void readInstrumentThresholding() throws InstrCommException, RBRErrorException, RBRFatalException {
        // Capability flags are read before settings. A fatal hysteresis error calls instrumentLost
        // again, which only logs because the getter already disconnected, and is then rethrown.
        hasThresholding();
        isThresholdingEnabled();

        hasThresholdingHysteresis();
        try {
            isThresholdingHysteresisEnabled();
        } catch (RBRFatalException e) {
            LOG.warn(e.getMessage());
            instrumentLost();
            throw e;
        }
    }

    /**
     *
     */
    public void readModemConfigurationTable() throws RBRErrorException {
        try {
            // A comm failure becomes an error without disconnecting.
            this.instrument.readModemConfigurationTable();
        } catch (InstrCommException ex) {
            throw new RBRErrorException(ex.getMessage());

        }

    }

    /**
     *
     */
    public void resetStartCharacteristics() {
        this.instrument.resetStartCharacteristics();
    }

    /**
     * @return Object[] instrument.retrieveFrontEndCardDetails
     * @throws RBRErrorException
     */
    public Object[] retrieveFrontEndCardDetails() throws RBRErrorException {
        try {
            // A null answer becomes RBRErrorException.
            return this.instrument.retrieveFrontEndCardDetails();
        } catch (InstrCommNullReturnException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param ON_OFF 6-Hz Profiling enabled.
     * @throws RBRErrorException
     */
    public final void set6HzProfilingEnabled(boolean ON_OFF) throws RBRErrorException {

        instrumentWokenUp();
        try {
            instrument.set6HzProfilingEnabled(ON_OFF);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCapabilityException e) {
            throw new RBRErrorException(e.getMessage());
        }
        // The cache changes only after the instrument accepts the value.
        enabled6HzProfiling = ON_OFF;
    }

    /**
     * @param enable automatic power on setting
     */
    public void setAutomaticPowerOnEnabled(boolean enable) throws RBRErrorException {
        try {
            // No wake call; an unsupported capability is an error.
            instrument.setAutomaticPowerOnEnabled(enable);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Note: this does NOT check to disallow entering an invalid value
     *
     * @param channel
     * @param value
     *            the gain as an integer index
     * @throws RBRErrorException
     */
    public final void setAutoRangingFixedgain(int channel, int value) throws RBRErrorException {
        try {
            // No wake call and no cache; the value is sent to the instrument as given.
            instrument.setAutoRangingFixedgain(channel, value);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Sets the gain switching mode for the channel
     *
     * @param channel
     * @param value
     *            the mode as an integer index
     * @throws RBRErrorException
     */
    public final void setAutoRangingGainSwitchingMode(int channel, int value) throws RBRErrorException {
        try {
            instrument.setAutoRangingGainSwitchingMode(channel, value);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     * Sets the sensor type for the channel
     *
     * @param channel
     *            the index of the channel
     * @param value
     *            the sensor type as an integer index
     * @throws RBRErrorException
     */
    public final void setAutoRangingSensorType(int channel, int value) throws RBRErrorException {
        try {
            instrument.setAutoRangingSensorType(channel, value);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     *
     * Enables the logger's auto on/off state.
     *
     */
    public void setAutoRun(boolean ON_OFF) {
        instrument.setAutoRun(ON_OFF);
    }

    /**
     * Sets the averaging duration after checking it against the sample count
     * limit and the current sampling period
     *
     * @param duration
     *            averaging duration in seconds
     * @throws RBRErrorException
     */
    public final void setAveragingDurationInSeconds(Long duration) throws RBRFatalException, RBRErrorException {
        try {
            Integer hr = null;
            long nSamples;
            long SamplePeriod;
            // Checks run in order: averaging capability, sample count limit, then the window being
            // shorter than the sampling period. The last two also turn averaging off before
            // failing.
            if (!hasAveraging()) {
                throw new RBRErrorException(Caps.BURST.Alias());
            }
            instrumentWokenUp();
            hr = getHighRateSamplingFrequency();
            // The sample count is window seconds times the high-rate frequency; above 65535 it
            // fails, and the message gives 65535 over the frequency as the limit. At 16 Hz a 5000
            // s window is 80000 samples, and the limit reads 4095 sec.
            nSamples = duration.longValue() * hr.intValue();
            SamplePeriod = getLoggingSamplingPeriod().intValue();
            if (nSamples > 65535) { //instrument dependent
                setAveragingEnabled(false);
                throw new RBRErrorException("Averaging period can not be bigger than " + 65535 / hr.intValue() + " sec");
            }
            // The window must be strictly shorter than the period, so a 10 s window with a 10 s
            // period fails.
            if (SamplePeriod <= duration.longValue()) {
                LOG.error(" SamplePeriod < averaging duration (" + SamplePeriod + " < " + duration + ")");
                setAveragingEnabled(false);
                throw new RBRErrorException("Averaging period must be smaller than the current sample period. "
                        + "Sampling Period: " + SamplePeriod + " secs - "
                        + "Averaging Period: " + duration + " secs");
            }

            LOG.error("setAveragingDurationInSeconds: " + duration);

            // The value is written and cached only after both checks pass.
            instrument.setAveragingDurationInSeconds(duration);
            averagingDurationInSeconds = duration;

        } catch (InstrCommException e) {
            // This also covers comm failures from the frequency read, which already disconnected,
            // so this second call only logs.
            instrumentLost();
            throw  new RBRFatalException(e.getMessage());

        } catch (InstrCapabilityUnsupportedException e) {
            throw  new RBRErrorException(e.getMessage());

        }


    }

    /**
     * @param enable
     *            averaging enabled.
     * @throws RBRErrorException
     */
    public final void setAveragingEnabled(boolean enable) throws RBRFatalException, RBRErrorException {

        instrumentWokenUp();

        try {
            instrument.setAveragingEnabled(enable);

            // The cache changes only if the write succeeds.
            enabledAveraging = enable;


        } catch (InstrCommException e) {
            instrumentLost();
            throw  new RBRFatalException(e.getMessage());

        } catch (InstrCapabilityException e) {
            throw  new RBRErrorException(e.getMessage());
        }

    }

    /**
     * @param ON_OFF
     *            Battery Voltage During Realtime enabled.
     * @throws RBRErrorException
     */
    public final synchronized void setBatteryVoltageDuringRealtimeEnabled(boolean ON_OFF) throws RBRErrorException {

        instrumentWokenUp();
        try {
            // Synchronized on this object. The setting is not cached here, and an unsupported
            // capability is an error.
            instrument.setBatteryVoltageDuringRealtimeEnabled(ON_OFF);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     * Sets calibration coefficients
     *
     * @param cals
     *            the calibration array to set
     * @throws RBRErrorException
     * @throws RBRFatalException
     */
    public void setCalibrationCoefficients(ICalibration[] cals) throws RBRErrorException, RBRFatalException {
        // The local array is copied before the write, so it holds the new values even if the write
        // throws. iscalibrated becomes true only after a successful write. A comm failure is fatal
        // but does not disconnect.
        calibrationCoefficients = new ICalibration[cals.length];
        for (int i = 0; i < cals.length; i++) {
            calibrationCoefficients[i] = cals[i];
        }
        try {
            instrument.setCalibrationCoefficients(cals);
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCalibrationFailedException e) {
            throw new RBRErrorException(e.getMessage());
        }
        iscalibrated = true;
    }

    /**
     *
     */
    public void setCapableAveraging(boolean set) {
        // These setters forward to the instrument's factory setters and do not touch the local
        // capability caches, which keep their earlier answers until instrumentLost.
        instrument.factorySetCapableAveraging(set);
    }

    /**
     *
     */
    public void setCapableDiagnosticTests(boolean set) {
        instrument.factorySetCapableDiagnosticTests(set);
    }

    /**
     *
     */
    public void setCapableEngUnits(boolean set) {
        instrument.factorySetCapableEngUnits(set);
    }

    /**
     *
     */
    public void setCapableExtPower(boolean set) {
        instrument.factorySetCapableExtPower(set);
    }

    /**
     *
     * FRONT END COMMUNICATIONS API
     */
    public void setCapableFrontEndComms(boolean set) {
        instrument.factorySetCapableFrontEndComms(set);
    }

    /**
     *
     */
    public void setCapableHFsampling(boolean set) {
        instrument.factorySetCapableHFsampling(set);
    }

    /**
     * @param set
     */
    public void setCapableHysteresis(boolean set) {
        instrument.factorySetCapableHysteresis(set);
    }

    /**
     *
     */
    public void setCapableModemCtr(boolean set) {
        instrument.factorySetCapableModemCtr(set);
    }

    /**
     *
     */
    public void setCapableProfiling(boolean set) {
        instrument.factorySetCapableProfiling(set);
    }

    /**
     *
     */
    public void setCapableRealtime(boolean set) {
        instrument.factorySetCapableRealtime(set);
    }

    /**
     * @param set
     */
    public void setCapableThresholding(boolean set) {
        instrument.factorySetCapableThresholding(set);
    }

    /**
     * @param set
     */
    public void setCapableWaves(boolean set) {
        instrument.factorySetCapableWaves(set);
    }

    /**
     * @param coeffs
     *            Coefficients to be written
     * @throws RBRErrorException
     */
    public void setCondCorrCoefficients(Double[] coeffs) throws RBRErrorException {
        instrumentWokenUp();
        try {
            instrument.setCondCorrCoefficients(coeffs);
            // A copy is cached only after the instrument accepts the coefficients, and every
            // failure is an error that keeps the connection.
            condcorrcoefficients = coeffs.clone();

        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param baud to connect at
     */
    public void setConnectionSpeed(Integer baud) throws RBRErrorException {
        try {
            // Comm, argument and setting failures all become errors without disconnecting.
            instrument.setConnectionSpeed(baud);

        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrSettingFailedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param isstreamingnow
     *            internal flag
     */
    protected final void setCurrentlyStreaming_internal(boolean isstreamingnow) {
        enabledCurrentlyStreaming = isstreamingnow;
    }

    /**
     * @param enabled
     *            engineering units output enabled.
     * @throws RBRErrorException
     */
    public final void setEngineeringUnitsOutputEnabled(boolean enabled) throws RBRErrorException {
        instrumentWokenUp();
        try {
            instrument.setEngineeringUnitsOutputEnabled(enabled);

        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
        enabledEngineeringUnitsOutput = enabled;
    }

    /**
     *
     */
    public void setFactoryDefaultConnectionSpeed(Integer Baud) throws RBRErrorException {
        try {
            // Writes through setConnectionSpeed and leaves the factoryDefaultBaud cache unchanged.
            instrument.setConnectionSpeed(Baud);
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrSettingFailedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Enable pinging
     */
    public void setFSMOKToPing(boolean enablePing) {
        instrument.setFSMOKToPing(enablePing);
    }

    /**
     * @param Freq Sampling Frequency
     * @throws InstrCommException
     * @throws InstrCapabilityException
     * @throws InstrCapabilityUnsupportedException
     * @throws RBRIllegalArgumentException
     */
    public final void setHighRateSamplingFrequency(Integer Freq) throws InstrCapabilityUnsupportedException, InstrCapabilityException, InstrCommException, RBRIllegalArgumentException {
        instrumentWokenUp();
        try {
            // A comm failure disconnects and is rethrown; other failures pass through unchanged.
            instrument.setHighRateSamplingFrequency(Freq);
        } catch (InstrCommException e) {
            instrumentLost();
            throw e;
        }
    }

    /**
     * @param enable
     *            inhibit data storage enabled.
     * @throws RBRWarningException
     */
    public final void setInhibitDataStorageEnabled(boolean enable) throws RBRWarningException {
        instrumentWokenUp();
        try {
            // An unsupported capability is only a warning. The cache changes only after success.
            instrument.setInhibitDataStorageEnabled(enable);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRWarningException(e.getMessage());
        }
        enabledInhibitDataStorage = enable;
    }

    /**
     * Sets the standby status of the instrument
     */
    private void setInstrumentSleepStatus(SleepStatus sleepStatus) {
        this.sleepStatus = sleepStatus;
    }

    /**
     * Changes the instrument's connection speed for a given connection speed
     */
    public final void setInstrumentTempBaudRate(Integer newTempBaudRate) throws InstrCommException, RBRIllegalArgumentException {
        instrumentWokenUp();
        try {
            // A comm failure disconnects and is rethrown unchanged.
            instrument.setInstrumentTempBaudRate(newTempBaudRate);
        } catch (InstrCommException e) {
            instrumentLost();
            throw e;
        }
    }

    /**
     * Update master about current status of instrument set ready/not ready
     * semaphore
     */
    public void setisInitialising(boolean isInitialising) {
        this.isInitialising = isInitialising;

    }

    /**
     * @param enabled
     *            whether logging should be enabled
     */
    public final void setLoggingEnabled(boolean enabled) throws RBRErrorException, RBRFatalException {
        // Enable internal setting
        instrumentWokenUp();
        try {
            instrument.setLoggingEnabled(enabled);
            // The FSM copy is updated only after the instrument accepts the change. This needs the
            // FSM from instrumentFound.
            fsm.setLoggingEnabled(enabled);
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
    }

    /**
     * @param endtime
     *            logging end time as a unix-time long
     * @throws RBRErrorException
     */
    public final void setLoggingEndTime(long endtime) throws RBRFatalException, RBRErrorException {
        instrumentWokenUp();
        try {
            // Busy failures are errors that keep the connection; other comm failures disconnect
            // and are fatal. The cache is updated only after success.
            instrument.setLoggingEndTime(endtime);
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
        loggingEndTime = endtime;
    }

    /**
     * @param samplePeriod
     *            logging sampling period
     * @throws RBRErrorException
     */
    public final void setLoggingSamplingPeriod(Integer samplePeriod) throws RBRErrorException, RBRFatalException {

        try {

            instrumentWokenUp();
            // A rejected or failed setting is logged and becomes an error, while a comm failure
            // disconnects. The cache, which setAveragingDurationInSeconds reads, changes only
            // after success.
            instrument.setLoggingSamplingPeriod(samplePeriod);

        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            LOG.warn(e.getMessage());
            throw new RBRErrorException(e.getMessage());
        } catch (InstrSettingFailedException e) {
            LOG.warn(e.getMessage());
            throw new RBRErrorException(e.getMessage());
        }
        loggingSamplingPeriod = samplePeriod;
    }

    /**
     * @param starttime
     *            updated logging start time as a unix-time long
     * @throws RBRErrorException
     */
    public final void setLoggingStartTime(long starttime) throws RBRErrorException, RBRFatalException {
        instrumentWokenUp();
        try {
            // Same failure handling as setLoggingEndTime; the start-time cache changes only after
            // success.
            instrument.setLoggingStartTime(starttime);
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        }
        loggingStartTime = starttime;
    }

    /**
     * @param enable
     */
    public void setMasterModeEnabled(boolean enable) {
    }

    /**
     * @param model_
     *            the model to set
     * @throws RBRIllegalArgumentException
     */
    public final void setModel(String model_) throws RBRIllegalArgumentException {
        // Names longer than 31 characters are rejected. Only the local cache changes; nothing is
        // sent to the instrument.
        if (model_.length() > 31) {
            throw new RBRIllegalArgumentException("Invalid model name string. String too long. Maximum string length = 31 Bytes");
        }
        model = model_;
    }

    /**
     *
     */
    public void setNewStartCharacteristics() throws RBRErrorException {
        try {
            // Only an I/O comm failure is converted, to RBRErrorException.
            instrument.setNewStartCharacteristics();
        } catch (InstrCommIOException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Sets the Power Always On setting
     */
    public void setPowerAlwaysOnEnabled(boolean enable) throws RBRErrorException {
        try {
            instrument.setPowerAlwaysOnEnabled(enable);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     * @param ON_OFF
     *            Sampling LED enabled.
     * @throws RBRErrorException
     */
    public final void setSamplingLEDEnabled(boolean ON_OFF) throws RBRErrorException {

        instrumentWokenUp();
        try {
            // The LED cache is updated only after the instrument accepts the value.
            instrument.setSamplingLEDEnabled(ON_OFF);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }

        // Store internal value of ON_OFF
        enabledSamplingLED = ON_OFF;

    }

    /**
     * @param ON_OFF
     *            RS232 during Realtime enabled.
     * @throws RBRErrorException
     */
    public final synchronized void setSerialDuringRealtimeEnabled(boolean ON_OFF) throws RBRErrorException {

        instrumentWokenUp();
        try {
            // Synchronized like setBatteryVoltageDuringRealtimeEnabled; no cache is changed.
            instrument.setSerialDuringRealtimeEnabled(ON_OFF);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     * @param sn
     *            the serialID to set
     * @throws RBRIllegalArgumentException
     */
    public final void setSerialNumber(Integer sn) throws RBRIllegalArgumentException {
        // Accepts 1 to 999999, so 0 and 1000000 are rejected. The number is cached as its decimal
        // text, for example 42 becomes the string 42, and nothing is sent to the instrument.
        boolean validSerialNumber = (sn.intValue() > 0 && sn.intValue() <= 999999);
        if (!validSerialNumber) {
            throw new RBRIllegalArgumentException("Invalid serial number!");
        }

        serialID = sn + "";
    }

    /**
     * @param baud
     *            the new streaming baud rate
     * @throws RBRErrorException
     */
    public final void setStreamingBaud(Integer baud) throws RBRErrorException {
        instrumentWokenUp();
        try {
            // The baud cache changes only after the instrument accepts the value.
            instrument.setStreamingBaud(baud);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
        streamingBaud = baud;
    }

    /**
     * @param enabled
     *            streaming enabled.
     * @throws RBRErrorException
     */
    public final void setStreamingEnabled(boolean enabled) throws RBRErrorException, RBRFatalException {
        instrumentWokenUp();
        try {
            // Busy and unsupported failures are errors; other comm failures disconnect and are
            // fatal. The cache changes only after success.
            instrument.setStreamingEnabled(enabled);
        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
        enabledStreaming = enabled;
    }

    /**
     * @param channel
     *            set thresholding channel
     * @throws RBRErrorException
     */
    public final void setThresholdingChannelIndex(Integer channel) throws RBRErrorException {

        instrumentWokenUp();
        try {
            // The thresholding channel cache changes only after success.
            instrument.setThresholdingChannel(channel);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
        thresholdingChannelIndex = channel;
    }

    /**
     * @param enable
     *            thresholding enabled
     * @throws RBRErrorException
     */
    public final void setThresholdingEnabled(boolean enable) throws RBRFatalException, RBRErrorException {

        instrumentWokenUp();
        try {
            // The cache is set inside the try, right after a successful write.
            instrument.setThresholdingEnabled(enable);
            enabledThresholding = enable;

        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCapabilityException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param spcount
     *            the length of the hysteresis in samples
     * @throws RBRErrorException
     */
    public final void setThresholdingHysteresisDurationInSamples(Long spcount) throws RBRFatalException, RBRErrorException {

        instrumentWokenUp();

        try {
            // No local copy is kept, so getThresholdingHysteresisDurationInSamples always asks the
            // instrument.
            instrument.setThresholdingHysteresisDurationInSamples(spcount);

        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrSettingFailedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param enable
     *            thresholding hysteresis enabled
     */
    public final void setThresholdingHysteresisEnabled(boolean enable) {

        instrumentWokenUp();
        // Nothing is caught here; the call is made and the cache set together.
        instrument.setThresholdingHysteresisEnabled(enable);
        enabledThresholdingHysteresis = enable;

    }

    /**
     * @param value
     *            the thresholding sampling period
     * @throws RBRErrorException
     */
    public final void setThresholdingSamplingPeriod(long value) throws RBRFatalException, RBRWarningException, RBRErrorException {
        LOG.info("SLM: TSP: " + value);
        instrumentWokenUp();
        try {
            // Unsupported and invalid values are only warnings, a failed setting is an error, and
            // a comm failure disconnects and is fatal.
            instrument.setThresholdingSamplingPeriod(value);
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRWarningException(e.getMessage());
        } catch (InstrSettingFailedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRWarningException(e.getMessage());
        }
    }

    /**
     * @param value
     *            new thresholding value
     * @throws RBRFatalException
     * @throws RBRErrorException
     */
    public final void setThresholdingValue(Double value) throws RBRFatalException, RBRErrorException {
        instrumentWokenUp();
        try {
            // Unsupported and uncalibrated cases are errors; comm failures disconnect and are
            // fatal.
            instrument.setThresholdingValue(value);
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrNotCalibratedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param greaterthan
     *            new value
     * @throws RBRFatalException
     * @throws RBRErrorException
     */
    public final void setThresholdingWhenGreaterThan(boolean greaterthan) throws RBRFatalException, RBRErrorException {
        instrumentWokenUp();
        try {
            // Not cached; getThresholdingWhenGreaterThan reads the instrument.
            instrument.setThresholdingWhenGreaterThan(greaterthan);
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param now
     *            the new value
     * @throws RBRFatalException
     * @throws RBRWarningException
     */
    public final void setTime(long now) throws RBRFatalException, RBRWarningException, RBRErrorException {
        instrumentWokenUp();
        try {
            // Set time
            instrument.setTime(now, false);

            // The FSM time follows the instrument only when the write succeeded.
            fsm.setFSMTime(now);

        } catch (InstrCommBusyException e) {
            LOG.error(e.getMessage());

            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            // instrumentLost is called only when no shutdown has happened yet.
            if (!shutdown) {
                instrumentLost();
            }

            throw new RBRFatalException(e.getMessage());

        } catch (RBRIllegalArgumentException e) {
            LOG.error(e.getMessage());

            throw new RBRWarningException(e.getMessage());
        }
    }

    /**
     * @param enable
     *            waves is enabled
     * @throws RBRErrorException
     */
    public final void setWavesEnabled(boolean enable) throws RBRErrorException {
        instrumentWokenUp();
        try {
            // Not cached; isWavesEnabled reads the instrument on every call.
            instrument.setWavesEnabled(enable);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrSettingFailedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param height
     *            the new value for the instrument's height
     * @throws RBRWarningException
     */
    public final void setWavesInstrumentHeight(Double height) throws RBRErrorException, RBRWarningException {
        instrumentWokenUp();
        try {
            // An unsupported capability is an error, while a rejected height is only a warning.
            instrument.setWavesInstrumentHeight(height);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrSettingFailedException e) {
            throw new RBRWarningException(e.getMessage());
        }
    }

    /**
     * @param tideWaveSamplFreq
     *            the tide and wave sampling frequency
     * @throws RBRErrorException
     */
    public final void setWavesTideWaveSamplingFrequency(Integer tideWaveSamplFreq) throws RBRErrorException {
        instrumentWokenUp();
        try {
            // The waves setters keep no local copies and never disconnect on failure.
            instrument.setWavesTideWaveSamplingFrequency(tideWaveSamplFreq);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param wbLength
     * @throws RBRErrorException
     */
    public final void setWavesWaveBurstLength(Integer wbLength) throws RBRErrorException {
        instrumentWokenUp();
        try {
            instrument.setWavesWaveBurstLength(wbLength);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @param wavesSamplingPeriod
     *            the wavesSamplingPeriod in seconds
     * @throws RBRErrorException
     */
    public final void setWavesWaveSamplingPeriod(Integer wavesSamplingPeriod) throws RBRErrorException {
        instrumentWokenUp();
        try {
            instrument.setWavesWaveSamplingPeriod(wavesSamplingPeriod);
        } catch (InstrCapabilityUnsupportedException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Instructs the logger to start checking calibration expiry
     */
    public void startCalibrationExpiryCheck() {
        // Progress is read back through getCalibrationExpiryCheckProgress.
        instrument.startCalibrationExpiryCheck();
    }

    /**
     * Start Download on non-waves loggers
     *
     * @throws RBRErrorException
     */
    public final void startDownload(boolean fullspeed) throws RBRErrorException, RBRFatalException {
        instrumentWokenUp();
        try {
            // Busy and empty-memory failures are errors; other comm failures disconnect and are
            // fatal.
            instrument.startDownload(fullspeed);

        } catch (InstrCommBusyException e) {
            throw new RBRErrorException(e.getMessage());
        } catch (InstrCommException e) {
            instrumentLost();
            throw new RBRFatalException(e.getMessage());
        } catch (InstrMemoryEmptyException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     * Start Download of Synchronous Full Memory (of used memory)
     *
     * @throws RBRErrorException
     */
    public final void startDownloadFullMemory(boolean fullspeed) throws RBRErrorException {
        instrumentWokenUp();
        try {
            // Only empty memory is converted, to RBRErrorException.
            instrument.startDownloadFullMemory(fullspeed);
        } catch (InstrMemoryEmptyException e) {
            throw new RBRErrorException(e.getMessage());
        }

    }

    /**
     * Retrieves the meta table for a given channel
     */
    public void startMetaTableRetrieval(Integer channel) throws RBRErrorException {
        try {
            // The channel index is sent as the string produced by
            // RBRUtilities.toHexStringLeadingZeros.
            instrument.startMetaTableRetrieval(RBRUtilities.toHexStringLeadingZeros(channel, 1));
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Sets the meta table for a given channel
     */
    public void startMetaTableSensorConfiguration(Integer channel) throws RBRErrorException {
        try {
            instrument.startMetaTableSensorConfiguration(RBRUtilities.toHexStringLeadingZeros(channel, 1));
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Sets the meta table for a given channel
     */
    public void startMetaTableStore(String table, Integer channel) throws RBRErrorException {
        try {
            instrument.startMetaTableStore(table, RBRUtilities.toHexStringLeadingZeros(channel, 1));
        } catch (RBRIllegalArgumentException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * Initialise instrument
     */
    @Override
    public final void initialize() throws InstrCommException {

        // Must run after instrumentFound, since the schedule step hands the instrument time to the
        // FSM. Fatal errors from details or schedule become InstrCommException.
        LOG.info("* readInstrumentDetails");
        try {
            readInstrumentDetails();
            // Get relevant instrument schedule parameters
            LOG.info("* readInstrumentSchedule");
            readInstrumentSchedule();
        } catch (RBRFatalException e) {
            throw new InstrCommException(e.getMessage());
        }

        // Don't check if in Factory mode..
        if (!instrument.isFactoryMode()) {

            // Supported instruments only
            if (instrument.isSupported()) {

                // Get Calibration Coefficients for regular mode
                LOG.info("* readInstrumentCalibration");
                // Calibration and thresholding are read only outside factory mode and only for
                // supported firmware; unsupported firmware is only logged.
                readInstrumentCalibration();

                LOG.info("* readInstrumentThresholding");
                try {
                    // Get relevant thresholding parameters
                    readInstrumentThresholding();

                } catch (RBRErrorException e) {
                    throw new InstrCommException(e.getMessage());

                } catch (RBRFatalException e) {
                    throw new InstrCommException(e.getMessage());
                }

            } else {
                LOG.warn("Unsupported f/w version in this instrument");
                LOG.error("What should we do here?");
            }
        }
        // The initialising flag clears and listeners are told by service name, even for
        // unsupported or factory-mode instruments.
        isInitialising = false;
        LOG.debug("Instrument finished initialising");
        // Inform client of addition event
        for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
            listener.instrumentFinishedInitialisation(this.getServiceName());
        }

    }

    /**
     * Cancel download
     */
    public final void stopDownload() {
        instrumentWokenUp();
        // Wakes the local flag, then cancels on the instrument with no error mapping.
        instrument.stopDownload();
    }

    /**
     * Instructs a MicroSalinometer to stop pumping
     *
     * @throws RBRErrorException
     */
    public void stopPump() throws RBRErrorException {
        try {
            // A comm failure becomes an error. instrumentLost catches that error, so teardown of a
            // MicroSalinometer continues.
            instrument.enableMS310PumpMotor(false);
        } catch (InstrCommException e) {
            throw new RBRErrorException(e.getMessage());
        }
    }

    /**
     * @return boolean - Does the current configuration of the instrument
     *         support conductivity correction
     */
    public boolean supportsCondCorr() {

        // Confirm conductivity exists
        Object[] channels = getInstrumentChannels();
        // The instrument is asked only when a conductivity channel exists; otherwise the result is
        // false.
        for (Object channel : channels) {
            if (channel.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()) || channel.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())) {
                return instrument.supportsCondCorr();
            }
        }

        // Not supported
        return false;
    }

    /**
     * Switch the instrument from normal to factory mode
     */
    public void switchToFactoryMode() {
        // The cast requires a physical logger. The transport name is stored in the preferences for
        // factory mode, then the connection is closed.
        RBRPreferences.setTransportToFactory(((RBRPhysicalLogger) this.instrument).getTransport().getName());
        this.manualDisconnect();
    }

    /**
     * Switch the instrument from factory to normal mode
     */
    public void switchToNormalMode() {
        // Same steps as switchToFactoryMode, but the transport name is stored for normal mode.
        RBRPreferences.setTransportToNormal(((RBRPhysicalLogger) this.instrument).getTransport().getName());
        this.manualDisconnect();
    }

    /**
     * Called when the client holding this server has been shutdown
     */
    @Override
    public void tearDownUI() {
        // Nothing to do
    }

    /**
     * @return the downloaded data
     */
    public final byte[] transferDownload() {
        return instrument.transferDownload();
    }

    /**
     * Write autoranging information to the memory header in download
     */
    public void writeAutorangingInformation() {
        // Passes through without waking or error mapping.
        instrument.writeAutorangingInformation();
    }
}
