package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.StartCharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {

    private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);

    private static final Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();

    private ITransport transport;
    public RBRCommandHandler commandhandler;
    private Boolean isConnectedViaNetwork;
    private boolean iskeptawake;
    private String model;
    private String serialID;
    private String firmwareString;
    private FirmwareVersion firmwareVersion;
    private Boolean developerVersion;

    private Integer minimumIntegerSamplingPeriod;
    private Integer minimumIntegerSamplingPeriodWithPowerCycling;

    protected String[] channels;
    protected Integer[] capabilities = null;
    protected Boolean iscalibrated;
    protected boolean fullspeeddownload;
    protected boolean hasGenericCard = false;
    private InstrumentServerModel serverLoggerModel;

    private boolean isFactoryMode = false;

    private boolean[] isCalibrationRequired;


    private volatile boolean finishedInterrogation = true;

    @Override
    public final boolean hasStreaming() {
        // All capability checks index the capabilities array, so they throw if it is called before
        // capabilities have been read.
        if (capabilities[Caps.REALTIME.Address()] > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean hasThresholding() {
        if (capabilities[Caps.THRESHOLDING.Address()] > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean hasThresholdingHysteresis() {
        if (capabilities[Caps.HYSTERESIS.Address()] > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean hasWaves() {
        if (capabilities[Caps.WAVES.Address()] > 0) {
            return true;
        } else {
            return false;
        }
    }

    protected void initHasGenericCard() {
        // Channels are compared as objects with the generic key; the flag is only ever set, never
        // cleared, by this scan.
        for (Object measuredChannel : getInstrumentChannels()) {
            if (measuredChannel.equals(ChannelKeyEnum.GENERIC.getKey())) {
                hasGenericCard = true;
                return;
            }
        }
    }

    @Override
    public void initialise() {
        try {
            if (isConnected()) {
                // In factory mode a failed primary setup is only logged, and the instrument is
                // still reported as found and initialised.
                if (isFactoryMode) {
                    try {
                        doPrimarySetup();
                        serverLoggerModel.instrumentFound();
                        serverLoggerModel.initialize();
                    } catch (InstrCommException e) {
                        LOG.error(e.getMessage());
                        serverLoggerModel.instrumentFound();
                        serverLoggerModel.initialize();
                    }
                } else { // the below executes for the normal scenario
                    // Outside factory mode the instrument is reported found before the support
                    // check. An unsupported firmware leaves it found but never set up or
                    // initialised.
                    serverLoggerModel.instrumentFound();
                    if (isSupported()) {
                        doPrimarySetup();
                        serverLoggerModel.initialize();
                        logLoggerInformation();
                    }
                }
            } else {
                throw new InstrCommException("Instrument not connected");
            }
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            if (!isFactoryMode) {
                shutdown();
            }
            serverLoggerModel.instrumentLost();
        }
    }

    protected synchronized void internalStreaming(Baudrates baud) throws InstrCapabilityUnsupportedException, InstrCommException {

        // Streaming is refused only when the capability value is exactly zero; any other value,
        // including negative, lets the IB command through.
        if (capabilities[Caps.REALTIME.Address()] == 0) {
            throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
        }

        commandhandler.command_IB(baud.getHexString());
    }

    @Override
    public final boolean is6HzProfilingEnabled() {
        if (this.has6HzProfiling() && this.checkStartCharacteristicsBitSet(StartCharacteristic.SIX_HERTZ_PROFILING)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isAutoRunEnabled() throws InstrCapabilityUnsupportedException {
        // Any capability value below 1 means the start characteristics cannot be read for this
        // feature.
        if (capabilities[Caps.STARTCHAR.Address()] < 1) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
        }

        return this.checkStartCharacteristicsBitSet(StartCharacteristic.AUTORUN);
    }

    @Override
    public final synchronized boolean isAveragingEnabled() throws InstrCommException {
        // Without burst capability, averaging is reported off without querying the instrument.
        if (capabilities[Caps.BURST.Address()] == 0)
        {
            return false;
        }

        long duration = getAveragingDurationInSeconds();
        // Averaging counts as on only for durations above one second, so a duration of 1 reads as
        // off.
        if (duration > 1) {
            LOG.error("AveraginglongInSeconds is: " + getAveragingDurationInSeconds());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean isBatteryVoltageDuringRealtimeEnabled() {
        if (this.hasBatteryVoltageDuringRealtime() && this.checkStartCharacteristicsBitSet(StartCharacteristic.REALTIME_INC_BATTERY)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isBinaryOutputStreamingEnabled() {
        if (hasStreaming()) {
            if (!checkStartCharacteristicsBitSet(StartCharacteristic.ENGINEERING_UNITS)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean isCalibrated() throws InstrCommException {
        // The calibrated flag is filled lazily by reading the coefficients; it is assumed that
        // this read sets it, otherwise unboxing null throws.
        if (iscalibrated == null) {
            getCalibrationCoefficients();
        }
        return iscalibrated;
    }

    @Override
    public boolean[] isCalibrationRequired() throws InstrCommException {
        // A copy is returned so callers cannot change the stored flags.
        return isCalibrationRequired.clone();

    }

    @Override
    public boolean isConnected() {
        String rtnString = null;
        try {
            rtnString = commandhandler.command_A(2);
        } catch (InstrCommNoAnswerException e) {
            rtnString = "";
        } catch (InstrCommIOException e) {
            LOG.error(e.getMessage());
            rtnString = "";
        } catch (InstrCommNullReturnException e) {
            rtnString = "";
        } catch (InstrCommUnknownCommandException e) {
            LOG.error(e.getMessage());
            rtnString = "";
        } catch (InstrCommBusyException e) {
            LOG.error(e.getMessage());
            rtnString = "";
        }
        // The reply to command A is parsed only when the transport accepts it as a name string;
        // every comm failure above becomes an empty string so this check decides the result
        // instead of an exception.
        if (transport.readInstrumentNameDetails(rtnString)) {
            String returnedString = rtnString.replace(",", "");

            String[] words = returnedString.split(" ");

            // After commas are removed, the reply is split on single spaces: word 1 is the model,
            // word 2 the firmware and word 3 starts with the serial. Fewer than four words, or a
            // serial shorter than six characters, throws here.
            model = words[1];
            serialID = words[3].substring(0, 6);
            firmwareString = words[2];
            // A firmware string containing X marks a developer build; the X is then read as the
            // decimal point so the string still parses as a number.
            developerVersion = words[2].toUpperCase(Locale.ENGLISH).contains("X");
            words[2] = words[2].toUpperCase(Locale.ENGLISH).replace("X", ".");
            // The firmware number is normalised to three decimals before building the version, so
            // "1.44" becomes "1.440". A value that is not numeric after the X swap throws
            // NumberFormatException.
            firmwareVersion = FirmwareVersion.of(String.format("%1.3f", Double.parseDouble(words[2])));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isConnectedViaNetwork() {
        // Unboxing throws if the network flag was never set; the same holds for the developer flag
        // until isConnected has parsed a reply.
        return isConnectedViaNetwork;
    }

    @Override
    public final boolean isDeveloperVersion() {
        return developerVersion;
    }

    @Override
    public final synchronized boolean isEngineeringUnitsOutputEnabled() {
        if (hasEngineeringUnitsOutput() && checkStartCharacteristicsBitSet(StartCharacteristic.ENGINEERING_UNITS)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isFactoryMode() {
        return isFactoryMode;
    }

    @Override
    public boolean isFinishedFrontEndInterrogation() {
        return finishedInterrogation;
    }

    public final boolean isFullSpeedDownload() {
        return fullspeeddownload;
    }

    @Override
    public final synchronized boolean isInhibitDataStorageEnabled() {
        if (hasInhibitDataStorage() && checkStartCharacteristicsBitSet(StartCharacteristic.INHIBIT_DATA_STORAGE)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isKeptAwake() {
        return iskeptawake;
    }

    @Override
    public synchronized boolean isLoggingEnabled() throws InstrCommException {
        RBRInstrumentState state = getInstrumentState();
        LOG.info("Check of logging state for enabled: " + state);
        return state.isLogging();
    }

    @Override
    public boolean isMicroSalinometer() {
        // The model is compared case-insensitively with a fixed root locale so results do not
        // depend on the default locale.
        if (model.toLowerCase(Locale.ROOT).startsWith("ms-")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPingingEnabled = true;

    @Override
    public boolean isPingingEnabled() {
        return isPingingEnabled;
    }

    @Override
    public boolean isPowerAlwaysOnEnabled() throws InstrCapabilityUnsupportedException {
        if (capabilities[Caps.STARTCHAR.Address()] < 1) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = " + capabilities[Caps.STARTCHAR.Address()]);
        }
        return this.checkStartCharacteristicsBitSet(StartCharacteristic.POWER_ALWAYS_ON);
    }

    @Override
    public boolean isPowerAlwaysOnRequired(Integer samplingPeriod, Integer latency, Object[] channels) {
        // Power must stay on when the period is at or above the plain minimum but below the
        // minimum that allows power cycling. For example, with minimums 1 and 4, periods 1 to 3
        // need it and 4 does not. Latency and channels do not affect the answer.
        if (samplingPeriod < minimumIntegerSamplingPeriodWithPowerCycling && samplingPeriod >= minimumIntegerSamplingPeriod) {
            return true;
        }
        return false;
    }

    @Override
    public final synchronized boolean isSamplingLEDEnabled() {
        if (hasSamplingLED() && checkStartCharacteristicsBitSet(StartCharacteristic.SAMPLING_LED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean isSerialDuringRealtimeEnabled() {
        if (this.hasSerialDuringRealtime() && this.checkStartCharacteristicsBitSet(StartCharacteristic.REALTIME_INC_SERIAL)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isStreaming() throws InstrCommException {
        if (hasStreaming()) {
            // Streaming is judged from the baud rate currently set on the instrument; a disabled
            // baud means it is not streaming even when the capability exists.
            if (!getStreamingBaud_internal().equals(Baudrates.BAUD_DISABLED))
            {
                LOG.trace("PHYSICAL LOGGER IS STREAMING");
                return true;
            } else {
                LOG.trace("PHYSICAL LOGGER IS not STREAMING");
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        // Microsalinometers are accepted whatever their firmware version.
        if (firmwareVersion.isOlderThan(Version.MIN_SUPPORTED_FIRMWARE_VERSION) && (!isMicroSalinometer())) {
            return false;
        }
        return true;
    }

    private Boolean thresholdEnabled = null;

    @Override
    public final synchronized boolean isThresholdingEnabled() throws InstrCommException {
        // The thresholding state is cached after the first read. Coefficients are read first
        // because reading the thresholding settings is expected to fill thresholdEnabled. A comm
        // failure leaves the cache empty so the next call retries.
        if (thresholdEnabled == null) {
            if (!hasThresholding()) {
                thresholdEnabled = false;
            } else {
                try {
                    getCalibrationCoefficients();
                    readThresholdingSettings();
                } catch (InstrCommException e) {
                    LOG.warn("Lost logger: " + e.getMessage());
                    throw e;
                }
            }
        }
        return thresholdEnabled;
    }

    @Override
    public final boolean isThresholdingHysteresisEnabled() throws InstrCapabilityUnsupportedException, InstrCommException, RBRIllegalArgumentException {
        if (hasThresholdingHysteresis()) {
            long hscount = getThresholdingHysteresisDurationInSamples();
            // Hysteresis counts as on only when the duration in samples is non-zero.
            if (hscount != 0) {
                return true;
            }
        }

        return false;
    }

    private Boolean wavesEnabled = null;
    private Map<WaveConst, Object> wavesParameter = new EnumMap<>(WaveConst.class);

    @Override
    public final boolean isWavesEnabled() throws InstrCommException {
        if (hasWaves()) {
            // The wave parameters are read once, the first time the map is empty; that read is
            // expected to set wavesEnabled before it is unboxed.
            if (wavesParameter.isEmpty()) {
                readWavesParameters();
            }
            return wavesEnabled;
        }
        return false;
    }

    /**
     * Every value below is logged for information only; the first comm or capability failure stops
     * the dump and is logged, not thrown.
     */
    protected void logLoggerInformation() {
        try {
            INSTRUMENT_LOG.info("\r\n^^^^^^^^^^^^^^^  FOUND INSTRUMENT: " + this.transport.getName() + "  ^^^^^^^^^^^^^^^");
            INSTRUMENT_LOG.info("MODEL: " + this.getModel() + "  SERIAL NUMBER: " + this.getSerialID() + "  FIRMWARE VERSION: " + this.getFirmwareVersion());
            INSTRUMENT_LOG.info("LOGGER TIME: " + this.getTime());

            if (this.hasBatteryVoltage()) {
                INSTRUMENT_LOG.info("BATTERY VOLTAGE: " + getBatteryVoltage());
            } else {

                INSTRUMENT_LOG.info("BATTERY VOLTAGE: N/A FOR THIS INSTRUMENT");
            }

            INSTRUMENT_LOG.info("MEMORY TYPE: " + this.getMemoryType() + "  MEMORY CAPACITY: " + this.getMemoryCapacity() + "  MEMORY FREE: " + this.getMemoryFree());
            INSTRUMENT_LOG.info("NUMBER OF SAMPLES STORED: " + this.getMemorySamplesStored());
            INSTRUMENT_LOG.info("CURRENT CONNECTION SPEED: " + this.getConnectionSpeed() + "  FACTORY DEFAULT CONNECTION SPEED: " + this.getFactoryDefaultConnectionSpeed());
            INSTRUMENT_LOG.info("HAS AVERAGING: " + this.hasAveraging());
            Integer numChannels = getInstrumentChannels().length;

            MeasuredChannel[] temp = new MeasuredChannel[numChannels];
            for (int n = 0; n < numChannels; n++) {
                // Channel keys not found in the channel map are shown as unknown so the dump still
                // lists every position.
                String key = (String) getInstrumentChannels()[n];
                if (ChannelMap.getInstance().containsKey(key)) {
                    temp[n] = new MeasuredChannel((String) getInstrumentChannels()[n]);
                } else {
                    temp[n] = new MeasuredChannel(ChannelKeyEnum.UNKNOWN.getKey());
                }

                // Keys are numbered from one, for example "1: " followed by the calibration name.
                temp[n].setKey(Integer.toString(n + 1) + ": " + temp[n].getType().getCalibrationName());
            }

            int totalChannel = temp.length;

            if (totalChannel > 0) {
                StringBuilder temp_Channels = new StringBuilder("  ");

                for (int i = 0; i < totalChannel; i++) {
                    IChannelType type = temp[i].getType();
                    temp_Channels.append(type.getCalibrationName()).append("  ");
                }
                INSTRUMENT_LOG.info("TOTAL CHANNELS: " + totalChannel + temp_Channels.toString());
            }

            INSTRUMENT_LOG.info("IS CALIBRATED: " + this.isCalibrated());

            // Coefficients are listed only for calibrated instruments, numbered from one to match
            // the channel list.
            if (this.isCalibrated()) {
                ICalibration[] coeffcientsArray = this.getCalibrationCoefficients();
                for (int i = 0; i < coeffcientsArray.length; i++) {
                    int j = (i + 1);
                    INSTRUMENT_LOG.info("CHANNEL " + j + "   " + coeffcientsArray[i]);
                }
            }

            INSTRUMENT_LOG.info("HAS ENGINEERING UNIT OUTPUT: " + this.hasEngineeringUnitsOutput());

            String temp_samplingLed = "HAS SAMPLING LED: false";

            if (this.hasSamplingLED()) {
                temp_samplingLed = "HAS SAMPLING LED: true  IS ENABLED: " + this.isSamplingLEDEnabled();
            }
            INSTRUMENT_LOG.info(temp_samplingLed);

            String temp_Streaming = "HAS STREAMING: false";

            if (this.hasStreaming()) {

                temp_Streaming = "HAS STREAMING: true  IS ENABLED: " + this.isStreaming();
            }
            INSTRUMENT_LOG.info(temp_Streaming);

            String temp_6HZProfile = "HAS 6HZ PROFILING: false";
            if (this.has6HzProfiling()) {

                temp_6HZProfile = "HAS 6HZ PROFILING: true  IS ENABLED: " + this.is6HzProfilingEnabled();
            }

            INSTRUMENT_LOG.info(temp_6HZProfile);

            // Logging times, period and averaging are read only while the instrument reports it is
            // logging.
            if (this.isLoggingEnabled()) {

                INSTRUMENT_LOG.info("      START TIME OF LOGGING: " + this.getLoggingStartTime());
                INSTRUMENT_LOG.info("      END TIME OF LOGGING: " + this.getLoggingEndTime());
                INSTRUMENT_LOG.info("      SAMPLING PERIOD: " + this.getLoggingSamplingPeriod());

                if (this.hasAveraging()) {
                    if (this.isAveragingEnabled()) {
                        INSTRUMENT_LOG.info("      AVERAGING DURATION IN SECONDS: " + this.getAveragingDurationInSeconds());
                    } else {
                        INSTRUMENT_LOG.info("      AVERAGING IS NOT ENABLED ");
                    }
                }
            }

            INSTRUMENT_LOG.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");
        } catch (InstrCommException | InstrCapabilityUnsupportedException e) {
            LOG.error(e.getMessage());
        }
    }

    private RBRCommandHandler ms310PumpCommandHandler;

    @Override
    public void ms310FillFlush(boolean fill) throws InstrCommException {
        // The pump motor is off while the two GPIO bits change and is turned back on only after
        // both are set, so it never runs with a partial setting. Fill sets bit 3 and clears bit 4;
        // flush does the reverse.
        enableMS310PumpMotor(false);
        //Set bit 3 on or off.
        ms310PumpCommandHandler.ms310GPIOControl("08", fill);
        //Set bit 4 on or off.
        ms310PumpCommandHandler.ms310GPIOControl("10", !fill);
        enableMS310PumpMotor(true);

        if (fill) {
            LOG.error("MicroSalinometer - Filling ");
        } else {
            LOG.error("MicroSalinometer - Flushing ");
        }
    }
}
