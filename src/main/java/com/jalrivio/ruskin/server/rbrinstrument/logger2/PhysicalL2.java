package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.DecimalFormatter;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentTransport;
import com.jalrivio.ruskin.server.logger3.AttitudeSelfCalibrationUtility;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * Logger2 instrument implementation that sends commands to the instrument and
 * parses its responses.
 */
public class PhysicalL2
        implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {

    protected static final Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();

    protected static final String UNITS_BYTES = " bytes";

    /**
     * The default timeout to wait for a response from a download command.
     */
    private static long MINIMUM_TIMEOUT_DOWNLOAD = 4000;
    private static final int MAX_COEFFICIENTS_PER_WRITE = 7;
    private static final Logger LOG = Logger.getLogger(PhysicalL2.class);

    protected static final String COMMAND_ARRAY_SEPERATOR = "\\|";
    protected static final List<String> NO_KEYS = Collections.emptyList();
    protected static final Map<String, String> NO_PARAMS = Collections.emptyMap();
    protected static final String RECEIVE_EXPRESSION = "(.*)\r\n";
    private static final int TIMEOUT_IS_CONNECTED = 500;
    private static final int ATTEMPTS_IS_CONNECTED = 1;
    private static final double INSTRUMENT_SETTING_CLAMP_THRESHOLD = 1e-18;

    private final EventManager eventManager = new EventManager(this);
    /**
     * @category Internationalisation
     */
    protected String upgradeMessage = Messages.PhysicalL2_UPGRADE_MESSAGE + "\n\n";

    protected final DecimalFormatter decimalFormatter = new DecimalFormatter();

    protected final InstrumentTransport transport = new InstrumentTransport();

    protected final InstrumentDownloader downloader = new InstrumentDownloader();

    protected L2CommandHandler commandhandler;

    protected String containerKey = "NO_CONTAINER";

    protected IL2ServerModel serverLoggerModel;

    protected L2Description description;

    // the time till logger goes to sleep
    protected int timetillsleep;

    protected boolean expectResponseFromSetCommands = true;

    protected final InstrumentStreamer streamer = new InstrumentStreamer();

    protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();

    protected final InstrumentLock instrumentLock = new InstrumentLock();

    // flag for parsing wether logger is in waiting prompt
    protected boolean prompt = false;

    protected static final String PROMPTTEXT = "Ready: ";

    // Capabilities
    protected boolean hasPowerCapacityCommand = false;

    protected boolean hasPowerSupplyCommand = false;

    protected boolean hasChanelStatusCommand = false;

    protected long previousdatemillis = 0;

    protected int multiple = 1;

    // variable for setinterval to startnow
    protected boolean startNow = false;

    // Paros calibration structure sizes
    protected int parosCalStructureSize = 68;

    protected int parosConfigurationStructureSize = 8;

    protected AbstractModuleInterrogationThread moduleInterrogationThread;

    protected int a2dCalibrationTime = 200;// ms

    protected boolean isUpgradingFEFirmware = false;

    private final List<Integer> bprAddresses = new ArrayList<>();
    private AttitudeSelfCalibrationUtility utility;

    protected static final String LINE_TERMINATOR = "\r\n";
    protected static final Character TAB = '\t';
    protected static final String HEADING_EMBELISHMENT = "^^^^^^^^^^^^^^^";

    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$Model;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$sensors$ModuleType;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$common$logger2$Link;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$L2OutputFormat;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$firmware$FirmwareType;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$L2DataFormat;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$server$transports$TransportState;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$common$clock$ClockSync;

    public PhysicalL2(final ITransport inputTransport) {
        initTransportService(inputTransport);

        // A blacklisted transport with no open IO gets a temporary connection, so the
        // identification reads below can reach the instrument.
        if (getTransport().isBlacklisted() && (getTransportIO() == null || getTransportIO().isClosed())) {
            getTransport().enableTemporaryConnection();
        }

        lifecycle.setInitialising(false);

        description = getNewDescription();

        if(!isConnected()) {
            LOG.error("WHERE IS YOUR LOGGER");
        }

        description.setPowerScheme(PowerScheme.REGULAR);

        // Connect to logger
        try {
            readConnectionInformation();
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
        }
    }

    public PhysicalL2(final ITransport inputTransport, final Map<String, String> id) {
        initTransportService(inputTransport);

        description = getNewDescription();
        description.setisConnectedViaNetwork(getTransport().isConnectedViaNetwork());

        if (getTransport().isConnectedViaNetwork()) {
            // Network links get a 5000 ms connection overhead timeout to allow for the added
            // latency.
            getTransportIO().setDefaultConnectionOverheadTimeout(5000);
        }

        parseIDCommand(id);

        setLegacyMemoryHeaders();

        description.setPCBVersion("C");

        setIsUpdateRequired();

        description.setPowerCapacity(L2Power.Capacity.cap24WH);

        description.setHasFrontEndCommunication(false);

        final TransportState transportState = getTransportService().getState();

        // In PASSTHROUGH or BUSY state, the server model is not attached to the transport.
        if (transportState == TransportState.PASSTHROUGH || transportState == TransportState.BUSY) {
            // no server is attached while passing through or busy
        } else {
            // Provide the transport with the IL2ServerModel
            getTransport().setAttachedServer(getServer());

        }
    }

    /**
     * Only adds new channels...does nothing with changed or removed ones.
     *
     * @param oldAddresses - addresses before the change
     * @param newAddresses - addresses after the change
     * @return true if there were nochange failures or all new channels were added
     * successfully
     */
    private boolean addMissingChannels(final int[] oldAddresses, final int[] newAddresses)
            throws InstrCommException {
        // Only addresses present in newAddresses but not in oldAddresses are created. Creation
        // stops at the first failure, so later new addresses are not attempted.
        if (Arrays.equals(oldAddresses, newAddresses)) {
            return true;
        }
        for (final int address : newAddresses) {
            if (!IntStream.of(oldAddresses).anyMatch(v -> v == address)) {
                if (!createGenericChannel(address)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean allowFastPeriod() {

        // Fast periods are allowed only when the current sampling mode has its matching fast
        // capability.
        if ((description.getSamplingMode().equals(SamplingMode.AVERAGE) && description.hasFastAverage())
                || (description.getSamplingMode().equals(SamplingMode.TIDE) && description.hasFastTide())
                || (description.getSamplingMode().equals(SamplingMode.BURST) && description.hasFastBurst())
                || (description.getSamplingMode().equals(SamplingMode.WAVE) && description.hasFastWave())
                || (description.getSamplingMode().equals(SamplingMode.CONTINUOUS) && description.hasFastContinuous())
        ) {
            return true;
        } else {
            return false;
        }

    }

    protected void autoConfigureCastDetection(final L2Description uiDescription) {
        uiDescription.enableCastDetection(canEnableAutomaticCastDetction(uiDescription));
    }

    /**
     * Checks whether automatic cast detection can be enabled for the given
     * description.
     *
     * @param uiDescription
     * @return true iff profile detection is available, the sampling suits it and
     * a valid channel is present.
     */
    private boolean canEnableAutomaticCastDetction(final L2Description uiDescription) {
        // Cast detection needs profile detection, plus directional sampling or fast continuous
        // sampling, plus at least one pressure channel.
        if (uiDescription.hasProfileDetection()
                && (uiDescription.isDirectionalSampling() || (uiDescription.isContinuousSampling()
                && uiDescription.isSamplingPeriodFast())) && hasValidChannelForCastDetection(uiDescription)) {
            return true;
        }
        return false;

    }

    /**
     * Is there a Channel which can detect changing pressure (and therefore
     * profiles)
     *
     * @param uiDescription
     * @return true iff present
     */
    protected boolean hasValidChannelForCastDetection(final L2Description uiDescription) {
        return Arrays.asList(uiDescription.getMeasuredChannels()).stream()
                .anyMatch(c -> c.isPressureChannel());
    }

    /**
     * Cancel any current download.
     */
    @Override
    public synchronized void cancelDownload() {
        downloader.cancelDownload();
    }

    /**
     * Changes the baud rate used to talk to the instrument.
     *
     * @param newBaud - selected baud rate form one of the available baud rates
     * @return true
     */
    protected boolean changeBaud(final int newBaud) throws RBRIllegalArgumentException, InstrCommException {
        if (getTransportBaud() == newBaud) {
            return true;
        }

        // The wait is scaled to the current baud so the instrument can finish sending at the old
        // rate before the port switches. An interrupt only shortens the wait.
        try { // calculate the time for the pipe to flush
            Thread.sleep(
                    BaudUtility.getResponseTimeMultiplier(getTransportBaud()) * getCommandHandler().getGeneralTimeout());
        } catch (final InterruptedException e1) {
            LOG.error(e1.getMessage());
        }
        try {
            // A failed port change is logged but not thrown. The method still purges and reads
            // serial details and returns true.
            setTransportBaud(newBaud);
        } catch (final IOException e) {
            LOG.error(String.format("Cannot set Serial Port Baud Rate to %d: %s", newBaud, e.getMessage()));
        }

        // flush out any junk from logger
        purgeReceiver();

        // read in the serial information over the new baud rate
        readSerialDetails();

        return true;
    }

    /**
     * Checks whether firmware can be upgraded. Some models have their firmware
     * locked.
     */
    protected void checkFirmwareUpgradability() {
        // The switch table maps the model ordinal to a case number. The listed cases lock firmware
        // updates.
        switch ($SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$Model()[description.getModel().ordinal()]) {
            case 21:
            case 22:
            case 24:
            case 25:
                description.setFirmwareLock(true);
                break;
            default:
        }

        switch (description.getPCBVersion()) {
            case "C":
                // On PCB "C", updates are allowed when twist activation is absent or the firmware
                // is newer than 11.9. This ignores the lock set above, because of the return that
                // follows.
                description.setIsFirmwareUpdateAllowed(!description.getTwistActivationInformation().hasTwistActivation()
                        || FirmwareVersion.of("11.9").isOlderThan(description.getFirmwareVersion()));
                return;
            default:
        }

        description.setIsFirmwareUpdateAllowed(!description.getFirmwareLock());
    }

    /**
     * Logs the logger errorlog and clears it.
     *
     * @return the result of writing the clear command.
     */
    protected boolean clearErrorLog() throws InstrCommException {
        final String response = readValueFromLogger("errorlog");
        LOG.error("Logger error log not empty:  " + response);
        return writeValueToLogger("errorlog", "clear", expectResponseFromSetCommands, true, false);

    }

    /**
     * Clear the streaming buffer as the current realtime data has been cancelled.
     */
    @Override
    public void clearStreamingBuffer() {
        streamer.clearStreamingBuffer();
    }

    /**
     * Computes the key from the serial number and the given date.
     */
    protected long computeKey(final long newDate) {
        // The key packs two 16-bit words: the high half of the serial number XORed with the CRC of
        // the time, and the low half of the seconds XORed with the CRC of the serial number. Both
        // words are masked to 16 bits, so the sum is a 32-bit value held in a long. The seconds
        // are truncated to int, and getSerialID must parse as a decimal int or this throws
        // NumberFormatException.
        final int secondsSinceYear2000 = (int) TimeUtils.getSecondsSinceLoggerEpoch(newDate);
        final int serialNumber = Integer.parseInt(getSerialID());
        final char[] serial = L2HexUtilities.intArrayToCharArray(new int[]{serialNumber});

        final char[] time = L2HexUtilities.intArrayToCharArray(new int[]{secondsSinceYear2000});
        final int serialCRC = CRC16CCITT.calculateCRC(serial);
        final int timeCRC = CRC16CCITT.calculateCRC(time);
        // set most significant word
        final long MSW = (((serialNumber >> 16) & 0xFFFF) ^ timeCRC) & 0xFFFF;
        // set least significant word
        final long LSW = ((secondsSinceYear2000 & 0xFFFF) ^ serialCRC) & 0xFFFF;
        // MSW and LSW never exceed 0xFFFF, so adding LSW is the same as OR-ing it in. For example,
        // MSW 0x1234 and LSW 0xABCD give 0x1234ABCD.
        return (MSW << 16) + LSW;
    }

    protected void configureCorrectionChannels(final IL2Calibration outputCalibration,
                                               final AbstractFEModule[] uiModules) {
        int[] a2dCoefChans = null;
        for (final AbstractFEModule m : uiModules) {
            if (m.getChannel().isEnabled() && m.getChannel().getIndex() == outputCalibration.getChannelIndex()) {
                a2dCoefChans = m.getChannel().getCorrectionChannelAddress();
                break;
            }
        }

        // When no enabled module matches the calibration's channel, no correction channels are set
        // and an empty array is stored.
        if (a2dCoefChans == null) {
            a2dCoefChans = new int[0];
        }

        // core channels are identified via their index, correction channels via
        // their module address
        final L2FactoryChannel calibrationChannel = uiModules[outputCalibration.getChannelIndex() - 1].getChannel();
        // For statistics channels the correction entries are left as they are. For all other
        // channels, each module address is replaced by a channel index, or by -1 if no module
        // matches.
        if (!calibrationChannel.isStatisticsChannel()) {
            for (int i = 0; i < a2dCoefChans.length; i++) {
                a2dCoefChans[i] = convertModuleAddressToChannelIndex(uiModules, a2dCoefChans[i]);
            }
        }

        outputCalibration.setCorrectionChannelIndices(a2dCoefChans);

        configureFactoryCalibrations(outputCalibration, uiModules);
    }

    protected void configureFactoryCalibrations(final IL2Calibration outputCalibration,
                                                final AbstractFEModule[] uiModules) {
        Map<String, String> coefficients = null;
        double[] dataSetCoefs = null;
        double[] dataSetAtoDCorrectionCoefs = null;

        for (final AbstractFEModule m : uiModules) {
            if (m.getChannel().isEnabled() && m.getChannel().getIndex() == outputCalibration.getChannelIndex()) {
                coefficients = m.getChannel().getCoefficients();
                dataSetCoefs = outputCalibration.getCoreCoefficients();
                dataSetAtoDCorrectionCoefs = outputCalibration.getCorrectionCoefficients();
                break;
            }
        }

        // With no matching enabled module, or no coefficients, the calibration is left untouched.
        // When coefficients are present, the arrays above are non-null.
        if (coefficients == null || coefficients.isEmpty()) {
            return;
        }

        for (final Map.Entry<String, String> set : coefficients.entrySet()) {

            // Keys look like "c0", "c1" for core coefficients and "x0" for A/D correction
            // coefficients. The number after the letter is the array slot. An index past the array
            // end throws ArrayIndexOutOfBoundsException, which the NumberFormatException handler
            // does not catch.
            if (set.getKey().startsWith("c")) {
                try {
                    final int index = Integer.parseInt(set.getKey().substring(1));// drop
                    // the
                    // 'c'
                    dataSetCoefs[index] = Double.parseDouble(set.getValue());
                } catch (final NumberFormatException e) {
                    // NOOP - an unparseable index or value is skipped
                }
            } else if (set.getKey().startsWith("x")) {
                try {
                    final int index = Integer.parseInt(set.getKey().substring(1));// drop
                    // the
                    // 'x'
                    dataSetAtoDCorrectionCoefs[index] = Double.parseDouble(set.getValue());
                } catch (final NumberFormatException e) {
                }

            }
        }

        outputCalibration.setCoreCoefficients(dataSetCoefs);
        outputCalibration.setCorrectionCoefficients(dataSetAtoDCorrectionCoefs);

    }

    /**
     * Finds the channel index of the module with the given address.
     *
     * @param modules
     * @param correctionAddressOnModule - value representing the first address on
     *                                  the given module.
     * @return -1 if not found or channel index
     */
    protected int convertModuleAddressToChannelIndex(final AbstractFEModule[] modules,
                                                     final int correctionAddressOnModule) {
        if (correctionAddressOnModule < 1) {
            return -1;
        }
        for (final AbstractFEModule m : modules) {
            if (m.getAddress() == correctionAddressOnModule) {
                return m.getChannel().getIndex();
            }
        }
        return -1;
    }

    /**
     * Converts a power value string to volts. Values above 100 are taken to be
     * in millivolts, e.g. 6200 becomes 6.2.
     *
     * @param powerValueString
     * @return V as a double
     */
    protected double convertPowerString(final String powerValueString) {
        final String value = powerValueString.replace("V", "").trim();
        final double power = Double.parseDouble(value);
        // Readings above 100 are taken as millivolts, so "6200V" gives 6.2 and "12.1V" gives 12.1.
        // A true value of exactly 100 mV would be read as 100 V. A string that is not numeric
        // after removing "V" throws NumberFormatException.
        return ((power > 100) ? (power / 1000.0) : power);
    }

    /**
     * Returns the value as a hex string in UPPER CASE.
     *
     * @param value
     * @return upper case hex string
     */
    protected String convertToHexString(final long value) {
        return Long.toHexString(value).toUpperCase(Locale.ROOT);
    }

    protected Map<String, String> createChannelMap(final AbstractFEModule module) {
        final Map<String, String> map = new HashMap<>();
        map.put("type", module.getChannel().getChannel().getKey());
        switch ($SWITCH_TABLE$com$jalrivio$ruskin$data$sensors$ModuleType()[module.getType().ordinal()]) {
            case 101:
            case 140:
                map.put("latency", Integer.toString(module.getChannel().getLatency()));
                break;
            case 103:
            case 141:
                // NOOP
                break;
            default:
                // For module types without a fixed rule, latency and readtime are sent only for
                // non-derived channels where both values are positive.
                if (!module.getChannel().getChannel().isDerived() && module.getChannel().getLatency() > 0
                        && module.getChannel().getReadTime() > 0) {
                    map.put("latency", Integer.toString(module.getChannel().getLatency()));
                    map.put("readtime", Integer.toString(module.getChannel().getReadTime()));
                }
                break;
        }

        return map;
    }

    /**
     * Creates a channel for the module at the given address. The channel
     * information is read back from the instrument if creation fails.
     *
     * @param moduleAddress - module address
     * @return true if the channel was created
     */
    private boolean createGenericChannel(final int moduleAddress) throws InstrCommException {
        try {
            if (writeKeyToLogger("createchannel", "module", String.valueOf(moduleAddress),
                    expectResponseFromSetCommands, false, true)) {
                return true;
            }
            // Get the channels back from instrument
            readChannelInformation();
            return false;
        } catch (final Throwable t) {
            // Get the channels back from instrument
            readChannelInformation();
            throw t;
        }
    }

    /**
     * Create a module on the L2 adding those channels.
     *
     * @param moduleToCreate
     * @return false if the module could not be created
     */
    public boolean createModule(final int moduleToCreate) throws InstrCommException {

        return createGenericChannel(moduleToCreate);

    }

    /**
     * Remove ALL channels from the Logger.
     *
     * @throws InstrCommException
     */
    @Override
    public void deleteAllChannels() throws InstrCommException {

        // The timeout is raised by 500 ms for the deletes and then restored. A runtime exception
        // thrown before the restore would leave the extended timeout in place.
        final int timeout = getCommandHandler().getGeneralTimeout();
        // extend timeout
        getCommandHandler().setGeneralTimeout(timeout + 500);

        // delete them all
        final Map<String, String> map = new HashMap<>();
        for (final L2RuskinChannel channel : description.getChannels()) {
            map.put("module", Integer.toString(channel.getAddress()));
            try {
                // A failed delete is logged and the loop moves on to the next channel. Completion
                // is then checked through hasChannels.
                writeMapToLogger("deletechannel", map, false, true);
            } catch (final InstrCommException e) {
                LOG.error(e.getMessage());
            }
        }
        // set back timeout
        getCommandHandler().setGeneralTimeout(timeout);
        if (hasChannels()) {
            LOG.error("Failed to erase channels");
        }
        // This is logged even after the failure message above.
        LOG.info("Channels erased");
    }

    /**
     * Erase all personality / channel information and restore to factory default
     * settings
     */

    @Override
    public void factoryResetInstrument() throws InstrCommException {
        deleteAllChannels();
        clearPersonality();
    }

    protected boolean hasChannels() throws InstrCommException {

        try {
            readMapFromLogger("channels", RECEIVE_EXPRESSION, false, false);
        } catch (final InstrCommConfigurationException e) {
            // Code 5 from the "channels" query means no channels exist. Any other configuration
            // error code is treated as channels present.
            if (e.getExceptionCode() == 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restores the identification parameters of the default description.
     */
    protected void clearPersonality() throws InstrCommException {
        // get the default description from any given L2 instrument.
        final L2Description newDescription = getDefaultDescription();
        setIDParameters(newDescription);
    }

    /**
     * Whether the last download attempt failed.
     */
    @Override
    public boolean didDownloadFail() {
        return downloader.didDownloadFail();
    }

    /**
     * Gets a char array chunk of a dataset from the logger.
     *
     * @param name               - id of the dataset being downloaded
     * @param datasetName        - name of the dataset, not used here
     * @param startLocation      - the location within the dataset
     * @param numOfBytes         - the size of the chunk to be downloaded
     * @param commandTimeoutTime - the Timeout value to use for the command
     * @return the downloaded data
     */
    @Override
    public char[] downloadCharArray(final int name, final String datasetName, final int startLocation,
                                    final int numOfBytes, final int commandTimeoutTime, final int currentBaud, final boolean failedLastAttempt)
            throws InstrCommException {

        return downloadCharArray(name, startLocation, numOfBytes, commandTimeoutTime, currentBaud, failedLastAttempt);

    }

    /**
     * Logger2 Download of a chunk of a dataset.
     *
     * @param datasetID
     * @param start
     * @param length
     * @param timeout
     * @param baud
     * @param resumedTransfer - whether size and offset are sent with the command
     * @return the data followed by two trailing bytes
     */
    @Override
    public char[] downloadCharArray(final int datasetID, final int start, final int length, final int timeout,
                                    final int baud, final boolean resumedTransfer) throws InstrCommException {
        char[] responseArray = null;
        // get the map
        Map<String, String> empty = new HashMap<>();
        empty.put("dataset", Integer.toString(datasetID));
        if (resumedTransfer) {
            empty.put("size", Integer.toString(length));
            empty.put("offset", Integer.toString(start));
        }

        // Holding the command handler's monitor keeps the header read and the fixed-length data
        // read together, so another command cannot interleave bytes between them.
        synchronized (getCommandHandler()) {
            int charactersExpected = 0;

            if (RuntimeOptions.isFactory()) {
                lockOff();
            }

            empty = getCommandHandler().readDataMap(empty, RECEIVE_EXPRESSION, timeout);

            // The instrument always reports the chunk size in its reply. A missing "size" key
            // fails in parseInt rather than with an InstrCommException.
            charactersExpected = Integer.parseInt(empty.get("size"));
            // The offset is only checked when the instrument echoes it back. Non-resumed transfers
            // do not send one, so loc stays 0 and the check is skipped.
            boolean containsOffset = empty.containsKey("offset");
            int loc = containsOffset ? Integer.parseInt(empty.get("offset")) : 0;

            // A size smaller than requested fails without aborting, while a size over length + 2
            // or a mismatched offset aborts the command first. The abort waits for the command
            // timeout plus the general timeout.
            if (charactersExpected < length) {
                final String message = "Received " + charactersExpected + "bytes." + "" + " Expected " + length + "bytes";

                LOG.error(message);
                throw new InstrCommException(message);
            } else if (charactersExpected >
                    length + 2) {
                final String message = "Received " + charactersExpected + "bytes." + "" + " Expected " + length + "bytes";
                LOG.error(message);

                getCommandHandler().abortCommand(timeout + getCommandHandler().getGeneralTimeout());

                throw new InstrCommException(message + "....Aborting transfer");
            } else if (containsOffset && loc != start) {

                final String message = "Location: " + loc + ". Expected location: " + start;
                LOG.error(message);

                getCommandHandler().abortCommand(timeout + getCommandHandler().getGeneralTimeout());

                throw new InstrCommException(message + "....Aborting transfer");
            }

            // The read takes two bytes beyond the reported size. A size between length and length
            // + 2 is accepted above, so the returned array can be up to four bytes longer than the
            // requested chunk.
            responseArray = getCommandHandler().readFixedLengthCharArrayFromRXBuffer(charactersExpected + 2, timeout,
                    true); // 2 extra trailing bytes


            // Each short or empty read purges the receive buffer before throwing, so leftover
            // bytes are not parsed as the next response.
            if (responseArray == null || responseArray.length == 0) {
                final String message = "No data received. start: " + start + " numOfBytes: " + length;
                LOG.error(message);
                getCommandHandler().purgeRX();
                throw new InstrCommException(message);
            }
            if (responseArray.length < charactersExpected + 2) {
                final String message = "Missing data. Expected: " + charactersExpected + ", Received: "
                        + responseArray.length + ", Location: " + start;
                LOG.error(message);
                getCommandHandler().purgeRX();
                throw new InstrCommException(message);
            }
        }

        return responseArray;
    }
}
