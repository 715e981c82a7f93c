/*
 * Drives a text-command logger instrument over a transport, with the exchanges going through a
 * lazily created L2CommandHandler and synchronizing on it, so a query, its permit or unlock, and
 * its reply cannot interleave with another thread such as the lock monitor. Read methods turn
 * key/value replies into the cached L2Description, while set and write methods send requested
 * changes and copy them into the cache when a write succeeds. setup runs the reads in a fixed
 * order because later reads depend on what earlier ones stored. Commands that change the
 * instrument are bracketed by lockOff, whose key derives from the serial number and the instrument
 * clock, and lockOn. The same class parses streamed or fetched sample lines, starts downloads and
 * moves the instrument into BSL or front-end passthrough mode for firmware updates.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.firmware.version.LegacyFirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationStoreNewEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentParameterChangedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerFeModuleFlashingFinishedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.SamplingPermissions;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.download.DatasetHash;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2PowerSupply;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialQuadConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.logger3.MultiSerialDescription;
import com.jalrivio.ruskin.data.model.database.CalibrationDao;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.regimes.RegimesChannel;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.DecimalFormatter;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentTransport;
import com.jalrivio.ruskin.server.instrument.dto.calibration.CalibrationDTO;
import com.jalrivio.ruskin.server.instrument.dto.channel.ChannelDTO;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;
import com.jalrivio.ruskin.server.logger3.AttitudeSelfCalibrationUtility;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportEnum;
import com.jalrivio.ruskin.server.transports.TransportService;
import com.jalrivio.ruskin.server.transports.TransportServiceManager;
import com.jalrivio.ruskin.server.transports.TransportState;
import com.jalrivio.ruskin.server.transports.WIFITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Logger2 instrument implementation that sends commands to the instrument and
 * parses its responses.
 */
public class PhysicalL2
        implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {

    /**
     * Separate instrument log that receives the banner summaries written by logLoggerInformation
     * when an instrument is found.
     */
    protected static final Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();

    protected static final String UNITS_BYTES = " bytes";

    /**
     * The default timeout to wait for a response from a download command.
     */
    private static long MINIMUM_TIMEOUT_DOWNLOAD = 4000;
    private static final int MAX_COEFFICIENTS_PER_WRITE = 7;
    private static final Logger LOG = Logger.getLogger(PhysicalL2.class);

    /**
     * Escaped because String.split takes a regular expression, and a bare pipe would split between
     * every character.
     */
    protected static final String COMMAND_ARRAY_SEPERATOR = "\\|";
    protected static final List<String> NO_KEYS = Collections.emptyList();
    protected static final Map<String, String> NO_PARAMS = Collections.emptyMap();
    /**
     * One response line: group 1 captures the text before the CRLF terminator. Most calls below
     * pass the identical pattern as a literal.
     */
    protected static final String RECEIVE_EXPRESSION = "(.*)\r\n";
    /**
     * isConnected uses this short timeout with a single attempt, so a silent port is reported as
     * disconnected without waiting through retries.
     */
    private static final int TIMEOUT_IS_CONNECTED = 500;
    private static final int ATTEMPTS_IS_CONNECTED = 1;
    /**
     * formatParameterValue sends any numeric setting whose magnitude is below this as "0"; for
     * example "2.5e-20" becomes "0", while "1e-12" passes unchanged.
     */
    private static final double INSTRUMENT_SETTING_CLAMP_THRESHOLD = 1e-18;

    /**
     * Bound to this instance; setCalibrationCoefficients posts LoggerCalibrationChangedEvent
     * through it, and shutdown and releasePassthroughSession dispose it.
     */
    private final EventManager eventManager = new EventManager(this);
    /**
     * @category Internationalisation
     */
    protected String upgradeMessage = Messages.PhysicalL2_UPGRADE_MESSAGE + "\n\n";

    /**
     * Formats numbers for writes: altitude with two decimals, threshold value with four and
     * derated power capacity with three.
     */
    protected final DecimalFormatter decimalFormatter = new DecimalFormatter();

    /**
     * Holds the ITransport and its TransportService; getTransport, getTransportIO,
     * getTransportBaud, getTransportName and setTransportBaud all delegate here.
     */
    protected final InstrumentTransport transport = new InstrumentTransport();

    /**
     * Owns the running download thread and its progress, cancellation, failure message and
     * processing queue; the download accessors below delegate here.
     */
    protected final InstrumentDownloader downloader = new InstrumentDownloader();

    /**
     * Created lazily by getCommandHandler from the transport's port IO and dropped by
     * resetCommandHandler; callers synchronize on the current instance, so after a reset a new
     * instance, and with it a new monitor, takes over.
     */
    protected L2CommandHandler commandhandler;

    protected String containerKey = "NO_CONTAINER";

    /**
     * Created lazily by getServer. The TCP branch of enterBSLMode reads this field directly, so
     * getServer must have run before that branch succeeds.
     */
    protected IL2ServerModel serverLoggerModel;

    /**
     * Cached picture of the instrument: read methods fill it from replies, set methods update it
     * after successful writes, and writeDescriptionToLogger replaces it with the caller's
     * description once verify succeeds.
     */
    protected L2Description description;

    // the time till logger goes to sleep
    protected int timetillsleep;

    /**
     * Follows the instrument's confirmation setting. When false, writes do not wait for an echo
     * and are logged as unverified, lock() treats the lock as taken, and unlock() treats the
     * instrument as unlocked.
     */
    protected boolean expectResponseFromSetCommands = true;

    /**
     * Holds the streamed sample FIFO, the last clock reading, the time of the last streamed sample
     * and the flag that makes parsed samples be discarded.
     */
    protected final InstrumentStreamer streamer = new InstrumentStreamer();

    /**
     * Tracks the initialising, erasing, shutdown and failed-interrogation flags, the last error
     * message and the cached InstrumentState.
     */
    protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();

    /**
     * Holds the locked flag, the unlock key produced by computeKey and the monitor thread that can
     * re-lock the instrument.
     */
    protected final InstrumentLock instrumentLock = new InstrumentLock();

    // flag for parsing wether logger is in waiting prompt
    protected boolean prompt = false;

    /**
     * parseIncomingData strips the first occurrence of this text, written there as a literal, from
     * each reading before splitting it.
     */
    protected static final String PROMPTTEXT = "Ready: ";

    // Capabilities
    protected boolean hasPowerCapacityCommand = false;

    /**
     * Set when powerstatus powersupply can be read; hasPowerCapacityCommand above is set when a
     * powerstatus reply carries a capacity and gates setPowerCapacity.
     */
    protected boolean hasPowerSupplyCommand = false;

    /**
     * Set the first time any channel reply carries a status key; setChannelStatus sends nothing
     * while it is false.
     */
    protected boolean hasChanelStatusCommand = false;

    /**
     * Epoch time of the last streamed sample that moved time forward; parseIncomingData compares
     * each new streamed stamp with it.
     */
    protected long previousdatemillis = 0;

    /**
     * Counts repeated or backward streamed stamps since the last forward one; parseIncomingData
     * shifts each such stamp by SubSecondPeriod.computeMillis of this count and resets it to 1 on
     * the next forward stamp.
     */
    protected int multiple = 1;

    // variable for setinterval to startnow
    protected boolean startNow = false;

    // Paros calibration structure sizes
    protected int parosCalStructureSize = 68;

    protected int parosConfigurationStructureSize = 8;

    /**
     * Started only in factory builds by startFrontEndDiscovery; while null, the module list
     * getters fall back to the configured modules or to empty lists.
     */
    protected AbstractModuleInterrogationThread moduleInterrogationThread;

    protected int a2dCalibrationTime = 200;// ms

    /**
     * True while updateModuleFirmware runs; isConnected then skips its id probe, and the lock
     * monitor callback reports the flag through isUpgradingFirmware.
     */
    protected boolean isUpgradingFEFirmware = false;

    /**
     * Base addresses already handled by readMeasuredSensorInformation; a later non-derived BPR
     * channel on the same base address gets a null sensor instead of reading the configuration
     * again.
     */
    private final List<Integer> bprAddresses = new ArrayList<>();
    /**
     * Created by openAttitudeSelfCalibrationUtility and shut down by shutdown when it is still
     * running.
     */
    private AttitudeSelfCalibrationUtility utility;

    protected static final String LINE_TERMINATOR = "\r\n";
    protected static final Character TAB = '\t';
    protected static final String HEADING_EMBELISHMENT = "^^^^^^^^^^^^^^^";

    /**
     * Built on first use by the static accessor of the same name at the end of the class; entry k
     * holds k + 1, so case label N in a switch over it matches the Model constant at ordinal N -
     * 1.
     */
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$Model;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$sensors$ModuleType;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$common$logger2$Link;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$L2OutputFormat;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$firmware$FirmwareType;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$L2DataFormat;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$server$transports$TransportState;
    private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$common$clock$ClockSync;

    /**
     * Probe-style construction: prepares the transport, then asks the instrument for its identity
     * and link details itself, where the two-argument constructor receives an identity map already
     * read.
     */
    public PhysicalL2(final ITransport inputTransport) {
        initTransportService(inputTransport);

        // A blacklisted transport with no port, or a closed one, gets a temporary connection so
        // the id and link queries below can reach the instrument.
        if (getTransport().isBlacklisted() && (getTransportIO() == null || getTransportIO().isClosed())) {
            getTransport().enableTemporaryConnection();
        }

        lifecycle.setInitialising(false);

        // The description must exist before isConnected, because its id probe writes model,
        // serial, version, firmware type and flavour into it.
        description = getNewDescription();

        // A failed id probe is only logged; construction continues and the reads that follow may
        // fail as well.
        if(!isConnected()) {
            LOG.error("WHERE IS YOUR LOGGER");
        }

        description.setPowerScheme(PowerScheme.REGULAR);

        // Connect to logger
        try {
            // Sets the link from the transport type or a link query, then reads the baud rate or
            // serial details; a failure is logged and the object is still built.
            readConnectionInformation();
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Builds the instrument from an id map already read by the caller; nothing here queries the
     * instrument.
     */
    public PhysicalL2(final ITransport inputTransport, final Map<String, String> id) {
        initTransportService(inputTransport);

        description = getNewDescription();
        description.setisConnectedViaNetwork(getTransport().isConnectedViaNetwork());

        if (getTransport().isConnectedViaNetwork()) {
            getTransportIO().setDefaultConnectionOverheadTimeout(5000);
        }

        // parseIDCommand must run before setLegacyMemoryHeaders and setIsUpdateRequired, which
        // both read the firmware version and type it fills in.
        parseIDCommand(id);

        setLegacyMemoryHeaders();

        // PCB revision defaults to "C" until readHardwareRevisionDetails runs;
        // checkFirmwareUpgradability treats "C" specially.
        description.setPCBVersion("C");

        // Marks a host update as required when the firmware type's maximum supported version,
        // truncated, is older than the instrument's truncated version; a FirmwareException leaves
        // it not required.
        setIsUpdateRequired();

        description.setPowerCapacity(L2Power.Capacity.cap24WH);

        description.setHasFrontEndCommunication(false);

        final TransportState transportState = getTransportService().getState();

        // Only a transport in neither PASSTHROUGH nor BUSY state gets this instrument's server
        // model attached.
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
        // Arrays.equals compares order as well as content, so a pure reordering still runs the
        // loop below, which then finds nothing to create.
        if (Arrays.equals(oldAddresses, newAddresses)) {
            return true;
        }
        // New addresses are created in list order; the first failure returns false and leaves
        // earlier creations in place. Example: old {1, 2} and new {2, 5} create only 5.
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

        // True only when the current mode has its own fast flag set; a mode outside these five
        // never allows sub-second periods. readSamplingDetails uses this to push periods under
        // 1000 ms back up to 1000.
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
        // Cast detection is switched on or off to match canEnableAutomaticCastDetction;
        // setSettings calls this only when the description was not configured with an explicit
        // cast detection choice.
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
        // All three must hold: profile detection available; directional sampling, or continuous
        // sampling at a fast period; and a measured pressure channel.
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
        // Only measured channels are searched, so a derived pressure channel alone does not
        // qualify.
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
        // A request for the rate already in use returns at once without touching the port or
        // rereading serial details.
        if (getTransportBaud() == newBaud) {
            return true;
        }

        // Waits the general timeout scaled by the current baud's response multiplier, so bytes
        // still travelling at the old rate arrive before the port switches.
        try { // calculate the time for the pipe to flush
            Thread.sleep(
                    BaudUtility.getResponseTimeMultiplier(getTransportBaud()) * getCommandHandler().getGeneralTimeout());
        } catch (final InterruptedException e1) {
            LOG.error(e1.getMessage());
        }
        try {
            // A port that refuses the new rate is only logged; the method still purges the
            // receiver, rereads the serial map at whatever rate the port now runs, and returns
            // true.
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
        // Cases 21, 22, 24 and 25 are the Model constants at ordinals 20, 21, 23 and 24, since the
        // lookup table stores ordinal plus one; those models get the firmware lock.
        switch ($SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$Model()[description.getModel().ordinal()]) {
            case 21:
            case 22:
            case 24:
            case 25:
                description.setFirmwareLock(true);
                break;
            default:
        }

        // PCB revision "C" decides on its own and ignores the lock: updates are allowed unless
        // twist activation is present and the firmware is not newer than 11.9. Every other
        // revision allows updates exactly when no firmware lock is set.
        switch (description.getPCBVersion()) {
            case "C":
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
        // Reads the error log so its contents reach the host log, then writes errorlog = clear
        // with a permit but without unlocking first.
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
        // Seconds since the logger epoch, truncated to int, and the serial number, which must
        // parse as an int, are each packed by L2HexUtilities and run through CRC16-CCITT. The high
        // word is the serial's upper 16 bits XOR the time CRC, the low word the time's lower 16
        // bits XOR the serial CRC, each masked to 16 bits, so the key lies between 0 and
        // 0xFFFFFFFF. Example: serial 70000 has upper bits 1, giving a high word of 1 XOR the time
        // CRC.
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
        return (MSW << 16) + LSW;
    }

    protected void configureCorrectionChannels(final IL2Calibration outputCalibration,
                                               final AbstractFEModule[] uiModules) {
        // Finds the enabled module whose channel index matches the calibration; when none matches,
        // the calibration gets an empty correction index list.
        int[] a2dCoefChans = null;
        for (final AbstractFEModule m : uiModules) {
            if (m.getChannel().isEnabled() && m.getChannel().getIndex() == outputCalibration.getChannelIndex()) {
                a2dCoefChans = m.getChannel().getCorrectionChannelAddress();
                break;
            }
        }

        if (a2dCoefChans == null) {
            a2dCoefChans = new int[0];
        }

        // core channels are identified via their index, correction channels via
        // their module address
        final L2FactoryChannel calibrationChannel = uiModules[outputCalibration.getChannelIndex() - 1].getChannel();
        // Statistics channels keep their correction entries as given; other channels map each
        // module address to its channel index, -1 when the address is below 1 or unknown. Example:
        // addresses {5, 0} with module 5 on channel 3 become {3, -1}.
        if (!calibrationChannel.isStatisticsChannel()) {
            for (int i = 0; i < a2dCoefChans.length; i++) {
                a2dCoefChans[i] = convertModuleAddressToChannelIndex(uiModules, a2dCoefChans[i]);
            }
        }

        outputCalibration.setCorrectionChannelIndices(a2dCoefChans);

        // Coefficient strings are copied only after the correction indices are set.
        configureFactoryCalibrations(outputCalibration, uiModules);
    }

    protected void configureFactoryCalibrations(final IL2Calibration outputCalibration,
                                                final AbstractFEModule[] uiModules) {
        // Copies coefficient strings from the matching enabled module's channel into the
        // calibration: key cN fills core slot N and xN correction slot N. The arrays keep their
        // lengths, so N must be below each array's length.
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

        // No matching enabled module, or one without coefficients, leaves the calibration
        // untouched.
        if (coefficients == null || coefficients.isEmpty()) {
            return;
        }

        for (final Map.Entry<String, String> set : coefficients.entrySet()) {

            // Example: {"c0": "1.5", "c1": "abc", "x2": "0.3"} sets core slot 0 to 1.5, skips c1
            // and sets correction slot 2 to 0.3; keys starting with other letters are ignored.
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
        // Addresses below 1 mean no correction channel and return -1 without searching; otherwise
        // the first module with that address supplies its channel index.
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
        // Every "V" is removed before parsing, so "12.1V" gives 12.1; exactly 100 is still read as
        // volts, while 3600 becomes 3.6.
        final String value = powerValueString.replace("V", "").trim();
        final double power = Double.parseDouble(value);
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

    /**
     * Builds the body of a channel write: always the type key, plus timing keys chosen by module
     * type.
     */
    protected Map<String, String> createChannelMap(final AbstractFEModule module) {
        final Map<String, String> map = new HashMap<>();
        map.put("type", module.getChannel().getChannel().getKey());
        // Cases use the ModuleType table, ordinal plus one: types at ordinals 100 and 139 send
        // latency only, those at 102 and 140 send nothing extra, and every other type sends
        // latency and readtime only for a non-derived channel whose latency and read time are both
        // positive.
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
        // Sends createchannel module = address after unlocking, awaiting a reply only when
        // confirmations are on. On refusal, and on any throwable before it is rethrown, the
        // channel list is reread so the cached channels match the instrument.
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

        // The general timeout is raised by 500 ms for the deletes and set back once the loop
        // finishes.
        final int timeout = getCommandHandler().getGeneralTimeout();
        // extend timeout
        getCommandHandler().setGeneralTimeout(timeout + 500);

        // delete them all
        final Map<String, String> map = new HashMap<>();
        // Each cached channel is deleted by module address with unlocking but no permit; the
        // single map is reused, its module entry overwritten on each pass. A failed delete is
        // logged and the loop continues.
        for (final L2RuskinChannel channel : description.getChannels()) {
            map.put("module", Integer.toString(channel.getAddress()));
            try {
                writeMapToLogger("deletechannel", map, false, true);
            } catch (final InstrCommException e) {
                LOG.error(e.getMessage());
            }
        }
        // set back timeout
        getCommandHandler().setGeneralTimeout(timeout);
        // A leftover channel list is only logged; the cached description is not reread by this
        // method.
        if (hasChannels()) {
            LOG.error("Failed to erase channels");
        }
        LOG.info("Channels erased");
    }

    /**
     * Erase all personality / channel information and restore to factory default
     * settings
     */

    @Override
    public void factoryResetInstrument() throws InstrCommException {
        // Channels go first, then the identity is reset to that of a fresh default description.
        deleteAllChannels();
        clearPersonality();
    }

    protected boolean hasChannels() throws InstrCommException {

        // Queries channels with unlocking; error code 5 is the only answer read as no channels.
        // Other configuration error codes and normal replies count as channels present, and other
        // failures propagate.
        try {
            readMapFromLogger("channels", RECEIVE_EXPRESSION, false, false);
        } catch (final InstrCommConfigurationException e) {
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
        // Writes the default description's serial, zero padded to six digits, and its model
        // through setIDParameters.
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
     * @param datasetID          - id of the dataset being downloaded
     * @param datasetName        - name of the dataset, not used here
     * @param startLocation      - the location within the dataset
     * @param numOfBytes         - the size of the chunk to be downloaded
     * @param commandTimeoutTime - the Timeout value to use for the command
     * @return the downloaded data
     */
    @Override
    public char[] downloadCharArray(final int datasetID, final String datasetName, final int startLocation,
                                    final int numOfBytes, final int commandTimeoutTime, final int currentBaud, final boolean failedLastAttempt)
            throws InstrCommException {

        // The dataset name is not used; failedLastAttempt is passed on as the resumed-transfer
        // flag, so when it is true the request carries size and offset.
        return downloadCharArray(datasetID, startLocation, numOfBytes, commandTimeoutTime, currentBaud, failedLastAttempt);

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
        // The request always names the dataset; only a resumed transfer also sends the wanted size
        // and offset. The instrument's reply map then replaces this one.
        empty.put("dataset", Integer.toString(datasetID));
        if (resumedTransfer) {
            empty.put("size", Integer.toString(length));
            empty.put("offset", Integer.toString(start));
        }

        // The whole exchange holds the handler lock, so no other command, such as a lock monitor
        // relock, lands between the reply header and the binary payload.
        synchronized (getCommandHandler()) {
            int charactersExpected = 0;

            // Factory builds unlock before downloading.
            if (RuntimeOptions.isFactory()) {
                lockOff();
            }

            empty = getCommandHandler().readDataMap(empty, RECEIVE_EXPRESSION, timeout);

            // size is how many bytes will follow; a missing key makes parseInt throw
            // NumberFormatException. offset is checked only when the reply carries it.
            charactersExpected = Integer.parseInt(empty.get("size"));
            boolean containsOffset = empty.containsKey("offset");
            int loc = containsOffset ? Integer.parseInt(empty.get("offset")) : 0;

            // Accepted sizes run from length to length + 2; for length 256 that is 256 to 258. Too
            // few bytes throws without aborting, while too many or a wrong offset aborts the
            // command, waiting up to the caller's timeout plus the general timeout, then throws.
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

            // Reads the reported size plus two trailing bytes in one fixed-length read; they are
            // returned with the data, which is why calculateDeploymentThumbprint cuts the array to
            // the length it wants.
            responseArray = getCommandHandler().readFixedLengthCharArrayFromRXBuffer(charactersExpected + 2, timeout,
                    true); // 2 extra trailing bytes


            // An empty or short read purges the receive buffer so leftover payload bytes are not
            // taken for the next reply.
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


	@Override
	public boolean enterBSLMode(String fileOrUrl, String l2FlashString, int fwType) throws InstrCommException {
		// Logging is stopped before the link decides which command is sent.
		stopInstrument();
		// USB with firmware older than 10.059 sends #bsl alone; newer USB sends #bsl with the
		// getBSLMap parameters. TCP sends #sbsl with the parameters and, on success, reports the
		// instrument lost to the server model. Other links send nothing and return true.
		switch (Link.getLink(description.getLink())) {
		case USB:
			if (getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.059"))) {
				return enterBSLMode("#bsl");
			} else {
				return enterBSLMode("#bsl",
						getBSLMap(l2FlashString, fwType, fileOrUrl));
			}
		case TCP:
			final boolean enteredBSLMode = enterBSLMode("#sbsl",
					getBSLMap(l2FlashString, fwType, fileOrUrl));
			if (enteredBSLMode) {
				serverLoggerModel.instrumentLost();
			}
			return enteredBSLMode;
		default:
			return true;
		}
	}


	/**
	 * Unlocks, sends the command with its own text as the value and tells the handler it entered
	 * BSL mode, all under the handler lock; always returns true.
	 */
	protected boolean enterBSLMode(final String command) throws InstrCommException {
		synchronized (getCommandHandler()) {
			lockOff();
			getCommandHandler().writeSingleValueToLogger(command, command);
			getCommandHandler().enteredBSL();
		}
		return true;
	}

	protected boolean enterBSLMode(final String command, final Map<String, String> map)
			throws InstrCommException {
		// Without parameters this falls back to the plain form. Otherwise the map goes out with a
		// permit and unlocking but no awaited reply; InstrCommNullReturnException is ignored and
		// the handler is still told BSL mode was entered.
		if ((map == null) || map.isEmpty()) {
			return enterBSLMode(command);
		}
		try {
			writeMapToLogger(command, map, false, true, true);
		} catch (final InstrCommNullReturnException e) {
			// ignored
		}

		getCommandHandler().enteredBSL();

		return true;
	}

	@Override
	public void enterFrontEndPassthroughMode() throws IOException {
		try {
			// Sent with unlocking but no permit; a failure is rethrown as IOException to match
			// this method's signature.
			writeCommandToLogger("fepassthrough", false, true);
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}

	}

	protected long epochToLogger(final long time) {
		// Converts epoch time to the instrument's local clock using the offsetFromUTC setting;
		// loggerToEpoch applies the inverse.
		return TimeUtils.epochToLogger(time, description.getParameters()
				.getOffsetFromUTC());
	}

	private void eraseLegacyMemory() throws InstrCommException {
		// Up to three attempts, all under the handler lock. A granted permit followed by a null or
		// empty memclear reply, read with the erase timeout, means the erase is done. A refused
		// permit or a non-empty reply uses up an attempt; a null-return exception ends the loop.
		// The erasing flag is cleared however the method leaves.
		int attempts = 0;
		try {
			synchronized (getCommandHandler()) {
				while (attempts < 3) {
					try {
						if (permit("memclear")) {
							final String response = getCommandHandler()
									.sendAndReceiveRegExpRBR("memclear",
											"memclear",
											getCommandHandler().getEraseTimeout(), "(.*)\r\n", 1);
							if ((response == null) || response.isEmpty()) {
								return;
							}

						}
						attempts++;
						continue;
					} catch (final InstrCommNullReturnException e) {
						break;
					}
				}
			}
		} finally {

			lifecycle.setErasingMemory(false);
		}

	}


	@Override
	public void eraseMemory() throws InstrCommException {
		try {
			// L2 firmware at or below 10.67 uses the legacy attempt loop; for example 10.60 takes
			// it, while 10.70 or any other firmware type sends memclear once with a permit and
			// unlocking and judges success by the used count in the reply.
			if ((description.getFirmwareType().equals(FirmwareType.L2)) && (!FirmwareVersion.of("10.67")
					.isOlderThan(description.getFirmwareVersion()))) {
				eraseLegacyMemory();
				return;
			}
			eraseMemory("memclear", "(.*)\r\n", true, true);
		} finally {
			// Clears the erasing flag even though callers such as setLoggingMethod2 set it, not
			// this method.
			lifecycle.setErasingMemory(false);
		}
	}

	@Override
	public void exitFrontEndPassthroughMode() throws IOException {
		try {
			// The three-character escape $$$ is sent without unlocking or a permit; failures
			// become IOException.
			writeCommandToLogger("$$$", false, false);
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}

	}

	protected String fetchSampleFromLogger() throws InstrCommException {
		synchronized (getCommandHandler()) {
			// Factory and developer builds unlock before fetching, others re-lock; the fetch
			// timeout comes from readChannelInformation as 500 ms plus latency and read time.
			if (isFactory() || isDeveloper()) {
				lockOff();
			} else {
				lockOn();
			}
			final String response = getCommandHandler().readValueFromLogger("fetch", "(.*)\r\n",
					getCommandHandler().getFetchTimeout());

			return getCommandHandler().parseValueFromResponse("fetch", response);

		}
	}


	protected L2RuskinChannel generateDerivedChannel(final Map<String, String> map, final int index,
			final AbstractFEModule module) {
		// Builds a derived channel from a channel N reply, looking the channel object up by
		// lower-case type and keying it "N: name". A missing type key or a null module makes this
		// throw, which readChannels catches.
		final String channelType = map.get("type");
		final L2RuskinChannel channel = L2RuskinChannel.get(channelType.toLowerCase(Locale.ROOT));
		channel.setKey((Integer.toString(index)) + ": " + channel.getName());
		channel.setIndex(index);
		channel.setAddress(module.getAddress());
		// The module gets a factory channel from the type first because readSensorInformation
		// reads the channel type from the module; it is rebuilt from the finished channel and
		// enabled at the end.
		module.setChannel(L2FactoryChannel.get(channelType.toLowerCase(Locale.ROOT)));
		channel.setStatusBits(getStatusFromMap(map));
		channel.setSensor(readSensorInformation(index, module, channel.getLabel()));
		// The label comes from the reply, or the type's default label plus a two-digit index, so
		// index 3 gives the suffix _03.
		channel.setChannelLabel(map.containsKey("label") ? map.get("label") : Channel
				.get(channelType).getLabel() + String.format("_%02d", index));
		module.setChannel(new L2FactoryChannel(channel));
		module.getChannel().setIsEnabled(true);
		return channel;
	}

	protected L2RuskinChannel generateMeasuredChannel(final Map<String, String> map, final int index,
			final AbstractFEModule module, final List<AbstractFEModule> modules) {
		// Builds a measured channel with address and base address from the module; latency and
		// readtime are taken only when the reply carries them.
		final String channelType = map.get("type");
		final L2RuskinChannel channel = new L2RuskinChannel(
				channelType.toLowerCase(Locale.ROOT));
		channel.setIndex(index);
		channel.setAddress(module.getAddress());
		channel.setBaseAddress(module.getBaseAddress());
		// The module's factory channel is set from the type before the sensor read, since
		// readMeasuredSensorInformation and readSensorInformation take the channel type from it.
		module.setChannel(new L2FactoryChannel(channelType.toLowerCase(Locale.ROOT)));
		if (map.containsKey("latency")) {
			final int latency = Integer.parseInt(map.get("latency"));
			channel.setLatency(latency);
		}
		if (map.containsKey("readtime")) {
			final int readTime = Integer.parseInt(map.get("readtime"));
			channel.setReadTime(readTime);
		}
		// An UNKNOWN type key returns early with non-switching ranging and no sensor: no label,
		// status bits or key are set, and the module's channel is not rebuilt or enabled.
		if (map.containsKey("type")) {
			final String key = map.get("type");
			if (L2ChannelKeyEnum.get(key).equals(L2ChannelKeyEnum.UNKNOWN)) {
				channel.setRangingInformation(new L2RangingInformation(
						L2RangingInformation.RangingMode.NON_SWITCHING));
				channel.setSensor(null);
				return channel;
			}
		}
		channel.setChannelLabel(map.containsKey("label") ? map.get("label") : Channel
				.get(channelType).getLabel() + String.format("_%02d", index));
		// Ranging is read from the instrument, which also loads the module configuration;
		// automatic ranging then adjusts the read time.
		channel.setRangingInformation(readRangingInformation(index, module));
		if (channel.isRangingAutomatic()) {
			channel.adjustReadTimeForAutomaticRanging();
		}
		// getStatusFromMap also updates the channel-status capability flags as a side effect.
		channel.setStatusBits(getStatusFromMap(map));
		channel.setSensor(readMeasuredSensorInformation(index, module, channel.getLabel()));
		channel.setKey(String.format("%d: %s", index, channel.getName()));
		module.setChannel(new L2FactoryChannel(channel));
		module.getChannel().setIsEnabled(true);
		return channel;
	}



	protected Map<String, String> getBSLMap(final String utilityString, final int fwType,
			final String fwVersion) {
		// Insertion-ordered so parameters go out as built: the optional utility entry split at
		// "=", so "a = b" gives key "a" and value "b"; a version entry from a system property
		// prefixed "v"; then fwtype, where -1 means the description's firmware type number. A
		// utility string without "=" throws ArrayIndexOutOfBoundsException.
		final Map<String, String> map = new LinkedHashMap<>();
		if (utilityString != null) {
			final String[] parts = utilityString.split("=");
			map.put((parts[0]).trim(), (parts[1]).trim());
		}
		map.put("Ruskin", "v" + System.getProperties().getProperty("Ruskin.version"));
		map.put("fwtype", Integer.toString((fwType == -1 ? description.getFirmwareType()
				.getTypeInteger() : fwType)));
		return map;
	}


	protected int[] getChannelAddresses() {
		// Addresses of the cached channels in channel order; setChannels compares them with the
		// enabled module addresses.
		return Stream.of(description.getChannels()).mapToInt(m -> m.getAddress())
				.toArray();
	}



	protected L2CommandHandler getCommandHandler() {
		// Built on first use from the current port IO, so after resetCommandHandler the next call
		// binds to whatever port the transport then holds.
		if (commandhandler == null) {
			commandhandler = new L2CommandHandler(getTransport().getPortIO());
		}
		return commandhandler;
	}

	@Override
	public String getContainerKey() {
		return containerKey;
	}

	@Override
	public int getCurrentInterrogationAddress() {
		// -1 signals that no interrogation thread exists.
		if (moduleInterrogationThread == null) {
			return -1;
		}
		return moduleInterrogationThread.getCurrentInterrogationAddress();
	}


	public final String getDNSSDResource() {
		return "_rbrinstrument._tcp";
	}


	@Override
	public ArrayBlockingQueue<ChunkData> getProcessingQueue() {
		return downloader.getProcessingQueue();
	}



	@Override
	public Model.Processor getProcessor() {
		return description.getProcessor();
	}

	@Override
	public String getDownloadFailureMessage() {
		return downloader.getDownloadFailureMessage();
	}


	@Override
	public double getDownloadProgress() throws InstrCommException {
		return downloader.getDownloadProgress();
	}

	@Override
	public final int getDownloadSecondsRemaining() throws InstrCommException {
		return downloader.getDownloadSecondsRemaining();
	}


	protected int[] getEnabledChannelAddresses(final AbstractFEModule[] modules) {
		// Addresses of modules with enabled channels, in module order; setChannels sends this
		// order to the instrument through orderChannels.
		return Stream.of(modules).filter(m -> m.getChannel().isEnabled())
				.mapToInt(m -> m.getAddress()).toArray();
	}

	protected String getEquationFromMap(final Map<String, String> map) {
		// Falls back to the UNKNOWN key's calibration equation when the reply names none.
		if (map.containsKey("equation")) {
			return map.get("equation");
		}
		return L2ChannelKeyEnum.UNKNOWN.getCalibrationEquation();
	}

	@Override
	public String getErrorMessage() {
		return lifecycle.getErrorMessage();
	}

	@Override
	public List<AbstractFEModule> getChannelModuleList() {
		// Without an interrogation thread, the configured modules from the last channel read are
		// used, dropping those without a channel; with one, the live list is filtered to modules
		// that support channels. getSupportingModuleList returns the remaining modules of the same
		// live list.
		if (moduleInterrogationThread == null) {
			return new ArrayList<AbstractFEModule>(
					Arrays.asList(description.getConfiguredModules()).stream().filter(module -> module.getChannel() != null)
							.collect(Collectors.toList()));
		}
		return moduleInterrogationThread.getFEModuleList().stream()
				.filter(module -> module.supportsChannels())
				.collect(Collectors.toList());
	}

	@Override
	public List<AbstractFEModule> getPhysicalModuleList() {
		if (moduleInterrogationThread == null) {
			// No interrogation thread means an empty immutable list.
			return Collections.emptyList();
		}
		return  moduleInterrogationThread.getPhysicalModuleList();

	}

	@Override
	public List<AbstractFEModule> getSupportingModuleList() {
		if (moduleInterrogationThread == null) {
			return new ArrayList<>();
		}
		return moduleInterrogationThread.getFEModuleList().stream()
				.filter(module -> !module.supportsChannels())
				.collect(Collectors.toList());
	}


	public List<L2FactoryChannel> getFactoryChannels() {
		return description.getFactoryChannels();
	}



	@Override
	public String getFirmwareString() {
		return description.getFirmwareString();
	}

	@Override
	public FirmwareType getFirmwareType() {
		return description.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion(){
		return description.getFirmwareVersion();
	}


	@Override
	public L2Flavour getFlavour() {
		return description.getFlavour();
	}

	@Override
	public String getInstrumentName() {
		return description.getInstrumentName();
	}

	@Override
	public synchronized InstrumentState getInstrumentState() throws InstrCommException {
		// While erasing, a fixed erasing state is returned without any query. During
		// initialisation a cached state is reused once one exists. Otherwise status is read with
		// unlocking and cached; a failed unlock reads as an empty string.
		if (lifecycle.isErasingMemory()) {
			LOG.info("ERASING");
			return L2State.getErasingState();
		}
		if (lifecycle.isInitialising() && (lifecycle.getState() != null)) {
			return lifecycle.getState();
		}
		lifecycle.setState(L2State.getState(readValueFromLogger("status", false, true)));
		return lifecycle.getState();
	}

	@Override
	public L2Description getDescription() {
		// A missing description shuts the instrument down and reports it lost before returning
		// null.
		if (description == null) {
			LOG.error("Logger description is null");
			shutdown();
			getServer().instrumentLost();
			return null;
		}
		return description;
	}

	protected L2Description getDefaultDescription() {
		return new L2Description();
	}

	@Override
	public long getLastHeardFrom() {
		return getTransport().getLastHeardFrom();
	}


	public String getLastRecivedCRC() {
		return downloader.getLastReceivedCRC();
	}

	@Override
	public long getLastSpokenTo() {
		return getTransport().getLastSpokenTo();
	}

	@Override
	public Link getLink() {
		// Filled on first use: TCP transports are marked TCP without a query, others ask link; a
		// failed query is logged and the unset value is passed to Link.getLink.
		if (description.getLink() == null) {
			try {
				if (getTransport() instanceof TCPIPTransport) {
					description.setLink(Link.TCP.toString());
				} else {
					description.setLink(readValueFromLogger("link"));
				}
			} catch (final InstrCommException e) {
				LOG.error(e.getMessage());
			}
		}
		return Link.getLink(description.getLink());
	}

	protected synchronized long getLoggingEndTime() throws InstrCommException {
		// endtime is read with unlocking and converted from the instrument's local clock to epoch
		// using the UTC offset.
		final String endTime = readValueFromLogger("endtime",false,true);
		description.setDeploymentEndTime(loggerToEpoch(TimeUtils.parseInstantFromLogger2(endTime)));
		return description.getLoggingEndTime();
	}


	protected synchronized Integer getLoggingSamplingPeriod() throws InstrCommException {
		// period answers either whole milliseconds or a rate string.
		long samplingPeriodInMillis;
		final String loggerSamplePeriod = readValueFromLogger("period");
		try {
			samplingPeriodInMillis = Integer.parseInt(loggerSamplePeriod);
			// A numeric period under 1000 ms is kept only when fast continuous is on and some
			// SubSecondPeriod has exactly that period; otherwise it becomes 1000.
			if (samplingPeriodInMillis < 1000) {
				boolean found = false;
				if (description.hasFastContinuous()) {
					for (final SubSecondPeriod period : SubSecondPeriod
							.values()) {
						if (period.getPeriod() == samplingPeriodInMillis) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					LOG.info("Sampling period seems bogus so we are setting it to 1000ms");
					samplingPeriodInMillis = 1000;
				}
			}
		} catch (final NumberFormatException e) {
			try {
				// A rate string becomes its whole seconds times 1000 plus its sub-second part; if
				// that conversion also fails, the reply is reported as garbled.
				samplingPeriodInMillis = L2Utilities
						.convertRBRLogger2SampleRateStringtoInteger(loggerSamplePeriod);
				samplingPeriodInMillis = samplingPeriodInMillis * 1000;
				samplingPeriodInMillis = samplingPeriodInMillis + L2Utilities
						.convertRBRLogger2SampleRateStringtoSubSeccondInteger(loggerSamplePeriod);
			} catch (final RBRIllegalArgumentException e1) {
				throw new InstrCommException("Garbled response from instrument: "
						+ loggerSamplePeriod);
			}
		}

		// Continuous mode stores the value as the sampling period, other modes as the bursting
		// interval; the method returns the description's sampling period either way.
		if ((description.getSamplingMode().equals(SamplingMode.CONTINUOUS))) {
			description.setLoggingSamplingPeriod(samplingPeriodInMillis);
		} else {
			description.setBurstingInterval(samplingPeriodInMillis);
		}
		return description.getLoggingSamplingPeriod();
	}

	protected long getLoggingStartTime() throws InstrCommException {
		// starttime is read with unlocking; reading a real start time cancels any pending
		// start-now request in both the description and the field.
		final String startTime = readValueFromLogger("starttime",false,true);
		description.setDeploymentStartTime(loggerToEpoch(TimeUtils.parseInstantFromLogger2(startTime)));
		description.setStartNow(false);
		startNow = false;
		return description.getLoggingStartTime();
	}

	public int getMemoryCapacity() throws InstrCommException {
		return getMemoryValue("capacity");
	}


	@Override
	public int getMemoryHeaderLength() {
		return description.getMemoryHeaderLength();
	}



	@Override
	public long getMemoryUsed() throws InstrCommException {
		return getMemoryValue("used");
	}


	@Override
	public long getMemoryUsed(final DownloadDatasetType type) throws InstrCommException {
		int value = 0;
		// With a single supported data format the overall used count is returned. Otherwise
		// meminfo dataset = N is read and its used value, minus " bytes", is parsed; a missing or
		// negative value gives 0.
		if (description.getSupportedDataFormats().length == 1) { return getMemoryUsed(); }
		final Map<String, String> map = readMapFromLogger("meminfo", "dataset",
				type.getDataset(), "(.*)\r\n");
		if (map.containsKey("used")) {
			final String tempMemUsed = map.get("used");
			value = Integer.parseInt(tempMemUsed.replace(" bytes", ""));
		}
		return value < 0 ? 0 : value;
	}


	protected int getMemoryValue(final String key) throws InstrCommException {
		int value = 0;
		try {
			// Reads meminfo for one key; a failed exchange or a missing key gives 0, and a
			// negative count is clamped to 0. Values are parsed as int after removing " bytes".
			final Map<String, String> map = readMapFromLogger("meminfo", key, "(.*)\r\n");
			if (map.get(key) == null) {
				return 0;
			}
			if (map.containsKey(key)) {
				final String tempMemUsed = map.get(key);
				value = Integer.parseInt(tempMemUsed.replace(" bytes", ""));
			}
		} catch (final InstrCommException e) {
			LOG.error("No response to meminfo " + key);
			return 0;
		}
		return value < 0 ? 0 : value;
	}

	@Override
	public long getMinimumTimeoutForDownload() {
		return MINIMUM_TIMEOUT_DOWNLOAD;

	}

	public double getMinimumHostVersionRequired() throws InstrCommException {
		return Double.parseDouble(readValueFromLogger("minimumhostversion"));
	}

	@Override
	public String getModel() {
		return description.getModelName();
	}


	public L2Description getNewDescription() {
		return new L2Description();
	}

	public Double getOffsetFromUTC() {
		return description.getParameters().getOffsetFromUTC();
	}

	@Override
	public String getPort() {
		return getTransportName();
	}

	@Override
	public int getSerialConnectionSpeed() {
		return description.getSerialConnectionSpeed();
	}

	@Override
	public String getSerialID() {
		return description.getSerialID();
	}

	@Override
	public IL2ServerModel getServer() {
		if (serverLoggerModel == null) {
			serverLoggerModel = new L2ServerModel(this);
		}
		return serverLoggerModel;
	}

	@Override
	public String getServiceName() {
		return description.getServiceName();
	}

	protected int getStatusFromMap(final Map<String, String> map) {
		int statusInfo = 0;
		if (map.containsKey("status")) {
			final String status = map.get("status");
			try {
				statusInfo = Integer.parseInt(status);
			} catch (final NumberFormatException e) {
				statusInfo = ChannelStatus.getStatusFromString(status);
			}
			hasChanelStatusCommand = true;
			description.setIsCapableChannelStatus(true);
		} else {
			description.setIsCapableChannelStatus(false);
		}
		return statusInfo;
	}


	@Override
	public final FixedLengthFIFO<Sample> getStreamingBuffer() {
		return streamer.getStreamingBuffer();
	}

	protected List<Integer> getStreamingChannelIndicesOrder(final boolean isFetching) {
		return Arrays.asList(description.getChannels()).stream().filter(c -> !c.isStatusQuiet() && !c.isStatusConcealed()).map(c -> c.getIndex()).collect(Collectors.toList());
	}

    protected long getSyncTime() {
        // Attempts to synchronise the logger time and system time.
        // It is not possible to get 100% accuracy but by waiting
        // until just before the next second, less the time the command
        // takes to send, we should be able to get close

        long syncTime;
        long delay;

        // *** Time to jump to
        // Make the synctime one second after the current real time
        syncTime = (TimeUtils.getCurrentTimeInSecond() + 1L) * 1000L;

        // get how long we want to wait for before sending the command.
        delay = TimeUtils.getMillisToNextSecond();

        // generate a minimum wait (i.e. the time taken to transmit the command, at least 10ms)
        double bytesPerSecond = description.getSerialConnectionSpeed() / 10d;
        int transmissionTime = Math.max(10, (int) (54D / bytesPerSecond * 1000));
        if (Link.isUSB(description.getLink()))
            transmissionTime = 10;

        // wait for the transmission time LESS than the required time
        delay = delay - transmissionTime;

        // if we had a period of less than transmission time left, we need to advance another second and start again.
        if (delay < 0) {
            delay(transmissionTime);
            return getSyncTime();
        }

        // Wait until the command has to be sent
        delay(Math.max(1, delay));
        return syncTime;
    }

    private static void delay(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public long getTime() throws InstrCommException {
        streamer.setLastNowDate(loggerToEpoch(TimeUtils.parseInstantFromLogger2(readValueFromLogger("now"))));
        updateLockKey();
        return streamer.getLastNowDate();
    }

    @Override
    public long getTimeOfLastStreamedSample() {
        return streamer.getLastStreamedSampleDate();
    }

    public int getTimeTillSleep() {
        return timetillsleep;
    }

    @Override
    public ITransport getTransport() {
        return transport.getTransport();
    }

    public int getTransportBaud() {
        return transport.getTransportBaud();
    }

    public IPortIO getTransportIO() {
        return transport.getTransportIO();
    }

    public String getTransportName() {
        return transport.getTransportName();
    }

    public TransportService getTransportService() {
        return transport.getTransportService();
    }

    FirmwareVersion getTruncatedMaxFirmwareVersion() throws FirmwareException {
        return description.getFirmwareType().getMaximumSupportedVersion().getTruncatedVersion();
    }

    FirmwareVersion getTruncatedFirmwareVersion() throws FirmwareException {
        return description.getFirmwareVersion().getTruncatedVersion();
    }


    protected Map<String, String> getTwistActivationMap(L2TwistActivationInformation twistActivation) {
        Map<String, String> map = new HashMap<>();
        map.put("state", com.jalrivio.ruskin.data.logger2.commandset.State.getState(twistActivation.isEnabled()));
        return map;
    }

    @Override
    public int getWifiConnectionSpeed() {
        return description.getWifiConnectionSpeed();
    }

    @Override
    public void initialise() {
        lifecycle.setInitialising(true);
        try {
            LOG.info("Instrument: " + description.getModelName() + " " + getFirmwareString() + " " + description.getSerialID() + " connected");
            getTransportService().addTransportControl(this);
            getServer().instrumentFound();
            if (isSupported()) {
                setup();
                lifecycle.setInitialising(false);
                getServer().initialize();
            }
            logLoggerInformation();
        } catch (InstrCommException e) {
            lifecycle.setErrorMessage(e.getMessage());
            LOG.error(lifecycle.getErrorMessage(), e);
            lifecycle.setFailToInterrogate(true);
            try {
                getServer().initialize();
            } catch (InstrCommException e1) {
                LOG.error(e1.getMessage(), e1);
            }
        }
        lifecycle.setInitialising(false);

        uploadMissingSalesforceCalibrations();
    }

    @Override
    public void initializeDownloadBuffer() {
        downloader.initializeDownloadBuffer();
    }


    @Override
    public boolean isConnected() {
        try {
            if (!isUpgradingFEFirmware) {
                parseIDCommand(readMapFromLogger("id", "(.*)\r\n", TIMEOUT_IS_CONNECTED, ATTEMPTS_IS_CONNECTED));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isConnectedViaNetwork() {
        return transport.isConnectedViaNetwork();
    }

    @Override
    public boolean isDeveloperVersion() {
        return description.isDeveloperVersion();
    }

    @Override
    public boolean isDownloading() {
        return downloader.isDownloading();
    }

    @Override
    public boolean isErasingMemory() {
        return lifecycle.isErasingMemory();
    }

    protected boolean isFactory() {
        return RuntimeOptions.isFactory();
    }

    protected boolean isFsmPaused() {
        return getServer().isFsmPaused();
    }

    protected boolean isDeveloper() {
        return RuntimeOptions.isDeveloper();
    }

    @Override
    public final boolean isFullSpeedDownload() {
        return downloader.isFullSpeedDownload();
    }

    @Override
    public boolean isInterrogatingFEModules()
    {
        if (moduleInterrogationThread != null) {
            return moduleInterrogationThread.isAlive();
        }
        else{
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        if (description.getFirmwareType().equals(FirmwareType.UNKNOWN))
            return false;
        else if (description.getFirmwareVersion().isOlderThan(description.getFirmwareType().getMinimumSupportedVersion()))
            return false;
        else if (lifecycle.isFailToInterrogate())
            return false;
        else
            return true;
    }

    @Override
    public boolean isUpgradingFirmware() {
        return isUpgradingFEFirmware;
    }

    @Override
    public boolean isVirgin() {
        if (description.getMeasuredChannels().length != 0 && !description.getModel().equals(Model.DEFAULT)) {
            return false;
        } else {
            return true;
        }
    }

    protected void killLockMonitor() {
        instrumentLock.killMonitor();
    }

    protected boolean lock() throws InstrCommException {
        synchronized (getCommandHandler()) {
            if (instrumentLock.compareAndSetLocked(false, true)) {
                String response = getCommandHandler().lockCommands(expectResponseFromSetCommands);
                boolean flag = !expectResponseFromSetCommands || com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(getCommandHandler().parseValueFromResponse("lock", response));
                instrumentLock.setLocked(flag);
            }
            return instrumentLock.isLocked();
        }
    }

    protected boolean lockOff() throws InstrCommException {
        if (instrumentLock.getLockKey() == 0)
            getTime();
        try {
            return unlock(instrumentLock.getLockKey());
        } catch (InstrCommException e) {
            LOG.error("Failed to unlock the device...trying again");
            getTime();
            return unlock(instrumentLock.getLockKey());
        }
    }

    protected boolean lockOn() throws InstrCommException {
        if (instrumentLock.getLockKey() == 0) {
            getTime();
        }
        if (lock()) {
            instrumentLock.killMonitor();
        }
        return instrumentLock.isLocked();
    }

    protected long loggerToEpoch(long time) {
        return TimeUtils.loggerToEpoch(time, description.getParameters().getOffsetFromUTC());
    }

    private void logUnsupportedInstrumentInformation(Logger log) {
        if (isSupported()) {
            return;
        } else {
            int count = (80 - "  FOUND UNSUPPORTED INSTRUMENT  ".length()) / 2;
            final StringBuilder builder = new StringBuilder(4096);

            builder.append(System.lineSeparator());
            for (int i = 0; i < count; i++) {
                builder.append("=");
            }
            builder.append("  FOUND UNSUPPORTED INSTRUMENT  ");
            for (int i = (count + "  FOUND UNSUPPORTED INSTRUMENT  ".length()); i < 80; i++) {
                builder.append("=");
            }
            builder.append(System.lineSeparator());

            builder.append("| ").append("\t").append("TRANSPORT: ").append(getTransportName()).append(System.lineSeparator());
            builder.append("| ").append("RUSKIN: ").append(System.lineSeparator());
            builder.append("| ").append("\t").append("VERSION: ").append(System.getProperty("Ruskin.fullversion")).append(System.lineSeparator());
            builder.append("| ").append("LOGGER: ").append(System.lineSeparator());
            builder.append("| ").append("\t").append("  MODEL: ").append(getModel()).append(System.lineSeparator());
            builder.append("| ").append("\t").append(" SERIAL: ").append(getSerialID()).append(System.lineSeparator());
            builder.append("| ").append("\t").append("VERSION: ").append(getFirmwareVersion()).append(System.lineSeparator());

            for (int i = 0; i < 80; i++) {
                builder.append("-");
            }

            log.info(builder.toString());
        }
    }

    private void generateConnectionEvent() {
        RuskinInstrumentUsageManager.createConnectionEvent(description, streamer.getLastNowDate(), lifecycle.getState().getEnglishMessage());
    }

    protected void logLoggerInformation() {
        generateConnectionEvent();
        if (!isSupported())
            logUnsupportedInstrumentInformation(INSTRUMENT_LOG);
        else {
            logSupportedInstrumentInformation(INSTRUMENT_LOG);
        }
    }

    protected void logSupportedInstrumentInformation(Logger log) {
        final StringBuilder builder = new StringBuilder(4096);
        try {
            builder.append("\r\n");
            builder.append("^^^^^^^^^^^^^^^").append(" FOUND INSTRUMENT: ").append(getTransportName()).append("^^^^^^^^^^^^^^^").append("\r\n");

            builder.append("-- RUSKIN --").append("\r\n");
            builder.append(TAB).append("VERSION: ").append(System.getProperty("Ruskin.fullversion")).append("\r\n");
            builder.append("-- LOGGER --").append("\r\n");
            builder.append(TAB).append("MODEL: ").append(getModel()).append("\r\n");
            builder.append(TAB).append("SERIAL: ").append(getSerialID()).append("\r\n");
            builder.append(TAB).append("VERSION: ").append(getFirmwareVersion()).append("\r\n");
            builder.append(TAB).append("CLOCK: ").append(TimeUtils.formatInstantWithOffset(getTime(), getOffsetFromUTC())).append("\r\n");
            builder.append(TAB).append("STATE: ").append(getInstrumentState().getEnglishMessage()).append("\r\n");

            builder.append("-- SCHEDULE --").append("\r\n");
            builder.append(TAB).append("START: ").append(TimeUtils.formatInstantWithOffset(description.getLoggingStartTime(), getOffsetFromUTC())).append("\r\n");
            builder.append(TAB).append("END: ").append(TimeUtils.formatInstantWithOffset(description.getLoggingEndTime(), getOffsetFromUTC())).append("\r\n");
            if ((!description.isGen35()) && (!description.isGen4())) {
                if (description.getThresholdingInformation().isEnabled())
                    builder.append(TAB).append("GATE: ").append(GateCondition.THRESHOLDING.getName()).append("\r\n");
                else if (description.getTwistActivationInformation().isEnabled())
                    builder.append(TAB).append("GATE: ").append(GateCondition.TWIST_ACTIVATION.getName()).append("\r\n");
                else
                    builder.append(TAB).append("GATE: ").append(GateCondition.NONE.getName()).append("\r\n");
            } else {
                if (description.getTwistActivationInformation().isEnabled())
                    builder.append(TAB).append("GATE: ").append(GateCondition.TWIST_ACTIVATION.getName()).append("\r\n");
                else
                    builder.append(TAB).append("GATE: ").append(GateCondition.NONE.getName()).append("\r\n");
            }

            builder.append(TAB).append("MODE: ").append(description.getSamplingMode().name()).append("\r\n");
            // Cases are SamplingMode ordinals
            switch (description.getSamplingMode().ordinal()) {
                case 0:
                    builder.append(TAB).append("PERIOD: ").append(description.getLoggingSamplingPeriod()).append("\r\n");
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    builder.append(TAB).append("PERIOD: ").append(description.getLoggingSamplingPeriod()).append("\r\n");
                    builder.append(TAB).append("BST COUNT: ").append(description.getBurstingCount()).append("\r\n");
                    builder.append(TAB).append("BST INTVL: ").append(description.getBurstingInterval()).append("\r\n");
                    break;

                case 6:
                    for (final RegimeConfiguration regime : description.getRegimesSamplingSchedule().getRegimes()) {
                        builder.append(TAB).append("REGIME ").append(regime.getIndex()).append(" Period: ").append(regime.getSamplingPeriod()).append("\r\n");
                        builder.append(TAB).append("REGIME ").append(regime.getIndex()).append(" Boundary: ").append(regime.getBoundary()).append("\r\n");
                        builder.append(TAB).append("REGIME ").append(regime.getIndex()).append(" Bin size: ").append(regime.getBinSize()).append("\r\n");
                    }
                    break;

                default:
                    break;
            }
            if ((!description.isGen35()) && (!description.isGen4())) {
                if (description.getThresholdingInformation().isEnabled()) {
                    builder.append(TAB).append("THRESHOLD CHANNEL: ").append(description.getThresholdingInformation().getChannelIndex()).append("\r\n");
                    builder.append(TAB).append("THRESHOLD INTERVAL: ").append(description.getThresholdingInformation().getInterval()).append("\r\n");
                    String value = String.format(Locale.ENGLISH, "%2.04f", description.getThresholdingInformation().getValue());
                    builder.append(TAB).append("THRESHOLD VALUE: ").append(value).append("\r\n");
                }
            }

            if (description.isUVAntifoulingModuleAvailable()) {
                final ModuleUVAntifouling uvParameters = description.getUVAntifoulingModule();
                builder.append("-- UV ANTIFOULING -- ").append("\r\n");
                builder.append(TAB).append("Scheduled: ").append(uvParameters.isScheduled()).append("\r\n");
                builder.append(TAB).append("Duration: ").append(uvParameters.getDuration()).append("\r\n");
                builder.append(TAB).append("Interval: ").append(uvParameters.getInterval()).append("\r\n");
                builder.append(TAB).append("Operating time: ").append(TimeUtils.formatTimeForValveDuration(uvParameters.getOperatingTime())).append("\r\n");
            }

            builder.append("-- MEMORY--").append("\r\n");
            builder.append(TAB).append("USED: ").append(getMemoryUsed()).append("\r\n");
            builder.append(TAB).append("FORMAT: ").append(description.getDataFormat().name()).append("\r\n");
            builder.append("-- POWER --").append("\r\n");
            builder.append(TAB).append("INTERNAL: ").append(String.valueOf(description.getInternalPower())).append("V").append("\r\n");
            builder.append(TAB).append("EXTERNAL: ").append(String.valueOf(description.getExternalPower())).append("V").append("\r\n");

            builder.append("-- LINK --").append("\r\n");
            builder.append(TAB).append("TYPE: ").append(description.getLink()).append("\r\n");
            if (Link.getLink(description.getLink()).equals(Link.SERIAL))
                builder.append(TAB).append("BAUD: ").append(description.getSerialConnectionSpeed()).append("\r\n");

            builder.append("-- CHANNELS --").append("\r\n");
            final L2RuskinChannel[] temp = description.getChannels();
            final int totalChannel = temp.length;
            if (totalChannel > 0) {
                for (int i = 0; i < totalChannel; i++) {
                    builder.append(TAB).append("CHANNEL ").append((i + 1)).append(" ").append(temp[i].getName()).append(" (").append(temp[i].getTypeKey()).append(")").append("\r\n");
                }
            }


            builder.append("-- CALIBRATION --").append("\r\n");
            L2RuskinChannel channels[] = description.getChannels();
            for (L2RuskinChannel channel : channels) {
                IL2Calibration calibration = channel.getCalibration();
                StringBuilder coefString = new StringBuilder("DATE: ");
                coefString.append(TimeUtils.formatInstantForUTC(calibration.getCalibrationTime()));
                if (calibration.getCoreCoefficients() != null && calibration.getCoreCoefficients().length > 0) {
                    for (int k = 0; k < calibration.getCoreCoefficients().length; k++) {
                        coefString.append(", c").append(k).append(": ").append(calibration.getCoreCoefficients()[k]);
                    }
                }
                if (calibration.getCorrectionCoefficients() != null && calibration.getCorrectionCoefficients().length > 0) {
                    for (int k = 0; k < calibration.getCorrectionCoefficients().length; k++) {
                        coefString.append(", x").append(k).append(": ").append(calibration.getCorrectionCoefficients()[k]);
                    }
                }
                if (calibration.getCorrectionChannelIndices() != null && calibration.getCorrectionChannelIndices().length > 0) {
                    for (int k = 0; k < calibration.getCorrectionChannelIndices().length; k++) {
                        coefString.append(", n").append(k).append(": ").append(calibration.getCorrectionChannelIndices()[k]);
                    }
                }
                builder.append(TAB).append("CHANNEL ").append(calibration.getChannelIndex()).append(": ").append(coefString.toString()).append("\r\n");
            }

            builder.append("^^^^^^^^^^^^^^^").append(" END OF LOGGER INFORMATION ").append("^^^^^^^^^^^^^^^").append("\r\n");

            INSTRUMENT_LOG.info(builder.toString());

        } catch (RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void openAttitudeSelfCalibrationUtility(final int address) {
        utility = new AttitudeSelfCalibrationUtility(this, address);
    }

    public boolean orderChannels(List<Integer> addresses) throws InstrCommException {
        return orderChannels(addresses.stream().mapToInt(i -> i).toArray());
    }

    protected boolean orderChannels(int[] addresses) throws InstrCommException {

        StringBuilder addressOrdered = new StringBuilder();

        for (int address : addresses) {
            addressOrdered.append(Integer.toString(address)).append(" ");
        }

        if (!writeChannelOrderToLogger(addressOrdered.toString().trim())) {
            readChannelInformation();
            return false;
        } else
            return true;
    }

	protected void putLoggerToSleep()
	{
		;
	}

	protected void parseIDCommand(Map<String, String> id)
	{
		if (id.containsKey("model"))
		{
			description.setModel(Model.getModel(id.get("model")));
		}

		if (id.containsKey("serial"))
		{
			description.setSerialID(id.get("serial"));
		}

		if (id.containsKey("version"))
		{
			String firmware = id.get("version");
			description.setFirmwareString(firmware);
		}

		setFirmwareType(id);

		if (id.containsKey("flavour"))
		{
			description.setFlavour(L2Flavour.getTypeFromString(id.get("flavour")));
		}

	}

	protected Sample parseIncomingData(String reading, boolean isFetching)
	{
		long date = 0;
		final List<Integer> channelIndices = getStreamingChannelIndicesOrder(isFetching);

		// Clean up and splitup the incoming reading
		reading = reading.replaceFirst("Ready: ", "");
		String[] fields = null;

		// Determine how to parse this reading based on output format and whether is streamed/fetched or calibration logging data.
		L2OutputFormat outputFormat = description.getOutputFormat();

		if (!outputFormat.isOfExpectedStreamedFormat(reading, channelIndices.size()))
		{
			LOG.error("Streamed/Fetched data is not of expected format");
			return null;
		}

		fields = reading.split(" ");
		// Formats are numbered by their position in L2OutputFormat, starting at 1.
		switch (outputFormat.ordinal() + 1)
		{
			case 1:
				// date and time will be separated by a comma and some space: ", ",
				//  so they are split on " " like the other fields
				fields = reading.replace(", ", " ").split(" "); //fields
				date = TimeUtils.parseInstantFromLogger2(fields[0]);
				break;
			case 2:
				// date and time will be separated by a space: " "
				date = TimeUtils.parseInstantFromLogger2Raw((fields[0] + " " + fields[1]));
				break;
			case 8:
			case 10:
				// the first field holds the time in milliseconds
				fields = reading.split(", ");
				date = Long.parseLong(fields[0]);
				streamer.setLastStreamedSampleDate(TimeUtils.getMinimumLoggerTime() + Long.parseLong(fields[0]));
				if (date < previousdatemillis && !isFetching)
				{
					// This would be pretty wierd if this happens
					return null;
				}
				break;
			case 9:
				// skip everything up to the first comma
				fields = reading.substring(reading.indexOf(",") + 1).trim().split(", ");
				date = TimeUtils.parseInstantFromLogger2Raw(fields[0]);
				break;
			default:
				fields = reading.split(", "); //fields
				date = TimeUtils.parseInstantFromLogger2Raw(fields[0]);
				break;
		}

		date = loggerToEpoch(date);

		if (!isFetching && !outputFormat.equals(L2OutputFormat.CALTEXT06) && !outputFormat.equals(L2OutputFormat.CALTEXT08))
		{
			if (date <= previousdatemillis)
			{
				// A sample at or before the previous one is moved forward by a multiple of the sampling period.
				date = date + (long) SubSecondPeriod.getRate(description.getLoggingSamplingPeriod()).computeMillis(multiple);
				multiple++;
			}
			else
			{
				previousdatemillis = date;
				multiple = 1;
			}
		}

		if (!(outputFormat.equals(L2OutputFormat.CALTEXT06) || outputFormat.equals(L2OutputFormat.CALTEXT08)))
				streamer.setLastStreamedSampleDate(date);
		
		// Create a new sample and fill in the values read in the reading
		Sample sample = new Sample(date);

		for (int i = 1; i <= channelIndices.size(); i++)
		{
			final int channelIndex = channelIndices.get(i - 1);

			try
			{

				switch (description.getOutputFormat().ordinal() + 1)
				{
					case 2:
						// skip the date
						sample.setReading(channelIndex, Double.parseDouble(fields[i + 1]));
						break;
					case 1:
					case 3:
						sample.setReading(channelIndex, Double.parseDouble(fields[i]));
						break;
					case 5:
						String[] parts = fields[i].split(" ");
						sample.setReading(channelIndex, Double.parseDouble(parts[0]));
						break;


					default:
						sample.setReading(channelIndex, Double.parseDouble(fields[i].trim()));
				}

			} catch (NumberFormatException nfe)
			{
				// Readings sometimes have invalid entries and that is ok

				// add the error code to the sample
				if (fields[i].contains("#"))
				{
					// not calibrated
					sample.setError(channelIndex, L2Error.CHANNEL_NOT_CALIBRATED);
				} else if (fields[i].contains("Error"))
				{
					// logger error code
					sample.setError(channelIndex, L2Error
							.getForInt(Integer.parseInt(fields[i].split(" ")[0].split("-")[1])));

				} else if (fields[i].contains("inf"))
				{
					// under/overranged
					sample.setError(channelIndex, L2Error.RUSKIN_OUT_OF_RANGE);
				} else if (fields[i].contains("nan"))
				{
					// nan
					sample.setError(channelIndex, L2Error.DATA_NAN);

				} else
				{
					// unknown error
					sample.setError(channelIndex, L2Error.RUSKIN_UNKNOWN);

					LOG.error("Could not parse position: " + i + " ***" + reading.trim() + "***");
				}

			}

		}

		return streamer.isIgnoreStreamedData() ? null : sample;

	}

	protected void parseSettings(Map<String, String> settings)
	{
		for (Map.Entry<String, String> previousSetting : settings.entrySet())
		{
			try
			{
				description.getParameters().addInstrumentSetting(previousSetting.getKey(), previousSetting.getValue());
			} catch (NumberFormatException nfe)
			{
				LOG.error(nfe.getMessage());
			}
		}
	}

	public void pauseFsm()
	{
		getServer().pauseFsm();
	}

	protected void performUpgrades() throws InstrCommException
	{
		// Upgrades are only performed while the logger is not enabled.
		if (getInstrumentState().isEnabled())
		{
			return;
		}

		// Each applied upgrade is appended to upgradeMessage.

		boolean upgraded = false;
		L2Description newFactoryDescription = description.copy();

		// If the instrument is capable of USB streaming but does not have it yet, enable serial and USB streaming.
		if (!description.hasUSBStreaming() && description.isCapableUSBStreaming())
		{
			newFactoryDescription.allowSerialStreaming(true);
			newFactoryDescription.allowUSBStreaming(true);

			if (setExternalDetails(newFactoryDescription))
				readExternalDataDetails();
		}

		if (description.isCapableAveraging() && !description.hasAveraging() && !(description.hasWaves() || description.hasTides()))
		{

			newFactoryDescription.allowAveraging(true);
			description.setHasAveraging(true);

			if (!FirmwareVersion.of("10.22").isOlderThan(description.getFirmwareVersion()) && description.getFirmwareType()
					.equals(FirmwareType.L2))
			{
				setAveragingPermission(newFactoryDescription);
				readAveragingDetails();
			}
			else
			{
				setAveragePermission(newFactoryDescription);
				readAverageDetails();
			}

			readSamplingDetails();
			upgradeMessage = upgradeMessage + "* " + Messages.PhysicalL2_UPGRADE_AVERAGING + "\n";
			upgraded = true;
		}
		if (description.isCapableBursting() && description.hasFastContinuous() && 
				!description.hasBursting() && !(description.hasWaves() || description.hasTides()))
		{
			newFactoryDescription.allowBursting(true);
			newFactoryDescription.allowFastBurst(true);
			description.setHasBursting(true);
			description.setHasFastBurst(true);

			if (!FirmwareVersion.of("10.22").isOlderThan(getFirmwareVersion()) && description.getFirmwareType()
					.equals(FirmwareType.L2))
			{
				setBurstingPermission(newFactoryDescription);
				readBurstingDetails();
			}
			else
			{
				setBurstPermission(newFactoryDescription);
				readBurstDetails();
			}

			readSamplingDetails();
			upgradeMessage = upgradeMessage + "* " + Messages.PhysicalL2_UPGRADE_BURSTING + "\n";
			upgraded = true;
		}

		if (description.isCapableThresholding() && !description.isThresholdingAllowed() && !(description.hasWaves() ||
				description.hasTides()) && description.hasAveraging() && description.hasFastContinuous())
		{
			newFactoryDescription.allowThresholding(true);
			setThresholdingPermission(newFactoryDescription);
			readThresholdingDetails();

			upgradeMessage = upgradeMessage + "* " + Messages.PhysicalL2_UPGRADE_THRESHOLDING + "\n";
			upgraded = true;
		}
		lockOn();
		if (!upgraded)
		{
			return;
		}
		showUpgradedDialog();
		updateSFDescription();
	}

	protected boolean permit(String command) throws InstrCommException
	{
		synchronized (getCommandHandler())
		{
			String response = getCommandHandler().permitCommand(command, expectResponseFromSetCommands);
			return response.equalsIgnoreCase(command);
		}
	}

	protected void purgeReceiver()
	{
		synchronized (getCommandHandler())
		{
			getCommandHandler().purgeRX();
		}
	}

	protected void readAltitudeDetails() throws InstrCommException
	{
		try
		{
			String response = readValueFromLogger("altitude");
			description.setInstrumentAltitude(Double.parseDouble(response));
			description.setHasInstrumentAltitude(true);
		} catch (InstrCommCommandException e)
		{
			description.setHasInstrumentAltitude(false);
			description.setInstrumentAltitude(0.0);
		}
	}

	protected void readAverageDetails() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission("average", "(.*)\r\n");

			description.setCapableAveraging(true);
			description.allowAveraging(permission);
			description.setHasAveraging(permission);
		} catch (InstrCommCommandException e)
		{
			// Exception code 9: averaging and fast averaging are both marked as capable
			if (e.getExceptionCode() == 9)
			{
				description.setCapableAveraging(true);
				description.setCapableFastAverage(true);
				return;
			}

			// Any other exception code: fall back to reading the averaging details
			if (description.getSamplingMode() == null)
			{
				description.setSamplingMode(SamplingMode.CONTINUOUS);
			}
			readAveragingDetails();
			description.setHasFastAverage(description.hasFastContinuous());
			return;
		}

		// The average permission was read, so read the fast average details too
		readFastAverageDetails();
	}

	public void readAveragingDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger("average", "(.*)\r\n");

			description.setCapableAveraging(true);

			if (map.containsKey("state"))
			{
				if (com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(map.get("state")))
				{
					description.setSamplingMode(SamplingMode.AVERAGE);
				}
				description.allowAveraging(true);
				description.setHasAveraging(true);
			}
			else
			{
				description.allowAveraging(false);
				description.setHasAveraging(false);
			}

			if (map.containsKey("interval"))
			{
				int avgPeriod = Integer.parseInt(map.get("interval"));

				// If it is a Negative number
				if (avgPeriod < 0)
				{
					if (description.getSamplingMode().equals(SamplingMode.AVERAGE))
					{
						description.setLoggingSamplingPeriod(1000);
					}
					else
					{
						description.setBurstingInterval(1000);
					}
					LOG.info("Averaging interval seems bogus so we are setting it to 1000ms and count to 2");
					description.setBurstingCount(2);
				}
				else

					// if is less than 1000
					if (avgPeriod < 1000)
					{
						boolean found = false;

						if (description.hasFastContinuous())
						{
							for (SubSecondPeriod ssperiod : SubSecondPeriod.values())
							{
								if (ssperiod.getPeriod() == avgPeriod)
								{
									found = true;
									if (description.getSamplingMode().equals(SamplingMode.AVERAGE))
									{
										description.setLoggingSamplingPeriod(avgPeriod);
									}
									else
									{
										description.setBurstingInterval(avgPeriod);
									}
									break;
								}
							}

						}

						if (!found)
						{
							LOG.info("Averaging interval seems bogus so we are setting it to 1000ms and count to 2");
							if (description.getSamplingMode().equals(SamplingMode.AVERAGE))
							{
								description.setLoggingSamplingPeriod(1000);
							}
							else
							{
								description.setBurstingInterval(1000);
							}
							description.setBurstingCount(2);
						}

					}
					else
					{
						if (description.getSamplingMode().equals(SamplingMode.AVERAGE))
						{
							description.setLoggingSamplingPeriod(avgPeriod);
						}
						else
						{
							description.setBurstingInterval(avgPeriod);
						}
					}
			}

			if (map.containsKey("count") && (description.getSamplingMode().equals(SamplingMode.AVERAGE) || description
					.getSamplingMode().equals(SamplingMode.TIDE)))
			{
				description.setBurstingCount(Integer.parseInt(map.get("count")));
			}
		} catch (InstrCommCommandException e)
		{
			// Exception code 9: averaging is still marked as capable
			if (e.getExceptionCode() == 9)
			{
				description.setCapableAveraging(true);
			}
		}
	}

	private void readBaudRate() throws InstrCommException
	{
		// Attempt to read the baudrate.
		description.setSerialConnectionSpeed(Integer.parseInt(readValueFromLogger("baudrate")));

		description.setHasSerial(true);
		description.setHasSerialMode(false);
		description.setSerialMode(L2SerialMode.RS232);
	}

	protected void readBurstDetails() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission("burst", "(.*)\r\n");

			description.allowBursting(permission);
			description.setCapableBursting(true);
			description.setHasBursting(permission);
		} catch (InstrCommCommandException e)
		{
			// Exception code 9: bursting and fast bursting are both marked as capable
			if (e.getExceptionCode() == 9)
			{
				description.setCapableBursting(true);
				description.setCapableFastBurst(true);
				return;
			}

			// Any other exception code: fall back to reading the bursting details
			readBurstingDetails();
			return;
		}

		// The burst permission was read, so read the fast burst details too
		readFastBurstDetails();
	}

	public void readBurstingDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger("bursting", "(.*)\r\n");

			description.setCapableBursting(true);

			if (map.containsKey("state"))
			{
				if (com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(map.get("state")))
				{
					description.setSamplingMode(SamplingMode.BURST);
				}
				description.allowBursting(true);
				description.setHasBursting(true);
			}

			if (map.containsKey("count") && (description.getSamplingMode().equals(SamplingMode.BURST) || description
					.getSamplingMode().equals(SamplingMode.WAVE)))
			{
				description.setBurstingCount(Integer.parseInt(map.get("count")));
			}

			if (map.containsKey("interval"))
			{
				boolean found;
				int bstPeriod = Integer.parseInt(map.get("interval"));

				// If it is a Negative number
				if (bstPeriod < 0)
				{
					bstPeriod = 1000;
					LOG.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
					description.setBurstingCount(2);
				}
				else
					// if is less than 1000
					if (bstPeriod < 1000)
					{
						found = false;

						if (description.hasFastContinuous())
						{
							for (SubSecondPeriod ssperiod : SubSecondPeriod.values())
							{
								if (ssperiod.getPeriod() == bstPeriod)
								{
									found = true;
									break;
								}
							}

						}

						if (!found)
						{
							LOG.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
							bstPeriod = 1000;
							description.setBurstingCount(2);
						}

					}

				if (description.getSamplingMode().equals(SamplingMode.BURST))
				{
					description.setLoggingSamplingPeriod(bstPeriod);
				}
				else
					description.setBurstingInterval(bstPeriod);
			}

		} catch (InstrCommCommandException e)
		{
			// Exception code 9: bursting is still marked as capable
			if (e.getExceptionCode() == 9)
			{
				description.setCapableBursting(true);
			}
		}
	}

	protected IL2Calibration readCalibration(int chan) throws InstrCommException
	{
		final Map<String, String> map = readCalibrationMap(chan);
		return new L2GenericCalibration(
				TimeUtils.parseInstantFromLogger2(map.get("datetime"), 0.0),
				readCoefficientsFromMap("c", map),
				readCoefficientsFromMap("x", map),
				readCorrectionChannelIndices("n",map),"",chan);
	}

	protected Map<String, String> readCalibrationMap(int chan) throws InstrCommException
	{
		return readMapFromLogger("calibration", chan, "(.*)\r\n",false,true);
	}

	protected void readCalibrationInformation() throws InstrCommException
	{
		description.setIsCalibrated(true);
		L2RuskinChannel channels[] = description.getChannels();

		try
		{
			// Query each channel for calibrations and if it exists (at least 1 calibration is found), override current default calibration
			for (int channdx = 0; channdx < channels.length; channdx++)
			{
				try
				{
					IL2Calibration cal = readCalibrationInformation(channdx + 1); // NOTE +1!
					if (cal != null)
					{
						channels[channdx].setCalibration(cal);
					}
				} catch (final InstrCommException e)
				{
					LOG.error(e.getMessage(),e);
				}
			}

		} catch (Exception e)
		{
			LOG.error(e.getMessage(),e);
		}
	}

	protected AbstractFEModule getModuleForChannel(int i)
	{
		for (AbstractFEModule m : description.getConfiguredModules())
			if (m.getAddress() == i)
				return m;
		return null;
	}

	protected IL2Calibration readCalibrationInformation(int index) throws InstrCommException
	{
		L2RuskinChannel channel = description.getChannels()[index - 1];

		Map<String, String> map = readMapFromLogger("calibration", index, "(.*)\r\n",false,true);	
		return updateCalibrationInformation(map, channel, index);
	}

	protected IL2Calibration updateCalibrationInformation(Map<String, String> map, L2RuskinChannel channel, int index)
	{
		IL2Calibration calibration = null;
		long date = TimeUtils.DEFAULT_CALIBRATION_TIME_UTC;
		if (map.containsKey("datetime"))
		{
			date = TimeUtils.parseInstantFromLogger2(map.get("datetime"), 0.0);
		}
		double[] c = readCoefficientsFromMap("c", map);
		double[] x = readCoefficientsFromMap("x", map);

		int[] n = readCorrectionChannelIndices("n", map);

		// With no coefficients and no correction channels, the module's default calibration is used
		if ((!DoubleStream.of(c).anyMatch(v -> v != 0)) && 
			(!DoubleStream.of(x).anyMatch(v -> v != 0)) && 
		    (!IntStream.of(n).anyMatch(v -> v > 0)))
		{
			AbstractFEModule m = getModuleForChannel(channel.getAddress());
			if (m == null)
				return channel.getDefaultCalibration();
			else
			{
				channel.updateDefaultCalibration(m.getTypeString(), m.getHardwareVersion());
				return channel.getCalibration();
			}
		}

		calibration = new L2GenericCalibration(date, c, x, n, channel.getCalibrationEquation(), index);

		if (calibration.isCorrectionRequired())
		{
			final AbstractFEModule module = description.getConfiguredModules()[index - 1];
			for (int j = 0; j < n.length; j++)
			{
				if (calibration.getCorrectionChannelIndices()[j] > 0)
				{
					final int channelIndex = n[j] - 1;
					module.getChannel().setCorrectionChannelAddress(j,
							description.getConfiguredModules()[channelIndex].getAddress());
				}
			}
		}
		calibration.setIsCalibrated(true);

		if (calibration.supportsKFactor())
		{
			try
			{
				String[] partNumberString = description.getPartNumber().split("rev");
				calibration.setKFactors(DatabaseManager.getSingleton().getAvailableKFactorList(partNumberString[0]));

			} catch (DatabaseException e)
			{
				LOG.error(e.getMessage(),e);
			}
		}

		return calibration;
	}

	protected boolean supportsChannelStatus()
	{
		if (description.getFirmwareType().equals(FirmwareType.L2)
				&& FirmwareVersion.of("11.53").isOlderThan(getFirmwareVersion()))
		{
			return true;
		}
		return false;
	}

    /**
     * Reads each channel from the instrument and stores the channels and their modules in the description.
     * A channel that fails to read is replaced by a default channel.
     */
    private void readChannels(int numbOfChans) {
        List<AbstractFEModule> modules = new ArrayList<>();
        List<L2RuskinChannel> channels = new ArrayList<>();
        L2RuskinChannel chan = null;
        for (int i = 1; i <= numbOfChans; i++) {
            String chanCode = L2ChannelKeyEnum.UNKNOWN.getKey();
            AbstractFEModule mod = null;
            try {
                Map<String, String> responseMap = readMapFromLogger("channel", i, "(.*)\r\n", false, true);
                if (responseMap.containsKey("type")) {
                    chanCode = responseMap.get("type");
                }
                if (responseMap.containsKey("module")) {
                    int address = Integer.parseInt(responseMap.get("module"));
                    mod = com.jalrivio.ruskin.data.sensors.Module.get(address, Channel.get(chanCode), getFirmwareType(), getFirmwareVersion().toString());
                    modules.add(mod);
                }
                if (L2ChannelKeyEnum.get(chanCode).isDerived()) {
                    chan = generateDerivedChannel(responseMap, i, mod);
                } else {
                    chan = generateMeasuredChannel(responseMap, i, mod, modules);
                }
            } catch (Throwable t) {
                LOG.error(t.getMessage());
                chan = new L2RuskinChannel();
                chan.setKey((Integer.toString(i + 1) + ": " + chan.getName()));
                chan.setIndex(i + 1);
            }
            channels.add(chan);
        }
        description.setConfiguredModules(modules.toArray(new AbstractFEModule[modules.size()]));
        description.setChannels(channels.toArray(new L2RuskinChannel[channels.size()]));
    }

    protected void readChannelInformation() throws InstrCommException {

        int numbOfChans = 0;

        try {
            Map<String, String> responseMap = readMapFromLogger("channels", "(.*)\r\n", false, true);

            if (responseMap.containsKey("count")) {
                numbOfChans = Integer.parseInt(responseMap.get("count"));
            }

            if (responseMap.containsKey("latency")) {
                description.setLatency(Integer.parseInt(responseMap.get("latency").replace("ms", "").trim()));
            }

            if (responseMap.containsKey("readtime")) {
                description.setReadingTime(Integer.parseInt(responseMap.get("readtime").replace("ms", "").trim()));
            }

            if (numbOfChans == 0) {

                description.setIsCapableChannelStatus(supportsChannelStatus());
                description.setChannels(new L2RuskinChannel[0]);
                description.setConfiguredModules(new AbstractFEModule[0]);

            } else {

                readChannels(numbOfChans);
                
            }

        } catch (RuntimeException e) {
             throw e;
        } catch (Exception e) {
            LOG.error("FAILED TO READ CHANNEL INFO: " + e.getMessage());
            description.setIsCapableChannelStatus(supportsChannelStatus());
            description.setChannels(new L2RuskinChannel[0]);
            description.setConfiguredModules(new AbstractFEModule[0]);
        }

        description.setSystemLatency(description.getLatency());
        description.setSystemConversionDelay(description.getReadingTime());
        getCommandHandler().setFetchTimeout(500 + description.getLatency() + description.getReadingTime());
    }
    
    protected double[] readCoefficientsFromMap(String toCheck, Map<String, String> responseMap) {
        ArrayList<Double> arrList = new ArrayList<>();
        int coefIndex = 0;
        while (responseMap.containsKey(toCheck + coefIndex)) {
            String coeff = responseMap.get(toCheck + coefIndex);
            try {
                arrList.add(Double.parseDouble(coeff));
            } catch (NumberFormatException e2) {
                arrList.add(0.0);
            }
            coefIndex++;
        }
        return arrList.stream().mapToDouble(Double::doubleValue).toArray();
    }

    protected void readConfirmationDetails() throws InstrCommException {
        try {
            Map<String, String> responseMap = readMapFromLogger("confirmation", "(.*)\r\n");
            if (responseMap.containsKey("state")) {
                description.setHasConfirmation(true);
                expectResponseFromSetCommands = com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(responseMap.get("state"));
                description.setConfirmationEnabled(expectResponseFromSetCommands);

            } else {
                description.setHasConfirmation(false);
                expectResponseFromSetCommands = true;
            }

        } catch (InstrCommCommandException e) {
            // Do nothing
        }

    }

    protected void readConnectionInformation() throws InstrCommException {
        if (getTransport() instanceof WIFITransport) {
            description.setLink(Link.WIFI_WIFLY.toString());
        } else if (getTransport() instanceof TCPIPTransport) {
            description.setLink(Link.TCP.toString());
        } else {

            description.setLink(readValueFromLogger("link"));
            if (Link.isUSB(description.getLink())) {
                setMaximumBaud();
            }
        }
        if ((description.getFirmwareType().equals(FirmwareType.L2))) {
           if(description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.508"))) {
               readBaudRate();
           }else {
               readSerialDetails();
           }
        }else {
               readSerialDetails();
           }
    }

    protected void readContinuousDetails() throws InstrCommException {
        try {
            boolean hasFastContinuous = readPermission("fastcontinuous", "(.*)\r\n");
            description.setHasFastContinuous(hasFastContinuous);
            description.setCapableFastContinuous(true);
            description.allowFastContinuous(hasFastContinuous);
            description.setHasFastContinuous(description.isFastContinuousAllowed());

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastContinuous(true);
            } else {
                readFastSamplingDetails();
            }
        }
    }

    protected int[] readCorrectionChannelIndices(String toCheck, Map<String, String> responseMap) {
        ArrayList<Integer> arrList = new ArrayList<>();
        int coefIndex = 0;
        int max = description.getChannels().length;
        while (responseMap.containsKey(toCheck + coefIndex)) {
            String coeff = responseMap.get(toCheck + coefIndex);
            try {
                if (coeff.equals("value")) {
                    arrList.add(-1); //indicates raw values, no correction
                } else {
                    int parsed = Integer.parseInt(coeff);
                    arrList.add(parsed >= 1 && parsed <= max ? parsed : -1);
                }
            } catch (NumberFormatException e2) {
                arrList.add(-1);  //-1 for default, i.e. -- raw
            }
            coefIndex++;
        }
        return arrList.stream().mapToInt(Integer::intValue).toArray();
    }

    protected void readDeployment() throws InstrCommException {
        getLoggingStartTime();
        getLoggingEndTime();
    }
    
    @Override
    public void calculateDeploymentThumbprint() throws InstrCommException {
        DownloadDatasetType type =  description.getDataFormat().equals(L2DataFormat.RAWBIN00) ? DownloadDatasetType.RAWBIN00_DATA :DownloadDatasetType.CALBIN00_HEADER;
        calculateDeploymentThumbprint(type);
    }

    protected void calculateDeploymentThumbprint(DownloadDatasetType type) throws InstrCommException {
        long hashCode = 0;
        boolean failedLastTransfer = true;
        try {
            char[] first256 = Arrays.copyOfRange(downloadCharArray(type.getDataset(), 0, 256, 1000, description.getSerialConnectionSpeed(), failedLastTransfer), 0, 256);
            hashCode = DatasetHash.from(first256);
        } catch (InstrCommException e) {
            LOG.info("Deployment Thumbprint: Instrument has no deployment thumbprint.");
        }
        LOG.info("Deployment Thumbrpint: Thumbprint hash: " + hashCode);
        description.setDeploymentThumbprint(hashCode);
    }

    protected void readDeveloperDetails() throws InstrCommException {
        readSVNVersion();
    }

    protected void readExternalDataDetails() throws InstrCommException {
        readStreamUSBDetails();
        readStreamSerialDetails();
        readOutputFormatDetails();
    }

    protected IL2Calibration[] readFactoryCalibrationInformation() throws InstrCommException {
        IL2Calibration[] calibration = new IL2Calibration[description.getChannels().length];

        try {
            for (int channdx = 0; channdx < calibration.length; channdx++) {
                try {
                    calibration[channdx] = readCalibrationInformation(channdx + 1);
                } catch (InstrCommException e) {
                    LOG.error(e.getMessage());
                }
            }

        } catch (Exception e) {
            LOG.error(e.getMessage());

        }

        return calibration;
    }

    protected L2RuskinChannel[] readFactoryChannels() throws InstrCommException {

        L2RuskinChannel[] channels = null;

        try {
            Map<String, String> responseMap = readMapFromLogger("channels", "(.*)\r\n", false, true);

            if (responseMap.containsKey("count")) {

                String tempCount = responseMap.get("count");

                channels = new L2RuskinChannel[Integer.parseInt(tempCount)];

            }

            if (channels == null) {
                return new L2RuskinChannel[0];
            }

            for (int i = 1; i <= channels.length; i++) {

                responseMap = readMapFromLogger("channel", i, "(.*)\r\n", false, true);

                if (responseMap.containsKey("type")) {

                    String channelType = responseMap.get("type");

                    // Channels are numbered from 1 on the instrument
                    channels[i - 1] = new L2RuskinChannel(channelType.toLowerCase(Locale.ROOT));

                    channels[i - 1].setKey((channels[i - 1].getIndex() + ": " + channels[i - 1].getName()));
                    channels[i - 1].setIndex(i + 1);

                }

                int statusInfo;
                if (responseMap.containsKey("status")) {

                    String status = responseMap.get("status");
                    try {
                        statusInfo = Integer.parseInt(status);
                    } catch (NumberFormatException e) {
                        statusInfo = ChannelStatus.getStatusFromString(status);
                    }

                    hasChanelStatusCommand = true;
                    description.setIsCapableChannelStatus(true);
                    channels[i - 1].setStatusBits(statusInfo);

                }

            }

            return channels;

        } catch (Exception e) {
            return channels;
        }

    }

    protected void readFactoryConfiguration() throws InstrCommException {

        readContinuousDetails();
        readAverageDetails();
        readBurstDetails();
        readWaveDetails();
        readTideDetails();
        readLoggerFeatures();
        readFEBaud();
        readFactoryMemoryInformation();
        readRegimesDetails();

    }

    protected void readFactoryMemoryInformation() throws InstrCommException {
        String size;
        try {
            String memType = readKeyFromLogger("meminfo", "type", "(.*)\r\n", false, true);
            description.setMemoryType(MemoryType.stringToMemoryType(memType));
            if (description.getMemoryType().getSize() == 1) {
                description.setIsCapableMemoryPhysicalSize(false);
                return;
            }
        } catch (InstrCommException e) {
            // Not all instrument types have memory type
            return;
        }

        try {
            size = readKeyFromLogger("meminfo", "memoryusersize", "(.*)\r\n", false, true);
            description.setMemoryPhysicalSize(Integer.parseInt(size));
            description.setIsCapableMemoryPhysicalSize(true);
        } catch (Exception e) {
            // Not all instrument types have memory size
        }
    }

    protected void readFactoryPeriodLimit() throws InstrCommException {
        try {
            String response = readKeyFromLogger("sampling", "factoryperiodlimit", "(.*)\r\n", false, true);
            description.setHasFactoryPeriodLimit(true);
            description.setFactoryPeriodLimit(SubSecondPeriod.getRate(Integer.parseInt(response)));
        } catch (InstrCommCommandException e) {
            description.setCapableFastContinuous(true);
            description.allowFastContinuous(false);
            description.setHasFastContinuous(false);
            description.setFactoryPeriodLimit(description.isCapableFastContinuous() ? SubSecondPeriod.SIX_HZ : SubSecondPeriod.ONE_HZ);
        }
    }

    protected void readFastAverageDetails() throws InstrCommException {
        try {
            boolean hasFastAverage = readPermission("fastaverage", "(.*)\r\n");
            description.setHasFastAverage(hasFastAverage);
            description.setCapableFastAverage(true);
            description.allowFastAverage(hasFastAverage);

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastAverage(true);
            } else {
                description.setHasFastAverage(description.hasFastContinuous()); // Follow the fast continuous setting
            }
        }
    }

    protected void readFastBurstDetails() throws InstrCommException {
        try {
            boolean hasFastBurst = readPermission("fastburst", "(.*)\r\n");
            description.setHasFastBurst(hasFastBurst);
            description.setCapableFastBurst(true);
            description.allowFastBurst(hasFastBurst);

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastBurst(true);
            } else {
                description.setHasFastBurst(description.hasFastContinuous()); // Follow the fast continuous setting
            }
        }
    }

    protected void readFastSamplingDetails() throws InstrCommException {
        try {
            Map<String, String> responseMap = readMapFromLogger("fastsampling", "(.*)\r\n");

            description.setCapableFastContinuous(true);

            if (responseMap.containsKey("state")) {
                description.setHasFastContinuous(true);
                description.allowFastContinuous(true);
            }

            description.setUserPeriodLimit(description.hasFastContinuous() ? SubSecondPeriod.SIX_HZ.getPeriod() : SubSecondPeriod.ONE_HZ.getPeriod());
            description.setFactoryPeriodLimit(SubSecondPeriod.SIX_HZ);

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastContinuous(true);
                description.setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
                description.setFactoryPeriodLimit(SubSecondPeriod.SIX_HZ);
            } else {
                description.setHasFastContinuous(description.getModel().equals(Model.RBRSOLO));
                description.setCapableFastContinuous(false);
                description.allowFastContinuous(description.getModel().equals(Model.RBRSOLO));
                description.setUserPeriodLimit(description.hasFastContinuous() ? SubSecondPeriod.TWO_HZ.getPeriod() : SubSecondPeriod.ONE_HZ.getPeriod());
                description.setFactoryPeriodLimit(description.isCapableFastContinuous() ? SubSecondPeriod.TWO_HZ : SubSecondPeriod.ONE_HZ);
            }
        }
    }

    protected void readFastTideDetails() throws InstrCommException {
        try {
            boolean hasFastTide = readPermission("fasttide", "(.*)\r\n");
            description.setCapableFastTide(true);
            description.setHasFastTide(hasFastTide);
            description.allowFastTide(hasFastTide);
        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastTide(true);
            } else {
                description.setHasFastTide(description.hasFastContinuous());  // Follow the fast continuous setting
            }
        }
    }

    protected void readFastWaveDetails() throws InstrCommException {
        try {
            boolean hasFastWave = readPermission("fastwave", "(.*)\r\n");
            description.setCapableFastWave(true);
            description.allowFastWave(hasFastWave);
            description.setHasFastWave(hasFastWave);

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastWave(true);
            } else {
                description.setHasFastWave(description.hasFastContinuous());  // Follow the fast continuous setting
            }
        }
    }

    protected void readFEBaud() throws InstrCommException {
        try {
            description.setFEBaud(Integer.parseInt(readValueFromLogger("febaud")));
            description.setHasFEBaud(true);
        } catch (InstrCommCommandException e) {
            // Not all instruments have this command
        }
    }

    @Override
    public char[] readFEConfigurationTable(int channelIndex, int location) throws RBRErrorException {

        char[] table = null;

        try {

            synchronized (getCommandHandler()) {

                lockOff();

                String response = getCommandHandler().readBinaryFEModuleReturnedLength(channelIndex, location, "(.*)\r\n");

                if (response == null) {
                    LOG.error("No response to ranging table request");
                    getCommandHandler().purgeRX();
                    throw new RBRErrorException("No response to ranging table request");
                }
                LOG.info("    RESPONSE: " + response);
                String[] responseParts = response.split(" ");
                try {
                    int numOfBytesReturned = Integer.parseInt(responseParts[responseParts.length - 1]);
                    table = getCommandHandler().readFixedLengthCharArrayFromRXBuffer(numOfBytesReturned + 2, getCommandHandler().getGeneralTimeout(), true);
                } catch (NumberFormatException e) {
                    LOG.error(e.getMessage());
                }

            }

        } catch (InstrCommException e) {

            LOG.error(e.getMessage());
        }

        return table;

    }

    protected void readGatingDetails() throws InstrCommException {

        readThresholdingDetails();
        readTwistActivationDetails();

    }

    protected void readHardwareRevisionDetails() throws InstrCommException {

        try {
            Map<String, String> responseMap = readMapFromLogger("hwrev", "(.*)\r\n");

            if (responseMap.containsKey("pcb")) {
                String pcbVersion = responseMap.get("pcb");
                description.setPCBVersion(pcbVersion);
            } else {
                description.setPCBVersion("C"); // No PCB version in the response
            }

            if (responseMap.containsKey("cpu")) {
                description.setCPUVersion(responseMap.get("cpu"));
                description.setCPUVersion(description.getCPUVersion());
            }
        } catch (InstrCommCommandException e) {
            readOldHWRev();
        }
    }

    /**
     * Reads the value of a key for an indexed item from the instrument, without permit or lock off.
     */
    protected String readKeyFromLogger(String command, int channelNumber, String key, String receiveExpression) throws InstrCommException {

        return readKeyFromLogger(command, channelNumber, key, receiveExpression, false, false);

    }

    /**
     * Reads the value of a key for an indexed item from the instrument and returns it parsed from the response.
     * @param command
     * @param channelNumber
     * @param key
     * @param receiveExpression
     * @param needsPermit
     * @param needsLockOff
     * @return the parsed value
     * @throws InstrCommException if the lock off or permit fails
     */
    protected String readKeyFromLogger(String command, int channelNumber, String key, String receiveExpression, boolean needsPermit, boolean needsLockOff)
            throws InstrCommException {

        synchronized (getCommandHandler()) {

            if (needsLockOff && !lockOff() || needsPermit && !permit(command)) {
                throw new InstrCommException(String.format("Failed to send command %s", command));
            }

            String response = getCommandHandler().readValueFromLogger(command, channelNumber, key, receiveExpression);

            return getCommandHandler().parseValueFromResponse(command + " " + channelNumber + " " + key, response);

        }

    }

    protected String readKeyFromLogger(String command, String key, String receiveExpression) throws InstrCommException {

        return readKeyFromLogger(command, key, receiveExpression, false, false);

    }

    /**
     * Reads the value of a key from the instrument using the default receive expression.
     *
     * @param command
     * @param key
     * @param needsPermit
     * @param needsLockOff
     * @return the parsed value
     */
    protected String readKeyFromLogger(String command, String key, boolean needsPermit, boolean needsLockOff)
            throws InstrCommException {
        return readKeyFromLogger(command, key, "(.*)\r\n", needsPermit, needsLockOff);
    }

    protected String readKeyFromLogger(String command, String key, String receiveExpression, boolean needsPermit, boolean needsLockOff)
            throws InstrCommException {

        synchronized (getCommandHandler()) {

            if (needsLockOff && !lockOff() || needsPermit && !permit(command)) {
                throw new InstrCommException(String.format("Failed to send command %s", command));
            }

            String response = getCommandHandler().readValueFromLogger(command, key, receiveExpression);

            return getCommandHandler().parseValueFromResponse(command + " " + key, response);

        }

    }

    /**
     * Method to collect all the information for the Logger object from the instrument:
     * settings, calibration, memory, power, battery, deployment, sampling and altitude details.
     */
    @Override
    public void readLoggerDetails() throws InstrCommException {

        readSettings();
        readCalibrationInformation();
        readMemoryInformation();

        readMemoryFormatInformation();

        readPowerInformation();

        readRemainingBatteryCapacity();


        readDeployment();
        calculateDeploymentThumbprint();
        readSamplingDetails();
        readAltitudeDetails();
    }

    public void readLoggerFeatures() throws InstrCommException {

        readExternalDataDetails();
        readGatingDetails();

    }

    protected Map<String, String> readMapFromLogger(final String command, final int index, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return map;
            }
            if (requiresPermit && !permit(command)) {
                return map;
            }
            String response = getCommandHandler().readValueFromLogger(command, index, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command + " " + Integer.toString(index), response);
            return map;
        }
    }

    protected String readValveStatusFromLogger(final String command, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff, final long timeout) throws InstrCommException {
		synchronized (getCommandHandler()) {
            Map<String, String> map;
            if (requiresLockOff && !lockOff()) {
                return "unknown";
            }
            if (requiresPermit && !permit(command)) {
                return "unknown";
            }
            String response = getCommandHandler().readValueFromLogger(command, "command = getposition", receiveExpression, (int) timeout);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map.getOrDefault("status", "unknown");
		}
	}

    protected Map<String, String> readMapFromLogger(final String command, final String receiveExpression) throws InstrCommException {
        return readMapFromLogger(command, receiveExpression, false, false);
    }

    protected Map<String, String> readMapFromLogger(final String command, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return map;
            }
            if (requiresPermit && !permit(command)) {
                return map;
            }
            String response = getCommandHandler().readValueFromLogger(command, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected boolean eraseMemory(final String command, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return false;
            }
            if (requiresPermit && !permit(command)) {
                return false;
            }
            String response = getCommandHandler().eraseMemory(command, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            if (map.containsKey("used")) {
                final String used = map.get("used");
                return "0".equals(used);
            } else {
                return true;
            }
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String receiveExpression, final int timeout) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            String response = getCommandHandler().readValueFromLogger(command, receiveExpression, timeout);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String receiveExpression, final int timeout, final int attempts) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map;
            String response = getCommandHandler().readValueFromLogger(command, receiveExpression, timeout, attempts);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String key, final int keyValue, final String receiveExpression) throws InstrCommException {
        return readMapFromLogger(command, key, keyValue, receiveExpression, false, false);
    }

    protected Map<String, String> readMapFromLogger(final String command, final String key, final int keyValue, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return map;
            }
            if (requiresPermit && !permit(command)) {
                return map;
            }
            String response = getCommandHandler().readValueFromLogger(command, key, keyValue, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String key, final String receiveExpression) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            String response = getCommandHandler().readValueFromLogger(command, key, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String key, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return map;
            }
            if (requiresPermit && !permit(command)) {
                return map;
            }
            String response = getCommandHandler().readValueFromLogger(command, key, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected void readMemformat() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("memformat", "(.*)\r\n", false, true);
            if (map.containsKey("type")) {
                final String type = map.get("type");
                description.setDataFormat(L2DataFormat.stringToL2DataFormat(type));
                description.setHasDataFormat(true);
            }
        } catch (InstrCommCommandException e) {
        }
    }

    protected void readMemformatSupport() throws InstrCommException {
        try {
            String supportedTypesString = readKeyFromLogger("memformat", "support", "(.*)\r\n", false, true);
            String[] supportedTypes = supportedTypesString.split(", ");
            L2DataFormat[] supportedFormats = new L2DataFormat[supportedTypes.length];
            for (int i = 0; i < supportedTypes.length; i++) {
                supportedFormats[i] = L2DataFormat.stringToL2DataFormat(supportedTypes[i]);
            }
            description.setSupportedDataFormats(supportedFormats);
            if (!description.isDataFormatAvailable(description.getDataFormat())) {
                description.setDataFormat(supportedFormats[0]);
            }
        } catch (InstrCommCommandException e) {
        }
        description.setNewDataFormat(description.getDataFormat());
    }

    protected void readMemoryFormatInformation() throws InstrCommException {
        readMemformat();
        readMemformatSupport();
    }

    protected void readMemoryInformation() throws InstrCommException {
        int capacity = 0, used = 0, remaining = 0, size = 0;
        try {
            Map<String, String> map = readMapFromLogger("meminfo", "(.*)\r\n", false, true);
            if (map.containsKey("size")) {
                String tempMemCap = map.get("size");
                size = Integer.parseInt(tempMemCap.replace(" bytes", ""));
                description.setMemoryCapacity(size);
            } else if (map.containsKey("capacity")) {
                String tempMemCap = map.get("capacity");
                capacity = Integer.parseInt(tempMemCap.replace(" bytes", ""));
                description.setMemoryCapacity(capacity);
            } else {
                capacity = getMemoryCapacity();
                description.setMemoryCapacity(capacity);
            }
            if (map.containsKey("used")) {
                String tempMemCap = map.get("used");
                used = Integer.parseInt(tempMemCap.replace(" bytes", ""));
            }

            try {
                if (map.containsKey("remaining")) {
                    String tempMemCap = map.get("remaining");
                    remaining = Integer.parseInt(tempMemCap.replace(" bytes", ""));
                    capacity = remaining + used;
                    description.setMemoryCapacity(capacity);
                }
            } catch (Exception e) {
                LOG.error("ERROR:   remaining = " + e.getMessage());
            }
        } catch (Exception e) {
            final String message = e.getMessage();
            LOG.error( message );
            throw new InstrCommException( message );
        }
        // A reported size takes precedence over the other sources
        if (size > 0) {
            description.setMemoryCapacity(size);
        }
    }

    private void readOldHWRev() {
        String response = null;
        try {
            /* The response holds the PCB revision and the CPU version separated by a space */
            response = readValueFromLogger("#hwrev");
            if (response == null) {
                description.setPCBVersion("C");
            } else {
                final String pcbv = response.split(" ")[0].replace("Rev", "");
                final String cpuv = response.split(" ")[1].replace("CPU", "");
                description.setPCBVersion(pcbv);
                description.setCPUVersion(cpuv);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            description.setPCBVersion("C");
            description.setCPUVersion("");
        }
    }

    protected void readOutputFormat() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("outputformat", "(.*)\r\n", false, true);
            if (map.containsKey("type")) {
                final String type = map.get("type");
                description.setOutputFormat(L2OutputFormat.stringToL2OuputFormat(type));
                description.setHasOutputFormat(true);
            }
        } catch (final Throwable e) {
        }
    }

    protected void readOutputFormatDetails() throws InstrCommException {
        readOutputFormat();
        readOutputFormatSupport();
    }

    protected void readOutputFormatSupport() throws InstrCommException {
        try {
            String supportedTypesString = readKeyFromLogger("outputformat", "support", "(.*)\r\n", false, true);
            String[] supportedTypes = supportedTypesString.split(", ");
            L2OutputFormat[] supporatedFormats = new L2OutputFormat[supportedTypes.length];
            for (int i = 0; i < supportedTypes.length; i++) {
                supporatedFormats[i] = L2OutputFormat.stringToL2OuputFormat(supportedTypes[i]);
            }
            description.setSupportedOutputFormats(supporatedFormats);
        } catch (final Throwable e) {
            /* Fall back to offering only the current output format */
            description.setSupportedOutputFormats(new L2OutputFormat[] { description.getOutputFormat() });
        }

    }

    protected boolean readPermission(final String command, final String receiveExpression) throws InstrCommException {
        String permission = readKeyFromLogger(command, "permission", receiveExpression, false, true);
        return Permission.isEnabled(permission);
    }

    protected void readPowerInformation() throws InstrCommException {
        readPowerStatusInformation();
        readPowerSupplyInformation();
    }

    @Override
    public Map<String, String> readPowerStatusInformation() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("powerstatus", "(.*)\r\n", false, true);
            if (map.containsKey("source")) {
                final String source = map.get("source");
                description.setPowerSource(L2Power.Source.stringToSource(source));
            }
            if (map.containsKey("int")) {
                description.setInternalPower(convertPowerString(map.get("int")));
                map.put("int", Double.toString(description.getInternalPower()));
                description.setHasInternalPower(true);
            }
            if (map.containsKey("ext")) {
                description.setExternalPower(convertPowerString(map.get("ext")));
                map.put("ext", Double.toString(description.getExternalPower()));
                description.setHasExternalPower(true);
            }
            if (map.containsKey("capacity")) {
                final String powerCapacity = map.get("capacity");
                final L2Power.Capacity capacity = L2Power.Capacity.doubleToCapacity(Double.parseDouble(powerCapacity));
                description.setPowerCapacity(capacity);
                description.setPowerSupply(L2PowerSupply.get(capacity));
                hasPowerCapacityCommand = true;
            }
            else
                description.setPowerSupply("12i12e");

            return map;
        } catch (final Exception e) {
            LOG.error(e.getMessage());
            throw new InstrCommException(e.getMessage());
        }
    }

    public void readPowerSupplyInformation() throws InstrCommException {
        try {
            String response = readKeyFromLogger("powerstatus", "powersupply", "(.*)\r\n");
            description.setPowerSupply(response);
            hasPowerSupplyCommand = true;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            description.setPowerSupply("12i12e");
        }
        description.setPowerSupply(description.getPowerSupply());
    }

    protected void readPromptDetails() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("prompt", "(.*)\r\n");
            if (map.containsKey("state")) {
                description.setHasPrompt(true);
                prompt = com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(map.get("state"));
                description.setPromptEnabled(prompt);
            } else {
                description.setHasConfirmation(false);
                prompt = true;
                description.setPromptEnabled(prompt);
            }
        } catch (final InstrCommCommandException e) {
            description.setHasPrompt(false);
            prompt = true;
        }
    }

    protected L2RangingInformation readRangingInformation(final int channelIndex, final AbstractFEModule module) {
        L2RangingInformation ranging = new L2RangingInformation(L2RangingInformation.RangingMode.NON_SWITCHING);
        try {
            // Get available Gains
            String response = readKeyFromLogger("channel", channelIndex, "gainsavailable", "(.*)\r\n", false, true);
            if ("none".equals(response)) {
                return ranging;
            }
            final String[] availableGainsString = response.split("\\|");
            final float[] availableGains = new float[availableGainsString.length];
            for (int i = 0; i < availableGains.length; i++) {
                availableGains[i] = Float.parseFloat(availableGainsString[i]);
            }
            ranging.setAvailableGains(availableGains);

            // Get the set gain for the channel
            response = readKeyFromLogger("channel", channelIndex, "gain", "(.*)\r\n");
            if ("auto".equals(response)) {
                ranging.setRangingMode(L2RangingInformation.RangingMode.AUTOMATIC);
                // set the default gain
                ranging.setGain(availableGains[0]);
            } else {
                ranging.setRangingMode(L2RangingInformation.RangingMode.MANUAL);
                ranging.setGain(Float.parseFloat(response));
            }

            readModuleConfiguration(module);
            ranging.setDelay(module.getRangingInformation().getDelay());

            return ranging;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return ranging;
    }

    protected void readRegimePermission() throws InstrCommException {
        try {
            /* Read the regimes permission */
            final boolean permission = readPermission("regimes", "(.*)\r\n");
            description.setCapableRegimes(true);
            description.allowRegimes(permission);
        } catch (final InstrCommCommandException e) {
            /* Do nothing, we assume it not being permitted */
        }
    }

    protected void readRegimesDetails() throws InstrCommException {
        RegimesSamplingSchedule regimesInformation;
        try {
            /* Read the regimes details */
            Map<String, String> map = readMapFromLogger("regimes", "(.*)\r\n");
            description.setCapableRegimes(true);
            description.allowRegimes(true);
            regimesInformation = new RegimesSamplingSchedule(true);
            if (map.containsKey("direction")) {
                String direction = map.get("direction");
                regimesInformation.setRegimesDirection(Direction.get(direction));
            }
            if (map.containsKey("reference")) {
                String reference = map.get("reference");
                regimesInformation.setRegimesChannel(reference);
            } else {
                regimesInformation.setRegimesChannel(RegimesChannel.ABSOLUTE.getLoggerText());
            }

            int regimeCount = map.containsKey("count") ? Integer.parseInt(map.get("count"))
                    : regimesInformation.getCount();
            for (int i = 1; i <= regimeCount; i++) {
                RegimeConfiguration regime = new RegimeConfiguration(i);

                /* read the regime information */
                map = readMapFromLogger("regime", i, "(.*)\r\n", false, true);
                if (map.containsKey("boundary")) {
                    String boundary = map.get("boundary");
                    regime.setBoundary(Integer.parseInt(boundary));
                }

                if (map.containsKey("binsize")) {
                    String binSize = map.get("binsize");
                    regime.setBinSize(Double.parseDouble(binSize));
                }

                if (map.containsKey("samplingperiod")) {
                    String sampling = map.get("samplingperiod");
                    regime.setSamplingPeriod(Long.parseLong(sampling));
                }

                regimesInformation.addRegime(regime);
            }
        } catch (final InstrCommCommandException e) {
            regimesInformation = new RegimesSamplingSchedule(false);

            /* Read the permission status instead */
            readRegimePermission();
        }
        description.setRegimesSamplingSchedule(regimesInformation);
    }

    protected void readRemainingBatteryCapacity() throws InstrCommException {
        /* Remaining battery capacity is not supported; report no used capacity */
        description.setHasRemainingBatteryCapacityCapability(false);
        description.setUsedInternalCapacity(0.0);
    }

	protected void readSamplingDetails() throws InstrCommException
	{
		try
		{
			// Get sampling details
			Map<String, String> map = readMapFromLogger( "sampling", "(.*)\r\n" );

			// Mode
			if( map.containsKey( "mode" ) )
			{
				description.setSamplingMode( SamplingMode.getSampleMode( map.get( "mode" ) ) );
			}

			switch( $SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode()[description.getSamplingMode()
					.ordinal()] )
			{
			case 7:
				description.getRegimesSamplingSchedule().setIsEnabled( true );
				break;
			case 10:
				description.setSamplingMode( SamplingMode.CONTINUOUS );
				break;

			default:
				break;
			}

			// Period
			if( map.containsKey( "period" ) )
			{
				// Period is returned in ms
				int samplingPeriodInMillis;
				try
				{
					samplingPeriodInMillis = Integer.parseInt( map.get( "period" ) );
				}
				catch( NumberFormatException e )
				{
					samplingPeriodInMillis = 1000;
				}

				// Force fast periods back to 1Hz unless fast periods are allowed
				if( samplingPeriodInMillis < 1000 )
				{
					if( !allowFastPeriod() )
					{
						samplingPeriodInMillis = 1000;
					}
				}
				description.setLoggingSamplingPeriod( samplingPeriodInMillis );
			}

			// Bursting count
			if( map.containsKey( "burstlength" ) )
			{
				String count = map.get( "burstlength" );
				description.setBurstingCount( Integer.parseInt( count ) );
			}

			// Bursting interval
			if( map.containsKey( "burstinterval" ) )
			{
				// Burst interval is returned in ms
				int bstPeriod;
				try
				{
					bstPeriod = Integer.parseInt( map.get( "burstinterval" ) );
				}
				catch( NumberFormatException e )
				{
					bstPeriod = 1000;
				}

				if( bstPeriod < 0 )
				{
					bstPeriod = 1000;
					LOG.info( "Burst interval seems bogus so we are setting it to 1000ms and count to 2" );
					description.setBurstingCount( 2L );
				}
				else if( bstPeriod < 1000 )
				{
					// HACK: check Bursting period is sub-second
					boolean allowedFast = false;
					if( description.hasFastContinuous() )
					{
						if( !SubSecondPeriod.getRate( bstPeriod ).equals( SubSecondPeriod.ONE_HZ ) )
						{
							allowedFast = true;
						}
					}

					if( allowedFast == false )
					{
						LOG.info( "Burst interval seems bogus so we are setting it to 1000ms and count to 2" );
						bstPeriod = 1000;
						description.setBurstingCount( 2L );
					}
				}
				description.setBurstingInterval( bstPeriod );
			}

			// User period limit
			if( map.containsKey( "userperiodlimit" ) )
			{
				description.setHasUserPeriodLimit( true );

				String userPeriodLimit = map.get( "userperiodlimit" );
				description.setUserPeriodLimit( Integer.parseInt( userPeriodLimit ) );

				if( description.getUserPeriodLimit() == SubSecondPeriod.ONE_HZ.getPeriod() )
				{
					description.setHasFastContinuous( false );
					description.setHasFastAverage( false );
					description.setHasFastBurst( false );
					description.setHasFastTide( false );
					description.setHasFastWave( false );
				}

				// Now make sure that the Logger sampling period is not faster than the user limit
				if( description.getLoggingSamplingPeriod() < description.getUserPeriodLimit() )
				{
					description.setLoggingSamplingPeriod( description.getUserPeriodLimit() );
				}
				
				//set the factory limit
				readFactoryPeriodLimit();
			}
			else
			{
				description.setUserPeriodLimit( description.hasFastContinuous() ? SubSecondPeriod.SIX_HZ.getPeriod() : SubSecondPeriod.ONE_HZ.getPeriod() );
				description.setFactoryPeriodLimit( description.isCapableFastContinuous() ? SubSecondPeriod.SIX_HZ : SubSecondPeriod.ONE_HZ );
			}

			// Set of supported sampling Rates in the description
			description.setSupportedSamplingRates( SubSecondPeriod.getUserRates( description.getUserPeriodLimit() ) );
			description.setUserPeriodLimit( description.getUserPeriodLimit() );
		}
		catch( InstrCommCommandException e )
		{
			if( e.getExceptionCode() == 9 )
			{
				// Assume fast continuous
				description.setCapableFastContinuous( true );
			}
			else
			{
				getLoggingSamplingPeriod();


				if( !FirmwareVersion.of( "10.22" ).isOlderThan( getFirmwareVersion() ) )
				{
				
					// Fake sampling to wave mode if they have bursting
					if( description.hasBursting() && description.getMeasuredChannels().length <= 2 )
					{
						for( L2RuskinChannel channel : description.getMeasuredChannels() )
						{
							if( channel.isPressureChannel() )
							{
								// Change bursting mode to Wave mode
								if( description.getSamplingMode()
										.equals( SamplingMode.BURST ) )
									description.setSamplingMode( SamplingMode.WAVE );

								// Enable waves
								description.setHasWaves( true );
								break;
							}
						}
					}

					/*----- Reading and fake-predicting tide mode -----*/
					if( description.hasAveraging() && description.getMeasuredChannels().length <= 2 )
					{
						for( L2RuskinChannel channel : description.getMeasuredChannels() )
						{
							if( channel.isPressureChannel() )
							{
								// Change fake average mode from average to Tide mode
								if( description.getSamplingMode()
										.equals( SamplingMode.AVERAGE ) )
								{
									description.setSamplingMode( SamplingMode.TIDE );
								}

								description.setHasTides( true );
								break;
							}
						}
					}

					

				}

			}
		}
	}

	/**
	 * Read the channel specific sensor information from logger, setting some of the internal variables if necessary.
	 */
	protected IL2Sensor readSensorInformation(int indexOnLogger, AbstractFEModule module, String measurandCode)
	{
		IL2Sensor sensor = null;

		// Get the channel data
		L2ChannelType type = new L2ChannelType( module.getChannel().getChannel() );

		try
		{
			Map<String, String> map = readMapFromLogger( "sensor", indexOnLogger, "(.*)\r\n", false, true );
			if( type.isDerivedBPRPressureChannel() || type.isDerivedBPRTemperatureChannel() )
			{
				if( map.isEmpty() )
				{
					map.put( "serial", "" );
				}
				sensor = new L2FreqParosSensor( map, indexOnLogger );
			}
			else if( !map.isEmpty() )
			{

				sensor = new GenericSensor( map, indexOnLogger, measurandCode );
			}
		}
		catch( InstrCommException e )
		{
			if( type.isDerivedBPRPressureChannel() || type.isDerivedBPRTemperatureChannel() )
			{

				sensor = new L2FreqParosSensor( "0", indexOnLogger );
			}
		}

		return sensor;
	}



	/**
	 * Read the sensor information for a measured channel, handling external paros sensors separately.
	 */
	protected IL2Sensor readMeasuredSensorInformation(int indexOnLogger, AbstractFEModule module, String measurandCode)
	{

		IL2Sensor sensor = null;

		// Get the channel data
		L2ChannelType type = new L2ChannelType( module.getChannel().getChannel() );

		try
		{


			// Process external paros sensors
			if( type.isBPRChannel() && type.isDerived() == false )
			{
				int baseAddress = module.getBaseAddress();

				if( !bprAddresses.contains( baseAddress ) )
				{
					bprAddresses.add( baseAddress );
					L2BPRParosSensor bprsensor = null;

					// make sure the configuration is read
					readModuleConfiguration( module );

					// Get the configuration for new BPRs
					L2FactoryParosModuleInformation info = (L2FactoryParosModuleInformation) module.getConfiguration( );

					ParosCalibration calib = info.getSensorCalibration();
					L2ParosUserSettings userSettings = info.getUserSettings();
					if( userSettings != null )
					{
						userSettings.setCrystalSettlingTime( info.getCrystalSettlingTime() );
					}


					if( calib != null )
					{
						bprsensor = new L2BPRParosSensor( calib.getSerial(), indexOnLogger );
						bprsensor.setCalibration( calib );
						bprsensor.setSettings( userSettings );
					}

					sensor = (bprsensor);

				}

				return sensor;
			}
		}
		catch( RBRErrorException e )
		{
			LOG.error( e.getMessage() );
		}

		// Else use the normal readSensorInformation for a standard sensor
		return readSensorInformation(indexOnLogger, module, measurandCode);


	}

	/**
	 * Set sub-device serial information
	 * 
	 * @throws InstrCommException
	 */
	protected void readSerialDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger( "serial", "(.*)\r\n" );
			description.setHasSerial( true );
			if( map.containsKey( "baudrate" ) )
				description.setSerialConnectionSpeed( Integer.parseInt( map.get( "baudrate" ) ) );
			if( map.containsKey( "mode" ) )
			{
				description.setHasSerialMode( true );
				description.setSerialMode( L2SerialMode.getMode( map.get( "mode" ) ) );
			}
			if( map.containsKey( "availablebaudrates" ) )
			{
				String baudString = map.get( "availablebaudrates" );
				String[] bauds = baudString.split( "\\|" );
				int[] availableBauds = new int[bauds.length];
				for( int i = 0; i < bauds.length; i++ )
					availableBauds[i] = Integer.parseInt( bauds[i] );

				description.setSerialSupportedConnectionSpeeds( availableBauds );
			}
		}
		catch( InstrCommException e )
		{
			// Serial details are not available on this device
		}

		description.setSerialMode( description.getSerialMode() );
	}

	/**
	 * Reads the settings hash block
	 * 
	 * @throws InstrCommException
	 */
	protected void readSettings() throws InstrCommException
	{
		Map<String, String> map = null;
		try
		{
			map = readMapFromLogger( "settings", "(.*)\r\n" );
		}
		catch( InstrCommCommandException e )
		{
			return;
		}
		parseSettings( map );
	}

	public boolean readSerialStreamingEnabled() throws InstrCommException
	{
		this.readStreamSerialDetails();
		return this.description.isRS232StreamingEnabled();
	
	}

	/**
	 * Collects the buffered and pending streamed readings and stores them
	 */
	@Override
	public void readStreamingData()
	{
		List<String> streamingDataReadings = new ArrayList<String>();
		boolean moreReadingsAvailable = true;
		String responseFormat = description.getOutputFormat().getReceiveExpression();

		synchronized( this.getCommandHandler() )
		{
			synchronized( this.getCommandHandler().getStreamingBuffer() )
			{
				while( this.getCommandHandler().getStreamingBuffer().size() > 0 )
				{
					// If we are handling serial of USB streaming, then we must ignore
					// the streamed data as the local data path is dedicated to this
					// process
					if( streamer.isIgnoreStreamedData() )
					{
						this.getCommandHandler().getStreamingBuffer().clear();
						return;
					}

					String response = this.getCommandHandler().getStreamingBuffer().removeFirst();
					if( response != null )
					{
						streamingDataReadings.add( response );
					}
				}
			}

			if( !isDownloading() )
			{
				// If we are streaming we need to read the data from the port and add
				// it to the reading list
				try
				{
					while( moreReadingsAvailable )
					{
						String response = this.getCommandHandler().readReceiveBuffer( responseFormat );
						if( response != null && !response.isEmpty() )
						{
							streamingDataReadings.add( response );
						}
						else
						{
							moreReadingsAvailable = false;
						}
					}
				}
				catch( InstrCommException e )
				{
					// assume there are no more streaming events
				}
			}
		}
		storeStreamedData( streamingDataReadings );
	}

	/**
	 * Get details for RS232 streaming status
	 * 
	 * @throws InstrCommException
	 */
	protected void readStreamSerialDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger( "streamserial", "(.*)\r\n", false, true );
			description.setCapableSerialStreaming( true );
			if( map.containsKey( "permission" ) )
			{
				String permission = map.get( "permission" );
				description.setHasRS232Streaming( Permission.isEnabled( permission ) );
				description.allowSerialStreaming( true );
			}
			if( map.containsKey( "state" ) )
			{
				description.setIsRS232StreamingEnabled( com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled( map.get( "state" ) ) );
				description.enableSerialStreaming( description.isRS232StreamingEnabled() );
				description.allowSerialStreaming( true );
				description.setHasRS232Streaming( description.isSerialStreamingAllowed() );
			}
		}
		catch( InstrCommCommandException e )
		{
			if( e.getExceptionCode() == 9 )
			{
				description.setCapableSerialStreaming( true );
			}
		}
	}

	/**
	 * Get details for USB streaming status
	 * 
	 * @throws InstrCommException
	 */
	protected void readStreamUSBDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger( "streamusb", "(.*)\r\n", false, true );
			description.setCapableUSBStreaming( true );
			if( map.containsKey( "permission" ) )
			{
				String permission = map.get( "permission" );
				description.setHasUSBStreaming( Permission.isEnabled( permission ) );
				description.allowUSBStreaming( true );
			}
			if( map.containsKey( "state" ) )
			{
				description.setIsUSBStreamingEnabled( com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled( map.get( "state" ) ) );
				description.enableUSBStreaming( description.isUSBStreamingEnabled() );
				description.allowUSBStreaming( true );
				description.setHasUSBStreaming( description.isUSBStreamingAllowed() );
			}
		}
		catch( InstrCommCommandException e )
		{
			if( e.getExceptionCode() == 9 )
			{
				description.setCapableUSBStreaming( true );
			}
		}
	}


	/**
	 * Get SVN version number.
	 * 
	 * The response is expected to be of the form "SVN $Rev: " followed by the revision number.
	 */
	protected void readSVNVersion() throws InstrCommException
	{
		String response = null;

		try
		{
			synchronized( this.getCommandHandler() )
			{
				// The response contains a dollar sign, so the whole response is read and the
				// revision number is taken from its third token.
				response = null;
				response = this.getCommandHandler().readBadlyFormatedValueFromLogger( "#svn", "svn", "(SVN \\$Rev: .*) \\$\r\n" );
				String[] responseParts = response.split( " " );

				LOG.info( "    RESPONSE: " + response );

				description.setSVNVersion( Integer.parseInt( responseParts[2] ) );
			}
		}
		catch( Exception e )
		{
			LOG.error( e.getMessage() );
			description.setSVNVersion( Integer.MIN_VALUE );
		}

	}


	/**
	 * Build and set the system information for this logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readSystemInformation() throws InstrCommException
	{

		// Gets the current configuration details from the logger describing the
		// system
		readConfirmationDetails();
		readPromptDetails();
		readHardwareRevisionDetails();
	}

	/**
	 * Get details of the thresholding parameters of the logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readThresholdingDetails() throws InstrCommException
	{
		L2ThresholdingInformation threshold = null;
		try
		{
			Map<String, String> map = readMapFromLogger( "thresholding", "(.*)\r\n" );
			description.setCapableThresholding( true );
			description.allowThresholding( true );

			threshold = new L2ThresholdingInformation( true );
			if( map.containsKey( "state" ) )
			{
				String state = map.get( "state" );
				threshold.setIsEnabled( com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled( state ) );
			}
			if( map.containsKey( "channel" ) )
			{
				String channel = map.get( "channel" );
				threshold.setChannelIndex( Integer.parseInt( channel ) );
			}
			if( map.containsKey( "condition" ) )
			{
				String condition = map.get( "condition" );
				threshold.setThresholdingCondition( L2ThresholdingInformation.ThresholdingCondition.getCondition( condition ) );
			}
			if( map.containsKey( "value" ) )
			{
				String value = map.get( "value" );
				threshold.setValue( Double.parseDouble( value ) );
			}
			if( map.containsKey( "interval" ) )
			{
				// Threshold checking interval is in ms
				String interval = map.get( "interval" );
				L2ThresholdingInformation.ThresholdingCheckInterval checkInterval = L2ThresholdingInformation.ThresholdingCheckInterval.get( Integer.parseInt( interval ) );
				if( checkInterval == null )
				{
					// We have bogus or incorrect data, so we set it to the nearest value
					checkInterval = L2ThresholdingInformation.ThresholdingCheckInterval.getNearest( Integer.parseInt( interval ) );
					LOG.error( "Interval value is bogus...setting it to " + checkInterval.getTime() );
				}
				threshold.setInterval( checkInterval.getTime() );
			}
		}
		catch( InstrCommCommandException e )
		{
			// No detail information for thresholding, so just read the permission
			threshold = new L2ThresholdingInformation( false );
			this.readThresholdingPermission();
		}

		description.setThresholdingInformation( threshold );
	}

	/**
	 * Read the users permission for thresholding
	 * 
	 * @throws InstrCommException
	 */
	protected void readThresholdingPermission() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission( "thresholding", "(.*)\r\n" );
			description.setCapableThresholding( true );
			description.allowThresholding( permission );
		}
		catch( InstrCommCommandException e )
		{
			// No permission for thresholding
		}
	}

	/**
	 * Get details on tide mode of the logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readTideDetails() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission( "tide", "(.*)\r\n" );
			description.setCapableTide( true );
			description.allowTide( permission );
			description.setHasTides( permission );
		}

		catch( InstrCommCommandException e )
		{
			if( e.getExceptionCode() == 9 )
			{
				description.setCapableTide( true );
				description.setCapableFastTide( true );
			}
			return;
		}

		readFastTideDetails();
	}

	/**
	 * Get details on the twist activation of the logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readTwistActivationDetails() throws InstrCommException
	{
		L2TwistActivationInformation twistActivationInformation = null;
		try
		{
			Map<String, String> map = readMapFromLogger( "twistactivation", "(.*)\r\n" );
			description.setCapableTwistActivation( true );
			description.allowTwistActivation( true );

			twistActivationInformation = new L2TwistActivationInformation( true );
			if( map.containsKey( "state" ) )
			{
				twistActivationInformation.setIsEnabled( com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled( map.get( "state" ) ) );
			}

			description.setTwistActivationInformation( twistActivationInformation );
		}
		catch( InstrCommCommandException e )
		{
			// No detail information for twist, so just read the permission
			readTwistActivationPermission();
		}
	}

	/**
	 * Read the users permission for twist activation
	 * 
	 * @throws InstrCommException
	 */
	protected void readTwistActivationPermission() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission( "twistactivation", "(.*)\r\n" );
			description.setCapableTwistActivation( true );
			description.allowTwistActivation( permission );
		}
		catch( InstrCommCommandException e )
		{
			// No permission for twist activation
		}
	}

	protected String readValueFromLogger( String command ) throws InstrCommException
	{
		synchronized( this.getCommandHandler() )
		{
			String response = this.getCommandHandler().readValueFromLogger( command, "(.*)\r\n" );
			return this.getCommandHandler().parseValueFromResponse( command, response );
		}
	}

	protected String readValueFromLogger( String command, boolean requiresPermit, boolean requiresLockOff ) throws InstrCommException
	{
		synchronized( this.getCommandHandler() )
		{
			if( requiresLockOff )
			{
				if( !lockOff() )
				{
					return "";
				}
			}

			if( requiresPermit )
			{
				if( !permit( command ) )
				{
					return "";
				}
			}

			String response = this.getCommandHandler().readValueFromLogger( command, "(.*)\r\n" );
			return this.getCommandHandler().parseValueFromResponse( command, response );
		}
	}

	/**
	 * Get details on wave mode of the logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readWaveDetails() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission( "wave", "(.*)\r\n" );
			description.setCapableWave( true );
			description.allowWave( permission );
			description.setHasWaves( permission );
		}
		catch( InstrCommCommandException e )
		{
			if( e.getExceptionCode() == 9 )
			{
				description.setCapableWave( true );
				description.setCapableFastWave( true );
			}
			return;
		}

		readFastWaveDetails();
	}



	/**
	 * Reboot the device
	 * 
	 * @throws InstrCommException
	 */
	@Override
	public void reboot() throws InstrCommException
	{
		writeCommandToLogger( "#reboot", true, true );
		throwAwayKey();
	}

	private boolean removeChannel( int oldModuleAddr ) throws InstrCommException
	{
		int tol = this.getCommandHandler().getGeneralTimeout();

		// Allow extra time for the delete to respond
		this.getCommandHandler().setGeneralTimeout( tol + 500 );
		if( !this.writeKeyToLogger( "deletechannel", "module", Integer.toString( oldModuleAddr ), expectResponseFromSetCommands, false, true ) )
		{
			this.getCommandHandler().setGeneralTimeout( tol );
			this.readChannelInformation();
			return false;
		}
		this.getCommandHandler().setGeneralTimeout( tol );
		return true;
	}

	protected boolean removeUnecessaryChannels( int[] currentChannelAddresses, int[] newChannelAddresses ) throws InstrCommException
	{
		// Do not remove anything if nothing to remove...
		if( Arrays.equals( currentChannelAddresses, newChannelAddresses ) )
			return true;

		// lets cycle through the current config...if new addreses do not match, then delete
		for( int oldModuleAddr : currentChannelAddresses )
		{
			if( !(IntStream.of( newChannelAddresses ).anyMatch( oldModuleAddr2 -> oldModuleAddr2 == oldModuleAddr )) )
			{
				if( !removeChannel( oldModuleAddr ) )
					return false;
			}
		}
		return true;
	}


	/**
	 * Resets the battery counter of the logger to the full capacity of its battery
	 * 
	 * @return true/false
	 * @throws InstrCommException
	 */
	@Override
	public boolean resetBatteryCounter() throws InstrCommException
	{

		if( !description.hasRemainingBatteryCapacityCapability() )
		{
			return false;
		}
		if( description.getPowerCapacity().equals( L2Power.Capacity.cap24WH ) )
		{
			description.setRemainingBatteryCapacity( 112320000L );
		}
		else
		{
			description.setRemainingBatteryCapacity( 224640000L );
		}

		return setRemainingBatteryCapacity( description );
	}


	protected void resetChannelLabels() throws InstrCommException
	{
	}

    public void resetCommandHandler() {
        this.commandhandler = null;
    }

    protected void resetLock() {
        this.instrumentLock.resetLock();
    }
    
    protected void resetLockMonitor() {
        instrumentLock.resetMonitor(description.getSerialID(), new InstrumentLock.LockMonitorCallback() {
            @Override
            public boolean isUpgradingFirmware() {
                return PhysicalL2.this.isUpgradingFEFirmware;
            }

            @Override
            public boolean isFsmPaused() {
                return PhysicalL2.this.isFsmPaused();
            }

            @Override
            public void lock() throws Exception {
                PhysicalL2.this.lock();               
            }
        });
    }

    protected boolean setAltitude(L2Description uiDescription) throws InstrCommException {
        if (uiDescription.hasInstrumentAltitude() && uiDescription.getSamplingMode().equals(SamplingMode.WAVE)) {
            if (!writeValueToLogger("altitude", decimalFormatter.format(uiDescription.getInstrumentAltitude(), 2), expectResponseFromSetCommands, false, false)) {
                return false;
            }
            description.setInstrumentAltitude(uiDescription.getInstrumentAltitude());
        }
        return true;
    }

    public void resumeFsm() {
        getServer().resumeFsm();
    }

    @Override
    public synchronized Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
        return parseIncomingData(fetchSampleFromLogger(), true);
    }

    protected boolean setAveragePermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableAveraging()) {
            return true;
        }

        boolean success = true;
        if (description.isAveragingAllowed() != permissions.isAveragingAllowed()) {
            success &= setPermission(permissions.isAveragingAllowed(), "average");
        }

        if (description.isFastAverageAllowed() != permissions.isFastAverageAllowed()) {
            success &= setPermission(permissions.isFastAverageAllowed(), "fastaverage");
        }
        return success;
    }

    protected boolean setAveragingPermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableAveraging()) {
            return true;
        }
        return setPermission(permissions.isAveragingAllowed(), "averaging");
    }

    protected boolean setAveragingDetails(L2Description uiDescription) throws InstrCommException {
        if (uiDescription.hasAveraging()) {
            long interval = uiDescription.getLoggingSamplingPeriod();
            long count = uiDescription.getBurstingCount();

            Map<String, String> map = new HashMap<>();
            map.put("state", State.getState(uiDescription.getSamplingMode().equals(SamplingMode.AVERAGE) || uiDescription.getSamplingMode().equals(SamplingMode.TIDE)));
            if (uiDescription.getSamplingMode().equals(SamplingMode.AVERAGE) || uiDescription.getSamplingMode().equals(SamplingMode.TIDE)) {
                map.put("count", Long.toString(count));
                map.put("interval", Long.toString(interval));
            }
            if (!writeMapToLogger("averaging", map)) {
                return false;
            }
            description.setBurstingCount(uiDescription.getBurstingCount());
            description.setBurstingInterval(uiDescription.getBurstingInterval());
        }
        return true;
    }

    protected boolean setBurstingPermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableBursting()) {
            return true;
        }
        return setPermission(permissions.isBurstingAllowed(), "bursting");
    }

    protected boolean setBurstPermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableBursting()) {
            return true;
        }

        boolean success = true;
        if (permissions.isBurstingAllowed() != description.isBurstingAllowed()) {
            success &= setPermission(permissions.isBurstingAllowed(), "burst");
        }

        if (permissions.isFastBurstAllowed() != description.isFastBurstAllowed()) {
            success &= setPermission(permissions.isFastBurstAllowed(), "fastburst");
        }
        return success;
    }

    protected boolean setBurstingDetails(L2Description uiDescription) throws InstrCommException {
        if (uiDescription.hasBursting()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("state", State.getState(uiDescription.getSamplingMode().equals(SamplingMode.BURST) || uiDescription.getSamplingMode().equals(SamplingMode.WAVE)));
            if (uiDescription.getSamplingMode().equals(SamplingMode.BURST) || uiDescription.getSamplingMode().equals(SamplingMode.WAVE)) {
                map.put("count", String.valueOf(uiDescription.getBurstingCount()));
                map.put("interval", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
            }
            if (!writeMapToLogger("bursting", map)) {
                return false;
            }
            description.setBurstingCount(uiDescription.getBurstingCount());
            description.setBurstingInterval(uiDescription.getBurstingInterval());

            if (uiDescription.hasInstrumentAltitude()) {
                if (!writeValueToLogger("altitude", decimalFormatter.format(uiDescription.getInstrumentAltitude(), 2), expectResponseFromSetCommands)) {
                    return false;
                }
                description.setInstrumentAltitude(uiDescription.getInstrumentAltitude());
            }
        }
        return true;
    }
    
    public boolean setBaudRate(int connectionSpeed) throws RBRIllegalArgumentException, InstrCommException {
        
        // if link over wifi, baudrate should be set on the protocol level
        if (Link.getLink(description.getLink()).equals(Link.SERIAL)) {       
            if(getTransportBaud()==connectionSpeed) {
                LOG.info("Baud rate already set to " + connectionSpeed);
                return true;
            }

            //sending command to logger to set baudrate
            writeValueToLogger("baudrate", Integer.toString(connectionSpeed), false);

            //give logger a chance to respond to new baudrate
            try {
                Thread.sleep(BaudUtility.getResponseTimeMultiplier(((RS232Transport)getTransport()).getBaud())*getCommandHandler().getGeneralTimeout());
            } catch (InterruptedException e1) {
                LOG.error(e1.getMessage());
            }

            //set new baudrate on RS232 transport
            try {
                ((RS232Transport)getTransport()).setBaud(connectionSpeed);
            } catch (IOException e) {
                LOG.error("Cannot set Serial Port Baud Rate to: " + Integer.toString(connectionSpeed));
            }

            getCommandHandler().purgeRX();

            if (Integer.parseInt(readValueFromLogger("baudrate"))==connectionSpeed) {
                LOG.info("baudrate was set correctly");
                description.setSerialConnectionSpeed(connectionSpeed);
                getCommandHandler().purgeRX();
            } else {
                LOG.warn("baudrate was not set correctly");
                getCommandHandler().purgeRX();
            }
        
        } else {
            if (!writeValueToLogger("baudrate", Integer.toString(connectionSpeed), expectResponseFromSetCommands)) {
                return false;
            }
            description.setSerialConnectionSpeed(connectionSpeed);
        }
        
        return true;
    }

    protected void checkCorrectionChannelSettings(IL2Calibration calibration) throws InstrCommException {
        if (RuntimeOptions.isCustomer() || !calibration.isCorrectionChannelsRequired() || description.getChannels().length == 1) {
            return;
        }

        //correction channels are already assigned
        for (int correctionChannelIndex : calibration.getCorrectionChannelIndices()) {
            if (correctionChannelIndex > 0) {
                return;
            }
        }

        boolean hasPressureChannel = description.getChannelsAsList().stream().anyMatch(c -> c.isPressureChannel());
        boolean hasTemperatureChannel = description.getChannelsAsList().stream().anyMatch(c -> c.isTemperatureChannel());
        boolean requiresTemperatureChannelCorrection = calibration.getTemperatureOrder() >= 0;
        boolean requiresPressureChannelCorrection = calibration.getPressureOrder() >= 0;

        //the channel needed for the correction is not present, nothing can be assigned
        if ((requiresTemperatureChannelCorrection && !hasTemperatureChannel) || (requiresPressureChannelCorrection && !hasPressureChannel)) {
            return;
        }

        String message = "Correction channel assignements are missing for channel " + calibration.getChannelIndex();
        LOG.error(message);
        throw new InstrCommConfigurationException(null, 0, message);
    }

    public boolean setCalibrationCoefficients(IL2Calibration calibration) throws InstrCommException {
        LOG.info("setCalibrations: ");
        try {
            checkCorrectionChannelSettings(calibration);

            if (calibration.getCoreCoefficients() != null && calibration.getCoreCoefficients().length != 0) {
                if (!writeCoefficients(calibration.getCoreCoefficients(), calibration.getCalibrationTime(), "c", calibration.getChannelIndex())) {
                    readCalibrationInformation();
                    return false;
                }
            }

            if (calibration.getCorrectionCoefficients() != null && calibration.getCorrectionCoefficients().length != 0) {
                if (!writeCoefficients(calibration.getCorrectionCoefficients(), calibration.getCalibrationTime(), "x", calibration.getChannelIndex())) {
                    readCalibrationInformation();
                    return false;
                }
            }

            if (calibration.getCorrectionChannelIndices() != null && calibration.getCorrectionChannelIndices().length != 0) {
                if (!writeCoefficients(calibration.getCorrectionChannelIndices(), calibration.getCalibrationTime(), "n", calibration.getChannelIndex())) {
                    readCalibrationInformation();
                    return false;
                }
            }

            description.getChannels()[calibration.getChannelIndex() - 1].setCalibration(calibration);
            calibration.setIsCalibrated(true);
            eventManager.post(new LoggerCalibrationChangedEvent(this, description.getSerialID()));
            return true;
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            readCalibrationInformation();
            throw e;
        }
    }

    @Override
    public boolean setCalibrationCoefficients(IL2Calibration[] calibrations) throws InstrCommException {
        for (IL2Calibration calibration : calibrations) {
            if (!setCalibrationCoefficients(calibration)) {
                return false;
            }
        }
        return true;
    }

    protected void setChannelStatus(L2RuskinChannel channel) throws InstrCommException {
        if (!hasChanelStatusCommand) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        L2RuskinChannel hardwareChannel = description.getChannel(channel.getIndex());

        if (channel.isStatusConcealed() ^ hardwareChannel.isStatusConcealed()) {
            map.put("status", channel.getFactoryLoggerStatusString());
            if (!writeMapToLogger("channel", channel.getIndex(), map, false, true)) {
                readChannelInformation();
                return;
            }
        }

        map.clear();

        if (channel.isStatusVisible() && (channel.isStatusEnabled() ^ hardwareChannel.isStatusEnabled())) {
            map.put("status", channel.getUserLoggerStatusString());
            if (!writeMapToLogger("channel", channel.getIndex(), map, false, true)) {
                readChannelInformation();
            }
        }

        hardwareChannel.setStatusBits(channel.getStatusBits());
    }

    protected String getLatencyKey() {
        return "latency";
    }

    protected boolean setChannelDetails(L2Description uiDescription) throws InstrCommException {
        uiDescription.updateChannelStatusDetails();

        Map<String, String> map = new HashMap<>();
        for (L2RuskinChannel channel : uiDescription.getChannels()) {
            L2RuskinChannel hardwareChannel = description.getChannel(channel.getIndex());
            setChannelStatus(channel);

            map.clear();
            //derived channels are only configured when the output format is calibrated
            final boolean channelIsDerivedAndRBRFetchModeIsOff = channel.isDerived() && !uiDescription.getOutputFormat().isCalibrated();
            if (channelIsDerivedAndRBRFetchModeIsOff) {
                continue;
            }

            if (channel.isCapableRanging()){
                L2RangingInformation.RangingMode r = channel.getRangingMode();
                Float g = channel.getRangingGain();                
                
                map.put("gain", channel.isRangingAutomatic() ? r.getName().toLowerCase(Locale.ROOT) : g.toString());

                hardwareChannel.setRangingMode(r);
                hardwareChannel.setRangingGain(g);

                if (!(map.isEmpty() || writeMapToLogger("channel", channel.getIndex(), map, false, true))) {
                    readChannelInformation();
                    return false;
                }
            }

            map.clear();

            if (description.getChannels()[channel.getIndex()-1].getLatency() != channel.getLatency()) {
                map.put(getLatencyKey(), Integer.toString(channel.getLatency()));
                hardwareChannel.setLatency(channel.getLatency());
            }

            if (!(map.isEmpty() || writeMapToLogger("channel", channel.getIndex(), map, false, true))) {
                readChannelInformation();
                return false;
            }

            //if channel is a parossensor, we can adjust the integration time
            if (channel.getSensor() instanceof L2BPRParosSensor) {
                L2BPRParosSensor bpr = (L2BPRParosSensor) channel.getSensor();
                map.clear();
                map.put("integrationtime", Integer.toString(bpr.getSettings().getIntegrationTime()));
                map.put("sensorsettling", Integer.toString(bpr.getSettings().getSensorSettlingTime()));
                hardwareChannel.setSensor(bpr);
                synchronized (getCommandHandler()) {//need to block sends, others may try to send between map construction and actual send, for example a lock thread
                    if (!(map.isEmpty() || writeMapToLogger("bpr", channel.getIndex(), map, false, true))) {
                        readChannelInformation();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected boolean setChannels(final L2Description newDescription) throws InstrCommException {
        AbstractFEModule[] modules = newDescription.getConfiguredModules();
        int[] oldAddresses = getChannelAddresses();
        int[] newAddresses = getEnabledChannelAddresses(modules);

        resetChannelLabels();

        boolean criticalChange = !Arrays.equals(oldAddresses, newAddresses);
        if (criticalChange) {

            if (!removeUnecessaryChannels(oldAddresses, newAddresses)) {
                return false;
            }

            if (!addMissingChannels(oldAddresses, newAddresses)) {
                return false;
            }

            if (!orderChannels(newAddresses)) {
                return false;
            }
        }

        updateMutliSerialConfiguration(modules);

        for (AbstractFEModule module : modules) {
            if (!writeChannelDetails(module)) {
                return false;
            }
            writeFETable(module);
        }

        readChannelInformation();

        if (description.isCapableChannelStatus() ) {
            if (!writeChannelStatus(modules)) {
                return false;
            }
        }

        IL2Calibration[] factoryCalibrationInformation = readFactoryCalibrationInformation();
        return setFactoryCalibrationInformation(factoryCalibrationInformation, newDescription.getConfiguredModules());
    }

    protected boolean setConfirmation(L2Description uiDescription) throws InstrCommException {
        if (uiDescription.hasConfirmation()) {
            if (description.isConfirmationEnabled() != uiDescription.isConfirmationEnabled()) {
                if (!writeStateToLogger("confirmation", uiDescription.isConfirmationEnabled(), expectResponseFromSetCommands)) {
                    return false;
                }
            }
        }
        expectResponseFromSetCommands = uiDescription.isConfirmationEnabled();
        return true;
    }

    protected boolean setDirectionalSamplingPermission(SamplingPermissions permissions) throws InstrCommException {
        if (permissions.isCapableDirectionalSampling() && permissions.isDirectionalSamplingAllowed() != description.isDirectionalSamplingAllowed()) {
            return setPermission(permissions.isDirectionalSamplingAllowed(), "ddsampling");
        }
        return true;
    }

    @Override
    public void setDownloadFailed(String string) {
        downloader.setDownloadFailed(string);
    }

    public boolean setExternalDetails(L2Description newDescription) throws InstrCommException {
        if (newDescription.isCapableUSBStreaming() && newDescription.isUSBStreamingAllowed() != description.isUSBStreamingAllowed()) {
            if (!setPermission(newDescription.isUSBStreamingAllowed(), "streamusb")) {
                return false;
            }
            description.setHasUSBStreaming(newDescription.isUSBStreamingAllowed());
        }

        if (newDescription.isCapableSerialStreaming() && newDescription.isSerialStreamingAllowed() != description.isSerialStreamingAllowed()) {
            if (!setPermission(newDescription.isSerialStreamingAllowed(), "streamserial")) {
                return false;
            }
            description.setHasRS232Streaming(newDescription.isSerialStreamingAllowed());
        }
        return true;
    }

    protected IL2Calibration getDefaultCalibrationForModule(int channelIndex, AbstractFEModule... modules) {
        for (AbstractFEModule module : modules) {
            if (module.getChannel().getIndex() == channelIndex) {
                return getDefaultCalibration(module);
            }
        }
        return null;
    }

    protected IL2Calibration getDefaultCalibration(AbstractFEModule module) {
        if (module.getChannel().getCalibration() == null) {
            module.getChannel().updateDefaultCalibration(module.getTypeString(), module.getHardwareVersion());
        }
        return module.getChannel().getCalibration();
    }

    public boolean setFactoryCalibrationInformation(IL2Calibration[] calibrationInformation, AbstractFEModule[] modules) throws InstrCommException {
        for (IL2Calibration calibration : calibrationInformation) {
            if (calibration.isDefault()) {
                IL2Calibration defaultCalibrationForModule = getDefaultCalibrationForModule(calibration.getChannelIndex(), modules);

                if (defaultCalibrationForModule != null) {
                    calibration.setCalibrationTime(defaultCalibrationForModule.getCalibrationTime());
                    calibration.setCoreCoefficients(defaultCalibrationForModule.getCoreCoefficients());
                    calibration.setCorrectionCoefficients(defaultCalibrationForModule.getCorrectionCoefficients());
                }
            }

            if (calibration.getCorrectionChannelIndices() != null) {
                configureCorrectionChannels(calibration, modules);
            }
        }
        return setCalibrationCoefficients(calibrationInformation);
    }

    public boolean setFastContinuousPermission(SamplingPermissions permissions) throws InstrCommException {
        if (permissions.isCapableFastContinuous() && permissions.isFastContinuousAllowed() != description.isFastContinuousAllowed()) {
            return setPermission(permissions.isFastContinuousAllowed(), "fastcontinuous");
        }
        return true;
    }

    public boolean setFastSamplingPermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableFastContinuous()) {
            return true;
        }
        if (setPermission(permissions.isFastContinuousAllowed(), "fastsampling")) {
            readFastSamplingDetails();
            return true;
        }
        return false;
    }

	public boolean setFEBaud(L2Description newDescription) throws InstrCommException {
		if (newDescription.hasFEBaud() && newDescription.getFEBaud() != description.getFEBaud()) {
			return setFEBaud(newDescription.getFEBaud());
		}
		return true;
	}

	public boolean setFEBaud(int feBaud) throws InstrCommException {
		return writeValueToLogger("febaud", Integer.toString(feBaud),
									 expectResponseFromSetCommands, false, true);
	}

	protected void setFirmwareType(Map<String, String> map) {
		if (map.containsKey("fwtype")) {
			description.setFirmwareType(
					FirmwareType.getFirmwareType(Integer.parseInt(map.get("fwtype"))));
		} else {
			description.setFirmwareType(FirmwareType.L2);
		}
	}

	protected boolean setGatingConditions(L2Description uiDescription) throws InstrCommException {
		if (setThresholding(uiDescription) && setTwistActivation(uiDescription)) {
			return true;
		}
		return false;
	}

	protected boolean setIDParameters(L2Description newDescription) throws InstrCommException {
		String serialID = String.format("%06d", Integer.parseInt(newDescription.getSerialID()));
		if (setSerialId(serialID)) {
			if (setModel(newDescription.getModel().getName())) {
				description.setModel(newDescription.getModel());
				getTransport().setStatus(TransportEnum.CONNECTED, getInstrumentName());
				return true;
			}
		}
		return false;
	}

	@Override
	public void setLoggingEnabled(boolean enabled) throws InstrCommException {
		if (enabled) {
			InstrumentState instrumentState = getInstrumentState();
			if (instrumentState.isEnabled()) {
				if (instrumentState.isErasing()) {
					throw new InstrCommBusyException("Erasing memory");
				}
			} else {
				clearStreamingBuffer();
				switch (description.getFirmwareType()) {
				case L2:
					if (FirmwareVersion.of("10.67").isOlderThan(getFirmwareVersion())) {
						setLoggingMethod2();
					} else {
						setLoggingMethod1();
					}
					break;
				case L2_REV_C_EASY:
					setLoggingMethod2();
				}
			}
		} else {
			stopInstrument();
		}
	}

	protected boolean setLoggingEndTime(long endTime) throws InstrCommException {
		if (description.getLoggingEndTime() == endTime) {
			return true;
		}

		long convertedDeploymentEndTime = epochToLogger(endTime);
		if (!writeValueToLogger("endtime", TimeUtils.formatInstantForLogger2(
				convertedDeploymentEndTime), expectResponseFromSetCommands, false, true)) {
			return false;
		}
		description.setDeploymentEndTime(endTime);
		return true;
	}

	private void setLoggingMethod1() {
		lifecycle.setErasingMemory(true);
		new Thread("EraseMemory") {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e1) {
					LOG.error(e1.getMessage());
				}
				try {
					eraseLegacyMemory();
					synchronized (getCommandHandler()) {
						if (startNow) {
							setLoggingStartTime(getServer().getFSM().getTime() + 5000L);
						}
						String response = getCommandHandler()
								.readValueFromLogger("enable", "(.*)\r\n");
						String enableString = response
								.substring(response.indexOf("enable"));
						String enabledState = getCommandHandler().parseValueFromResponse(
								"enable", enableString);
						if (L2State.getState(enabledState).isEnabled()) {
							LOG.info("Logger is now : " + L2State.getState(response).toString());
						}
					}
				} catch (InstrCommException e) {
					lifecycle.setErasingMemory(false);
					LOG.error(e.getMessage());
				}
				lifecycle.setErasingMemory(false);
			}
		}.start();
	}

	private void setLoggingMethod2() throws InstrCommException {
		lifecycle.setErasingMemory(true);
		int attempts = 0;
		// a memory error is answered by erasing the memory and trying again
		while (attempts < 3) {
			synchronized (getCommandHandler()) {
				try {
					if (startNow) {
						setLoggingStartTime(getServer().getFSM().getTime() + 5000L);
					}

					String enableResponse;
					if (description.getSupportedDataFormats().length > 1) {
						enableResponse = getCommandHandler().sendEnableAndErase("(.*)\r\n",
								description.getDataFormat());
					} else {
						enableResponse = getCommandHandler().sendEnableAndErase("(.*)\r\n");
					}
					getCommandHandler().parseValueFromResponse("enable",
							enableResponse.substring(enableResponse.indexOf("enable")));
				} catch (InstrCommMemoryException e) {
					eraseMemory();
					attempts++;
					continue;
				} catch (InstrCommException e) {
					LOG.error(e.getMessage());
					lifecycle.setErasingMemory(false);
					throw new InstrCommException("Failed to enable logger: " + e.getMessage());
				}
			}
			break;
		}
		lifecycle.setErasingMemory(false);
		if (attempts == 3) {
			throw new InstrCommException("Failed to enable logger after " + attempts + " attempts");
		}
	}

	protected boolean setLoggingSamplingPeriod(L2Description uiDescription)
			throws InstrCommException, RBRIllegalArgumentException {
		long samplingPeriod = uiDescription.getSamplingMode().equals(SamplingMode.CONTINUOUS) ?
				uiDescription.getLoggingSamplingPeriod() : uiDescription.getBurstingInterval();
		LOG.info("Set Sample period Time: " + samplingPeriod);
		if (!writeValueToLogger("period", Long.toString(samplingPeriod),
				expectResponseFromSetCommands)) {
			return false;
		}
		description.setLoggingSamplingPeriod(samplingPeriod);
		return true;
	}

	protected boolean setLoggingStartTime(long deploymentStartTime) throws InstrCommException {
		if (description.getLoggingStartTime() == deploymentStartTime) {
			return true;
		}

		long convertedDeploymentStartTime;
		convertedDeploymentStartTime = epochToLogger(deploymentStartTime);
		if (!writeValueToLogger("starttime",
				TimeUtils.formatInstantForLogger2(convertedDeploymentStartTime),
				expectResponseFromSetCommands, false, true)) {
			return false;
		}
		description.setDeploymentStartTime(deploymentStartTime);
		return true;
	}

	protected void setMaximumBaud() {
		try {
			((RS232Transport) getTransport()).setBaud(115200);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public boolean setMemorySize(L2Description newDescription) throws InstrCommException {
		if (newDescription.isCapableMemoryPhysicalSize()
				&& newDescription.getMemoryPhysicalSize() != description.getMemoryPhysicalSize()) {
			return writeKeyToLogger("meminfo", "memoryusersize",
					Long.toString(newDescription.getMemoryPhysicalSize()),
					expectResponseFromSetCommands, false, true);
		}
		return true;
	}

	protected boolean setModel(String model) throws InstrCommException {
		return writeKeyToLogger("id", "model", model, expectResponseFromSetCommands, false, true);
	}

	protected boolean setNewMemoryFormat(L2DataFormat memFormat) throws InstrCommException {
		if (!description.hasNewDataFormat() || description.getSupportedDataFormats().length < 2) {
			return true;
		}

		Map<String, String> values = new HashMap<>();
		values.put("newtype", memFormat.name());
		if (values.isEmpty()) {
			return true;
		}
		if (!writeMapToLogger("memformat", values, expectResponseFromSetCommands, false, true)) {
			return false;
		}
		description.setDataFormat(memFormat);
		description.setNewDataFormat(memFormat);
		return true;
	}

	protected void setOffsetFromUTC() throws InstrCommException {
		if (!description.getParameters().hasOffsetFromUTC()) {
			return;
		}
		Map<String, String> values = new HashMap<>();
		values.put("offsetfromutc", description.getParameters().getOffsetFromUTC().toString());
		if (values.isEmpty()) {
			return;
		}
		writeMapToLogger("settings", values, expectResponseFromSetCommands, true, false);
	}

	protected boolean setOutputFormat(L2Description uiDescription) throws InstrCommException {
		if (description.hasOutputFormat() && !description.getOutputFormat().
				equals(uiDescription.getOutputFormat())) {
			return setOutputFormat(uiDescription.getOutputFormat());
		}
		return true;
	}

	@Override
	public boolean setOutputFormat(L2OutputFormat format) throws InstrCommException {
		if (!description.hasOutputFormat()) {
			return true;
		}
		if (!writeKeyToLogger("outputformat", "type", format.toString().toLowerCase(Locale.ROOT),
				expectResponseFromSetCommands, false, false)) {
			return false;
		}
		description.setOutputFormat(format);
		return true;
	}

	@Override
	public boolean setPartNumber(String partNumber) {
		try {
			return writePartNumber(partNumber);
		} catch (InstrCommException e) {
			LOG.error("Unable to set part number: " + e.getMessage());
		}
		return false;
	}

	protected boolean setPermission(boolean enable, String permission)
			throws InstrCommException {
		if (writePermission(permission, enable, expectResponseFromSetCommands)) {
			if (!expectResponseFromSetCommands) {
				LOG.warn("No verification that " + permission + " PERMISSION was set correctly");
			}
			return true;
		}
		LOG.warn(permission + " PERMISSION was not set correctly");
		return false;
	}

	protected boolean setPowerCapacity(L2Description newDescription) throws InstrCommException {
		if (hasPowerCapacityCommand && !newDescription.getPowerCapacity().
				equals(description.getPowerCapacity())) {
			return writeKeyToLogger("powerstatus", "capacity",
					decimalFormatter.format(newDescription.getPowerCapacity().getDeratedCapacity(),
							3), expectResponseFromSetCommands, false, true);
		}
		return true;
	}

	protected boolean setPowerSupplyDetails(L2Description newDescription)
			throws InstrCommException {
		if (!newDescription.hasPowerSupply()) {
			return true;
		}
		if (!newDescription.getPowerSupply().equals(description.getPowerSupply())) {
			return writeKeyToLogger("powerstatus", "powersupply", newDescription.getPowerSupply(),
					expectResponseFromSetCommands, false, true);
		}
		return true;
	}

	protected boolean setPrompt(L2Description uiDescription) throws InstrCommException {
		if (uiDescription.hasPrompt()
				&& description.isPromptEnabled() != uiDescription.isPromptEnabled()) {
			if (!writeStateToLogger("prompt", uiDescription.isPromptEnabled(),
					expectResponseFromSetCommands)) {
				return false;
			}
			prompt = uiDescription.isPromptEnabled();
			description.setPromptEnabled(uiDescription.isPromptEnabled());
		}
		return true;
	}

	protected boolean setRegimes(L2Description uiDescription) throws InstrCommException {
		RegimesSamplingSchedule regimes = uiDescription.getRegimesSamplingSchedule();
		RegimesSamplingSchedule oldRegimes = description.getRegimesSamplingSchedule();
		Map<String, String> map;

		if (!regimes.supportsRegimes()) {
			return true;
		}

		map = new HashMap<>();
		if (regimes.isEnabled()) {
			if (!Objects.equals(oldRegimes.getCount(), regimes.getCount())) {
				map.put("count", Integer.toString(regimes.getCount()));
			}

			if (regimes.getCount() > 1) {
				if (regimes.getRegimeWithId(1).getBoundary().intValue() <
						regimes.getRegimeWithId(2).getBoundary().intValue()) {
					if (!oldRegimes.getRegimesDirection().equals(Direction.DESCENDING)) {
						map.put("direction", Direction.DESCENDING.getName()
								.toLowerCase(Locale.ROOT));
					}
				} else if (!oldRegimes.getRegimesDirection().equals(Direction.ASCENDING)) {
					map.put("direction", Direction.ASCENDING.getName()
							.toLowerCase(Locale.ROOT));
				}
			}
		}

		if (!map.isEmpty() && !writeMapToLogger("regimes", map)) {
			return false;
		}

		map.clear();
		if (!oldRegimes.getRegimesChannel().equals(regimes.getRegimesChannel())) {
			map.put("reference", regimes.getRegimesChannel().getLoggerText()
					.toLowerCase(Locale.ROOT));
		}
		if (!map.isEmpty()) {
			if (!writeMapToLogger("regimes", map)) {
				return false;
			}
		}

		for (int i = 0; i < regimes.getCount(); i++) {
			RegimeConfiguration regime = regimes.getRegimeWithId(i + 1);
			RegimeConfiguration oldRegime = oldRegimes.getRegimeWithId(i + 1);
			map.clear();
			if (!Objects.equals(oldRegime.getSamplingPeriod(), regime.getSamplingPeriod())) {
				map.put("samplingperiod", Long.toString(regime.getSamplingPeriod()));
			}
			if (!Objects.equals(oldRegime.getBinSize(), regime.getBinSize())) {
				map.put("binsize", Double.toString(regime.getBinSize()));
			}
			if (!Objects.equals(oldRegime.getBoundary(), regime.getBoundary())) {
				map.put("boundary", Double.toString(regime.getBoundary().intValue()));
			}
			if (!map.isEmpty() && !writeMapToLogger("regime", i + 1, map)) {
				return false;
			}
		}

		description.setRegimesSamplingSchedule(regimes);
		if (!expectResponseFromSetCommands) {
			LOG.warn("No verification that regimes was set correctly yet");
		}
		return true;
	}

	protected boolean setRegimesPermission(SamplingPermissions samplingPermissions)
			throws InstrCommException {
		if (samplingPermissions.isCapableRegimes() && samplingPermissions.isRegimesAllowed() !=
				description.isRegimesAllowed()) {
			return setPermission(samplingPermissions.isRegimesAllowed(), "regimes");
		}
		return true;
	}

	protected boolean setRemainingBatteryCapacity(L2Description uiDescription)
			throws InstrCommException {
		if (!uiDescription.hasRemainingBatteryCapacityCapability()) {
			return true;
		}

		long remainingCapacity = uiDescription.getRemainingBatteryCapacity();
		if (remainingCapacity < 0) {
			remainingCapacity = 0;
		}
		remainingCapacity *= 1000;
		String packedCapacity = Long.toHexString(remainingCapacity).toUpperCase(Locale.ROOT);

		if (!writeKeyToLogger("powerstatus", "remaining", packedCapacity,
				expectResponseFromSetCommands, false, true)) {
			return false;
		}
		description.setRemainingBatteryCapacity(remainingCapacity);
		return true;
	}

	protected boolean setRS232StreamingEnabled(L2Description uiDescription)
			throws InstrCommException {
		if (uiDescription.hasRS232Streaming()
				&& description.isRS232StreamingEnabled() != uiDescription.isRS232StreamingEnabled()) {
			if (!writeStateToLogger("streamserial", uiDescription.isRS232StreamingEnabled(),
					expectResponseFromSetCommands)) {
				return false;
			}
			description.setIsRS232StreamingEnabled(uiDescription.isRS232StreamingEnabled());
		}
		return true;
	}

	protected boolean setSampling(L2Description uiDescription) throws InstrCommException {
		if (FirmwareVersion.of("10.22").isOlderThan(uiDescription.getFirmwareVersion())
				|| !uiDescription.getFirmwareType().equals(FirmwareType.L2)) {
			Map<String, String> map = new HashMap<>();
			if (!description.getSamplingMode().equals(uiDescription.getSamplingMode())) {
				map.put("mode", uiDescription.getSamplingMode().toString().toLowerCase(Locale.ROOT));
			}
			if (description.getLoggingSamplingPeriod() != uiDescription.
					getLoggingSamplingPeriod()) {
				map.put("period", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
			}
			if (!uiDescription.getSamplingMode().equals(SamplingMode.CONTINUOUS)) {
				if (description.getBurstingCount() != uiDescription.getBurstingCount()) {
					map.put("burstlength", String.valueOf(uiDescription.getBurstingCount()));
				}
				if (description.getBurstingInterval() != uiDescription.getBurstingInterval()) {
					map.put("burstinterval",
							String.valueOf(uiDescription.getBurstingInterval()));
				}
			}
			if (map.isEmpty()) {
				return true;
			}
			if (!writeMapToLogger("sampling", map)) {
				return false;
			}
			description.setLoggingSamplingPeriod(uiDescription.getLoggingSamplingPeriod());
			description.setSamplingMode(uiDescription.getSamplingMode());
			description.setBurstingCount(uiDescription.getBurstingCount());
			description.setBurstingInterval(uiDescription.getBurstingInterval());
			return true;
		}

		try {
			if (!setLoggingSamplingPeriod(uiDescription)
					|| !setAveragingDetails(uiDescription)
					|| !setBurstingDetails(uiDescription)) {
				return false;
			}
		} catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			return false;
		}
		return true;
	}

	public boolean setSerialConnectionSpeed(L2Description newDescription)
			throws RBRIllegalArgumentException, InstrCommException {
		if (newDescription.getSerialConnectionSpeed() == description.getSerialConnectionSpeed()) {
			return true;
		}
		return setSerialConnectionSpeed(newDescription.getSerialConnectionSpeed());
	}

	@Override
	public boolean setSerialConnectionSpeed(int baudrate)
			throws RBRIllegalArgumentException, InstrCommException {
		if (!description.hasSerial()) {
			return false;
		}

		Map<String, String> map = new HashMap<>();
		map.put("baudrate", Integer.toString(baudrate));

		if (Link.getLink(description.getLink()).equals(Link.SERIAL)) {
			if (getTransportBaud() == baudrate) {
				return true;
			}
			if (!writeSerialConnectionSpeed(map)) {
				return false;
			}
			changeBaud(baudrate);
		} else {
			if (!writeMapToLogger("serial", map, expectResponseFromSetCommands)) {
				return false;
			}
			description.setSerialConnectionSpeed(baudrate);
		}
		return true;
	}

    protected boolean setSerialDetails(L2Description uiDescription)
            throws RBRIllegalArgumentException, InstrCommException {

        if (!uiDescription.hasSerial()) {
            return true;
        }
        if (uiDescription.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.508"))
                && uiDescription.getFirmwareType().equals(FirmwareType.L2)) {
            return setBaudRate(uiDescription.getSerialConnectionSpeed());
        }

        Map<String, String> map = new HashMap<String, String>();
        if (uiDescription.getSerialConnectionSpeed() != description.getSerialConnectionSpeed()) {
            map.put("baudrate", String.valueOf(uiDescription.getSerialConnectionSpeed()));
        }
        if (uiDescription.hasSerialMode() && !uiDescription.getSerialMode().equals(description.getSerialMode())) {
            map.put("mode", uiDescription.getSerialMode().getModeText());
        }
        if (map.isEmpty()) {
            return true;
        }
        if (Link.getLink(description.getLink()).equals(Link.SERIAL)) {
            //Connected over the serial link itself: no response is awaited and the new baud rate is applied via changeBaud
            writeMapToLogger("serial", map, false);
            changeBaud(uiDescription.getSerialConnectionSpeed());

        } else {
            if (!writeMapToLogger("serial", map, expectResponseFromSetCommands)) {
                return false;
            }
            description.setSerialConnectionSpeed(uiDescription.getSerialConnectionSpeed());
            description.setSerialMode(uiDescription.getSerialMode());

        }
        return true;
    }

    protected boolean setSerialId(String serialId) throws InstrCommException {
        if (!writeKeyToLogger("id", "serial", serialId, expectResponseFromSetCommands, false, true)) {
            return false;
        }
        description.setSerialID(serialId);
        updateLockKey(getTime());
        return true;
    }

    public boolean setSerialStreamingEnabled(boolean enable) throws InstrCommException {
        if (!writeStateToLogger("streamserial", enable, expectResponseFromSetCommands)) {
            return false;
        }
        description.setIsRS232StreamingEnabled(enable);
        return true;
    }

    protected boolean setSettings(L2Description uiDescription) throws InstrCommException {
        //TO DO: investigate whether this method is ever used when the setup dialog is in DTO mode
        if (!uiDescription.isCastDetectionFromConfiguration()) {
            autoConfigureCastDetection(uiDescription);
        }
        return setSettings(uiDescription.getParameters());
    }

    protected boolean setSettings(L2Parameters parameters) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();
        Map<Setting, String> settings = parameters.getInstrumentSettings();
        for (Setting key : settings.keySet()) {
            if (map.keySet().size() > 0 && map.keySet().size() % 6 == 0) {
                //Settings are sent in batches of six per command
                if (!writeSettingsMap(map)) {
                    return false;
                }
                map.clear();
            }
            String value = settings.get(key);
            value = formatParameterValue(parameters, key, value);
            map.put(key.getLoggerKey().toString(), value);
        }
        if (map.isEmpty()) {
            return true;
        }
        //Final settings write
        if (!writeSettingsMap(map)) {
            readSettings();
            return false;
        }
        description.setParameters(parameters);
        return true;
    }

    protected boolean setStreamingDetails(L2Description uiDescription) throws InstrCommException {

        if (setUSBStreamingEnabled(uiDescription) && setRS232StreamingEnabled(uiDescription)) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean setThresholding(L2Description uiDescription) throws InstrCommException {
        L2ThresholdingInformation thresholding = uiDescription.getThresholdingInformation();
        if (!thresholding.hasThresholding()) {
            return true;
        }
        Map<String, String> map = new HashMap<String, String>();
        int channelIndex = thresholding.getChannelIndex();
        if (description.getThresholdingInformation().isEnabled() !=
                uiDescription.getThresholdingInformation().isEnabled()) {
            map.put("state",
                    com.jalrivio.ruskin.data.logger2.commandset.State.getState(thresholding.isEnabled()));
        }
        if (thresholding.isEnabled()) {
            if (description.getThresholdingInformation().getChannelIndex() !=
                    uiDescription.getThresholdingInformation().getChannelIndex()) {
                map.put("channel", Integer.toString(channelIndex));
            }
            if (!description.getThresholdingInformation().getThresholdingCondition().
                    equals(uiDescription.getThresholdingInformation().getThresholdingCondition())) {
                map.put("condition", (thresholding.getThresholdingCondition().getName()).toLowerCase(Locale.ROOT));

            }
            if (description.getThresholdingInformation().getValue() !=
                    uiDescription.getThresholdingInformation().getValue()) {
                map.put("value", decimalFormatter.format(thresholding.getValue(), 4));
            }
            if (description.getThresholdingInformation().getInterval() !=
                    uiDescription.getThresholdingInformation().getInterval()) {
                map.put("interval", Integer.toString(thresholding.getInterval()));
            }
        }
        if (map.isEmpty()) {
            return true;
        }
        if (!writeMapToLogger("thresholding", map, expectResponseFromSetCommands)) {
            return false;
        }
        description.setThresholdingInformation(new L2ThresholdingInformation(thresholding));
        return true;
    }

    public boolean setThresholdingPermission(L2Description newDescription) throws InstrCommException {
        if (!newDescription.isCapableThresholding()) {
            return true;
        }
        if (newDescription.isThresholdingAllowed() != description.isThresholdingAllowed()) {
            return setPermission(newDescription.isThresholdingAllowed(), "thresholding");
        }
        return true;
    }

    protected boolean setTidePermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableTide()) {
            return true;
        }

        boolean success = true;
        if (permissions.isTideAllowed() != description.isTideAllowed()) {
            success &= setPermission(permissions.isTideAllowed(), "tide");
        }
        if (permissions.isFastTideAllowed() != description.isFastTideAllowed()) {
            success &= setPermission(permissions.isFastTideAllowed(), "fasttide");
        }
        return success;
    }

    @Override
    public boolean setTime(long now) throws RBRIllegalArgumentException, InstrCommException {
        LOG.info("Time: " + now);
        if (!writeValueToLogger("now", TimeUtils.formatInstantForLogger2(epochToLogger(now)),
                expectResponseFromSetCommands)) {
            return false;
        }
        streamer.setLastNowDate(now);
        updateLockKey(now);
        getServer().getFSM().setTime(now);

        return true;
    }

    protected void setTransportOwner(String serialId) {
        getTransportService().setOwner(serialId);
    }

    protected void setTransportState(TransportState state) {
        getTransportService().setState(state);
    }

    protected boolean setTwistActivation(L2Description uiDescription) throws InstrCommException {
        L2TwistActivationInformation twistActivation = uiDescription.getTwistActivationInformation();

        if (twistActivation.hasTwistActivation()
                && (description.getTwistActivationInformation().isEnabled() != uiDescription
                .getTwistActivationInformation().isEnabled())) {
            Map<String, String> map = getTwistActivationMap(twistActivation);
            if (!writeMapToLogger("twistactivation", map, expectResponseFromSetCommands)) {
                return false;
            }
            description.setTwistActivationInformation(new L2TwistActivationInformation(twistActivation));
            return true;
        }
        return true;
    }

    public boolean setTwistActivationPermission(L2Description newDescription) throws InstrCommException {
        try {
            if (!newDescription.isCapableTwistActivation()) {
                return true;
            }
            if (newDescription.isTwistActivationAllowed() != description.isTwistActivationAllowed()) {
                return setPermission(newDescription.isTwistActivationAllowed(), "twistactivation");
            }
        } catch (InstrCommCommandException e) {
            //exception code 8 means the instrument does not know the twistactivation permission command
            if (e.getExceptionCode() == 8) {
                LOG.warn("Instrument does not support the twistactivation permission command. ");
            }
        }
        return true;
    }

    public void setTransportBaud(final int baud) throws IOException {
        transport.setTransportBaud(baud);
    }

    protected synchronized void setup() throws InstrCommException {
        if (isSupported()) {
            readConnectionInformation();
            readSystemInformation();
            readChannelInformation();
            readFactoryConfiguration();
            readLoggerDetails();
            readDeveloperDetails();

            performUpgrades();

            checkFirmwareUpgradability();

            streamer.setIgnoreStreamedData(false);

            startFrontEndDiscovery();
        }
    }

    protected boolean setUSBStreamingEnabled(L2Description uiDescription) throws InstrCommException {
        if (uiDescription.hasUSBStreaming()
                && (description.isUSBStreamingEnabled() != uiDescription.isUSBStreamingEnabled())) {
            if (!writeStateToLogger("streamusb",
                    uiDescription.isUSBStreamingEnabled(),
                    expectResponseFromSetCommands)) {
                return false;
            }
            description.setIsUSBStreamingEnabled(uiDescription.isUSBStreamingEnabled());
        }
        return true;
    }

    protected boolean setUserPeriodLimit(L2Description newDescription) throws InstrCommException {
        if (newDescription.hasUserPeriodLimit()
                && (newDescription.getUserPeriodLimit() != description.getUserPeriodLimit())) {
            if (!writeKeyToLogger("sampling",
                    "userperiodlimit",
                    Integer.toString(newDescription.getUserPeriodLimit()),
                    expectResponseFromSetCommands,
                    false, true)) {
                return false;
            } else {
                description.setSamplingMode(SamplingMode.CONTINUOUS);
            }
            if (description.getLoggingSamplingPeriod() < newDescription.getUserPeriodLimit()) {
                if (!writeKeyToLogger("sampling",
                        "period",
                        Integer.toString(newDescription.getUserPeriodLimit()),
                        expectResponseFromSetCommands,
                        false, true)) {
                    return false;
                } else {
                    description.setSamplingMode(SamplingMode.CONTINUOUS);
                    description.setLoggingSamplingPeriod(newDescription.getUserPeriodLimit());
                }
            }
            setSampling(description);
        }

        return true;
    }

    public boolean setWavePermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableWave()) {
            return true;
        }

        boolean success = true;
        if (permissions.isWaveAllowed() != description.isWaveAllowed()) {
            success &= setPermission(permissions.isWaveAllowed(), "wave");
        }
        if (permissions.isFastWaveAllowed() != description.isFastWaveAllowed()) {
            success &= setPermission(permissions.isFastWaveAllowed(), "fastwave");
        }
        return success;
    }

    protected void showUpgradedDialog() {

        Display.getDefault().asyncExec(() -> {
            MessageBox message = new MessageBox(new Shell(SWT.NONE), SWT.ICON_INFORMATION | SWT.OK);
            message.setText(getInstrumentName());
            message.setMessage(upgradeMessage);
            message.open();
        });
    }

    public void releasePassthroughSession() {

        LOG.info("Releasing the passthrough session for " + description.getSerialID());

        lifecycle.setShutdown(true);

        instrumentLock.killMonitor();

        shutdownInterrogationThread();

        eventManager.dispose();
    }

    @Override
    public void shutdown() {
        LOG.warn("Instrument shutdown");
        lifecycle.setShutdown(true);

        eventManager.dispose();

        instrumentLock.shutdown();

        downloader.shutdown();

        shutdownInterrogationThread();

        getTransport().instrumentDisconnected();
        TransportServiceManager.remove(getTransport());

        if (utility != null && utility.isRunning()) {
            utility.shutdown();
        }
    }

    protected void shutdownInterrogationThread() {
        if (moduleInterrogationThread != null) {
            moduleInterrogationThread.shutdown();
        }
    }

    @Override
    public synchronized void startDownload(DownloadProperties properties)
            throws InstrCommException, InstrMemoryEmptyException {
        properties.setNumberOfBytesToDownload(getMemoryUsed());

        /*
         * Transports that do not support variable baud rates must not have their baud rate changed for the download
         */
        if (!getTransport().supportsVariableBaud()) {
            properties.setSupportsVariableBaudRates(false);
        }

        // Data formats other than RAWBIN00 and CALBIN00 start no download.
        switch (description.getDataFormat()) {
            case RAWBIN00:
                downloader.start(getRawBinDownloadThread(this, properties));

                break;
            case CALBIN00:
                downloader.start(new L2EasyParseDataDownloadThread(this, properties));

                break;
        }

    }

    protected IL2DownloadThread getRawBinDownloadThread(final ICoreInstrument physical,
                                                        final DownloadProperties properties) {
        return new L2DataDownloadThread(physical, properties);
    }

    protected void startFrontEndDiscovery() {

        if (!isFactory()) {
            return;
        }

        if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
            try {
                readMapFromLogger("channel", "discover", ModuleType.FE_COND.getBaseAddress(), "(.*)\r\n");
                getDescription().setHasFrontEndCommunication(true);
                moduleInterrogationThread = new FEModuleInterrogationThread(this,
                        getPort(),
                        getCommandHandler(),
                        getServer().getFSM());
                moduleInterrogationThread.start();
            } catch (InstrCommException e) {
                getDescription().setHasFrontEndCommunication(false);
                LOG.error(e.getMessage());
            }
        }
    }

    @Override
    public synchronized final void stopDownload() {
        downloader.stopDownload();
    }

    protected void stopInstrument() throws InstrCommException {

        if (getInstrumentState().isEnabled() && L2State.getState(readValueFromLogger("stop", false, true)).isEnabled()) {
            LOG.info("Failed to stop instrument");
        } else {
            LOG.info("Logger stopped");
        }
    }

    protected void storeStreamedData(final List<String> streamingDataReadings) {
        Sample sample = null;

        if (!streamingDataReadings.isEmpty()) {
            for (String reading : streamingDataReadings) {
                if (reading != null && !reading.isEmpty()) {
                    sample = parseIncomingData(reading, false);
                    if (sample == null) {
                        continue;
                    }
                    streamer.offerSample(sample);
                }
            }
        }
    }

    @Override
    public boolean syncTime(ClockSync syncType) throws RBRIllegalArgumentException, InstrCommException {
        LOG.info("Sync time: " + syncType.name());

        description.setIsClockSync(syncType);
        updateOffsetFromUTC(syncType);

        return setTime(getSyncTime());
    }

    @Override
    public void tearDownUI() {
        getServer().tearDownUI();
    }

    protected void throwAwayKey() {
        instrumentLock.throwAwayKey();
    }

    protected void firmwareLockOff() {
        final String command = String.format("%s %s = off", "info", "fwlock");
        try {
            lockOff();
            writeCommandToLogger(command, false, true);
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void transitionTransportControl(String serialId) {

        boolean isCpu = getTransportService().isCpu(getSerialID());

        switch (getTransportService().getState()) {
            case CPU:
                if (isCpu && serialId.equals(getSerialID())) {
                    captureTransportControl();
                } else if (!isCpu && !serialId.equals(getSerialID())) {
                    releaseTransportControl();
                }
                break;
            case PASSTHROUGH:
                if (isCpu && serialId.equals(getSerialID())) {
                    releaseTransportControl();
                } else if (!isCpu && !serialId.equals(getSerialID())) {
                    captureTransportControl();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String sendTerminalCommand(String command) {
        synchronized (getCommandHandler()) {
            try {
                return getCommandHandler().readTerminalResponse(command, "(.*)\r\n");
            } catch (InstrCommException e) {
                return String.format("Error sending command to logger [%s] : %s", command, e.getMessage());
            }
        }
    }

    @Override
    public boolean unlockFromTerminal() {
        try {
            return lockOff();
        } catch (InstrCommException e) {
            LOG.error("Unable to unlock from terminal: " + e.getMessage());
            return false;
        }
    }

    protected boolean unlock(long key) throws InstrCommException {
        synchronized (getCommandHandler()) {
            if (instrumentLock.isLocked()) {
                killLockMonitor();
                String response = getCommandHandler().unlockCommands(key, expectResponseFromSetCommands);
                final boolean lockEnabled = expectResponseFromSetCommands
                        && com.jalrivio.ruskin.data.logger2.commandset.State
                        .isEnabled(getCommandHandler().parseValueFromResponse("lock", response));
                instrumentLock.setLocked(lockEnabled);
                resetLockMonitor();
            }
            return !instrumentLock.isLocked();
        }
    }

	protected boolean updateBPRSensor(final L2BPRParosSensor sensor) throws InstrCommException {
		boolean allSettingsAppplied = false;

		ParosCalibration cal = sensor.getCalibration();

		final Map<String, String> serialMap = new HashMap<>();
		final Map<String, String> coeffsMap = new HashMap<>();

		serialMap.put("serial", cal.getSerial());
		serialMap.put("fullscale", cal.getPressureRange().toString());
		serialMap.put("paroscaldate", cal.getCalibrationDateString());
		serialMap.put("c1", cal.getC1().toString());
		serialMap.put("c2", cal.getC2().toString());
		serialMap.put("c3", cal.getC3().toString());
		serialMap.put("d1", cal.getD1().toString());
		serialMap.put("d2", cal.getD2().toString());

		coeffsMap.put("u0", cal.getU0().toString());
		coeffsMap.put("y1", cal.getY1().toString());
		coeffsMap.put("y2", cal.getY2().toString());
		coeffsMap.put("y3", cal.getY3().toString());
		coeffsMap.put("t1", cal.getT1().toString());
		coeffsMap.put("t2", cal.getT2().toString());
		coeffsMap.put("t3", cal.getT3().toString());
		coeffsMap.put("t4", cal.getT4().toString());
		coeffsMap.put("t5", cal.getT5().toString());

		allSettingsAppplied = writeMapToLogger("bpr", sensor.getSensorIndex() + 1, serialMap) ? true : false;

		if (allSettingsAppplied) {
			allSettingsAppplied = writeMapToLogger("bpr", sensor.getSensorIndex() + 1, coeffsMap) ? true : false;
		}

		if (!allSettingsAppplied) {
			readChannelInformation();
		}

		return allSettingsAppplied;
	}

	@Override
	public boolean updateCalibration(final CalibrationDTO calibrationDTO) throws InstrCommException {
		boolean isSuccessful = false;
		final int channelIndex = calibrationDTO.getIndex();
		final Map<String, String> calibrationMap = calibrationDTO.toMap();

		if (writeCalibration(calibrationMap, channelIndex)) {
			final L2FactoryChannel factoryChannel = description.getFactoryChannels()
					.get(channelIndex - 1);
			final IL2Calibration calibration = updateCalibrationInformation(calibrationMap, factoryChannel, channelIndex);
			factoryChannel.setCalibration(calibration);

			isSuccessful = true;
		}

		return isSuccessful;
	}

	@Override
	public boolean updateChannel(final ChannelDTO channelDTO) throws InstrCommException {
		boolean isSuccessful = false;
		final int channelIndex = channelDTO.getIndex();
		final Map<String, String> channelMap = channelDTO.toMap();

		if (writeChannelMap(channelIndex, channelMap)) {
			final L2RuskinChannel updatedChannel = generateDerivedChannel(channelMap, channelIndex,
					description.getAllModules()[channelIndex - 1]);
			final L2RuskinChannel[] channels = description.getChannels();
			channels[channelIndex - 1] = updatedChannel;
			description.setChannels(channels);

			isSuccessful = true;
		}

		return isSuccessful;
	}

	@Override
	public int[] updateChannelStatus() throws InstrCommException {
		final int[] channelStatus = new int[description.getChannels().length];

		if (!description.isCapableChannelStatus()) {
			for (int i = 0; i < description.getChannels().length; i++) {
				final L2RuskinChannel channel = description.getChannels()[i];
				channelStatus[i] = channel.getStatusBits();
			}

			return channelStatus;
		}

		for (int i = 0; i < description.getChannels().length; i++) {
			final L2RuskinChannel channel = description.getChannels()[i];
			try {
				final String rawChannelStatus = readKeyFromLogger("channel", i + 1, "status", "(.*)\r\n", false, true);
				channel.setStatusBits(Integer.parseInt(rawChannelStatus));
				channelStatus[i] = channel.getStatusBits();
			} catch (final Exception e) {
				LOG.error("FAILED TO READ CHANNEL STATUS: " + e.getMessage());
			}
		}

		return channelStatus;
	}

	
	@Subscribe
	public void updateCoefficientsInDB(final CalibrationStoreNewEvent calibrationStoreNewEvent) {
		if (!getSerialID().equals(calibrationStoreNewEvent.getSerialID())) {
			return;
		}
		final ConnectionProvider calibrationConnectionProvider = new ConnectionProvider(
				calibrationStoreNewEvent.getFilePath());
		final CalibrationDao calibrationDao = new CalibrationDao(calibrationConnectionProvider);

		for (L2RuskinChannel channel : calibrationStoreNewEvent.getCalibrationChannels()) {
			calibrationDao.updateCoreCoefficients(channel.getCalibration());
		}
	}

	@Override
	public void updateCPUFirmware(final FirmwareImage fw) throws InterruptedException, IOException {
		try {
			if (getInstrumentState().isEnabled()) {
				setLoggingEnabled(false);
			}

			final FirmwareUpdateUtility updateUtility = FirmwareUpdateUtility.getUpdateUtility(this, fw);

			final boolean writeBSLSuccess = enterBSLMode(getFirmwareVersionStringForBsl(fw),
					updateUtility.getFlashUtilityString(),
					description.getFirmwareType().getTypeInteger());

			if (!writeBSLSuccess) {
				LOG.error("Failed to enter BSL mode");
				throw new IOException("Failed to enter BSL mode");
			}

			updateUtility.flash();
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}

	protected String getFirmwareVersionStringForBsl(final FirmwareImage fw) {
		return FirmwareService.getFirmwareVersionString(fw);
	}

	private void updateFE3ConfigurationTable(final AbstractFEModule[] allModules) throws InstrCommException {
		final List<AbstractFEModule> feSerial3Modules = Arrays.stream(allModules)
				.filter(AbstractFEModule::isFeSerial3)
				.filter(module -> MultiSerialDescription.getCardBaseAddresses().contains(module.getAddress()))
				.collect(Collectors.toList());

		for (AbstractFEModule feSerial3Module : feSerial3Modules) {
			try {
				final SerialTriConfigurationTable feSerialCfgTable = (SerialTriConfigurationTable) feSerial3Module
						.getConfiguration();

				this.writeModuleConfigurationToModuleAddress(feSerialCfgTable.getBaseAddress(), 24,
						feSerial3Module.getConfigurationBytes(24));
			} catch (final InstrCommException e) {
				throw new InstrCommException(String.format("Unable to update FE-serial3 [%d] configuration table: %s",
						feSerial3Module.getBaseAddress(), e.getMessage()));
			}
		}
	}

	private void updateFE4ConfigurationTable(final AbstractFEModule[] allModules) throws InstrCommException {
		final List<AbstractFEModule> feSerial4Modules = Arrays.stream(allModules)
				.filter(AbstractFEModule::isFeSerial4)
				.filter(module -> MultiSerialDescription.getCardBaseAddresses().contains(module.getAddress()))
				.collect(Collectors.toList());

		for (AbstractFEModule feSerial4Module : feSerial4Modules) {
			try {
				final SerialQuadConfigurationTable feSerialCfgTable = (SerialQuadConfigurationTable) feSerial4Module
						.getConfiguration();

				this.writeModuleConfigurationToModuleAddress(feSerialCfgTable.getBaseAddress(), 22,
						feSerial4Module.getConfigurationBytes(22));
			} catch (final InstrCommException e) {
				throw new InstrCommException(String.format("Unable to update FE-serial4 [%d] configuration table: %s",
						feSerial4Module.getBaseAddress(), e.getMessage()));
			}
		}
	}

	protected void updateMutliSerialConfiguration(final AbstractFEModule[] allModules) throws InstrCommException {
		final boolean hasMultiStreamSensor = Arrays.stream(allModules)
				.anyMatch(AbstractFEModule::isMultiSlotSerialModule);

		if (!hasMultiStreamSensor) {
			return;
		}

		final AbstractFEModule[] feModules3 = Arrays.stream(allModules)
				.filter(AbstractFEModule::isFeSerial3).toArray(AbstractFEModule[]::new);

		final AbstractFEModule[] feModules4 = Arrays.stream(allModules)
				.filter(AbstractFEModule::isFeSerial4)
				.toArray(AbstractFEModule[]::new);

		writeFE3Tables(feModules3);
		writeFE4Tables(feModules4);
	}


	protected void updateLockKey() {
		updateLockKey(streamer.getLastNowDate());
	}

	protected void updateLockKey(final long date) {
		instrumentLock.setLockKey(computeKey(epochToLogger(date)));
	}

	@Override
	public void updateModuleFirmware(final int moduleAddress, final FirmwareImage fw)
			throws InterruptedException, IOException {
		try {
			if (getInstrumentState().isEnabled()) {
				setLoggingEnabled(false);
			}

			isUpgradingFEFirmware = true;

			Thread.sleep(2000L);

			putLoggerToSleep();
			setFEBaud(19200);

			final FirmwareUpdateUtility updateUtility = FirmwareUpdateUtility
					.getUpdateUtility(this, moduleAddress, fw);

			enterFrontEndPassthroughMode();
			updateUtility.flash();
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		} finally {
			exitFrontEndPassthroughMode();

			try {
				setFEBaud(description.getFEBaud());
			} catch (final InstrCommException e) {
				LOG.error(e.getMessage(), e);
				throw new IOException(e.getMessage());
			} finally {
				// This runs even when restoring the baud rate fails. The module's cached firmware
				// version is then set to the image version, the flag is cleared, and listeners are
				// told asynchronously.
				moduleInterrogationThread.updateModuleFirmwareVersion(moduleAddress, fw.getFirmwareVersion());
				isUpgradingFEFirmware = false; 
			
				EventManager.async(new LoggerFeModuleFlashingFinishedEvent(this, this));
			}
		}
	}

	protected void updateOffsetFromUTC(final ClockSync clockSyncType) throws InstrCommException {

		switch (clockSyncType) {
			case LOCAL:
				final double systemOffsetFromUTC = TimeUtils.getSystemOffsetFromUTC() / 3600d;
				description.getParameters().setOffsetFromUTC(systemOffsetFromUTC);
				break;

			default:
				description.getParameters().setOffsetFromUTC(0d);
		}

		setOffsetFromUTC();
	}

	@Subscribe
	public void updateParameter(final InstrumentParameterChangedEvent event) {
		if(!event.isInstrument(this.getSerialID())) {
			return; 
		}
		try {
			this.writeKeyToLogger("settings", event.getSettingKey(), event.getValue(),
					true, true, true);
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void updateParameters(final L2Parameters parameters) throws InstrCommException {
		setSettings(parameters);
	}

	@Override
	public boolean updateSensor(final IL2Sensor sensor) throws InstrCommException {
		if (!sensor.hasParameters()) {
			return true;
		}

		return writeMapToLogger("sensor", sensor.getSensorIndex(), sensor.getParameters(), false, true);
	}

	@Override
	public boolean updateSensors(final IL2Sensor[] sensors) throws InstrCommException {
		for (final IL2Sensor sensor : sensors) {
			if (sensor != null) {
				if (sensor instanceof L2BPRParosSensor) {
					final L2BPRParosSensor parost = (L2BPRParosSensor) sensor;
					if (!updateBPRSensor(parost)) {
						return false;
					}
					description.getChannels()[sensor.getSensorIndex() - 1].setSensor(sensor);
				}
			}
		}

		return true;
	}

	private void updateSerialSLConfigurationTables(final AbstractFEModule[] allModules) throws InstrCommException {
		final List<Integer> baseAddresses = new ArrayList<>(MultiSerialDescription.MODULE_BASE_ADDRESSES);
		for (final AbstractFEModule module : allModules) {
			if (!module.isMultiSlotSerialModule() || !module.requiresConfiguration()) {
				continue;
			}

			if (!baseAddresses.contains(module.getBaseAddress()) || module.getChannel() == null
					|| !module.getChannel().isEnabled()) {
				continue;
			}

			try {
				this.writeModuleConfigurationToModuleAddress(module.getAddress(), 10, module.getConfigurationBytes(10));
			} catch (final InstrCommException e) {
				throw new InstrCommException(String.format("Unable to update serial SL configuration table: %s",
						e.getMessage()));
			}

			baseAddresses.remove(Integer.valueOf(module.getBaseAddress()));

		}
	}

	protected void updateSFDescription() {
		try {
			if (SalesforceManager.instrumentExists(description.getSerialID())) {
				final SFInstrument sfDescription = SalesforceManager.getSFDescription(description.getSerialID());
				final SFInstrument sfInstrument = new SFInstrument(description, sfDescription);

				SalesforceManager.updateInstrument(sfInstrument);
			}
		} catch (final SalesforceException e) {
			LOG.error(e.getMessage());
		}
	}

	private void uploadMissingSalesforceCalibrations() {
		if (RuntimeOptions.isDeveloper() || !RuntimeOptions.isFactory()) {
			return;
		}

		try {
			final SFInstrument sfInstrument = SalesforceManager.getSFDescription(description.getSerialID());
			for (final SFChannel sfChannel : sfInstrument.getChannels()) {
				if (!sfChannel.getCalibrations().isEmpty()) {
					continue;
				}

				for (L2RuskinChannel channel : description.getChannels()) {
					if (sfChannel.getChannelIndex() == channel.getIndex()) {
						final SFCalibration sfCalibration = channel.getCalibration().toSFCalibration();
						sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
						SalesforceManager.addCalibration(sfInstrument, sfChannel, sfCalibration);
						break;
					}
				}
			}
		} catch (final Throwable t) {
			LOG.error(t.getMessage(), t);
		}
	}

	@Override
	public void wakeUp() {
		try {
			synchronized (getCommandHandler()) {
				getCommandHandler().wakeUp();
			}
		} catch (final Exception e) {
			// NOOP
		}
	}

	@Override
	public boolean wasDownloadCanceled() {
		return downloader.wasDownloadCanceled();
	}

	protected boolean writeCalibration(final Map<String, String> calibrationMap, final int channelIndex)
			throws InstrCommException {

		if (calibrationMap.isEmpty()) {
			return true;
		}

		final String dateTime = calibrationMap.get("datetime");

		final Map<Character, List<String>> coefficients = calibrationMap.keySet()
.stream()
				.filter(key -> !key.equals("datetime"))
				.collect(Collectors.groupingBy(
						key -> key.charAt(0), LinkedHashMap::new, Collectors.toList()));

		for (List<String> value : coefficients.values()) {
			// each family of coefficients is written in chunks of at most 7
			for (int start = 0; start < value.size(); start += MAX_COEFFICIENTS_PER_WRITE) {
				final Map<String, String> coefficientMap = new LinkedHashMap<>();

				if (dateTime != null) {
					coefficientMap.put("datetime", dateTime);
				}
				final int end = Math.min(start + MAX_COEFFICIENTS_PER_WRITE, value.size());

				value.subList(start, end).forEach(coeff -> coefficientMap.put(coeff, calibrationMap.get(coeff)));

				if (!writeMapToLogger("calibration", channelIndex, coefficientMap, true, true)) {
					return false;
				}
			}
		}

		return true;
	}

	protected boolean writeChannelDetails(final AbstractFEModule module) throws InstrCommException {
		try {
			if (module.getChannel() != null && !module.getChannel().isEnabled()) {
				return true;
			}

			final int channelIndex = module.getChannel().getIndex();
			final Map<String, String> channelDataMap = createChannelMap(module);
			return writeChannelMap(channelIndex, channelDataMap);
		} catch (final Throwable e) {
			readChannelInformation();
			throw e;
		}
	}

	protected boolean writeChannelMap(final int channelIndex, final Map<String, String> channelDataMap)
			throws InstrCommException {
		if (channelDataMap.isEmpty()) {
			return true;
		}

		if (!writeMapToLogger("channel", channelIndex, channelDataMap, false, true)) {
			readChannelInformation();
			return false;
		}

		return true;
	}

	protected boolean writeChannelOrderToLogger(final String channelOrderInput) throws InstrCommException {

		synchronized (getCommandHandler()) {
			lockOff();
			final String channelOrderLoggerResponse = getCommandHandler()
					.writeSingleValueToLoggerWhileLogging("channelorder", channelOrderInput,
							expectResponseFromSetCommands);
			final String loggerChannelOrder = channelOrderLoggerResponse.replace("channelorder", "").trim();

			return loggerChannelOrder.equalsIgnoreCase(channelOrderInput);
		}
	}

	private boolean writeChannelStatus(final AbstractFEModule[] allModules) throws InstrCommException {
		for (int i = 0; i < allModules.length; i++) {
			if (!allModules[i].getChannel().isEnabled()) {
				continue;
			}

			final Map<String, String> statusMap = new HashMap<>();
			statusMap.put("status", allModules[i].getChannel().getFactoryLoggerStatusString());

			if (!writeMapToLogger("channel", allModules[i].getChannel().getIndex(), statusMap, false, true)) {
				readChannelInformation();
				return false;
			}

			description.getChannels()[i].setStatusBits(allModules[i].getChannel().getStatusBits());
		}

		return true;
	}

	protected boolean writeCoefficients(final double[] coefficients, final long datetime, final String prefix,
			final int channelIndex) throws InstrCommException {
		final Map<String, String> coefficientMap = new LinkedHashMap<>();

		coefficientMap.put("datetime", TimeUtils.formatInstantForLogger2(datetime));
		for (int i = 0; i < coefficients.length; i++) {
			final String engineeringString = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(coefficients[i],
					Locale.ENGLISH);
			coefficientMap.put(prefix + i, engineeringString);
		}

		final boolean succeeded = writeCalibration(coefficientMap, channelIndex);
		return succeeded;
	}

	protected boolean writeCoefficients(final int[] coefficients, final long datetime, final String prefix,
			final int channelIndex) throws InstrCommException {
		final Map<String, String> coefficientMap = new LinkedHashMap<>();

		coefficientMap.put("datetime", TimeUtils.formatInstantForLogger2(datetime));
		for (int i = 0; i < coefficients.length; i++) {
			String val = coefficients[i] > 0 ? Integer.toString(coefficients[i]) : "value";
			coefficientMap.put(prefix + i, val);
		}

		final boolean succeeded = writeCalibration(coefficientMap, channelIndex);

		return succeeded;
	}

	@Override
	public void writeCommandToLogger(final String commandString) throws InstrCommException {
		writeCommandToLogger(commandString, false, false);
	}
    
    public void writeCommandToLogger(String command, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return;
                }
            }
            if (requiresPermit) {
                if (!permit(command)) {
                    return;
                }
            }
            getCommandHandler().writeSingleValueToLogger(command);
        }
    }
    
    protected boolean writeDataToFEModule(int moduleAddress, int configurationType,
            char[] data) throws InstrCommException {
        return getCommandHandler().writeBinaryFEValueToModuleAddress(moduleAddress,
                configurationType, data);
    }
    
    @Override
    public boolean writeDescriptionToLogger(L2Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {
        startNow = uiDescription.getStartNow();
        description.setDataFormat(uiDescription.getDataFormat());
        final boolean fullySucceeded =
                setChannelDetails(uiDescription)
                && setLoggingStartTime(uiDescription.getLoggingStartTime())
                && setLoggingEndTime(uiDescription.getLoggingEndTime())
                && setSampling(uiDescription)
                && setAltitude(uiDescription)
                && setGatingConditions(uiDescription)
                && setSettings(uiDescription)
                && setRegimes(uiDescription)
                && setPrompt(uiDescription)
                && setConfirmation(uiDescription)
                && setStreamingDetails(uiDescription)
                && setOutputFormat(uiDescription)
                && setSerialDetails(uiDescription);

        if (!fullySucceeded) {
            return false;
        }
        
        try {
            // The configuration only counts as applied when "verify" reports an enabled state; a
            // disabled state returns false without adopting the new description or re-engaging
            // the lock.
            final String response = readValueFromLogger("verify");
            if (!L2State.getState(response).isEnabled()) {
                return false;
            }
        } catch (final InstrCommParameterException e) {
            if (e.getExceptionCode() == 2) {
                return true;
            }
            if (e.getMessage().contains("errorlog")) {
                purgeReceiver();
                clearErrorLog();
            }
            final String split[] = e.getMessage().split(",");
            if (split.length > 1) {
                final String response = getCommandHandler().parseValueFromResponse("verify", split[1]);
                if (L2State.getState(response).isLogging() || L2State.getState(response).isPending()) {
                    return true;
                }
            }
            throw e;
        } catch (final InstrCommException e) {
            return false;
        }
        description = uiDescription;
        lockOn();
        return true;
    }
    
    @Override
    public boolean writeFactoryDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
        eraseMemory();
        final boolean fullySucceeded =
            setIDParameters(newDescription)
            && setChannels(newDescription);

        if (!fullySucceeded) {
            return false;
        }
        
        if (FirmwareVersion.of("10.22").isOlderThan(description.getFirmwareVersion()) 
                || !description.getFirmwareType().equals(FirmwareType.L2)) {
            final boolean fullLimitsSuceeded =
                    setAveragePermission(newDescription)
                    && setBurstPermission(newDescription)
                    && setTidePermission(newDescription)
                    && setWavePermission(newDescription)
                    && setFastContinuousPermission(newDescription)
                    && setExternalDetails(newDescription)
                    && setThresholdingPermission(newDescription)
                    && setTwistActivationPermission(newDescription)
                    && setRegimesPermission(newDescription)
                    && setMemorySize(newDescription)
                    && setUserPeriodLimit(newDescription)
                    && setFEBaud(newDescription)
                    && setPowerCapacity(newDescription)
                    && setPowerSupplyDetails(newDescription);
            if (!fullLimitsSuceeded) {    
                return false;
            }
        } else {
            final boolean limitsSucceeded =
                    setAveragingPermission(newDescription)
                    && setBurstingPermission(newDescription)
                    && setFastSamplingPermission(newDescription);
            
            if (!limitsSucceeded) {    
                return false;
            }
        }

        if (description.hasRemainingBatteryCapacityCapability()) {
            final long remainingCapacity;
            if (description.getPowerCapacity().equals(L2Power.Capacity.cap24WH)) {
                remainingCapacity = 224640000L;
            } else {
                remainingCapacity = 112320000L;
            }
            description.setRemainingBatteryCapacity(remainingCapacity);
            
            if (!setRemainingBatteryCapacity(description)) {
                return false;
            }
        }

        if (!description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.508"))
                && description.hasSerial() && !setSerialConnectionSpeed(newDescription)) {
            return false;
        }
        
        calculateDeploymentThumbprint();
        lockOn();
        return true;
    }
    
    protected boolean writeFETable(AbstractFEModule module) throws InstrCommException {
        if (!module.requiresConfiguration()) {
            return true;
        }

        if ((module.getChannel() == null) || !module.getChannel().isEnabled()) {
            return true;
        }

        if (module.isFeSerial3() || module.isFeSerial4()) {
            return true;
        }

        int channelIndex = module.getChannel().getIndex();
        for (final int configurationType : module.getConfigurationTypes()) {
            writeModuleConfigurationToChannelAddress(channelIndex, configurationType,
                    module.getConfigurationBytes(configurationType));
        }
        if (module.isVoltageModule()) {
            final Map<String, String> map = new HashMap<>();
            if (module.isCapableRanging()) {
                map.put("gain",
                        L2RangingInformation.RangingMode.AUTOMATIC.getName().toLowerCase(Locale.ROOT));
            } else {
                map.put("readtime", Integer.toString(module.getChannel().getReadTime()));
            }
            if (!writeMapToLogger("channel", channelIndex, map, false, true)) {
                readChannelInformation();
                return false;
            }
        }
        return true;
    }
    
    private void writeFE3Tables(AbstractFEModule[] modules) throws InstrCommException {
        if (modules.length == 0) {
            return;
        }

        updateFE3ConfigurationTable(modules);
        
        // Immediately put the logger to sleep
        putLoggerToSleep();
        
        updateSerialSLConfigurationTables(modules);
    }

    private void writeFE4Tables(AbstractFEModule[] modules) throws InstrCommException {
        if (modules.length == 0) {
            return;
        }

        updateFE4ConfigurationTable(modules);
        
        // Immediately put the logger to sleep
        putLoggerToSleep();
        
        updateSerialSLConfigurationTables(modules);
    }

    protected boolean writeKeyToLogger(String command, String key, String value, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff)
            throws InstrCommException {
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return false;
                }
            }
            if (requiresPermit) {
                if (!permit(command)) {
                    return false;
                }
            }
            if (!getCommandHandler().writeSingleValueToLogger(command, key, value, expectResponse)) {
                LOG.warn(String.format("%s %s was not set correctly", command, key));
                return false;
            }
            if (!expectResponse) {
                LOG.warn(String.format("No verification that %s %s was set correctly yet", command, key));
            }
            return true;
        }
    }

    protected boolean writeMapToLogger(String command, int index, Map<String, String> map) throws InstrCommException {
        return writeMapToLogger(command, index, map, false, false);
    }

    /**
     * Sends a map of key/value pairs to the logger as a multi-line command
     * @param command The command to be sent
     * @param index The index of the logger's element that is being set
     * @param map The map of key/value pairs
     * @param requiresPermit False if it does not require setting of a permit, true otherwise
     * @return Whether or not the map was set correctly
     * @throws InstrCommException
     */
    protected boolean writeMapToLogger(String command, int index, Map<String, String> map, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        if (map.isEmpty()) {
            return true;
        }
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return false;
                }
            }
            if (requiresPermit) {
                if (!permit(command)) {
                    return false;
                }
            }
            return getCommandHandler().writeMulipleValuesToLogger(command, index, map, expectResponseFromSetCommands);
        }
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map) throws InstrCommException {
        return writeMapToLogger(command, map, expectResponseFromSetCommands, false, false);
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map, boolean expectResponse) throws InstrCommException {
        return writeMapToLogger(command, map, expectResponse, false, false);        
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        return writeMapToLogger(command, map, expectResponseFromSetCommands, requiresPermit, requiresLockOff); 
    }
    
    /**
     * Sends a map of key/value pairs to the logger as a multi-line command
     * @param command The command to be sent
     * @param map The map of key/value pairs
     * @param expectResponse Defines whether we expect a response back from the logger
     * @return Whether or not the map was set correctly
     * @throws InstrCommException
     */
    protected boolean writeMapToLogger(String command, Map<String, String> map, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        
        if (map.isEmpty()) {
            return true;
        }
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return false;
                }
            }
            if (requiresPermit) {
                if (!permit(command)) {
                    return false;
                }
            }
            if (!getCommandHandler().writeMulipleValuesToLogger(command, map, expectResponse)) {
                LOG.warn(command + " was not set correctly");
                return false;
            }
        }
        if (!expectResponse) {
            LOG.warn(String.format("No verification that %s was set correctly yet", command));
        }
        return true;
    }

    @Override
    public boolean writeModuleConfigurationToModuleAddress(int moduleAddress, int configurationType, char[] data)
            throws InstrCommException {
        synchronized (getCommandHandler()) {
            lockOff();
            
            if (!writeDataToFEModule(moduleAddress, configurationType,
                    data)) {
                LOG.warn("Configuration failed ");
                return false;
            }
            return true;
        }
    }
    
    protected boolean writeModuleConfigurationToChannelAddress(int channelAddress, int configurationType,
            char[] data) throws InstrCommException {
        synchronized (getCommandHandler()) {
            lockOff();
            
            if (!getCommandHandler().writeBinaryFEValue(channelAddress, configurationType,
                    data)) {
                LOG.warn("Configuration failed ");
                return false;
            }
            return true;
        }
    }

    protected boolean writePartNumber(String partNumber) throws InstrCommException {
        return writeKeyToLogger("info", "pn", partNumber, true, true, true);
    }

    protected boolean writePermission(String cmd, boolean enabled, boolean expectResponse) throws InstrCommException {
        return writeKeyToLogger(cmd, "permission", Permission.getPermission(enabled), expectResponse, false, true);
    }

    protected boolean writeSerialConnectionSpeed(Map<String, String> map) throws InstrCommException {
        return writeMapToLogger("serial", map, false);
    }

    private boolean writeSettingsMap(Map<String, String> map) throws InstrCommException {
        return writeMapToLogger("settings", map, expectResponseFromSetCommands, true, true);
    }

    protected boolean writeStateToLogger(String command, boolean state, boolean expectResponse) throws InstrCommException {
        return writeKeyToLogger(command, "state", com.jalrivio.ruskin.data.logger2.commandset.State.getState(state), expectResponse, false, true);
    }

    protected boolean writeValueToLogger(String cmd, String value, boolean expectResponse) throws InstrCommException {
        return writeValueToLogger(cmd, value, expectResponse, false, false);
    }

    protected boolean writeValueToLogger(String cmd, String value, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return false;
                }
            }
            if (requiresPermit) {
                if (!permit(cmd)) {
                    return false;
                }
            }
            if (!getCommandHandler().writeSingleValueToLogger(cmd, value, expectResponse)) {
                LOG.warn(cmd + " was not set correctly");
                return false;
            }
        }
        if (!expectResponse) {
            LOG.warn("No verification that " + cmd + " was set correctly");
        }
        return true;
    }

    protected void captureTransportControl() {
        wakeUp();
        resetCommandHandler();
        resetLock();
        resetLockMonitor();
        getServer().resumeFsm();
    }

    protected void releaseTransportControl() {
        killLockMonitor();
        getServer().pauseFsm();
    }
    
    private String formatParameterValue(L2Parameters parameters, Setting key, String value) {
        try {
            if (value != null && Math.abs(Double.parseDouble(value)) < INSTRUMENT_SETTING_CLAMP_THRESHOLD) {
                // If a value is less than the lowest possible number, set it to 0
                // Since it's less than femto, nobody is thinking that would be the value
                value = "0";
                parameters.getInstrumentSettings().put(key, value);
            }
        }
        // Non-numeric values are returned unchanged
        catch (NumberFormatException e) {
        }
        return value;
    }
    
    private void initTransportService(ITransport transport) {
        this.transport.initTransportService(transport);
    }
    
    private void setIsUpdateRequired() {
        try {
            final FirmwareVersion truncatedFwVersion = getTruncatedFirmwareVersion();
            final FirmwareVersion truncatedMaxFwVersion = getTruncatedMaxFirmwareVersion();
            description.setIsRuskinUpdateRequired(truncatedMaxFwVersion.isOlderThan(truncatedFwVersion));
        } catch (final FirmwareException e) {
            LOG.error("Failed to check for update requirement: " + e.getMessage());
            description.setIsRuskinUpdateRequired(false);
        }
    }

    private void setLegacyMemoryHeaders() {
        if (!(description.getFirmwareVersion() instanceof LegacyFirmwareVersion)) {
            return;
        }

        // Firmware newer than 10.75 uses a 64 KiB header, 10.7 up to 10.75 uses 1024 bytes
        if (FirmwareVersion.of("10.75").isOlderThan(description.getFirmwareVersion())) {
            description.setMemoryHeaderLength(65536);
        } else if (!description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.7"))) {
            description.setMemoryHeaderLength(1024);
        }
    }
    /**
     * Lookup table of a switch over an enum, as the switches above read it: the entry at each
     * constant's ordinal is that constant's 1-based case number.
     */
    private static int[] switchTable(final Enum<?>[] constants) {
        final int[] table = new int[constants.length];
        for (final Enum<?> constant : constants) {
            table[constant.ordinal()] = constant.ordinal() + 1;
        }
        return table;
    }

    private static int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$Model() {
        if ($SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$Model == null) {
            $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$Model = switchTable(Model.values());
        }
        return $SWITCH_TABLE$com$jalrivio$ruskin$data$logger2$Model;
    }

    private static int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$sensors$ModuleType() {
        if ($SWITCH_TABLE$com$jalrivio$ruskin$data$sensors$ModuleType == null) {
            $SWITCH_TABLE$com$jalrivio$ruskin$data$sensors$ModuleType = switchTable(ModuleType.values());
        }
        return $SWITCH_TABLE$com$jalrivio$ruskin$data$sensors$ModuleType;
    }

    private static int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode() {
        if ($SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode == null) {
            $SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode = switchTable(SamplingMode.values());
        }
        return $SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode;
    }
}
