/*
 * Drives a Gen4 instrument over a serial or TCP transport. Each command class receives this object
 * as its CommandTransport and calls back into readFromLogger, readMapFromLogger and writeToLogger.
 * Those methods build the command string and hold the Gen4CommandHandler monitor while the
 * exchange runs. Results land in one mutable Gen4Description that the server model and the user
 * interface also read. Writes from the interface delete removed items, update changed ones, create
 * new ones, then re-read the instrument so the description matches it. During a passthrough
 * session only the thread that opened it may send host commands; other threads wait or are
 * rejected.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.ManagedList;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentParameterChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentParametersChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogationFinishedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogationStartedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.AutonomyEngine3_5;
import com.jalrivio.ruskin.data.gen4.ChannelAndModule;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.ChannelGroups;
import com.jalrivio.ruskin.data.gen4.Clock;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Configurations;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DatasetStatus;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.EnableLogger;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.gen4.Id;
import com.jalrivio.ruskin.data.gen4.Instrument;
import com.jalrivio.ruskin.data.gen4.InstrumentFlash;
import com.jalrivio.ruskin.data.gen4.InstrumentLog;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.PowerDescription;
import com.jalrivio.ruskin.data.gen4.Read;
import com.jalrivio.ruskin.data.gen4.Schedules;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.SerialCommunication;
import com.jalrivio.ruskin.data.gen4.Settings;
import com.jalrivio.ruskin.data.gen4.Simulation;
import com.jalrivio.ruskin.data.gen4.Storage;
import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.data.gen4.Write;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.gen4.dataset.EventMemoryInformation;
import com.jalrivio.ruskin.data.gen4.dataset.MemoryInformation;
import com.jalrivio.ruskin.data.gen4.dataset.MetadataMemoryInformation;
import com.jalrivio.ruskin.data.gen4.header.parser.Gen4HeaderParser;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.logger2.ChannelUtils;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.command.CalibrationCommand;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.ClockCommand;
import com.jalrivio.ruskin.server.gen4.command.CommandResponseMapper;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.ConfigCommand;
import com.jalrivio.ruskin.server.gen4.command.DatasetCommand;
import com.jalrivio.ruskin.server.gen4.command.DeploymentCommand;
import com.jalrivio.ruskin.server.gen4.command.DeviceCommand;
import com.jalrivio.ruskin.server.gen4.command.DownloadCommand;
import com.jalrivio.ruskin.server.gen4.command.EnableCommand;
import com.jalrivio.ruskin.server.gen4.command.Gen4Command;
import com.jalrivio.ruskin.server.gen4.command.GroupCommand;
import com.jalrivio.ruskin.server.gen4.command.HelpCommand;
import com.jalrivio.ruskin.server.gen4.command.Id4Command;
import com.jalrivio.ruskin.server.gen4.command.IdCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.LinkCommand;
import com.jalrivio.ruskin.server.gen4.command.NodeCommand;
import com.jalrivio.ruskin.server.gen4.command.PCBACommand;
import com.jalrivio.ruskin.server.gen4.command.ParametersCommand;
import com.jalrivio.ruskin.server.gen4.command.PauseCommand;
import com.jalrivio.ruskin.server.gen4.command.PollCommand;
import com.jalrivio.ruskin.server.gen4.command.PortCommand;
import com.jalrivio.ruskin.server.gen4.command.ReadCommand;
import com.jalrivio.ruskin.server.gen4.command.ResumeCommand;
import com.jalrivio.ruskin.server.gen4.command.ScheduleCommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.gen4.command.SettingsCommand;
import com.jalrivio.ruskin.server.gen4.command.SimulationCommand;
import com.jalrivio.ruskin.server.gen4.command.StorageCommand;
import com.jalrivio.ruskin.server.gen4.command.VerifyCommand;
import com.jalrivio.ruskin.server.gen4.command.WriteCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentTransport;
import com.jalrivio.ruskin.server.instrument.dto.calibration.CalibrationDTO;
import com.jalrivio.ruskin.server.instrument.dto.channel.ChannelDTO;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;
import com.jalrivio.ruskin.server.instrument.firmware.McuBootFirmwareFlashUtility;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportEnum;
import com.jalrivio.ruskin.server.transports.TransportService;
import com.jalrivio.ruskin.server.transports.TransportServiceManager;
import com.jalrivio.ruskin.server.transports.TransportState;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * This instrument implements the Gen4 Serial API Protocol.
 * <p>
 * Gen4 instrument driver that builds a Gen4Description by sending commands, passing itself to each
 * command class as the transport. The legacy key/map/value reader methods throw
 * UnsupportedOperationException.
 */
public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument,
        TransportControlListener, CommandTransport, Gen4Commands {
    private static final Logger LOG = Logger.getLogger(PhysicalGen4.class);
    /**
     * Separate instrument logger. It receives the multi-line summary that
     * logSupportedInstrumentInformationBase builds when initialise calls logLoggerInformation, so
     * that summary stays out of the class logger.
     */
    private static final Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();
    /**
     * Shared immutable empty key list. The shorter read and write overloads pass it so every call
     * reaches the full overload with the same argument shape. No call can add to it, so one
     * instance serves all callers.
     */
    private static final List<String> NO_KEYS = Collections.emptyList();
    /**
     * Shared immutable empty parameter map, used the same way as NO_KEYS by overloads that take no
     * parameters.
     */
    private static final Map<String, String> NO_PARAMS = Collections.emptyMap();
    /**
     * Multi-line reply pattern. (?ms) lets the dot match line breaks, and the lazy group with the
     * lookahead captures everything before the first "Ready". A reply that spans several lines is
     * therefore cut at that marker. The same literal is also written inline in
     * readMultiLinesFromLogger.
     */
    protected static final String RECEIVE_EXPRESSION_MULTI_LINE = "(?ms)(.*?(?=Ready))";
    /**
     * Single-line reply pattern. It captures the text in front of a carriage return and line feed.
     * The same literal is written inline in the read and write helpers below rather than
     * referenced through this constant.
     */
    protected static final String RECEIVE_EXPRESSION = "(.*)\r\n";
    /**
     * Value reported by getMinimumTimeoutForDownload through the download interface.
     */
    private static final long MINIMUM_TIMEOUT_DOWNLOAD = 4000L;
    /**
     * Version compared with isOlderThan in isSupported. For the factory-only firmware types, any
     * version from this one upward needs the factory role.
     */
    private static final FirmwareVersion FIRST_FACTORY_ONLY_FIRMWARE_VERSION = FirmwareVersion.of("2.0.0");
    /**
     * Firmware types whose support depends on the factory role and version check in isSupported.
     * Every known type outside this set is supported without that check.
     */
    private static final Set<FirmwareType> FACTORY_ONLY_FIRMWARE_TYPES = EnumSet.of(FirmwareType.L4, FirmwareType.SL4,
            FirmwareType.SL4_1MB);
    /**
     * Attempt count handed to sendAndReceiveRegExpRBR by each writeToLogger overload that takes no
     * explicit attempt count.
     */
    private static final int DEFAULT_WRITE_ATTEMPTS = 2;
    /**
     * Timeout and attempt count for the id probe in isConnected. With one short attempt the check
     * returns quickly, and any failure reads as disconnected rather than being retried.
     */
    private static final int TIMEOUT_IS_CONNECTED = 500;
    private static final int ATTEMPTS_IS_CONNECTED = 1;
    /**
     * Pause taken at the end of enterPassthroughMode after an entry attempt, whether or not the
     * sensor accepted it.
     */
    private static final long PASSTHROUGH_ENTER_SETTLE_MS = 1000L;
    /**
     * Shorter pause taken in exitPassthroughMode after the escape has been sent, before the method
     * returns.
     */
    private static final long PASSTHROUGH_EXIT_SETTLE_MS = 100L;
    /**
     * Longest time awaitHostCommandTransport waits for a PASSTHROUGH or BUSY transport to clear
     * before rejecting the command. It is read through getPassthroughGateTimeoutMillis so a
     * subclass can change it.
     */
    private static final long PASSTHROUGH_GATE_TIMEOUT_MS = 30000L;
    /**
     * Interval between transport state checks while waiting. With the 30000 gate this gives at
     * most about 300 checks before the command is rejected.
     */
    private static final long PASSTHROUGH_GATE_POLL_MS = 100L;
    /**
     * Delegate that owns the transport, its port IO and its baud rate. The constructor installs
     * the transport into it before anything else is read.
     */
    protected final InstrumentTransport transport = new InstrumentTransport();
    /**
     * Delegate holding the download state, progress, failure message and processing queue.
     * startDownload hands it a Gen4SerialDownloadProcessor.
     */
    protected final InstrumentDownloader downloader = new InstrumentDownloader();
    /**
     * Delegate holding streamed samples, the last instrument time read and the flag that makes
     * incoming streamed data be dropped.
     */
    protected final InstrumentStreamer streamer = new InstrumentStreamer();
    /**
     * Delegate tracking the initialising, erasing, shutdown and failure flags, the error message,
     * and the cached instrument state that getInstrumentState returns.
     */
    protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();
    /**
     * Delegate holding the unlock key, the local locked flag and the lock monitor timer. lock,
     * unlock, lockOff and lockOn all work through it.
     */
    protected final InstrumentLock instrumentLock = new InstrumentLock();
    private final EventManager eventManager = new EventManager(this);
    /**
     * The one description that every read fills in and every write updates. getNewDescription
     * replaces it outright.
     */
    protected Gen4Description description;
    /**
     * Thread that opened the current passthrough session, or null when there is none. It is
     * volatile because both command gates compare it from other threads without holding a lock.
     */
    private volatile Thread passthroughThread;
    /**
     * Built lazily by getCommandHandler. The same object also serves as the monitor that
     * serialises all command traffic to the instrument.
     */
    protected Gen4CommandHandler commandhandler;
    /**
     * Built lazily by getServer. The constructor already forces its creation when attaching it to
     * the transport.
     */
    protected IL2ServerModel serverLoggerModel;
    /**
     * Parser for polled and streamed readings. It keeps the connection time that timestamps are
     * anchored on and the date of the last streamed sample.
     */
    protected DataSampleParser dataSampleParser = new DataSampleParser();
    /**
     * When false, set commands are sent without waiting for a reply. readSettings and
     * setConfirmation update it from the instrument's confirmation setting.
     */
    protected boolean expectResponseFromSetCommands = true;
    protected String containerKey = "NO_CONTAINER";
    /**
     * While true, isConnected reports the instrument as connected without probing it.
     */
    protected boolean isUpgradingFEFirmware = false;
    protected boolean prompt = false;
    /**
     * Front-end module interrogation thread started by startFrontEndDiscovery. It stays null until
     * then, and the module list getters fall back to other sources while it is null.
     */
    protected AbstractModuleInterrogationThread moduleInterrogationThread;
    /**
     * Background dataset reader. A new one is started only when none exists or the previous one
     * has stopped running.
     */
    private DatasetInterrogationRunnable datasetInterrogationRunnable;

    public PhysicalGen4(ITransport transport, Map<String, String> id) {
        // The transport is installed first because getTransport and getTransportIO, used in the
        // following lines, read it from the delegate.
        this.transport.initTransportService(transport);
        description = new Gen4Description();
        // A fresh description is built before anything is stored, then marked with whether the
        // transport is networked.
        description.setisConnectedViaNetwork(getTransport().isConnectedViaNetwork());

        // Network links get a larger connection overhead timeout of 5000 on the port IO before any
        // command is sent.
        if (getTransport().isConnectedViaNetwork())
            getTransportIO().setDefaultConnectionOverheadTimeout(5000);

        // Fills the model, serial number, firmware string and firmware type from the
        // identification map gathered before construction.
        parseIDCommand(id);

        description.setIsCapableChannelStatus(supportsChannelStatus());
        // Empty channel and module arrays plus fixed carriage, board version and front-end
        // defaults stand in the description until setup reads the real values.
        description.setChannels(new L2RuskinChannel[0]);
        description.setConfiguredModules(new AbstractFEModule[0]);
        description.setPCBVersion("A");
        description.setInternalBatteryCarriage(Carriage.SL4);
        description.setHasFrontEndCommunication(true);

        // getServer creates the server model here, and it is attached to the transport.
        getTransport().setAttachedServer(getServer());
        // Initialisation is marked finished here. initialise sets the flag again while it runs
        // setup.
        lifecycle.setInitialising(false);
    }

    @Override
    public boolean abortCommand(int timeout) throws InstrCommException {
        // Aborting a command is not possible here; the call logs an error and always returns
        // false.
        LOG.error("Sorry, can't abort yet. Command doesn't exist");
        return false;
    }

    /**
     * Creates PCBA records on the instrument. The description's PCBA list is not changed here,
     * which is why setPcbaInformation re-reads it afterwards.
     */
    public void createPcbas(List<PCBA> pcbas) throws InstrCommException {
        PCBACommand.create(this, pcbas, expectResponseFromSetCommands);
    }

    /**
     * Deletes every channel on the instrument, then empties the channel array, configured module
     * array and Gen4 module list in the description so they agree with it.
     */
    @Override
    public void deleteAllChannels() throws InstrCommException {
        ChannelCommand.deleteAll(this, expectResponseFromSetCommands);
        description.removeChannels();
        description.setConfiguredModules(new AbstractFEModule[0]);
        description.setGen4ModuleList(new ArrayList<>());

        // Calibration memory is cleaned after the channels are gone. clearCalibrationMemory then
        // counts channels and logs whether the erase took.
        clearCalibrationMemory();
    }

    /**
     * Deletes all PCBA records on the instrument and clears the description's list in place.
     */
    public void deleteAllPcbas() throws InstrCommException {
        PCBACommand.deleteAll(this, expectResponseFromSetCommands);
        description.getPcbaList().clear();
    }

    @Override
    public void deleteDatasets(List<String> datasetLabels) throws InstrCommException {
        // When storage is not allowed nothing is deleted and the call returns without an error.
        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling delete dataset request");
            return;
        }
        for (String datasetLabel : datasetLabels) {
            // A dataset leaves the description only when the instrument confirms its delete, so
            // one whose delete is refused stays listed.
            if (DatasetCommand.delete(this, datasetLabel, expectResponseFromSetCommands)) {
                description.removeDataset(datasetLabel);
            }
        }
    }

    public void deleteInstrumentLog() throws InstrCommException {
        // A refused delete is only logged; no exception reaches the caller.
        if (!InstrumentCommand.deleteInstrumentLog(this, expectResponseFromSetCommands)) {
            LOG.warn("Log delete failed ...");
        }
    }

    public void deletePcbas(List<PCBA> pcbas) throws InstrCommException {
        PCBACommand.delete(this, pcbas, expectResponseFromSetCommands);
    }

    public void deleteSensors(List<Sensor> sensors) throws InstrCommException {
        // Sensors are deleted by label. The description's sensor list is not changed here.
        SensorCommand.delete(this, sensors.stream().map(Sensor::getLabel).collect(Collectors.toList()),
                expectResponseFromSetCommands);
    }

    @Override
    public char[] downloadCharArray(DownloadDatasetType blockType, String datasetLabel,
                                    String scheduleLabel, int downloadProgressBytes, int chunkSize,
                                    int timeout, int currentBaud) throws InstrCommException {
        // Holds the command handler monitor for the whole download request so no other command
        // interleaves with the block transfer. The currentBaud argument is not passed on to
        // DownloadCommand.
        synchronized (getCommandHandler()) {
            return DownloadCommand.download(this, blockType, datasetLabel, scheduleLabel,
                    downloadProgressBytes, chunkSize, timeout);
        }
    }

    @Override
    public boolean enterBSLMode(String fwVersion, String l2FlashString, int firmwareType) throws InstrCommException {
        // stop a running instrument before flashing
        if (getInstrumentState().isEnabled()) {
            stopInstrument();
        }
        // The flash request is built from the firmware type number, the version string and the
        // literal "ignore".
        InstrumentFlash flash = new InstrumentFlash(firmwareType, fwVersion, "ignore");
        // A refused flash request returns false before the handler is told anything, so the
        // handler's mode changes only after the instrument accepts.
        if (!InstrumentCommand.writeInstrumentFlash(this, flash, getDescription().isGen4())) {
            return false;
        }
        // Tells the command handler that the instrument is now in its bootloader.
        getCommandHandler().enteredBSL();
        return true;
    }

    @Override
    public void enterFrontEndPassthroughMode() throws IOException {
        try {
            // Asks the instrument to pass traffic through to the front end. A communication
            // failure is logged and rethrown as IOException to fit the interface signature.
            InstrumentCommand.writeInstrumentFEPassthrough(this, expectResponseFromSetCommands);
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public void enterFrontEndPassthroughMode(boolean need12v) throws IOException, InstrCommException {
        // Sends the same request with the need12v flag in the slot where the other overload passes
        // the confirmation flag. Failures propagate unchanged as InstrCommException.
        InstrumentCommand.writeInstrumentFEPassthrough(this, need12v);
    }

    @Override
    public void eraseMemory() throws InstrCommException {
        // erasing is done by deleting the datasets
        deleteDatasets();
    }

    @Override
    public void exitFrontEndPassthroughMode() throws IOException {
        try {
            // Sends the "$$$" escape without waiting for a reply and without unlocking. A
            // communication failure becomes IOException.
            writeToLogger("$$$", false, false);
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public void factoryReset() throws InstrCommException {
        // Sends the instrument's own factory reset command in one step, unlike
        // factoryResetInstrument, which deletes items kind by kind.
        InstrumentCommand.writeInstrumentFactoryReset(this, expectResponseFromSetCommands);
    }

    /**
     * Deletes configurations, then schedules, channel groups, channels, sensors and PCBAs, and
     * finally clears datasets and the EEPROM. Configurations name schedules and schedules name
     * channel groups, so the items that refer to others go first.
     */
    @Override
    public void factoryResetInstrument() throws InstrCommException {
        // some memory cleaning
        deleteAllConfigurations();
        deleteAllSchedules();
        deleteAllChannelGroups();
        deleteAllChannels();
        deleteAllSensors();
        deleteAllPcbas();
        clearPersonality();
    }

    public L2RuskinChannel generateMeasuredChannel(Map<String, String> uiSchedule, int channelNumber,
                                                   AbstractFEModule feModule, List<AbstractFEModule> globalModuleList) {
        // Any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Moved to ChannelCommand");
    }

    public List<Integer> getAvailableFastPeriods() {
        return description.getAvailableFastPeriods();
    }

    public Gen4CommandHandler getCommandHandler() {
        // Created on first use from the current port IO. Callers synchronise on the returned
        // object, so all command traffic shares this one monitor until resetCommandHandler drops
        // it.
        if (commandhandler == null) {
            commandhandler = new Gen4CommandHandler(getTransportIO());
        }
        return commandhandler;

    }

    public void resetCommandHandler() {
        // The next getCommandHandler call builds a fresh handler, which is also a different
        // monitor object from the one dropped here.
        commandhandler = null;
    }

    public DataStorageType getDataType() {
        return description.getDataType();
    }

    @Override
    public Gen4Description getDescription() {
        return description;
    }


    public long getFastestSamplingPeriod() {
        return description.getFastestSamplingPeriod();
    }

    public Gen4Description getGen4Description(InstrumentDescription description) {
        // Plain cast: any description that is not a Gen4Description throws ClassCastException.
        return (Gen4Description) description;
    }

    @Override
    public synchronized InstrumentState getInstrumentState() throws InstrCommException {
        // During an erase a fixed erasing state is returned without talking to the instrument.
        // eraseAllDatasets holds the erasing flag for the whole delete.
        if (lifecycle.isErasingMemory()) {
            LOG.info("Erasing memory");
            return Gen4InstrumentState.getErasingState();
        }

        // While initialising, a state already cached is reused to avoid extra traffic. With no
        // cached state yet, the instrument is read anyway.
        if (lifecycle.isInitialising() && lifecycle.getState() != null) {
            return lifecycle.getState();
        }

        // The basic state is read first. Only an enabled instrument is asked for its more detailed
        // deployment status, which then replaces the cached state.
        lifecycle.setState(readInstrumentState());
        if (lifecycle.getState().isEnabled()) {
            lifecycle.setState(readDeploymentStatus());
        }
        return lifecycle.getState();
    }

    @Override
    public Link getLink() {
        // The link is read once and cached as a string in the description. A TCP transport is
        // recognised from its class without asking the instrument.
        if (description.getLink() == null) {
            try {
                if (getTransport() instanceof TCPIPTransport) {
                    description.setLink(Link.TCP.toString());
                } else {
                    description.setLink(LinkCommand.read(this));
                }
            } catch (InstrCommException e) {
                // A failed read is logged and leaves the link unset, so the next call tries again.
                LOG.error(e.getMessage());
            }
        }
        return Link.getLink(description.getLink());
    }

    @Override
    public long getMemoryUsed() throws InstrCommException {
        // With storage not allowed, used memory is reported as 0 without sending a command.
        if (!description.isStorageAllowed()) {
            return 0;
        }
        return StorageCommand.readUsedMemory(this);
    }

    @Override
    public long getMemoryUsed(DownloadDatasetType type) throws InstrCommException {
        if (!description.isStorageAllowed()) {
            return 0;
        }
        // the dataset type is ignored
        return StorageCommand.readUsedMemory(this);
    }

    /**
     * Overridable so a subclass can change the wait used by awaitHostCommandTransport.
     */
    protected long getPassthroughGateTimeoutMillis() {
        return PASSTHROUGH_GATE_TIMEOUT_MS;
    }

    public L2Description getNewDescription() {
        // Replaces the shared description with an empty one, dropping everything read before. Code
        // that still holds the old object keeps seeing its old contents.
        final Gen4Description newDescription = new Gen4Description();
        description = newDescription;
        return newDescription;
    }

    public Configuration getSelectedConfiguration() {
        return getDescription().getSelectedConfiguration();
    }

    public List<Sensor> getSensors() {
        return description.getSensors();
    }

    /**
     * Called inside the command handler monitor after awaitHostCommandTransport, because the state
     * can change between the wait and taking the lock. Here a PASSTHROUGH or BUSY state fails at
     * once with InstrCommBusyException instead of waiting again.
     */
    private void assertHostCommandTransport(String command) throws InstrCommException {
        // the thread that owns the passthrough session may always issue commands
        if (Thread.currentThread() == passthroughThread) {
            return;
        }
        TransportState state = getTransportService().getState();
        if (state == TransportState.PASSTHROUGH || state == TransportState.BUSY) {
            throw new InstrCommBusyException(String.format("Command %s rejected: transport is in %s state", command, state));
        }
    }

    /**
     * Waits until the transport is no longer in PASSTHROUGH or BUSY state, failing once the
     * passthrough gate timeout has passed.
     */
    private void awaitHostCommandTransport(String command) throws InstrCommException {
        // The session owner skips the wait so its own commands can run while the transport is BUSY
        // or PASSTHROUGH.
        if (Thread.currentThread() == passthroughThread) {
            return;
        }
        // Deadline from the gate timeout. With 30000 and a 100 interval, a transport that stays
        // held fails the command after about 300 checks.
        long deadline = System.currentTimeMillis() + getPassthroughGateTimeoutMillis();
        TransportState state = getTransportService().getState();
        while (state == TransportState.PASSTHROUGH || state == TransportState.BUSY) {
            if (System.currentTimeMillis() >= deadline) {
                throw new InstrCommBusyException(
                        String.format("Command %s rejected: transport is in %s state", command, state));
            }
            try {
                Thread.sleep(PASSTHROUGH_GATE_POLL_MS);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored before failing, so the caller can still see that
                // the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new InstrCommBusyException(
                        String.format("Command %s interrupted while waiting for the transport", command));
            }
            state = getTransportService().getState();
        }
    }

    public void enterPassthroughMode(Sensor sensor) throws InstrCommException {
        // The owner thread is recorded first so commands it sends during entry pass both gates
        // even after the state becomes BUSY.
        passthroughThread = Thread.currentThread();
        // Opens the session, marks the transport BUSY so other threads wait, then stops the lock
        // monitor and pauses the state machine through releaseTransportControl.
        getTransportService().beginPassthroughSession();
        setTransportState(TransportState.BUSY);
        releaseTransportControl();

        boolean entered;
        try {
            entered = SensorCommand.enterPassthroughMode(this, sensor.getLabel());
        } catch (InstrCommException e) {
            // If entry throws, the transport goes back to the CPU under this instrument's serial
            // number, control is recaptured and the session closed before the exception is
            // rethrown.
            setTransportState(TransportState.CPU);
            setTransportOwner(getSerialID());
            captureTransportControl();
            passthroughThread = null;
            getTransportService().endPassthroughSession();
            throw e;
        }
        if (entered) {
            // On success the sensor owns the transport, recorded by its serial number. The session
            // stays open until exitPassthroughMode closes it.
            setTransportState(TransportState.PASSTHROUGH);
            setTransportOwner(sensor.getSerialNumber());
        } else {
            setTransportState(TransportState.CPU);
            setTransportOwner(getSerialID());
            captureTransportControl();
            // Entry failed: end the session here. On success it is ended by exitPassthroughMode().
            passthroughThread = null;
            getTransportService().endPassthroughSession();
        }
        try {
            // Settle pause after either outcome. An interrupt only restores the flag, and the
            // method still returns normally.
            Thread.sleep(PASSTHROUGH_ENTER_SETTLE_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean exitPassthroughMode() throws InstrCommException {
        // stay BUSY until the exit has succeeded
        try {
            // The state is held at BUSY while the escape is sent so other threads keep waiting.
            if (getTransportService().getState() != TransportState.BUSY) {
                setTransportState(TransportState.BUSY);
            }

            // The escape is sent on the raw transport together with this instrument's serial
            // number.
            boolean exited = SensorCommand.exitPassthroughMode(getTransport(), getSerialID());
            // On success the CPU owns the transport again and control is recaptured. On failure
            // the state returns to PASSTHROUGH, so the sensor still counts as holding the
            // transport.
            if (exited) {
                setTransportOwner(getSerialID());
                setTransportState(TransportState.CPU);
                captureTransportControl();
            } else {
                setTransportState(TransportState.PASSTHROUGH);
            }
            try {
                Thread.sleep(PASSTHROUGH_EXIT_SETTLE_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            return exited;
        } finally {
            // The passthrough session ends on every exit path, including one that throws.
            passthroughThread = null;
            getTransportService().endPassthroughSession();
        }
    }

    /**
     * Shutdown path: sends the passthrough escape when the transport is still in passthrough mode.
     */
    private void exitPassthroughOnShutdown() {
        // Nothing is sent unless the transport is still in PASSTHROUGH state at shutdown.
        if (getTransportService().getState() != TransportState.PASSTHROUGH) {
            return;
        }
        LOG.warn("Transport still in passthrough mode at shutdown; sending escape");
        try {
            // A session is opened for the probe. If the probe fails, the state goes back to
            // PASSTHROUGH.
            getTransportService().beginPassthroughSession();
            setTransportState(TransportState.BUSY);
            boolean exited = SensorCommand.probePassthroughEscape(getTransport());
            if (exited) {
                setTransportOwner(getSerialID());
                setTransportState(TransportState.CPU);
            } else {
                setTransportState(TransportState.PASSTHROUGH);
            }
        } catch (InstrCommException | RuntimeException e) {
            // Any failure is logged and swallowed so shutdown carries on with its remaining steps.
            LOG.error("Failed to exit passthrough mode during shutdown: " + e.getMessage());
        } finally {
            passthroughThread = null;
            getTransportService().endPassthroughSession();
        }
    }

    public String updateSensors() throws InstrCommException {
        // Discovery runs in a SensorDiscoverTask bound to this instrument, and its string result
        // is returned as is.
        SensorDiscoverTask discoverTask = new SensorDiscoverTask(this);
        return discoverTask.discover();
    }

    public boolean storePa10Registers() {
        Pa10ReadRegistersTask readTask = new Pa10ReadRegistersTask(this);
        return readTask.execute();
    }

    public void readSensorCalibrations(Sensor sensor) {
        SensorCalibrationReadTask readTask = new SensorCalibrationReadTask(this, sensor);
        // The read task may take a serial number from the sensor. Only in that case is the number
        // written back to the instrument by label.
        readTask.execute();

        // Store a serial number adopted during the read; a failed write does not abort the read.
        if (readTask.isSerialNumberAdopted()) {
            try {
                SensorCommand.updateSerialNumber(this, sensor.getLabel(), sensor.getSerialNumber(),
                        expectResponseFromSetCommands);
            } catch (InstrCommException e) {
                LOG.error("Failed to store serial number for sensor " + sensor.getLabel()
                        + ": " + e.getMessage());
            }
        }
    }

    public boolean writeSensorCalibrations(SensorCalibrationSession session) {
        // The write task reports its outcome through isSuccessful rather than by throwing.
        SensorCalibrationWriteTask writeTask = new SensorCalibrationWriteTask(this, session);
        writeTask.execute();
        return writeTask.isSuccessful();
    }

    /**
     * Return the server model of the physical instrument
     */
    @Override
    public IL2ServerModel getServer() {
        // Created once and reused, so every caller sees the same server model.
        if (serverLoggerModel == null) {
            serverLoggerModel = new Gen4ServerModel(this);
        }
        return serverLoggerModel;
    }

    @Override
    public long getTime() throws InstrCommException {
        // need to update physical clock if it's beyond the max logger time.
        Clock result = ClockCommand.read(this);
        boolean needToCalculateOffset = false;
        // A clock beyond the limit the logger can represent is reset to the host's current time
        // and written back, and the new value is used from here on.
        if (result.getDateTimeMillis() > TimeUtils.MAX_LOGGER_TIME) {
            Clock updatedClock = new Clock(result);
            updatedClock.setDateTime(Instant.now().toEpochMilli());
            ClockCommand.update(this, updatedClock, expectResponseFromSetCommands);
            result = updatedClock;
        }

        try {
            // The instrument's offset string is parsed as a number. A value that does not parse
            // falls back to 0 and triggers the calculation below.
            description.getParameters().setOffsetFromUTC(Double.parseDouble(result.getOffsetFromUtc()));
        } catch (NumberFormatException e) {
            needToCalculateOffset = true;
            description.getParameters().setOffsetFromUTC(0.0);
        }

        // If the logger has returned a regular offset from UTC, then we've finished.
        if (needToCalculateOffset) {
            // The offset is then derived from the host clock and the instrument's date-time
            // string, starting from the 0 just stored.
            description.getParameters().setOffsetFromUTC(
                    TimeUtils.calculateOffsetFromUTC(System.currentTimeMillis(),
                            result.getDateTime(), description.getParameters().getOffsetFromUTC()));
            LOG.info(String.format("Calculated offset: %.2f",
                    description.getParameters().getOffsetFromUTC()));
        }

        // The instrument time becomes epoch time using the offset just stored, so the offset must
        // be settled before this line. The unlock key is then rebuilt from that time.
        streamer.setLastNowDate(loggerToEpoch(TimeUtils.parseInstantFromLogger2(result.getDateTime())));
        updateLockKey();
        return streamer.getLastNowDate();
    }

    @Override
    public long getTimeOfLastStreamedSample() {
        // Copies the parser's last streamed sample date into the streamer before returning it.
        streamer.setLastStreamedSampleDate(dataSampleParser.lastStreamedSampleDate);
        return streamer.getLastStreamedSampleDate();
    }

    @Subscribe
    public void handleDatasetInterrogationStartedEvent(DatasetInterrogationStartedEvent event) {
        // Events meant for other instruments are ignored.
        if (!event.isFor(this)) {
            return;
        }

        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling interrogating dataset request");
            return;
        }

        // A new background reader starts only when none exists or the last one has finished, so
        // repeated events never run two readers at once.
        if (datasetInterrogationRunnable == null || !datasetInterrogationRunnable.isRunning()) {
            datasetInterrogationRunnable = new DatasetInterrogationRunnable(this);
            new Thread(datasetInterrogationRunnable, "DatasetInterrogationRunnable").start();
        }
    }

    public boolean isTransportAvailable() {
        return getTransportService().isAvailable();
    }

    @Override
    public boolean isTransportHeldByPassthrough() {
        // Both BUSY and PASSTHROUGH count as held, matching the states that the command gates
        // block on.
        TransportState state = getTransportService().getState();
        return state == TransportState.PASSTHROUGH || state == TransportState.BUSY;
    }

    @Override
    public boolean isConnected() {
        try {
            // During a front-end firmware upgrade or a memory erase the instrument is not probed
            // and is reported as connected.
            if (isUpgradingFEFirmware || lifecycle.isErasingMemory())
                return true;

            // One short id probe. The reply must match both the stored model and the stored serial
            // number, so a different instrument on the same port reads as disconnected.
            Id id = getId(TIMEOUT_IS_CONNECTED, ATTEMPTS_IS_CONNECTED);
            if (id != null) {
                if (!(description.getModel().equals(Model.getModel(id.getModel())))) {
                    return false;
                }

                if (!description.getSerialID().equals(id.getSn())) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (InstrCommException e) {
            return false;
        }
    }

	/* ******************************************************************************
	 *
	 * MEMORY INFO FOR A DATASET
	 *
	 ****************************************************************************** */
	private void initializeDatasetMemoryCounts(Dataset dataset) throws InstrCommException {
		// Fills memory counts for the dataset and for each of its schedules from the instrument.
		String datasetLabel = dataset.getLabel();
		dataset.setMemoryInformation(DatasetCommand.readDatasetMemoryInfo(this, datasetLabel));

		// Generation 3.5 firmware reports only schedule data information, so its event and
		// metadata counts are filled with zeros. Other firmware reports full schedule memory
		// information.
		if (getFirmwareType().isGeneration3_5()) {
			for (String scheduleLabel : dataset.getScheduleLabels()) {
				dataset.setScheduleMemoryInformation(
					scheduleLabel,
					new MemoryInformation(
						DatasetCommand.readScheduleDataInfo(this, datasetLabel, scheduleLabel),
						new EventMemoryInformation(0L, 0L),
						new MetadataMemoryInformation(0L)
				));
			}
		} else {
			for (String scheduleLabel : dataset.getScheduleLabels()) {
				dataset.setScheduleMemoryInformation(
					scheduleLabel,
					DatasetCommand.readScheduleMemoryInfo(this, datasetLabel, scheduleLabel)
				);
			}
		}
	}

	/* ********************* GEN4 - PhysicalInstrument INTERFACE ********************* */

	@Override
	public boolean isSupported() {
		// Worked cases: UNKNOWN is never supported, and a type outside the factory-only set always
		// is. SL4 at version 1.9 passes because it is older than 2.0.0, while SL4 at 2.1 passes
		// only with the factory role.
		FirmwareType firmwareType = description.getFirmwareType();

		if (firmwareType.equals(FirmwareType.UNKNOWN)) {
			return false;
		}

		if (!FACTORY_ONLY_FIRMWARE_TYPES.contains(firmwareType)) {
			return true;
		} else if (!RuntimeOptions.hasFactoryRole() && !getFirmwareVersion().isOlderThan(FIRST_FACTORY_ONLY_FIRMWARE_VERSION)) {
			return false;
		}

		return true;
	}

	/**
	 * Pauses the instrument.
	 * 
	 * @throws InstrCommException
	 */
	@Override
	public InstrumentState pauseSampling() throws InstrCommException {
		// Returns the state from the pause command when present. orElse takes an already computed
		// value, so readInstrumentState is sent on every call, even when the pause returned a
		// state.
		return PauseCommand.write(this).orElse(readInstrumentState());
	}

	/**
	 * Purge the receiving buffer to the serial port.
	 */
	@Override
	public void purgeReceiver() {
		// The purge runs under the handler monitor so no command is partway through its reply
		// while the receive buffer is cleared.
		synchronized (getCommandHandler()) {
			getCommandHandler().purgeRX();
		}
	}

	/**
	 * Retrieves dataset labels from the instrument.
	 *
	 * @throws InstrCommException
	 */
	protected void readDatasetLabels() throws InstrCommException {
		if (!description.isStorageAllowed()) {
			LOG.info("Storage mode is disabled: cancelling read dataset request");
			return;
		}

		// Stores the maximum dataset count, then reads each label's status. Only OPEN is
		// recognised. Each dataset is announced by event without being added to the description.
		description.setMaxDatasetCount(DatasetCommand.readMaxDatasetCount(this));

		for (String datasetLabel : DatasetCommand.readDatasetLabels(this)) {
			Dataset dataset = new Dataset(datasetLabel);
			// Reads the status key of one dataset as a plain value, without unlocking first.
			String status = readFromLogger("dataset", List.of(datasetLabel, "status"), false);

			if (status.equalsIgnoreCase(DatasetStatus.OPEN.name())) {
				dataset.setStatus(DatasetStatus.OPEN);
			}

			EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
		}
	}

	/**
	 * Read the datasets from the instrument.
	 *
	 * @throws InstrCommException
	 */
	public void readDatasets() throws InstrCommException {
		if (!description.isStorageAllowed()) {
			LOG.info("Storage mode is disabled: cancelling read dataset request");
			return;
		}

		description.setMaxDatasetCount(DatasetCommand.readMaxDatasetCount(this));

		for (String datasetLabel : DatasetCommand.readDatasetLabels(this)) {
			if (datasetLabel.startsWith(".")) {
				continue; // exclude dot-prefixed labels when reading datasets from instrument
			}

			Dataset dataset = readDataset(datasetLabel);

			// no dataset returned: finish the interrogation early
			if (dataset == null) {
				EventManager.async(new DatasetInterrogationFinishedEvent(this, getSerialID()));
				return;
			}

			// Each dataset read is added to the description. Any dataset that is not closed
			// becomes the open dataset, with its deployment thumbprint read from its metadata.
			description.addDataset(dataset);
			if (!dataset.getStatus().isClosed()) {
				description.setOpenDataset(description.getDataset(datasetLabel));
				description.setDeploymentThumbprint(readDeploymentHash(datasetLabel));
			}
		}

		// The finished event is sent on the early exit above and on normal completion alike.
		EventManager.async(new DatasetInterrogationFinishedEvent(this, getSerialID()));
	}

	/**
	 * Read the dataset deployment hash.
	 *
	 * @param datasetLabel
	 * @throws InstrCommException
	 */
	public int readDeploymentHash(String datasetLabel) throws InstrCommException {
		// Read just the start of the meta data to get the header including the deployment hash value if one is present.
		LOG.info(String.format("Reading %d meta bytes to retrieve deployment thumbprint", 256));
		// Zero means no hash has been found yet, and the retry loop below keys on it.
		int deploymentHash = 0;
		// try to read the deployment hash a few times before giving up
		int maxAttempts = 3;
		// Up to three reads: the loop repeats while the hash is still 0 and ++attempts stays below
		// 3, so attempts goes 1, then 2, then stops.
		int attempts = 0;
		do {
			try {
				// Downloads the first 256 bytes of the META block with a timeout of 1000 at the
				// current serial speed.
				char[] data = this.downloadCharArray(DownloadDatasetType.META, datasetLabel, null, 0, 256,
													 1000, description.getSerialConnectionSpeed());
				// Convert char array to byte array.
				byte[] processingBytes = new byte[data.length];
				for (int i = 0; i < data.length; i++) {
					// Each char carries one byte, and the cast keeps its low eight bits.
					processingBytes[i] = (byte) data[i];
				}
				// Read just the hash value from the header.
				deploymentHash = Gen4HeaderParser.readDeploymentHashFromHeader(processingBytes);
			} catch (InstrCommException instrCommException) {
				// A failed read is logged and still counts as one attempt.
				LOG.error("Deployment Thumbprint: Issue reading deployment hash: " + instrCommException.getMessage());
			}
		} while (deploymentHash == 0 && ++attempts < maxAttempts);
		if (deploymentHash == 0) {
			LOG.info("Deployment Thumbprint: Instrument has no deployment hash.");
		}
		return deploymentHash;
	}

	public InstrumentState readDeploymentStatus() throws InstrCommException {
		// Maps the deployment status string to a state, caches it in lifecycle and returns it.
		String status = readFromLogger("deployment", List.of("status"), false);
		lifecycle.setState(Gen4InstrumentState.getState(status));
		return lifecycle.getState();
	}

	/**
	 * Read the FE module configuration table.
	 *
	 * @param channelIndex
	 * @param location
	 * @return an FE module configuration table
	 */
	@Override
	public char[] readFEConfigurationTable(int channelIndex, int location) throws RBRErrorException {
		// Returns null when the read throws a communication error, which is logged. A missing
		// reply instead purges the receive buffer and throws RBRErrorException.
		char[] table = null;
		try {
			synchronized (getCommandHandler()) {
				// Unlocks first; the result of the unlock is not checked here.
				this.lockOff();
				String response = this.readDataFromFEModule(channelIndex, location);
				if (response == null) {
					LOG.error("No response to ranging table request");
					getCommandHandler().purgeRX();
					throw new RBRErrorException("No response to ranging table request");
				}
				// The hex reply is turned into raw chars, and a CRC-16 CCITT is appended to them.
				table = CRC16CCITT.addCRC(HexUtils.hexStringToCharArray(response));
			}
		}
		catch (InstrCommException e) {
			LOG.error(e.getMessage());
		}
		return table;
	}

	@Override
	public char[] readFixedLengthCharArrayFromRXBuffer(int numOfBytes, int timeout, boolean quiet){
		return this.getCommandHandler().readFixedLengthCharArrayFromRXBuffer(numOfBytes, timeout, quiet);
	}

	/**
	 * Read the logger data from a command.
	 *
	 * @param command
	 * @return string from the logger
	 */
	@Override
	public String readFromLogger(String command, boolean requiresLockOff) throws InstrCommException {
		// The shorter overloads fill in the empty key list and parameter map and defer to the full
		// version.
		return readFromLogger(command, NO_KEYS, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data from a command that contains keys.
	 *
	 * @param keys
	 * @return string from the logger
	 */
	@Override
	public String readFromLogger(String command, List<String> keys, boolean requiresLockOff) throws InstrCommException {
		return readFromLogger(command, keys, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data from a command that contains keys and parameters.
	 *
	 * @param keys
	 * @param params
	 * @return string from the logger
	 */
	@Override
	public String readFromLogger(String command, List<String> keys, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		// The handler monitor is held across unlock, send and parse so the reply read belongs to
		// this command.
		synchronized (getCommandHandler()) {
			// A refused unlock fails the command with InstrCommException before anything is sent.
			if (requiresLockOff && !lockOff()) {
				throw new InstrCommException(String.format("Failed to send command %s", command));
			}

			String commandStr = getCommandHandler().getCommandString(command, keys, params);
			// Reads a single-line reply matching the CRLF pattern, then extracts the value for
			// this command string.
			String response = getCommandHandler().readValueFromLogger(commandStr, command, "(.*)\r\n");
			return getCommandHandler().parseValueFromResponse(commandStr, response);
		}
	}

	/**
	 * Read the logger data from a command that contains parameters.
	 *
	 * @param params
	 * @return string from the logger
	 */
	@Override
	public String readFromLogger(String command, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		return readFromLogger(command, NO_KEYS, params, requiresLockOff);
	}

	/**
	 * Reads instrument dump values from the logger.
	 *
	 * @return an instrument dump
	 * @throws InstrCommException
	 */
	@Override
	public String readInstrumentDump() throws InstrCommException {
		return InstrumentCommand.readInstrumentDump(this).toString();
	}

	public String readInstrumentLog() throws InstrCommException {
		// Each log reader fetches one filtered view of the instrument log and returns its text.
		InstrumentLog log = InstrumentCommand.readInstrumentLog(this);
		return log.getLog();
	}

	public String readInstrumentLogErrors() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLogError(this);
		return log.getLog();
	}

	public String readInstrumentLogInfo() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLogInfo(this);
		return log.getLog();
	}

	public String readInstrumentLogWarnings() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLogWarning(this);
		return log.getLog();
	}

	public InstrumentState readInstrumentState() throws InstrCommException {
		return InstrumentCommand.readInstrumentState(this);
	}

	public String readLastInstrumentLog() throws InstrCommException {
		InstrumentLog log = InstrumentCommand.readInstrumentLogLast(this);
		return log.getLog();
	}

	/**
	 * Sets the instrument details.
	 *
	 * @throws InstrCommException
	 */
	@Override
	public void readLoggerDetails() throws InstrCommException {
		// Order matters here: readParameters stores the parameters that readDeployment later takes
		// the UTC offset from, and readDatasets runs last, after memory and deployment are known.
		readParameters();
		readCalibrationInformation();
		readMemoryInformation();
		readPowerInformation();
		readRemainingBatteryCapacity();
		readDeployment();
		readDatasets();
	}

	/**
	 * Read the logger data as a map from a command.
	 *
	 * @param command
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLogger(String command, boolean requiresLockOff) throws InstrCommException {
		return readMapFromLogger(command, NO_KEYS, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data as a map from a command that contains keys.
	 *
	 * @param keys
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLogger(String command, List<String> keys) throws InstrCommException {
		// This overload never unlocks before reading.
		return readMapFromLogger(command, keys, false);
	}

	@Override
	public Map<String, String> readMapFromLogger(String command, List<String> keys, boolean requiresLockOff) throws InstrCommException {
		return readMapFromLogger(command, keys, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data as a map from a long running operation
	 *
	 * @param keys
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLongRunningOperation(String command, List<String> keys, boolean requiresLockOff) throws InstrCommException {
		return readMapFromLongRunningOperation(command, keys, NO_PARAMS, requiresLockOff);
	}

	/**
	 * Read the logger data as a map from a command that contains keys and parameters.
	 *
	 * @param keys
	 * @param params
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLogger(String command, List<String> keys, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		// First waits outside the monitor for a PASSTHROUGH or BUSY transport to clear, then
		// checks again inside it, since waiting while holding the monitor would block every other
		// command.
		awaitHostCommandTransport(command);
		synchronized (getCommandHandler()) {
			assertHostCommandTransport(command);
			if (requiresLockOff && !lockOff()) {
				throw new InstrCommException(String.format("Failed to send command %s", command));
			}
			String commandStr = getCommandHandler().getCommandString(command, keys, params);
			String response = getCommandHandler().readValueFromLogger(commandStr, command, "(.*)\r\n");
			// The reply is parsed into key and value pairs for this command string.
			return getCommandHandler().parseKeyValuesFromResponse(commandStr, response);
		}
	}

	@Override
	public Map<String, String> readMapFromLogger(String command, boolean requiresLockOff, int timeout, int attempts) throws InstrCommException {
		// Same gating and unlock as the full overload, with the caller's timeout and attempt count
		// passed to the read.
		awaitHostCommandTransport(command);
		synchronized (getCommandHandler()) {
			assertHostCommandTransport(command);
			if (requiresLockOff && !lockOff()) {
				throw new InstrCommException(String.format("Failed to send command %s", command));
			}
			String commandStr = getCommandHandler().getCommandString(command, NO_KEYS, NO_PARAMS);
			String response = getCommandHandler().readValueFromLogger(commandStr, command, "(.*)\r\n", timeout, attempts);
			return getCommandHandler().parseKeyValuesFromResponse(commandStr, response);
		}
	}

	/**
	 * Read the logger data as a map from a long running command that contains keys and parameters.
	 *
	 * @param keys
	 * @param params
	 * @return map from the logger
	 */
	public Map<String, String> readMapFromLongRunningOperation(String command, List<String> keys, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		awaitHostCommandTransport(command);
		synchronized (getCommandHandler()) {
			assertHostCommandTransport(command);
			if (requiresLockOff && !lockOff()) {
				throw new InstrCommException(String.format("Failed to send command %s", command));
			}
			String commandStr = getCommandHandler().getCommandString(command, keys, params);
			// Uses the command handler's long-running read in place of the normal reply read.
			// Gating, unlock and parsing match the map read above.
			String response = getCommandHandler().readResponseFromLongRunningOperation(commandStr, command, "(.*)\r\n");
			return getCommandHandler().parseKeyValuesFromResponse(commandStr, response);
		}
	}

	/**
	 * Read the logger data as a map from a command that contains parameters.
	 *
	 * @param params
	 * @return map from the logger
	 */
	@Override
	public Map<String, String> readMapFromLogger(String command, Map<String, String> params, boolean requiresLockOff) throws InstrCommException {
		return readMapFromLogger(command, NO_KEYS, params, requiresLockOff);
	}

	/**
	 * Read the maximum groups count available from the attached instrument and inject it to description.
	 *
	 * @throws InstrCommException
	 */
	public void readMaxGroupCount() throws InstrCommException {
		// Stores the maximum channel group count reported by the instrument.
		description.getGroups().setMaxCount(GroupCommand.readMaxCount(this));
	}

	/**
	 * Read multiple lines of logger data from a command that contains keys and parameters.
	 *
	 * @param keys
	 * @param params
	 * @return string from the logger
	 */
	@Override
	public String readMultiLinesFromLogger(String command, List<String> keys, Map<String, String> params) throws InstrCommException {
		synchronized (getCommandHandler()) {
			// Reads up to the Ready marker, without the passthrough gates or an unlock, and
			// returns the raw text unparsed.
			String commandStr = getCommandHandler().getCommandString(command, keys, params);
			return getCommandHandler().readValueFromLogger(commandStr, command, "(?ms)(.*?(?=Ready))");
		}
	}

	/**
	 * Reads and store parameters from the instrument.
	 *
	 * @throws InstrCommException
	 */
	public void readParameters() throws InstrCommException {
		// The UTC offset is saved first because ParametersCommand.read supplies a new parameters
		// object; the saved offset is then put back.
		double offsetFromUTC = getOffsetFromUTC();
		description.setParameters(ParametersCommand.read(this));
		description.getParameters().setOffsetFromUTC(offsetFromUTC);
	}

	/**
	 * Reads PCBA list from the instrument.
	 *
	 * @throws InstrCommException
	 */
	public void readPcbas() throws InstrCommException {
		// Replaces the PCBA list, then sets the power supply to the product number of the first
		// board labelled PSU, ignoring case, or to "none" when there is no such board.
		description.setPcbas(PCBACommand.read(this));

		// the power supply is the product number of the PSU board, "none" if there is none
		Optional<PCBA> powerSupplyUnit = description.getPcbaList()
			.stream()
			.filter(pcba -> pcba.getLabel().equalsIgnoreCase("PSU"))
			.findFirst();
		description.setPowerSupply(powerSupplyUnit.isPresent() ? powerSupplyUnit.get().getProductNumber() : "none");
	}

	/**
	 * Reads the instrument external power settings.
	 */
	public void readPowerExternal() {
		// Stores the external power settings, but the external power flag follows whether RS232 or
		// USB streaming is available, not those settings.
		InstrumentPower extPower = InstrumentCommand.readInstrumentPowerExternal(this);
		description.setPowerExternal(extPower);

		description.setHasExternalPower(description.hasRS232Streaming() || description.hasUSBStreaming());
	}

	/**
	 * Reads the instrument internal power settings.
	 */
	public void readPowerInternal() {
		InstrumentPower intPower = InstrumentCommand.readInstrumentPowerInternal(this);
		// No internal power reply means no internal power.
		if (intPower == null) {
			description.setHasInternalPower(false);
			return;
		}

		description.setPowerInternal(intPower);

		// When the correction applies, the description gets the XL4 carriage and the instrument is
		// rewritten to match. Otherwise power exists when at least one cell is reported, and the
		// carriage follows the cell count and format.
		if (correctsInternalBatteryPack(intPower)) {
			description.setHasInternalPower(true);
			description.setInternalBatteryCarriage(Carriage.XL4);

			correctInternalBatteryPackOnInstrument();
			return;
		}

		description.setHasInternalPower(intPower.getCellCount() > 0);
		description.setInternalBatteryCarriage(Carriage.getGen4Carriage(intPower.getCellCount(), intPower.getCellFormat()));
	}

	private boolean correctsInternalBatteryPack(InstrumentPower intPower) {
		// Applies only in customer mode, for a known model that passes the model check, when the
		// reported cell count and format describe no Gen4 pack.
		if (RuntimeOptions.isCustomer()
			&& description.getModel() != null
			&& description.getModel().isDuraturo()
			&& !Carriage.describesGen4Pack(intPower.getCellCount(), intPower.getCellFormat())
		) {
			return true;
		}
		return false;
	}

	private void correctInternalBatteryPackOnInstrument() {
		// Works on the stored internal power object, which refreshCapacityForCarriage updates in
		// place for the carriage just set.
		InstrumentPower corrected = description.getPowerInternal();
		corrected.refreshCapacityForCarriage();

		try {
			// set correct cell count & format
			InstrumentCommand.writeInstrumentPowerCellCountAndCellFormat(
				this,
				Carriage.XL4.getCellCount(),
				Carriage.XL4.getBatteryFormFactor().name(),
				expectResponseFromSetCommands
			);

			// set full capacity
			InstrumentCommand.writeInstrumentPowerInternal(
				this,
				corrected,
				expectResponseFromSetCommands
			);

			LOG.warn(String.format(
				"Corrected the internal battery pack of instrument %s to %d %s cells, capacity %.0f",
				getSerialID(),
				Carriage.XL4.getCellCount(),
				Carriage.XL4.getBatteryFormFactor(),
				corrected.getCapacity()
			));
		} catch (InstrCommException e) {
			// Failure is only logged, so the description still shows XL4 while the instrument
			// keeps its old values.
			LOG.error("Failed to correct the internal battery pack on the instrument: " +  e.getMessage(), e);
		}
	}

	/**
	 * Reads and store the power source mode.
	 */
	public void readPowerSource() throws InstrCommException {
		// Stores only the source field of the power reply.
		description.setPowerSource(InstrumentCommand.readInstrumentPower(this).getSource());
	}

	/**
	 * Reads and store the power supply unit.
	 */
	public void readPowerSupply() {
		throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
	}

	/**
	 * Collects the streamed readings from the streaming buffer and the receive buffer and stores them.
	 */
	@Override
	public void readStreamingData() {
		// temporary storage for streamed data readings (likely to be multiple readings in buffer)
		List<String> streamingDataReadings = new ArrayList<>();

		// flag to continue/stop reading the newest incoming data
		boolean moreReadingsAvailable = true;
		// The receive pattern comes from the current output format, so it matches the layout of
		// streamed lines.
		String receiveExpression = description.getOutputFormat().getReceiveExpression();

		synchronized (getCommandHandler()) {
			// FIRST take data already held in the streaming buffer
			synchronized (getCommandHandler().getStreamingBuffer()) {
				// loop while we have data from buffered streaming
				while (getCommandHandler().getStreamingBuffer().size() > 0) {
					// avoid storing incoming streaming data if required, clearing streaming buffer
					if (streamer.isIgnoreStreamedData()) {
						// When streamed data is to be ignored, the whole buffer is dropped, and
						// nothing collected so far is stored.
						getCommandHandler().getStreamingBuffer().clear();
						return; // nothing is to be stored
					}

					// take/remove the first element in the streaming buffer
					String newReading = getCommandHandler().getStreamingBuffer().removeFirst();
					if (newReading != null) {
						streamingDataReadings.add(newReading);
					}
				}
			}

			// SECOND read current incoming data from the Receive Buffer (if we are not downloading)
			if (!isDownloading()) {
				// While a download runs, the receive buffer is left to it. Reads stop at the first
				// empty result, and a communication error ends reading quietly.
				try {
					while (moreReadingsAvailable) {
						String data = getCommandHandler().readReceiveBuffer(receiveExpression);
						if (data != null && !data.isEmpty()) {
							streamingDataReadings.add(data);
						} else {
							moreReadingsAvailable = false;
						}
					}
				} catch (InstrCommException ignored) {
				}
			}
		}

		// THIRD store the collected readings
		storeStreamedData(streamingDataReadings);
	}

	/**
	 * Reboots the instrument.
	 *
	 * @throws InstrCommException
	 */
	@Override
	public void reboot() throws InstrCommException {
		// The unlock key is discarded after a reboot, so the next unlock rebuilds it from a fresh
		// time read.
		InstrumentCommand.writeInstrumentReboot(this, expectResponseFromSetCommands);
		throwAwayKey();
	}

	/**
	 * Resumes the instrument.
	 *
	 * @throws InstrCommException
	 */
	@Override
	public InstrumentState resumeSampling() throws InstrCommException {
		// Same pattern as pauseSampling: orElse takes a computed value, so the instrument state is
		// read on every call.
		return ResumeCommand.write(this).orElse(readInstrumentState());
	}

	/**
	 * Sample all available channels.
	 */
	@Override
	public synchronized Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
		// Polls every channel. An empty or missing reply yields null rather than a sample.
		String reading = pollAllChannelsFromLogger();

		if (StringUtils.isNullOrEmpty(reading)) {
			return null;
		}

		// The parser anchors timestamps on the last instrument time read by getTime or set by
		// setTime.
		dataSampleParser.setConnectionTime(streamer.getLastNowDate());
		return dataSampleParser.parseIncomingData(
			reading,
			true,
			Arrays.asList(description.getChannels()),
			null,
			description.getGen4OutputFormat(),
			description.getParameters().getOffsetFromUTC(),
			streamer.isIgnoreStreamedData()
		);
	}

	/**
	 * Saves the available FAST sampling periods on the instrument.
	 *
	 * @throws InstrCommException
	 */
	public boolean setAvailableFastSamplingPeriods(Gen4Description uiDescription) throws InstrCommException {
		// The fast periods go to the instrument first, and only a confirmed write is mirrored into
		// the description.
		if (!ScheduleCommand.updateAvailableFastPeriods(
			this,
			uiDescription.getSchedules().getAvailableFastPeriods(),
			expectResponseFromSetCommands)
		) {
			return false;
		}

		// reflect the change on memory
		description.getSchedules().setAvailableFastPeriods(
			uiDescription.getSchedules().getAvailableFastPeriods()
		);

		return true;
	}
    
    public boolean setCalibrationCoefficients(IL2Calibration calibration) throws InstrCommException {
        // Channel indices start at 1: index 3 reads description.getChannels()[2]. The coefficient
        // naming comes from the channel's current calibration and is copied onto a Gen4
        // calibration before sending.
        checkCorrectionChannelSettings(calibration);
        
        L2RuskinChannel channel = description.getChannels()[calibration.getChannelIndex()-1];
        CoefficientNaming naming = IGen4Calibration.namingOf(channel.getCalibration());
        if (calibration instanceof IGen4Calibration gen4Calibration) {
            gen4Calibration.setCoefficientNaming(naming);
        }
        
        // The channel label and the index-to-label map let the command name any correction
        // channels by label.
        CalibrationCommand.set(this, getChannelLabel(calibration.getChannelIndex()), 
                calibration, naming, description.getChannelIndexLabelMap(), expectResponseFromSetCommands);        
        
        // After a successful send the calibration is marked calibrated, attached to the channel
        // and announced. A failure throws before any of these steps.
        calibration.setIsCalibrated(true);        
        
        channel.setCalibration(calibration);
        EventManager.async(new LoggerCalibrationChangedEvent(this, description.getSerialID()));
        
        return true;
    }
    
    @Override
    public boolean setCalibrationCoefficients(IL2Calibration[] calibrations) throws InstrCommException {
        // Writes in array order. An exception part way leaves the earlier channels already
        // written.
        for (IL2Calibration calibration : calibrations) {
            if (!setCalibrationCoefficients(calibration)) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean setCalibrationCorrectionChannels(IL2Calibration calibration) throws InstrCommException {
        return setCalibrationCoefficients(calibration);
    }
    
    public boolean setChannelSensorCode(String channelLabel, String sensorCode) throws InstrCommException {
        // After the write, the first description channel with a matching label gets the new
        // sensorcode parameter. An unknown label changes nothing locally.
        ChannelCommand.writeSensorCode(this, channelLabel, sensorCode, expectResponseFromSetCommands);
        
        for (L2RuskinChannel channel : description.getChannels()) {
            if (channelLabel.equals(channel.getChannelLabel())) {
                channel.setParameter("sensorcode", sensorCode);
                break;
            }
        }
        
        return true;
    }
    
    public boolean setFEBaud(int feBaud) throws InstrCommException {
        return InstrumentCommand.writeInstrumentFEBaud(this, feBaud, expectResponseFromSetCommands);
    }

    public boolean setFEBaud(InstrumentDescription newDescription) throws InstrCommException {
        return InstrumentCommand.writeInstrumentFEBaud(this, newDescription.getFEBaud(), expectResponseFromSetCommands);
    }
    
    @Override
    public void setLoggingEnabled(boolean enabled, Deployment deployment) throws InstrCommException {        
        // Enabling starts the given deployment; disabling stops the instrument, and the deployment
        // argument is then not used.
        if (enabled) {
            this.enableInstrument(deployment);
        } else {
            this.stopInstrument();
        }
    }
    
    public boolean setMemorySize(InstrumentDescription newDescription) throws InstrCommException {
        // Writes only when the requested physical size differs from the stored one. Equal sizes
        // return true without any traffic.
        if (newDescription.getMemoryPhysicalSize() != description.getMemoryPhysicalSize()) {
            return StorageCommand.writeMemoryUserSize(this, expectResponseFromSetCommands, newDescription.getMemoryPhysicalSize());
        }
        
        return true;
    }
    
    @Override
    public boolean setOutputFormat(InstrumentOutputFormat newOutputFormat) throws InstrCommException {
        // building a brand new object reference to ensure we don't alias the UI 
        InstrumentOutputFormat outputFormat = new InstrumentOutputFormat();
        // The serial, schedule label, date-time and CRC flags are copied. Data type and encoding
        // are added only for Gen4 descriptions.
        outputFormat.setHasSerial(newOutputFormat.hasSerial());
        outputFormat.setHasScheduleLabel(newOutputFormat.hasScheduleLabel());
        outputFormat.setHasDateTime(newOutputFormat.hasDateTime());
        outputFormat.setHasCRC(newOutputFormat.hasCRC());
        if (description.isGen4()) {
            outputFormat.setDataType(newOutputFormat.getDataType());
            outputFormat.setEncoding(newOutputFormat.getEncoding());
        }
        
        if (!InstrumentCommand.writeInstrumentOutputFormat(this, outputFormat, expectResponseFromSetCommands)) {
            return false;
        }
        
        // The date-time format goes in a separate command, sent only for Gen4 and only when it
        // differs from the stored format.
        if (description.isGen4() &&
                !newOutputFormat.getDateTimeFormat().equals(description.getOutputFormatDateTimeFormat())) {
            if (!InstrumentCommand.writeOutputFormatDateTimeFormat(this, newOutputFormat.getDateTimeFormat(), expectResponseFromSetCommands)) {
                return false;
            }
        }
                
        // Stored only after every write was accepted, so a refusal leaves the previous format in
        // the description.
        description.setGen4OutputFormat(newOutputFormat);
        return true;
    }
    
    @Override
    public boolean setTime(long now) throws RBRIllegalArgumentException, InstrCommException {
        // The host epoch time becomes logger time using the current UTC offset and is sent
        // together with that offset.
        if (!ClockCommand.update(this, 
                new Clock(TimeUtils.formatInstantForLogger2(epochToLogger(now)), description.getParameters().getOffsetFromUTC().toString()),
                expectResponseFromSetCommands)) {
            return false;
        }
        
        // On success, the streamer's instrument time and the unlock key both follow the new clock.
        streamer.setLastNowDate(now);
        updateLockKey(now);
        
        // With the state machine shut down, the clock is still set and true is returned.
        if (getServer().getFSM() == null) {
            LOG.warn("Clock set on the instrument, but the state machine is shut down and cannot be updated");
            return true;
        }
        
        getServer().getFSM().setTime(now);
        return true;
    }
    
    @Override
    public synchronized void startDownload(final DownloadProperties properties) throws InstrCommException, InstrMemoryEmptyException {
        // Gen4 properties take the Gen4 path. Any other kind reaches startDownloadBase, which
        // throws.
        if (properties instanceof Gen4DownloadProperties) {
            startDownload((Gen4DownloadProperties) properties);
        } else {
            startDownloadBase(properties);
        }
    }
    
    public synchronized void startDownload(final Gen4DownloadProperties properties) throws InstrCommException {
        // Transports without variable baud mark the download as unable to change the baud rate.
        if (!getTransport().supportsVariableBaud()) {
            properties.setSupportsVariableBaudRates(false);
        }
        
        // making the best possible guess as to the number of samples requested for download for this dataset
        for (Dataset dataset : properties.getDatasets()) {
            // Memory counts are read for each dataset before the download starts, so the processor
            // has the sample estimates.
            initializeDatasetMemoryCounts(dataset);
        }
        
        downloader.start(new Gen4SerialDownloadProcessor(this, properties));
    }
    
    @Override
    public boolean unlockFromTerminal() {
        try {
            // Returns false instead of throwing on a communication error.
            return lockOff();
        } catch (InstrCommException e) {
            LOG.error("Unable to unlock from terminal: " + e.getMessage());
            return false;
        }
    }

    /**
     * Channel status is not read on Gen4 instruments; always returns an empty array.
     * @see IProtocol#updateChannelStatus()
     */
    @Override
    public int[] updateChannelStatus() throws InstrCommException {    
        return new int[0]; // not supported gen4
    }
    
    @Override
    public void updateCpuFirmware(byte[] firmware) throws InterruptedException, IOException {
        try {
            // Before flashing, firmware other than generation 3.5 deletes its datasets when any
            // exist. A refused delete aborts the update with IOException.
            if (!getFirmwareType().isGeneration3_5() && description.getDatasetCount() > 0) {
                if (!eraseAllDatasets()) {
                    throw new IOException("Failed to delete datasets prior to firmware update");
                }
            }
            
            // The flash utility is built from the image and the transport name. It runs only after
            // the bootloader request was accepted.
            FirmwareUpdateUtility utility = new McuBootFirmwareFlashUtility(firmware, getTransportName());
            
            boolean enteredBSLMode = enterBSLMode(description.getTruncatedFirmwareString(), null, description.getFirmwareType().getTypeInteger());
            
            if (!enteredBSLMode) {
                LOG.error("Failed to enter BSL mode");
                throw new IOException("Failed to enter BSL mode");
            }
            
            utility.flash();
        } catch (InstrCommException e) {
            // Communication errors surface as IOException, with the original kept as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }
    
    public void updateDatasetSampleCount(Dataset dataset) {        
        try {
            // Refreshes the counts for each schedule and announces the dataset. A failure is
            // logged, and no event is sent.
            for (String scheduleLabel : dataset.getScheduleLabels()) {
                dataset.setScheduleMemoryInformation(scheduleLabel, DatasetCommand.readScheduleMemoryInfo(this, dataset.getLabel(), scheduleLabel));
            }
            
            EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
        } catch (InstrCommException e) {
            LOG.error("Failed to read dataset sample count: " + e.getMessage());
        }
    }
    
    public void updateExternalBattery() {
        description.updateExternalBattery(InstrumentCommand.readInstrumentPowerExternalVoltage(this));
    }
    
    public void updateInternalBattery() {
        description.updateInternalBattery(InstrumentCommand.readInstrumentPowerInternalVoltage(this));
    }
    
    public void updateParameter(InstrumentParameterChangedEvent event) {
        // Events for other serial numbers are ignored, and failures are logged rather than thrown.
        // Unlike the method below, this one has no @Subscribe annotation.
        if (!event.isInstrument(getSerialID())) {
            return;
        }
        
        try {
            ParametersCommand.update(this, event.getSettingKey(), event.getValue(), expectResponseFromSetCommands);
        } catch (InstrCommException e) {
            LOG.error(String.format("Issue setting parameter %s: %s", event.getSettingKey(), e.getMessage()));
        }
    }
    
    @Subscribe
    public void updateParameters(InstrumentParametersChangedEvent event) {
        // Applies a batch of parameter changes aimed at this instrument. Errors are logged, not
        // thrown.
        if (!event.isInstrument(getSerialID())) {
            return;
        }
        
        try {
            ParametersCommand.update(this, event.getParameters(), expectResponseFromSetCommands);
        } catch (InstrCommException e) {
            LOG.error(String.format("Issue setting parameters %s: %s", event.getParameters(), e.getMessage()));
        }
    }
    
    @Override
    public void updateParameters(L2Parameters parameters) throws InstrCommException {
        ParametersCommand.update(this, parameters, expectResponseFromSetCommands);
    }
    
    @Override
    public void writeCommandToLogger(String command) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    public void writeCommandToLogger(String command, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException{
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }
    
    @Override
    public boolean writeDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
        // Steps run in a fixed order and the first refusal stops the rest. Steps already run stay
        // written on the instrument.
        Gen4Description uiDescription = (Gen4Description) newDescription;
        if (!setChannelDetails(uiDescription)) {
            return false;
        }
            
        if (!setParameters(uiDescription)) {
            return false;
        }
        
        if (!setSimulationMode(uiDescription)) {
            return false;
        }
        
        if (!setSettings(uiDescription)) {
            return false;
        }
        
        // Channel groups are written before schedules, and schedules before configurations,
        // because schedules name groups and configurations name schedules.
        if (!setChannelGroupInformation(uiDescription)) {
            return false;
        }
        
        if (!setScheduleInformation(uiDescription)) {
            return false;
        }
                
        if (!setConfigurationInformation(uiDescription)) {
            return false;
        }
        
        // The deployment step re-reads the deployment and copies the selected configuration's
        // label into it.
        if (!setDeployment(uiDescription)) {
            return false;
        }
        
        if (!setSerialDetails(uiDescription)) {
            return false;
        }

        if (!setOutputFormat(uiDescription)) {
            return false;
        }
        
        if (!setCellCount(uiDescription)) {
            return false;
        }
        
        if (!setPowerDetails(uiDescription)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean writeFactoryDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
        // Validation runs first and throws before anything is written when a schedule or
        // configuration names an item missing from the request.
        Gen4Description uiDescription = (Gen4Description)newDescription;
        
        // basic error checking to ensure proper validation through warnings.
        validateGroupAndScheduleReferences(uiDescription);
        
        // Unless the instrument is a virgin with serial "999999", everything on it is removed
        // first.
        if (requiresFactoryReset()) {
            factoryResetInstrument();
        }
        
        // Permissions are read so that setPermissions compares against the instrument's current
        // values.
        readPermissions();
        
        // setSerialId rebuilds the unlock key from the new serial number, so later writes that
        // unlock use a key for that serial.
        if (!setIDParameters(uiDescription)) {
            return false;
        }
            
        if (!setInstrumentDetails(uiDescription)) {
            return false;
        }
        
        if (!setFEBaud(uiDescription)) {
            return false;
        }
            
        // Channels go before PCBAs and permissions. The scheduling steps later run in group,
        // schedule, configuration order, as in writeDescriptionToLogger.
        if (!setChannels(uiDescription)) {
            return false;
        }
        
        if (!setPcbaDetails(uiDescription)) {
            return false;
        }
        
        if (!setPermissions(uiDescription)) {
            return false;
        }
            
        if (!setMemorySize(uiDescription)) {
            return false;
        }
        
        if (!setSerialDetails(uiDescription)) {
            return false;
        }
        
        if (!setInternalPowerFactoryDetails(uiDescription)) {
            return false;
        }
        
        if(!setAvailableFastSamplingPeriods(uiDescription)){
            return false;
        }
                    
        if (!setParameters(uiDescription)) {
            return false;
        }
        
        if (!setSettings(uiDescription)) {
            return false;
        }
        
        if (!setChannelGroupInformation(uiDescription)) {
            return false;
        }
        
        if (!setScheduleInformation(uiDescription)) {
            return false;
        }
                              
        if (!setConfigurationInformation(uiDescription)) {
            return false;
        }
                
        if (!setOutputFormat(uiDescription)) {
            return false;
        }    
        
        if (!setPowerDetails(uiDescription)) {
            return false;
        }
            
        // The deployment is written last, after the configurations.
        if (!setDeployment(uiDescription)) {
            return false;
        }
                
        return true;
    }
    
    public boolean writeMapToLogger(String command, Map<String, String> map, boolean expectResponse) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }
    
    @Override
    public boolean writeToLogger(String command, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        // Every overload fills in defaults (empty keys, empty parameters, the handler's general
        // timeout, two attempts) and ends in the private version below.
        return writeToLogger(command, NO_KEYS, NO_PARAMS, expectResponse, requiresLockOff);
    }
    
    @Override
    public boolean writeToLogger(String command, List<String> keys, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, NO_PARAMS, expectResponse, requiresLockOff);
    }
    
    @Override
    public boolean writeToLogger(String command, List<String> keys, int timeout, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, NO_PARAMS, timeout, expectResponse, requiresLockOff);
    }
    
    @Override
    public boolean writeToLogger(String command, List<String> keys, Map<String, String> params, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, params, getCommandHandler().getGeneralTimeout(), expectResponse, requiresLockOff);
    }

    @Override
    public boolean writeToLogger(String command, List<String> keys, Map<String, String> params, int timeout, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, params, timeout, DEFAULT_WRITE_ATTEMPTS, expectResponse, requiresLockOff);
    }

    @Override
    public boolean writeToLogger(String command, List<String> keys, int timeout, int attempts, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, NO_PARAMS, timeout, attempts, expectResponse, requiresLockOff);
    }

    private boolean writeToLogger(String command, List<String> keys, Map<String, String> params, int timeout, int attempts, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        // Waits outside the monitor, then checks again inside it, as readMapFromLogger does.
        awaitHostCommandTransport(command);
        
        synchronized (getCommandHandler()) {
            assertHostCommandTransport(command);
            
            if (requiresLockOff) {
                // A refused unlock returns false and sends nothing.
                if (!lockOff()) {
                    LOG.warn(String.format("Failed to unlock to perform secured command %s", command));
                    return false;
                }
            }
            
            String commandStr = getCommandHandler().getCommandString(command, keys, params);
            
            // Without an expected response, the result says only whether the command was sent.
            if (!expectResponse) {
                boolean result =  getCommandHandler().writeSingleValueToLogger(commandStr);
                LOG.warn("No verification that " +commandStr+" was set correctly");
                return result;
            }
            
            // With a response expected, the reply matching the CRLF pattern is fetched with the
            // given timeout and attempts and judged by CommandResponseMapper.
            String response = getCommandHandler().sendAndReceiveRegExpRBR(commandStr, command, timeout, "(.*)\r\n", attempts);
            LOG.info(" RESPONSE: " + response);
            
            return CommandResponseMapper.isResponseSuccess(commandStr, response);
        }
    }
    
    @Override
    public boolean writeToLogger(String command, Map<String, String> params, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, NO_KEYS, params, expectResponse, requiresLockOff);
    }
        
    /**
     * Update the channels stored in memory to include channels that are physically attached to the instrument and not yet defined.
     * @param oldAddresses An array of addresses for which there are existing channels
     * @param newAddresses A map of element addresses and respective PSU codes for channels not included in oldAddresses
     * @return {@code true} if successful (which includes cases when {@code newAddresses} is empty), otherwise {@code false}.
     */
    protected boolean addMissingChannels(final int[] oldAddresses, final Map<Integer, String> newAddresses) throws InstrCommException {
        // Example: old addresses [1, 2] and new entries {2: "a", 5: "b"} create only a generic
        // channel for address 5. The first failed create returns false and skips the remaining
        // entries.
        for (final Map.Entry<Integer, String> entry : newAddresses.entrySet()) {
            // check if the detected element address not already known, and add as a generic channel if that's the case
            if (IntStream.of(oldAddresses).noneMatch(value -> value == entry.getKey()) 
                    && !createGenericChannel(entry.getKey(), entry.getValue())) {
                return false;
            }
        }

        return true;
    }
    
    public void addSensor(Sensor sensor) {
        getDescription().addSensor(sensor);
    }
     
    /**
     * Clear the calibration memory on the A/D
     * @throws InstrCommException Thrown if there is an issue obtaining mutual exclusion of the command sequence and the command handler.
     */
    protected void clearCalibrationMemory() throws InstrCommException {
        // Sent without expecting a reply, so success is judged afterwards by whether any channels
        // remain.
        writeToLogger("calibration", Map.of("cleanmemory", "all"), false, true);
        
        if (hasChannels()) {
            LOG.error("Failed to erase channels");
        } else {
            LOG.info("Channels erased");
        }    
    }
    
    /**
     * Clears memory by removing all user datasets.
     * @throws InstrCommException
     */
    protected void clearDatasets() throws InstrCommException {
        // The dataset type is ignored, so null is accepted. With nothing used, no delete is sent.
        if (getMemoryUsed(null) == 0) {
           return; 
        }
        
        // deleteDatasets already clears the description on success; this clears it again in either
        // case.
        deleteDatasets();
        description.clearDatasets();
    }
    
    /**
     * Erase the EEprom back to it's defaults.
     */
    protected void clearEEprom() throws InstrCommException {
        // After the EEPROM reboot, the id read must show serial "999999" and a model that
        // isDefaultModel accepts before the description takes them.
        rebootEEprom();
        
        Id response = IdCommand.read(this);
        if (!"999999".equals(response.getSn()) || !isDefaultModel(response.getModel())) {
            LOG.warn("Failed to erase EEprom");
            return;
        }
        
        description.setSerialID(response.getSn());
        description.setModel(Model.getModel(response.getModel()));
        description.setInstrumentName(response.getName());

        // Permissions, schedules, memory and serial settings are re-read because the erase
        // replaced them with defaults.
        readPermissions();
        readSchedules();
        readMemoryInformation();
        readSerialDetails();
        
        LOG.info("Eeprom erased");
    }
    
    /**
     * Delete all of the datasets and restore the EEprom back to defaults.
     * 
     * @throws InstrCommException 
     */
    protected void clearPersonality() throws InstrCommException {
        // Datasets must be deleted first. If that fails, the EEPROM is left untouched.
        if (factoryDeleteAllDatasets()) {
            description.removeDatasets();
        } else {
            return;
        }
        
        clearEEprom();
        
        LOG.info("memory erased");
    }
    
    /**
     * Clears channel groups and schedules from the instrument and the instrument description.
     */
    protected void clearSchedulingInformation() throws InstrCommException {
        // Each kind is deleted only when the description holds some, and the description list is
        // then set empty.
        if (description.hasSchedules()) {
            deleteAllSchedules();
            description.setSamplingSchedules(Collections.emptyList());
        }
        
        if (description.hasChannelGroups()) {
            deleteAllChannelGroups();
            description.setChannelGroups(Collections.emptyList());
        }
    }
    
    /**
     * Returns the index of the channel of the module at the given address, or -1 if there is none.
     */
    protected int convertModuleAddressToChannelIndex(final AbstractFEModule[] modules, final int address) {
        // Addresses below 1 never map, so address 0 gives -1. Otherwise the first module at that
        // address gives its channel index.
        if (address < 1) {
            return -1;
        }

        for (final AbstractFEModule module : modules) {
            if (module.getAddress() == address) {
                return module.getChannel().getIndex();
            }
        }
        
        return -1;
    }
    
    protected double convertPowerString(final String powerValueString) {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }
    
    protected boolean createChannelGroup(ChannelGroup group) throws InstrCommException {
        try {
            // A refused create returns false. A thrown error re-reads the groups before
            // rethrowing, so the description matches the instrument.
            if (!GroupCommand.create(this, group, expectResponseFromSetCommands)) {
                return false;
            }
            
            description.addChannelGroup(group);
            return true;
        } catch (InstrCommException e) {
            // re-read the groups so the description matches the instrument
            readChannelGroups();
            throw e;
        }
    }
    
    protected boolean createChannelGroups(List<ChannelGroup> groups) throws InstrCommException {
        try {
            // The group list is sent in one command, and each group is added locally only when
            // nothing was thrown.
            GroupCommand.create(this, groups, expectResponseFromSetCommands);
            groups.forEach(description::addChannelGroup);
            return true;
        } catch (InstrCommException e) {
            // re-read the groups so the description matches the instrument
            readChannelGroups();
            throw e;
        }
    }
    
    protected Map<String, String> createChannelMap(final AbstractFEModule module) {
        Map<String, String> map = new HashMap<>();
        // Builds the label, type and timing keys from the module's channel, with numbers written
        // as decimal strings.
        map.put("label", module.getChannel().getChannelLabel());
        map.put("type", module.getChannel().getTypeKey());
        map.put("settlingtime", Integer.toString(module.getChannel().getLatency()));
        map.put("readtime", Integer.toString(module.getChannel().getReadTime()));
        map.put("guardtime", Long.toString(module.getChannel().getGuardTime()));
        return map;        
    }

    protected boolean createConfiguration(Configuration configuration) throws InstrCommException {
        try {
            // The configuration is added locally only when the instrument accepts it. Any
            // throwable re-reads the configurations and is then rethrown.
            if (ConfigCommand.create(this, configuration, expectResponseFromSetCommands)) {
                description.addConfiguration(configuration);
            }

            return true;

        } catch (Throwable t) {

            // Re-sync the configurations from the instrument
            readConfigurations();
            throw t;
        }


    }

    protected boolean createConfigurations(List<Configuration> configurations) throws InstrCommException {
        boolean success = true;
        for (Configuration configuration : configurations) {
            // With &&, the first false result stops all further creates.
            success = success && createConfiguration(configuration);
        }
        return success;
    }

    protected boolean createGenericChannel(int address, String label) throws InstrCommException {
        // A refused create re-reads the channels so the description reflects the instrument.
        boolean success = ChannelCommand.createChannel(this, label, expectResponseFromSetCommands);
        if (!success) {
            readChannels();
        }
        return success;
    }

    protected boolean createSchedule(SamplingSchedule schedule) throws InstrCommException {

        try {
            // The schedule is added locally only after the instrument accepts it.
            if (!ScheduleCommand.create(this, schedule, expectResponseFromSetCommands)) {
                return false;
            }
            description.addSamplingSchedule(schedule);

        } catch (InstrCommException e) {
            // Re-sync the schedules from the instrument
            readSchedules();
            throw e;
        }


        return true;
    }

    protected boolean createSchedules(List<SamplingSchedule> schedules) throws InstrCommException {

        try {
            // Passes whether storage is allowed together with the list. Every schedule is added
            // locally only when nothing was thrown.
            ScheduleCommand.create(this, description.isStorageAllowed(), schedules, expectResponseFromSetCommands);
            schedules.forEach(description::addSamplingSchedule);
        }catch (InstrCommException e){
            // Re-sync the schedules from the instrument
            readSchedules();
            throw e;
        }


        return true;
    }

    protected void createSensors(List<Sensor> sensors) throws InstrCommException {

        try {
            // Sensors are added locally only after the create returns. Any failure re-reads the
            // sensors from the instrument before rethrowing.
            SensorCommand.create(this, sensors, expectResponseFromSetCommands);
            description.addSensors(sensors);

        } catch (Throwable t) {

            // Re-sync the sensors from the instrument
            readSensors();
            throw t;
        }

    }

    protected boolean deleteAllChannelGroups() throws InstrCommException {
        // The delete-all helpers clear both the instrument and the matching description list and
        // report true; failures arrive as exceptions.
        GroupCommand.deleteAll(this, expectResponseFromSetCommands);
        description.removeChannelGroups();
        return true;
    }

    protected boolean deleteAllConfigurations() throws InstrCommException {
        ConfigCommand.deleteAll(this, expectResponseFromSetCommands);
        description.removeConfigurations();
        return true;
    }

    protected boolean deleteAllSchedules() throws InstrCommException {
        ScheduleCommand.deleteAll(this, expectResponseFromSetCommands);
        description.removeSamplingSchedules();
        return true;
    }

    protected void deleteAllSensors() throws InstrCommException {

        SensorCommand.deleteAll(this, expectResponseFromSetCommands);
        description.getSensors().clear();

    }

    protected boolean deleteChannelGroup(ChannelGroup channelGroup) throws InstrCommException {

        // A null group counts as already deleted.
        if (channelGroup == null) {
            return true;
        }

        GroupCommand.delete(this, channelGroup.getLabel(), expectResponseFromSetCommands);
        description.removeChannelGroup(channelGroup);

        return true;
    }

    protected boolean deleteChannelGroups(List<ChannelGroup> groups) throws InstrCommException {

        // Short cut
        if (Objects.isNull(groups) || groups.isEmpty()) {
            return true;
        }

        // Labels are collected. When as many groups are removed as the description holds, the
        // delete-all command is used instead of a labelled delete.
        List<String> labels = groups.stream()
                .map(ChannelGroup::getLabel)
                .collect(Collectors.toList());

        // Short cut
        if (labels.size() == description.getChannelGroups().size()) {
            return deleteAllChannelGroups();
        }

        GroupCommand.delete(this, labels, expectResponseFromSetCommands);
        groups.forEach(description::removeChannelGroup);

        return true;
    }

    protected boolean deleteConfigurations(List<Configuration> configurations) throws InstrCommException {

        // A null or empty list means there is nothing to delete.
        if(configurations == null || configurations.isEmpty()){
            return true;
        }

        // Short cut
        if(configurations.size() == description.getConfigurations().size()){
            // When every configuration is removed, the description is cleared and the delete-all
            // command sent. Otherwise only configurations the instrument accepted are removed
            // locally by label.
            description.clearConfigurations();
            return deleteAllConfigurations();
        }else{
            if(ConfigCommand.delete(this, configurations, expectResponseFromSetCommands)) {
                configurations.stream().forEach(c ->{
                    description.removeConfiguration(c.getLabel());
                });
            }
        }
        return true;
    }

    protected boolean deleteDataset(String datasetLabel) throws InstrCommException {
        return DatasetCommand.delete(this, datasetLabel, expectResponseFromSetCommands);
    }

    protected boolean deleteDatasets() throws InstrCommException {

        // With storage not allowed, this reports success without sending anything.
        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling deleting dataset request");
            return true;
        }

        boolean success = eraseAllDatasets();
        if (success) {
            description.removeDatasets();
        }

        return success;
    }

    protected boolean eraseAllDatasets() throws InstrCommException {

        // The erasing flag is set for the duration so getInstrumentState and isConnected leave the
        // instrument alone. finally clears it even when the delete throws.
        lifecycle.setErasingMemory(true);
        try {
            return DatasetCommand.deleteAll(this, expectResponseFromSetCommands);

        } finally {
            lifecycle.setErasingMemory(false);
        }

    }


    protected boolean deleteSchedule(SamplingSchedule schedule) throws InstrCommException {

        if (schedule == null) {
            return true;
        }

        ScheduleCommand.delete(this, schedule.getLabel(), expectResponseFromSetCommands);
        description.removeSamplingSchedule(schedule);

        return true;
    }

    protected boolean deleteSchedules(List<SamplingSchedule> schedules) throws InstrCommException {

        ScheduleCommand.delete(this, schedules.stream().map(SamplingSchedule::getLabel).collect(Collectors.toList()), expectResponseFromSetCommands);

        return true;
    }

    protected boolean enableDeployment(Deployment deployment) throws InstrCommException {
        // Refuses unless the instrument reads as disabled.
        if (!readInstrumentState().isDisabled()) {
            LOG.warn("Instrument is already enabled, disable it first");
            return false;
        }

        // The storage mode is sent only when storage is allowed; otherwise null takes its place.
        return EnableCommand.write(this,
                new EnableLogger(deployment.getConfigLabel(),
                        deployment.getDatasetLabel(),
                        description.isStorageAllowed() ? deployment.getStorageMode() : null,
                        deployment.getTimestampOutputMode()),
                expectResponseFromSetCommands);

    }

    protected void enableInstrument(Deployment deployment) throws InstrCommException {

        // Don't re-enable
        if (lifecycle.getState().isEnabled()) {
            // Uses the state cached by the last getInstrumentState call. An enabled instrument is
            // left as is, and one that is also erasing makes the call throw
            // InstrCommBusyException.
            if (lifecycle.getState().isErasing()) {
                // We can't write to logger when its busy
                throw new InstrCommBusyException("Erasing memory");
            }
            return;
        }

        // Clean up connection before enabling the logger
        clearStreamingBuffer();
        // Streamed samples are cleared and front-end interrogation stopped before enabling.
        shutdownInterrogationThread();

        // Delete datasets for generation 3.5
        if(getFirmwareType().isGeneration3_5()) {
            // Generation 3.5 firmware deletes its datasets before each enable.
            deleteDatasets();
        }

        try {
            // After a successful enable the new dataset is read, so the description gets it as the
            // open dataset.
            if(!enableDeployment(deployment)) {
                LOG.info("Instrument failed to enable");
                return;
            } else {
                // Read the dataset after a successful enabling
                readDataset(deployment.getDatasetLabel());
                LOG.info("Instrument is enabled");
            }
        } catch (InstrCommException e) {
            // Codes WRN-408 and ERR-128 mean the instrument was already enabled, as the log lines
            // state, and are absorbed. Other errors are rethrown with a prefix.
            if(e.getCode().contains("WRN-408")) {
                LOG.info("instrument was already enabled");
            } else if(e.getCode().contains("ERR-128")) {
                LOG.info("instrument was already enabled with different settings");
            } else {
                throw new InstrCommException("Failed to enable logger: " + e.getMessage());
            }
        }
    }

    protected boolean eraseMemory(String command, String receiveExpression, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean factoryDeleteAllDatasets() throws InstrCommException {

        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling deleting dataset request");
            return true;
        }

        // The factory delete is followed by lockOn, which only marks the lock as on locally.
        if(DatasetCommand.deleteFactory(this, expectResponseFromSetCommands)) {
            lockOn();
            return true;
        }

        return false;
    }

    protected boolean factorySave() throws InstrCommException {

        // Unlock and save run under one hold of the monitor, so no other command slips between
        // them.
        synchronized (getCommandHandler()) {

            if (!lockOff()) {
                return false;
            }

            return InstrumentCommand.writeInstrumentFactorySave(this, expectResponseFromSetCommands);
        }
    }

    protected L2RuskinChannel generateDerivedChannel(Map<String, String> deltaChannelParams, int kFactorsCount, AbstractFEModule module) {
        throw new UnsupportedOperationException("Moved to ChannelCommand");
    }

    protected AbstractFEModule generateModule(int address, ModuleType type) {
        // Builds a module at the address with the instrument's firmware string. The type goes to
        // the constructor, while the type details and firmware type are always those of L4.
        AbstractFEModule module = new com.jalrivio.ruskin.data.sensors.Module( address, type, ModuleTypeDetails.get(ModuleType.L4.getTypeString()));
        module.setFirmware(description.getFirmwareString());
        module.setFirmwareType(FirmwareType.L4);
        return module;
    }

    protected AbstractFEModule generateModule(int address, ModuleType type, L2ChannelKeyEnum channel) {
        AbstractFEModule module = generateModule(address, type);
        module.setChannel(new L2FactoryChannel(channel));
        return module;
    }

    protected Gen4Description getDefaultDescription() {
        Gen4Description defaultDescription = new Gen4Description();
        defaultDescription.setModel(Model.L4);
        return defaultDescription;
    }

    protected Map<Integer, String> getEnabledChannelAddressInformation(AbstractFEModule[] modules) {
        // Maps address to channel label for enabled channels in input order. When two modules
        // share an address, the later label wins.
        return Stream.of(modules).filter(m->m.getChannel().isEnabled())
                .collect(Collectors.toMap(AbstractFEModule::getAddress,
                        AbstractFEModule::getChannelLabel,
                        (x,y)->y,
                        LinkedHashMap::new));
    }

    protected AbstractFEModule getModuleForChannel(int address) {
        // Returns the first configured module at the address, or null.
        for (AbstractFEModule module : description.getConfiguredModules()) {
            if (module.getAddress() == address) {
                return module;
            }
        }
        return null;
    }

    protected boolean hasChannels() throws InstrCommException {
        if(ChannelCommand.count(this) != 0){
            return true;
        }
        return false;
    }

    protected String help() throws InstrCommException {
        return HelpCommand.read(this);
    }

    protected boolean isDefaultModel(String model) {
        // A model counts as the default when it resolves to L3.
        return Model.L3.equals(Model.getModel(model));
    }

    @Override
    public void listDatasets() throws InstrCommException {

        // Even with storage off, the finished event is sent so listeners stop waiting. This one is
        // built with LOG as its source.
        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling read dataset request");
            EventManager.async(new DatasetInterrogationFinishedEvent(LOG, getSerialID()));
            return;
        }

        List<String> datasetLabels = DatasetCommand.readDatasetLabels(this);
        // Dot-prefixed labels are dropped before syncing.
        datasetLabels.removeIf(l->l.startsWith("."));


        synchronizeDescriptionDatasets(description, datasetLabels);
        EventManager.async(new DatasetInterrogationFinishedEvent(this, getSerialID()));

    }

    protected boolean lock() throws InstrCommException {

        // Under the monitor, a lock command is sent only when the local flag was unlocked. The
        // flag is set first, then corrected from the lock status the instrument reports.
        synchronized (getCommandHandler()) {

            // Only lock when not locked already
            if (instrumentLock.compareAndSetLocked(false, true)) {

                InstrumentCommand.writeInstrumentLock(this, expectResponseFromSetCommands);
                String status = InstrumentCommand.readInstrumentLockStatus(this);

                // Without responses to set commands, assume the lock is now on
                boolean flag = !expectResponseFromSetCommands || State.isEnabled(status);
                instrumentLock.setLocked(flag);
            }

            return instrumentLock.isLocked();
        }

    }

    protected void logSupportedInstrumentInformation(Logger log) {
        logSupportedInstrumentInformationBase(log);
    }

    protected void parseIDCommand(Map<String, String> params) {

        // Reads model, serial and firmware from the id map. A firmware type number of 0 or less
        // falls back to SL4.
        Id id = Id.get(params);

        description.setModel(Model.getModel(id.getModel()));
        description.setSerialID(id.getSn());
        description.setFirmwareString(id.getFwVersion());
        if(id.getFwType() > 0){
            description.setFirmwareType(FirmwareType.getFirmwareType(id.getFwType()));
        }else{
            description.setFirmwareType(FirmwareType.SL4);
        }

    }

    protected Sample parseIncomingData(String reading, boolean fetching){
        throw new UnsupportedOperationException("Implementation moved to DataSampleParser ...");
    }

    protected boolean permit(String command) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected String pollAllChannelsFromLogger() throws InstrCommException {
        synchronized (getCommandHandler()) {

            // Factory or developer runs unlock before polling; other runs only set the lock flag
            // on locally.
            if (isFactory() || isDeveloper()) {
                lockOff();
            } else {
                lockOn();
            }

            return PollCommand.pollAllChannels(this);
        }
    }

    protected String pollChannelGroupFromLogger(String groupLabel) throws InstrCommException {
        return PollCommand.pollGroups(this, List.of(groupLabel));
    }

    protected void readCalibrationInformation() throws InstrCommException {

        // Each channel's calibration is replaced from the instrument. K-factors from the database
        // are attached only where the calibration supports them.
        Map<String, Integer> channelLabelIndexMap = description.getChannelLabelIndexMap();
        List<KFactor> kFactors = getAvailableKFactors();

        for(L2RuskinChannel channel : description.getChannels()){
            channel.setCalibration(CalibrationCommand.get(this, channel.getChannelLabel(), channel.getIndex(), channelLabelIndexMap));

            if(channel.getCalibration().supportsKFactor()){
                channel.getCalibration().setKFactors(kFactors);
            }
        }
    }

    protected IL2Calibration readCalibrationInformation(int index) throws InstrCommException {
        L2RuskinChannel channel = description.getChannel(index);
        return CalibrationCommand.get(this, channel.getLabel(), index, description.getChannelLabelIndexMap());
    }

    protected IL2Calibration readCalibrationInformation(String channelLabel) throws InstrCommException {
        L2RuskinChannel channel = description.getChannel(channelLabel);
        return CalibrationCommand.get(this, channelLabel, channel.getIndex(), description.getChannelLabelIndexMap());
    }

    protected void readChannelGroups() throws InstrCommException {

        // Group labels are read in order up to the "none" entry, and each group is read in full
        // with the current channels so its members resolve.
        ChannelGroups groups = GroupCommand.read(this);
        description.setGroups(groups);

        List<ChannelGroup> channelGroups = new ArrayList<>();

        for (String label : groups.getLabels()) {

            if ("none".equals(label)) {
                // Stop at the 'none' label
                break;
            }

            channelGroups.add(GroupCommand.read(this, label, description.getChannelsAsList()));
        }

        description.setChannelGroups(channelGroups);
    }

    protected void readChannelInformation() throws InstrCommException {
        readChannels();
    }

    protected void readChannels() {

        List<ChannelAndModule> response = ChannelCommand.readAllChannels(this);

        // One read returns channels with their modules. The description keeps a channel list, a
        // module array and a module list built from it.
        description.setChannels(response.stream()
                .map(ChannelAndModule::getChannel)
                .collect(Collectors.toList()));

        description.setConfiguredModules(response.stream()
                .map(ChannelAndModule::getModule)
                .toArray(AbstractFEModule[]::new));

        description.setGen4ModuleList(response.stream()
                .map(ChannelAndModule::getModule)
                .collect(Collectors.toList()));
    }

    protected void readConfiguration(String label) throws InstrCommException {
        description.addConfiguration(ConfigCommand.read(this, label, description.getSamplingSchedules()));
    }

    protected void readConfigurations() throws InstrCommException {
        // The description's configurations are cleared before the re-read, then filled one label
        // at a time up to "none".
        description.clearConfigurations();
        Configurations configs = ConfigCommand.read(this);
        description.setConfigs(configs);
        for (String label : configs.getLabels()) {

            if ("none".equals(label)) {
                // Stop at the 'none' label
                break;
            }
            // Each configuration resolves its schedules against those already in the description,
            // so readSchedules must run before this.
            readConfiguration(label);
        }
    }

    protected void readConnectionInformation() throws InstrCommException {
        // The link type is read before the serial details.
        readLinkDetails();
        readSerialDetails();
    }

    protected String readDataFromFEModule(int feAddress, int tableType) throws InstrCommException {
        // Reads a table of the given type from the module address and returns only its data.
        return ReadCommand.read(this, new Read(feAddress, tableType)).getData();
    }

    protected Read readDataFromMemoryLocation(String memoryLocation, int memoryAddress, int startLine, int lineCount) throws InstrCommException {
        return ReadCommand.read(this, new Read(memoryLocation, memoryAddress, startLine, lineCount));
    }

    protected Read readDataFromSensorChannel(String channelLabel, int tableType) throws InstrCommException {
        return ReadCommand.read(this, new Read(channelLabel, tableType));
    }

    protected Dataset readDataset(Dataset dataset) throws InstrCommException {

        if (dataset == null) {
            return null;
        }

        return readDataset(dataset.getLabel());
    }

    protected Dataset readDataset(String datasetLabel) throws InstrCommException {

        // Returns null without traffic when storage is not allowed.
        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling read dataset request");
            return null;
        }

        Dataset dataset = DatasetCommand.read(this, datasetLabel);

        // A missing dataset is announced with a null payload before null is returned.
        if (dataset == null) {
            EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), null));
            return null;
        }

        // An open dataset becomes the description's open dataset. A closed one with the same label
        // as the current open one clears it.
        if (dataset.isOpen()) {
            description.setOpenDataset(dataset);
        } else if (description.getOpenDataset() != null && description.getOpenDataset().getLabel().equals(datasetLabel)) {
            description.setOpenDataset(null);
        }

        dataset.setDeploymentThumbprint(readDeploymentHash(datasetLabel));

        // Without a thumbprint the dataset is announced but neither added nor given memory counts.
        if (dataset.getDeploymentThumbprint() == 0) {

            // Notify the client without initializing the dataset counts
            LOG.error(String.format("Meta data not received from %s, cannot proceed with data download", datasetLabel));
            EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
            return dataset;
        }

        // Counts are filled before the dataset is added, so listeners see complete memory
        // information.
        initializeDatasetMemoryCounts(dataset);

        description.addDataset(dataset);

        EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
        return dataset;
    }

    protected void readDeployment() throws InstrCommException {

        // The deployment is read with the current UTC offset. Its storage mode follows the storage
        // data type: CALIBRATION for calibration formats, NORMAL otherwise.
        description.setDeployment(DeploymentCommand.read(this, description.getParameters().getOffsetFromUTC()));
        StorageMode storageMode = description.getStorage().getDataType().isCalibrationFormat() ? StorageMode.CALIBRATION : StorageMode.NORMAL;
        description.getDeployment().setStorageMode(storageMode);

    }

    protected void readDeviceDetails() {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected IL2Calibration[] readFactoryCalibrationInformation() throws InstrCommException {

        // One calibration per channel. The array index starts at 0, while instrument channel
        // numbers start at 1.
        IL2Calibration[] calibrations = new IL2Calibration[description.getChannels().length];

        for (int channelIndex = 0; channelIndex < calibrations.length; channelIndex++) {

            // Instrument channel numbers start at 1
            calibrations[channelIndex] = readCalibrationInformation(channelIndex + 1);
        }

        return calibrations;
    }

    protected L2RuskinChannel[] readFactoryChannels() throws InstrCommException {
        readChannels();
        return description.getChannels();
    }

    protected void readFactoryConfiguration() throws InstrCommException {
        // Groups come before schedules and schedules before configurations, because each reader
        // resolves labels against the one before it.
        readChannelGroups();
        readSchedules();
        readConfigurations();
        readOutputFormatDetails();
        readFEBaud();
        readFactoryMemoryInformation();
    }

    protected void readFactoryMemoryInformation() throws InstrCommException {
        // The storage type is always stored. The user memory size is read only when
        // isCapableMemoryPhysicalSize is false.
        MemoryType memType = StorageCommand.readStorageType( this );
        description.setMemoryType( memType );
        if( description.isCapableMemoryPhysicalSize() ) {
            return;
        }
        description.setMemoryPhysicalSize( StorageCommand.readStorageMemoryUserSize( this ) );
    }

    protected void readFEBaud() throws InstrCommException {
        // The reply must be a decimal integer, otherwise NumberFormatException escapes.
        description.setFEBaud( Integer.parseInt( InstrumentCommand.readInstrumentFEBaud( this ) ) );
        description.setHasFEBaud( true );
    }

    protected void readGatingDetails() throws InstrCommException {
    }

    protected void readInfoDetails() throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected void readInstrumentDetails() throws InstrCommException {
        // Part number, firmware, lock, name and storage data type come from one instrument read.
        // Firmware updates are allowed exactly when the firmware lock is not enabled.
        Instrument instrument = InstrumentCommand.readInstrument( this );
        description.setPartNumber( instrument.getPartNumber() );
        description.setFirmwareString( instrument.getFwVersion() );
        description.setIsFirmwareUpdateAllowed( !State.isEnabled( instrument.getFwLock() ) );
        description.setFirmwareLock( State.isEnabled( instrument.getFwLock() ) );
        description.setInstrumentName( instrument.getName() );
        // gen4 storage data type is done here
        if( description.getStorage() == null ) {
            // A new Storage is made when none exists; otherwise only its data type changes, so
            // memory figures already read are kept.
            description.setDataMemory(new Storage( instrument.getDataType() ));
        } else {
            description.getStorage().setDataType( instrument.getDataType() );
        }
    }

    protected String readKeyFromLogger(String command, int index, String key, String receiveExpression)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readKeyFromLogger(String command, int index, String key, String receiveExpression,
            boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readKeyFromLogger(String command, String key, boolean requiresPermit, boolean requiresLockOff)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readKeyFromLogger(String command, String key, String receiveExpression) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readKeyFromLogger(String command, String key, String receiveExpression, boolean requiresPermit,
            boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected void readLinkDetails() throws InstrCommException {
        // TCP is recognised from the transport; other links are read from the instrument, and a
        // USB link also switches the port to the maximum baud.
        if( getTransport() instanceof TCPIPTransport ) {
            description.setLink( Link.TCP.toString() );
        } else {
            description.setLink( LinkCommand.read( this ) );
        }
        if( Link.isUSB( description.getLink() ) ) {
            setMaximumBaud();
        }
    }

    protected Map<String, String> readMapFromLogger(String command, int index, String receiveExpression,
            boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String receiveExpression)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String receiveExpression, boolean requiresPermit,
            boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String key, int keyValue, String receiveExpression)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String key, int keyValue, String receiveExpression,
            boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String key, String receiveExpression,
            boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected void readMemoryInformation() throws InstrCommException {
        // With storage not allowed nothing is read.
        if( !description.isStorageAllowed() ) {
            return;
        }
        Storage storage = StorageCommand.read( this );
        // An existing Storage object is updated field by field, so the data type set by
        // readInstrumentDetails is kept.
        Storage dataMemory = description.getStorage();
        if( dataMemory == null ) {
            description.setDataMemory( storage );
        } else {
            dataMemory.setUsed( storage.getUsed() );
            dataMemory.setRemaining( storage.getRemaining() );
            dataMemory.setSize( storage.getSize() );
            dataMemory.setSerialNumber( storage.getSerialNumber() );
            dataMemory.setModel( storage.getModel() );
            dataMemory.setAccess( storage.getAccess() );
        }
        description.setDataMemory( dataMemory );
    }

    protected void readOutputFormatDetails() throws InstrCommException {
        // Wraps the reply in a new InstrumentOutputFormat before storing it.
        description.setGen4OutputFormat(new InstrumentOutputFormat( InstrumentCommand.readInstrumentOutputFormat( this ) ) );
    }

    protected void readPermissions() throws InstrCommException {
        description.setPermissions( InstrumentCommand.readInstrumentPermissions( this ) );
    }

    protected void readPowerInformation() throws InstrCommException {
        // Reads the power source first, then internal and external power.
        readPowerSource();
        readPowerInternal();
        readPowerExternal();
    }

    protected L2RangingInformation readRangingInformation(int channelIndex, AbstractFEModule module) {
        throw new UnsupportedOperationException( "Moved to ChannelCommand" );
    }

    protected void readSchedules() throws InstrCommException {
        // Also stores the supported fast rates and, when the instrument reports one, the factory
        // period limit.
        Schedules schedules = ScheduleCommand.read( this );
        description.setSchedules( schedules );
        // Available rates
        description.setSupportedSamplingRates( SubSecondPeriod.convert( schedules.getAvailableFastPeriods() ) );
        if( schedules.getFactoryPeriodLimit() != null ) {
            description.setFactoryPeriodLimit( SubSecondPeriod.getRate( schedules.getFactoryPeriodLimit() ) );
        }
        // add schedules to description
        List<SamplingSchedule> samplingSchedules = new ArrayList<SamplingSchedule>();
        // Schedule ids are given from 1 in label order: for labels A, B, none the ids are 1 and 2.
        int scheduleId = 1;
        for( String label : schedules.getLabels() ) {
            if( "none".equals( label ) ) { // "none" is at the end of the name list
                break;
            }
            // Each schedule resolves its channel groups from the description, so readChannelGroups
            // must run first.
            SamplingSchedule schedule = ScheduleCommand.read( this, label, description.getChannelGroups() );
            schedule.setId( scheduleId++ );
            samplingSchedules.add( schedule );
        }
        description.setSamplingSchedules( samplingSchedules );
    }

    protected IL2Sensor readSensorInformation(int index, AbstractFEModule module, String channelLabel) {
        throw new UnsupportedOperationException( "Moved to ChannelCommand" );
    }

    protected void readSensors() throws InstrCommException {
        description.setSensors( SensorCommand.read( this ) );
        // Sensor types are refreshed after every sensor read.
        updateSensorTypes();
    }

    protected void readHierarchicalBus() throws InstrCommException {
        // Nodes, ports and devices are read only when the firmware supports the V2 API.
        if( !supportsHierarchicalBus() ) {
            return;
        }
        description.setNodes( NodeCommand.read( this ) );
        description.setPorts( PortCommand.read( this ) );
        description.setDevices( DeviceCommand.read( this ) );
    }
    
    protected boolean supportsHierarchicalBus()
    {
        return Gen4Command.supportsV2Api( this );
    }

    protected void readSerialDetails() throws InstrCommException {
        SerialCommunication serialCommunication = LinkCommand.readSerial( this );
        // Available baud rates and modes are read along with the serial settings. The serial flag
        // follows RS232 streaming.
        serialCommunication.setAvailableBaudRates( LinkCommand.getAvailableBaudrates( this ) );
        serialCommunication.setAvailableModes( LinkCommand.getAvailableModes( this ) );
        description.setSerialCommunication( serialCommunication );
        description.setHasSerial( description.hasRS232Streaming() );
    }

    protected void readSettings() throws InstrCommException {
        Settings settings = SettingsCommand.read( this );
        // The confirmation setting becomes expectResponseFromSetCommands, so every later set
        // command waits for a reply only when confirmation is on.
        expectResponseFromSetCommands = settings.getConfirmation();
        description.setSettings( settings );
    }

    protected void readSimulationDetails() throws InstrCommException {
        SimulationCommand.read( this );
    }

    protected void readSystemInformation() throws InstrCommException {
        // Settings are read first, so the confirmation flag is in place before the later steps.
        readSettings();
        readPcbas();
        readSensors();
        readInstrumentDetails();
    }

    protected String readValueFromLogger(String command) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readValueFromLogger(String command, boolean requiresPermit, boolean requiresLockOff)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected void rebootEEprom() throws InstrCommException {
        // Uses the description's confirmation flag rather than the field. The key is then
        // discarded.
        InstrumentCommand.writeInstrumentRebootEeprom( this, description.isConfirmationEnabled() );
        throwAwayKey();
    }

    public void removeSensor( Sensor sensor ) {
        getDescription().removeSensor( sensor );
    }

    protected SamplingSchedule setAverageSamplingDetails( AverageSamplingSchedule schedule,
            AverageSamplingSchedule newSchedule ) throws InstrCommException {
        // Average, burst, tide and wave schedules share the burst diff: a fresh object carries the
        // new label, and setBurstDetails fills only the changed fields.
        AverageSamplingSchedule transferObj = new AverageSamplingSchedule( newSchedule.getLabel() );
        return setBurstDetails( transferObj, schedule, newSchedule );
    }

    protected SamplingSchedule setBurstSamplingDetails( BurstSamplingSchedule schedule, BurstSamplingSchedule newSchedule )
            throws InstrCommException {
        BurstSamplingSchedule transferObj = new BurstSamplingSchedule( newSchedule.getLabel() );
        return setBurstDetails( transferObj, schedule, newSchedule );
    }

    protected boolean setCellCount( InstrumentDescription uiDescription ) throws InstrCommException {
        // Only plus-size carriages write a cell count, using the equivalent AA count computed by
        // the description.
        if( !uiDescription.isPlusSizeCarriage() ) {
            return true;
        }
        return InstrumentCommand.writeInstrumentPowerCellCount( this, uiDescription.calculateEquivalentAACellCount(),
                expectResponseFromSetCommands );
    }

    protected boolean setChannelGroupInformation( Gen4Description newDescription ) throws InstrCommException {
        ManagedList<ChannelGroup> originalGroups = description.getChannelGroups();
        ManagedList<ChannelGroup> updatedGroups = newDescription.getChannelGroups();
        // ManagedList yields the removed, updated and added groups relative to the current ones.
        // They are applied in that order, the groups are re-read, and the selection is cleared.
        deleteChannelGroups( updatedGroups.getRemoved( originalGroups ) );
        updateChannelGroups( updatedGroups.getUpdated( originalGroups ) );
        createChannelGroups( updatedGroups.getAdded( originalGroups ) );
        readChannelGroups();
        description.setSelectedChannelGroup( null );
        return true;
    }

    protected boolean setChannels( InstrumentDescription newDescription ) throws InstrCommException {
        // Get the newly configured modules.
        AbstractFEModule[] newModules = newDescription.getConfiguredModules();

        // Get channel address info
        int[] oldAddresses = getChannelAddresses();
        int[] newAddresses = getEnabledChannelAddresses( newModules );

        // The label reset runs before any change; by default it does nothing.
        resetChannelLabels();

        // Channels are added or removed only when the enabled address arrays differ. Order counts:
        // [1, 2] and [2, 1] are different.
        if( !Arrays.equals( oldAddresses, newAddresses ) ) {
            // Remove unneeded channels
            if( !removeUnecessaryChannels( oldAddresses, newAddresses ) ) {
                return false;
            }

            // Add any missing channels
            Map<Integer, String> newModuleAddresses = getEnabledChannelAddressInformation( newModules );
            if( !addMissingChannels( oldAddresses, newModuleAddresses ) ) {
                return false;
            }
        }

        // update multi serial configuration
        updateMutliSerialConfiguration(newModules);
        // Each module's channel and front-end table are written in turn. A refused channel write
        // stops the loop.
        for( AbstractFEModule module : newModules ) {
            if( !writeChannelDetails( module,
                    Arrays.equals( oldAddresses, newAddresses ) ) ) {
                return false;
            }
            writeFETable( module );
        }

        // Load the channel configurations from the instrument
        readChannelInformation();

        // Update channel status
        if( description.isCapableChannelStatus() ) {
            // Channel status is written after the channels are re-read, since writeChannelStatus
            // updates description channels by position.
            if( !writeChannelStatus(newModules) ) {
                return false;
            }
        }

        // Write the calibration information
        if( !setFactoryCalibrationInformation(
                readFactoryCalibrationInformation(),
                newDescription.getConfiguredModules() ) ) {
            return false;
        }

        // write the sensor parameters
        if( !setSensorParameters( newDescription ) ) {
            return false;
        }

        return true;
    }

    protected void setChannelStatus(L2RuskinChannel channel) throws InstrCommException {
    }

    protected boolean setConfigurationInformation( Gen4Description newDescription ) throws InstrCommException {
        // Configurations follow the same remove, update, add, re-read sequence as channel groups,
        // and the selection is cleared.
        ManagedList<Configuration> originalCofigurations = description.getConfigurations();
        ManagedList<Configuration> updatedConfigurations = newDescription.getConfigurations();
        deleteConfigurations( updatedConfigurations.getRemoved( originalCofigurations ) );
        updateConfigurations( updatedConfigurations.getUpdated( originalCofigurations ) );
        createConfigurations( updatedConfigurations.getAdded( originalCofigurations ) );
        readConfigurations();
        description.setSelectedConfiguration( null );
        return true;
    }

    protected boolean setConfirmation( InstrumentDescription uiDescription ) throws InstrCommException {
        // The change is sent using the old flag; then the field and the description take the new
        // value. Equal values send nothing.
        if( description.isConfirmationEnabled() != uiDescription.isConfirmationEnabled() ) {
            if( !SettingsCommand.updateConfirmation( this, uiDescription.isConfirmationEnabled(), expectResponseFromSetCommands ) ) {
                return false;
            }
        }
        expectResponseFromSetCommands = uiDescription.isConfirmationEnabled();
        description.setConfirmationEnabled( expectResponseFromSetCommands );
        return true;
    }

    protected SamplingSchedule setContinuousSamplingDetails( ContinuousSamplingSchedule schedule,
            ContinuousSamplingSchedule newSchedule ) throws InstrCommException {
        ContinuousSamplingSchedule transferObj = new ContinuousSamplingSchedule( newSchedule.getLabel() );
        // Only changed fields are set: a period of 10 kept at 10 stays unset, and cast detection
        // is set only when it flipped.
        if( !Objects.equals( newSchedule.getSamplingPeriod(), schedule.getSamplingPeriod() ) ) {
            transferObj.setSamplingPeriod( newSchedule.getSamplingPeriod() );
        }

        if( newSchedule.hasCastDetection() != schedule.hasCastDetection() ) {
            transferObj.setCastDetection( newSchedule.hasCastDetection() );
        }
        return transferObj;
    }

    protected boolean setDeployment( InstrumentDescription uiDescription ) throws InstrCommException {
        Deployment deployment = ((Gen4Description) uiDescription).getDeployment();
        // Time-gated deployments send the start time and gate with the UTC offset; others send
        // only the gate.
        if( deployment.isTimeGated() ) {
            DeploymentCommand.write( this, deployment.getStartTime(), deployment.getGate(), description.getParameters().getOffsetFromUTC(), expectResponseFromSetCommands );
        } else {
            DeploymentCommand.writeGate( this, deployment.getGate(), expectResponseFromSetCommands );
        }
        // Re-read the deployment after writing it
        readDeployment();
        // The deployment is re-read, then the configuration label comes from the selected
        // configuration and the dataset label, storage mode and timestamp mode from the request.
        description.getDeployment().setConfigLabel( description.getSelectedConfiguration().getLabel() );
        description.getDeployment().setDatasetLabel( deployment.getDatasetLabel() );
        description.getDeployment().setStorageMode( deployment.getStorageMode() );
        description.getDeployment().setTimestampOutputMode( deployment.getTimestampOutputMode() );
        return true;
    }

    protected SamplingSchedule setDirectionalSamplingDetails( DirectionalSamplingSchedule schedule,
            DirectionalSamplingSchedule newSchedule ) throws InstrCommException {
        // An invalid schedule is first reset to defaults. Then each field is null when unchanged,
        // so a direction equal to the old one is not resent.
        if( !newSchedule.isValid() ) {
            newSchedule.setDefaults();
        }
        DirectionalSamplingSchedule transferObj = new DirectionalSamplingSchedule( newSchedule.getLabel() );
        transferObj.setDirection(
                Objects.equals( newSchedule.getDirection(), schedule.getDirection() ) ? null : newSchedule.getDirection() );
        transferObj.setFastPeriod(
                Objects.equals( newSchedule.getFastPeriod(), schedule.getFastPeriod() ) ? null : newSchedule.getFastPeriod() );
        transferObj.setSlowPeriod(
                Objects.equals( newSchedule.getSlowPeriod(), schedule.getSlowPeriod() ) ? null : newSchedule.getSlowPeriod() );
        transferObj.setFastThreshold( Objects.equals( newSchedule.getFastThreshold(), schedule.getFastThreshold() ) ? null
                : newSchedule.getFastThreshold() );
        transferObj.setSlowThreshold( Objects.equals( newSchedule.getSlowThreshold(), schedule.getSlowThreshold() ) ? null
                : newSchedule.getSlowThreshold() );
        return transferObj;
    }

    protected boolean setExternalPowerDetails( InstrumentDescription uiDescription ) throws InstrCommException {
        // Instruments without external power skip this step.
        if( !uiDescription.hasExternalPower() ) { // internal-only instrument
            return true;
        }
        InstrumentPower module = uiDescription.getPowerExternal();
        // The description changes only after the instrument accepts the settings.
        if( !InstrumentCommand.writeInstrumentPowerExternal( this, module, expectResponseFromSetCommands ) ) {
            return false;
        }
        description.setPowerExternal( module );
        return true;
    }

    protected boolean setInfoDetails( InstrumentDescription newDescription ) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected boolean setInstrumentDetails( Gen4Description newDescription ) throws InstrCommException {
        // The part number with revision and the firmware lock are written in one command.
        String part = newDescription.getSFDescription().getArenaPartNumberWithRevision();
        return InstrumentCommand.writeInstrument( this, part.isEmpty() ? null : part, part
                , newDescription.getFirmwareLock(), expectResponseFromSetCommands );
    }

    protected boolean setInternalPowerDetails( InstrumentDescription uiDescription ) throws InstrCommException {
        // The powered end cap choice is stored locally before the write, so it changes even when
        // the write is refused.
        description.setUsePoweredEndCap( uiDescription.isUsePoweredEndCap() );
        InstrumentPower module = uiDescription.getPowerInternal();
        if( !InstrumentCommand.writeInstrumentPowerInternal( this, module, expectResponseFromSetCommands ) ) {
            return false;
        }
        description.setPowerInternal( module );
        return true;
    }

    protected boolean setInternalPowerFactoryDetails( InstrumentDescription uiDescription ) throws InstrCommException {
        Gen4Description newDescription = (Gen4Description) uiDescription;
        // Cell count and format go to the instrument, then the carriage is looked up. A lookup
        // failure is logged, and the method still returns true.
        if( !InstrumentCommand.writeInstrumentPowerFactory( this, newDescription.getCellCount(), newDescription.getCellFormat(),
                expectResponseFromSetCommands ) ) {
            return false;
        }
        try {
            Carriage carriage = Carriage.getCarriage( newDescription.getCellCount(),
                    BatteryFormFactor.get( newDescription.getCellFormat() ) );
            description.setInternalBatteryCarriage( carriage );
        } catch( Exception e ) {
            LOG.error( e.getMessage() );
        }
        return true;
    }

    protected boolean setModel( String model ) throws InstrCommException {
        return InstrumentCommand.writeModel( this, model, expectResponseFromSetCommands );
    }

    protected boolean setParameters( InstrumentDescription uiDescription ) throws InstrCommException {
        return ParametersCommand.update( this, uiDescription.getParameters(), expectResponseFromSetCommands );
    }

    protected boolean setPcbaInformation(List<PCBA> pcbas) throws InstrCommException {
        // The PCBA list is replaced wholesale: delete all, create the new ones, then re-read,
        // which also recomputes the power supply.
        deleteAllPcbas();
        createPcbas(pcbas);
        readPcbas();
        return true;
    }

    protected boolean setPcbaPowerUsage(Gen4Description uiDescription) {
        boolean written = true;
        PowerDescription power;
        // Boards without a power description are skipped. A refusal or an error marks failure, but
        // the loop carries on.
        for (PCBA pcba : uiDescription.getPcbaList()) {
            power = uiDescription.getPowerDescriptionForPCBA(pcba.getProductNumber());

            if (power == null) continue;

            try {
                if (!PCBACommand.power(this, pcba, power, expectResponseFromSetCommands)) {
                    LOG.warn(String.format("The instrument did not accept the power usage of PCBA %s", pcba.getLabel()));
                    written = false;
                }
            } catch (InstrCommException e) {
                LOG.warn(String.format("Failed to set the power usage of PCBA %s: %s", pcba.getLabel(), e.getMessage()));
                written = false;
            }
        }
        return written;
    }

    protected boolean setPermission(String key, boolean permission) {
        // A refusal and an exception both give false; only the refusal is logged.
        try {
            if (!InstrumentCommand.writeInstrumentPermission(this, key, permission, expectResponseFromSetCommands)) {
                LOG.warn(key + " PERMISSION was not set correctly");
                return false;
            } else {
                return true;
            }
        } catch (InstrCommException e) {
            return false;
        }
    }

    /**
     * Permissions are compared as whole maps first. Only keys the instrument already has and whose
     * value changed are written. The one-element array lets the lambda record a failure, after
     * which permissions are re-read and false returned.
     */
    protected boolean setPermissions(Gen4Description newDescription) throws InstrCommException {
        // only update if the permissions are different
        if (!newDescription.getPermissions().getAll().equals(description.getPermissions().getAll())) {
            // set new values for those keys that have changed
            boolean[] failed = {false};
            newDescription.getPermissions().getAll().forEach((k, v) -> {
                if (description.getPermissions().getAll().containsKey(k)) {
                    if (v != description.getPermissions().getAll().get(k)) {
                        // A failed write is recorded and the loop continues with the next key.
                        if (!setPermission(k, v)) failed[0] = true;
                    }
                }
            });
            if (failed[0]) {
                // re-read the permissions so the description matches the instrument
                readPermissions();
                return false;
            }
            // set local value of the permissions
            description.setPermissions(newDescription.getPermissions());
        }
        return true;
    }

    protected boolean setPowerCapacity(InstrumentDescription newDescription) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean setPowerConsumptionDetails(InstrumentDescription newDescription) throws InstrCommException {

        // Active energy per second, deep sleep power, continuous sampling power and communication
        // module power are computed by AutonomyEngine3_5 from the selected configuration and the
        // modules.
        double consumedEnergy = AutonomyEngine3_5.calculateActiveJoulesRequiredPerSecond(description, description.getSelectedConfiguration(), description.getGen4ModuleList());
        double powerConsumptionInDeepSleep = AutonomyEngine3_5.calculatePowerForDeepSleep(description.getDeepSleepCurrentInMilliamps(), description.getNominalSystemVoltage());
        double powerConsumptionWithContinuousPower = AutonomyEngine3_5.calculateWattsUsedForContinuousSampling(description, description.getSelectedConfiguration(), description.getGen4ModuleList());
        double powerConsumptionOfCommunicationModules = AutonomyEngine3_5.calculateWattsUsedForCommunicationsModule();

        // Attached device power stays null unless a UV antifouling module is present.
        Double powerConsumptionOfAttachedDevice = null;
        if (description.hasUVAntifoulingModule()) {
            powerConsumptionOfAttachedDevice = AutonomyEngine3_5.calculateWattsUsedForUVAntifoulingModule();
        }

        return InstrumentCommand.writeInstrumentPowerConsumption(this,
                consumedEnergy,
                powerConsumptionInDeepSleep,
                powerConsumptionWithContinuousPower,
                powerConsumptionOfCommunicationModules,
                powerConsumptionOfAttachedDevice,
                expectResponseFromSetCommands);
    }

    protected boolean setPowerSupply(InstrumentDescription newDescription) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean setPowerSupplyDetails(InstrumentDescription newDescription) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean setPrompt(InstrumentDescription uiDescription) throws InstrCommException {
        // Writes only when the setting changed. The local field and the description follow only an
        // accepted write.
        if (description.isPromptEnabled() != uiDescription.isPromptEnabled()) {
            if (SettingsCommand.updatePrompt(this, uiDescription.isPromptEnabled(), expectResponseFromSetCommands)) {
                prompt = uiDescription.isPromptEnabled();
                description.setPromptEnabled(uiDescription.isPromptEnabled());
            } else return false;
        }
        return true;
    }

    protected SamplingSchedule setRegimesSamplingDetails(Gen4RegimesSamplingSchedule schedule, Gen4RegimesSamplingSchedule newSchedule) throws InstrCommException {
        // A schedule without regimes yields null, which updateSchedule treats as failure.
        if (!newSchedule.hasRegimes()) return null;

        // Direction, reference channel and final boundary are sent only when changed. Every
        // regime's boundary, bin size and period is always sent, with ids from 1 up to the count.
        Gen4RegimesSamplingSchedule transferObj = new Gen4RegimesSamplingSchedule(newSchedule.getLabel());
        transferObj.setRegimesDirection(!schedule.getRegimesDirectionString().equals(newSchedule.getRegimesDirectionString())
                ? newSchedule.getRegimesDirection()
                : null);
        transferObj.setRegimesChannel(!schedule.getReferenceChannelLabel().equals(newSchedule.getReferenceChannelLabel())
                ? newSchedule.getReferenceChannelLabel()
                : null);
        transferObj.setFinalBoundary(!Objects.equals(newSchedule.getFinalBoundary(), schedule.getFinalBoundary())
                ? newSchedule.getFinalBoundary()
                : null);

        for (int i = 1; i <= newSchedule.getCount(); i++) {
            RegimeConfiguration newRegime = newSchedule.getRegimeWithId(i);
            RegimeConfiguration transferRegime = new RegimeConfiguration(i);

            transferRegime.setBoundary(newRegime.getBoundary());
            transferRegime.setBinSize(newRegime.getBinSize());
            transferRegime.setSamplingPeriod(newRegime.getSamplingPeriod());

            transferObj.addRegime(transferRegime);
        }
        return transferObj;
    }

    protected boolean setScheduleInformation(Gen4Description newDescription) throws InstrCommException {
        ManagedList<SamplingSchedule> originalSchedules = description.getSamplingSchedules();
        ManagedList<SamplingSchedule> updatedSchedules = newDescription.getSamplingSchedules();

        // Schedules follow remove, update, add. readSchedules then replaces the description's list
        // with what the instrument holds.
        deleteSchedules(updatedSchedules.getRemoved(originalSchedules));
        updateSchedules(updatedSchedules.getUpdated(originalSchedules));
        createSchedules(updatedSchedules.getAdded(originalSchedules));

        readSchedules();
        description.setSelectedSchedule(null);

        return true;
    }

    protected boolean setSensorParameters(InstrumentDescription uiDescription) {
        Gen4Description newDescription = (Gen4Description) uiDescription;

        // Sensors come from the request; when none are given they are built from the configured
        // modules.
        List<Sensor> sensors = newDescription.getSensors();

        // without sensors, build them from the configured front-end modules
        if (sensors == null || sensors.isEmpty()) {
            AbstractFEModule[] newModules = uiDescription.getConfiguredModules();

            sensors = createSensorObjects(Arrays.asList(newModules));
        }

        // Sensors are created one at a time, and the first failure is logged and stops the rest.
        for (Sensor sensor : sensors) {
            try {
                SensorCommand.create(this, sensor, expectResponseFromSetCommands);
            } catch (InstrCommException e) {
                LOG.error(e.getMessage());
                return false;
            }
        }

        return true;
    }

    protected boolean setSensorPowerUsage(Gen4Description uiDescription) {
        boolean written = true;
        PowerDescription power;
        // The power description is looked up per sensor from its power identifier and the firmware
        // type and version. Failures are recorded and the loop continues.
        for (Sensor sensor : uiDescription.getSensors()) {
            power = uiDescription.getPowerDescriptionForSensor(
                    sensor.getPowerIdentifier(),
                    uiDescription.getFirmwareType(),
                    uiDescription.getFirmwareVersion());
            if (power == null) continue;

            try {
                if (!SensorCommand.power(this, sensor, power, expectResponseFromSetCommands)) {
                    LOG.warn(String.format("The instrument did not accept the power usage of sensor %s", sensor.getLabel()));
                    written = false;
                }
            } catch (InstrCommException e) {
                LOG.warn(String.format("Failed to set the power usage of sensor %s: %s", sensor.getLabel(), e.getMessage()));
                written = false;
            }
        }
        return written;
    }

    public void setSensors(List<Sensor> sensors) {
        getDescription().setSensors(sensors);
    }

    @Override
    public boolean setSerialConnectionSpeed(int connectionSpeed) throws RBRIllegalArgumentException, InstrCommException {
        try {
            // The baud changes only when the instrument is not enabled and has serial. The
            // instrument is told first, then the port follows through changeBaud.
            if (!getInstrumentState().isEnabled() && description.hasSerial()) {
                if (LinkCommand.writeSerialBaud(this, connectionSpeed, true)) {
                    changeBaud(connectionSpeed);
                } else return false;
            } else return false;
        } catch (InstrCommException | RBRIllegalArgumentException e) {
            LOG.error(e.getMessage());
            return false;
        }
        // The description keeps the new speed only after both steps succeed.
        description.setSerialConnectionSpeed(connectionSpeed);

        return true;
    }

    protected boolean setSerialDetails(InstrumentDescription uiDescription) {
        Gen4Description newDescription = (Gen4Description) uiDescription;

        // Nothing is written when the request has no serial settings or they equal the current
        // ones. The baud rate goes before the link power.
        if (newDescription.getSerialCommunication() != null
                && !newDescription.getSerialCommunication().equals(description.getSerialCommunication())) {
            try {
                if (!setSerialBaudRate(newDescription) || !setSerialPower(newDescription)) {
                    return false;
                }
            } catch (InstrCommException | RBRIllegalArgumentException e) {
                LOG.error(e.getMessage());
                return false;
            }
        }
        return true;
    }

    protected boolean setSerialId(String serialId) throws InstrCommException {
        if (InstrumentCommand.writeSerialId(this, serialId, expectResponseFromSetCommands)) {
            description.setSerialID(serialId);
            // The unlock key depends on the serial number, so it is rebuilt from a fresh
            // instrument time read.
            updateLockKey(getTime());

            return true;
        } else {
            return false;
        }
    }

    protected boolean setSettings(InstrumentDescription uiDescription) throws InstrCommException {
        // Prompt first, then confirmation. A refused prompt skips the confirmation change.
        if (setPrompt(uiDescription))
            return setConfirmation(uiDescription);
        else return false;
    }

    protected boolean setSimulationMode(InstrumentDescription uiDescription) throws InstrCommException {
        Gen4Description newDescription = (Gen4Description) uiDescription;
        // Instruments without simulation mode skip this step.
        if (!newDescription.hasSimulationMode()) return true;

        Simulation simulation = new Simulation();

        // The channel list is sent when any current channel is missing from the new list, and an
        // empty list is sent as "none". Period and state are sent only when changed.
        if (!newDescription.getChannelsForSimulation().containsAll(description.getChannelsForSimulation())) {
            // if a value has been removed then got to set something else
            simulation.setChannels(newDescription.getChannelsForSimulation().isEmpty() ? List.of("none") : newDescription.getChannelsForSimulation());
        }
        if (newDescription.getSimulationSamplingPeriod() != description.getSimulationSamplingPeriod()) {
            simulation.setPeriod(newDescription.getSimulationSamplingPeriod());
        }
        if (newDescription.isSimulationModeEnabled() != description.isSimulationModeEnabled()) {
            simulation.setState(State.getState(newDescription.isSimulationModeEnabled()));
        }

        if (!SimulationCommand.update(this, simulation, expectResponseFromSetCommands)) {
            return false;
        }

        // After acceptance the description takes all three simulation values.
        description.setIsSimulationModeEnabled(newDescription.isSimulationModeEnabled());
        description.setSimulationSamplingPeriod(newDescription.getSimulationSamplingPeriod());
        description.setChannelsForSimulation(newDescription.getChannelsForSimulation());

        return true;
    }

    protected boolean setSupportingModuleDetails(InstrumentDescription newDescription) throws InstrCommException {
        return true;
    }

    protected SamplingSchedule setTideSamplingDetails(TideSamplingSchedule schedule, TideSamplingSchedule newSchedule) throws InstrCommException {
        TideSamplingSchedule transferObj = new TideSamplingSchedule(newSchedule.getLabel());

        return setBurstDetails(transferObj, schedule, newSchedule);
    }

    protected synchronized void setup() throws InstrCommException {
        // Only supported instruments are read. Settings, permissions, link, channels and the
        // factory configuration come before logger details so labels resolve against data already
        // loaded; front-end discovery starts last.
        if (isSupported()) {
            readSystemInformation();
            readPermissions();
            readConnectionInformation();
            readChannels();
            readFactoryConfiguration();
            readLoggerDetails();
            // Streamed data is accepted from here on.
            streamer.setIgnoreStreamedData(false);

            startFrontEndDiscovery();
        }
    }

    protected SamplingSchedule setWaveSamplingDetails(WaveSamplingSchedule schedule, WaveSamplingSchedule newSchedule) throws InstrCommException {
        WaveSamplingSchedule transferObj = new WaveSamplingSchedule(newSchedule.getLabel());

        return setBurstDetails(transferObj, schedule, newSchedule);
    }

    protected void startFrontEndDiscovery() {
        // A discovery thread starts only when none exists or the last one has ended.
        description.setHasFrontEndCommunication(true);
        if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
            moduleInterrogationThread = new Gen4FEModuleInterrogationThread(this, getPort(),
                    getCommandHandler(), getServer().getFSM(), this);
            moduleInterrogationThread.start();
        }
    }

    protected void stopInstrument() throws InstrCommException {
        try {
            // The disable waits up to twice the minimum sampling period. An instrument warning is
            // logged, and the state is checked afterwards.
            readMapFromLogger("disable", "(.*)\r\n", description.getMinimumSamplingPeriod() * 2);
        } catch (InstrumentWarning e) {
            LOG.warn(e.getMessage());
        }
        // confirm with the instrument that it has really stopped
        if (readInstrumentState().isDisabled()) {
            // Only a confirmed disabled state re-reads the deployment and clears the open dataset.
            LOG.warn("Instrument stopped");
            readDeployment();
            description.setOpenDataset(null);
        } else {
            LOG.warn("Instrument not stopped!!!!");
        }
    }

    protected void storeStreamedData(List<String> streamingDataReadings) {
        Sample sample = null;

        if (streamingDataReadings.isEmpty()) return;

        // anchor the connection time on the latest reading when timestamps are in milliseconds
        if (dataSampleParser.getConnectionTime() == -1 &&
                description.getGen4OutputFormat().isTimeStampMillisecondValue()) {
            // The connection time is set once, from the newest reading, when the parser has none
            // yet (-1) and timestamps are in milliseconds.
            dataSampleParser.setConnectionTime(streamer.getLastNowDate(), streamingDataReadings.get(streamingDataReadings.size() - 1), description.getGen4OutputFormat());
        }

        for (String reading : streamingDataReadings) {
            // Empty readings and deployment status lines are skipped, and readings that do not
            // parse into a sample are dropped.
            if (StringUtils.isNullOrEmpty(reading) ||
                    reading.contains("deployment status")) continue;
            sample = dataSampleParser.parseIncomingData(reading, false, null, description.getSelectedConfiguration().getSchedules(),
                    description.getGen4OutputFormat(), description.getParameters().getOffsetFromUTC(), streamer.isIgnoreStreamedData());
            if (sample == null) continue;
            streamer.offerSample(sample);
        }
    }

    protected boolean unlock(long key) throws InstrCommException {
        // Under the monitor, when the local flag says locked, the monitor timer stops, the unlock
        // is sent with the key, the flag follows the result and the timer restarts.
        synchronized (getCommandHandler()) {
            if (instrumentLock.isLocked()) {
                boolean result;

                killLockMonitor();

                result = InstrumentCommand.writeInstrumentUnlock(this, key, expectResponseFromSetCommands);
                instrumentLock.setLocked(!result);

                resetLockMonitor();
            }

            // Returns whether the flag now reads unlocked, so an already unlocked instrument gives
            // true without a command.
            return !instrumentLock.isLocked();
        }
    }

    protected SamplingSchedule updateAggregateSamplingDetails(AggregateSamplingSchedule schedule, AggregateSamplingSchedule newSchedule) throws InstrCommException {
        AggregateSamplingSchedule transferObj = new AggregateSamplingSchedule(newSchedule.getLabel());

        // Aggregate schedules send the aggregation period, measurement period and count only when
        // each changed.
        transferObj.setAggregationPeriod(
                !Objects.equals(newSchedule.getAggregationPeriod(), schedule.getAggregationPeriod())
                        ? newSchedule.getAggregationPeriod()
                        : null);
        transferObj.setMeasurementPeriod(
                !Objects.equals(newSchedule.getMeasurementPeriod(), schedule.getMeasurementPeriod())
                        ? newSchedule.getMeasurementPeriod()
                        : null);
        transferObj.setMeasurementCount(
                !Objects.equals(newSchedule.getMeasurementCount(), schedule.getMeasurementCount())
                        ? newSchedule.getMeasurementCount()
                        : null);

        return transferObj;
    }

    protected boolean updateChannelGroup(ChannelGroup newChannelGroup) throws InstrCommException {
        // The current group is found by managed id. A label change deletes and recreates the
        // group; otherwise only its channels are updated.
        ChannelGroup channelGroup = description.getChannelGroup(newChannelGroup.getManagedId());

        if (!channelGroup.getLabel().equals(newChannelGroup.getLabel())) {
            // label changed: delete the old group and create the new one
            GroupCommand.delete(this, channelGroup.getLabel(), expectResponseFromSetCommands);
            GroupCommand.create(this, newChannelGroup, expectResponseFromSetCommands);
        } else {
            GroupCommand.updateChannels(this, newChannelGroup, expectResponseFromSetCommands);
        }

        // The description swaps the old group for the new one in either case.
        description.removeChannelGroup(channelGroup);
        description.addChannelGroup(newChannelGroup);

        return true;
    }

    protected boolean updateChannelGroups(List<ChannelGroup> groups) throws InstrCommException {
        for (ChannelGroup group : groups) {
            updateChannelGroup(group);
        }
        return true;
    }

    protected boolean updateConfiguration(Configuration newConfig) throws InstrCommException {
        // An update is sent only when the schedule labels differ, and it carries the old label
        // with the new schedules.
        Configuration config = description.getConfiguration(newConfig.getManagedId());

        if (!config.getScheduleLabels().equals(newConfig.getScheduleLabels())) {
            if (!ConfigCommand.update(this, new Configuration(config.getLabel(), newConfig.getSchedules()), expectResponseFromSetCommands)) {
                return false;
            }
        }

        // The local entry is replaced whether or not anything was sent.
        description.removeConfiguration(config.getLabel());
        description.addConfiguration(newConfig);

        return true;
    }

    public void updateSensorTypes() {
        getDescription().updateSensorTypes();
    }

    protected void updateOffsetFromUTC(ClockSync syncType) throws InstrCommException {
        // LOCAL uses the host's offset divided by 3600, so 19800 becomes 5.5.
        switch (syncType) {
            case LOCAL:
                description.getParameters().setOffsetFromUTC(TimeUtils.getSystemOffsetFromUTC() / 3600.00);
                break;
            // Every sync type other than LOCAL uses an offset of 0, so times are treated as UTC.
            default:
                description.getParameters().setOffsetFromUTC(0.);
                break;
        }
    }

    static void validateGroupAndScheduleReferences(Gen4Description newDescription) throws RBRIllegalArgumentException {
        // Example: groups {g1} and a schedule naming g2 throws before any write; a configuration
        // naming a schedule missing from the request throws the same way.
        Set<String> groupLabels = new HashSet<>(newDescription.getGroupLabels());
        for (SamplingSchedule schedule : newDescription.getSamplingSchedules()) {
            for (String groupLabel : schedule.getChannelGroupLabels()) {
                if (!groupLabels.contains(groupLabel)) {
                    throw new RBRIllegalArgumentException(String.format("Schedule %s names channel group %s, which is not among the channel groups to write. Nothing was written to the instrument.", schedule.getLabel(), groupLabel));
                }

            }
        }
        Set<String> scheduleLabels = new HashSet<>(newDescription.getScheduleLabels());
        for (Configuration configuration : newDescription.getConfigurations()) {
            for (String scheduleLabel : configuration.getScheduleLabels()) {
                if (!scheduleLabels.contains(scheduleLabel)) {
                    throw new RBRIllegalArgumentException(String.format("Configuration %s names schedule %s, which is not among the schedules to write. Nothing was written to the instrument.", configuration.getLabel(), scheduleLabel));
                }
            }
        }
    }

    protected String valueIsNotApplicable() {
        return "na";
    }

    protected boolean verify() throws InstrCommException {
        // Checks the selected configuration against the open dataset, with a flag for calibration
        // storage format.
        return VerifyCommand.read(this, description.getSelectedConfiguration().getLabel(), description.getOpenDataset().getLabel(), description.getOutputFormatDataStorageType().isCalibrationFormat());
    }

    protected boolean writeChannelDetails(AbstractFEModule module, boolean setChannelLabel) throws InstrCommException {
        try {
            // Disabled channels count as success. A refused write re-reads the channels and
            // returns false, and any throwable also re-reads them before rethrowing.
            if (module.getChannel() != null && !module.getChannel().isEnabled()) {
                return true;
            }
            if (ChannelCommand.write(this, module, expectResponseFromSetCommands)) {
                return true;
            }

            readChannelInformation();
            return false;

        } catch (Throwable t) {
            readChannelInformation();
            throw t;
        }
    }

    protected boolean writeChannelStatus(AbstractFEModule[] modules) throws InstrCommException {
        // Modules and description channels are paired by position i. An enabled channel gets its
        // visibility written and its status bits copied.
        for (int i = 0; i < modules.length; i++) {
            L2FactoryChannel channel = modules[i].getChannel();
            if (channel.isEnabled()) {
                if (!ChannelCommand.writeVisibility(this, channel.getLabel(), channel.isStatusConcealed(), expectResponseFromSetCommands)) {
                    readChannelInformation();
                    return false;
                }
                description.getChannels()[i].setStatusBits(channel.getStatusBits());
            }
        }
        return true;
    }

    protected boolean writeDataToFEModule(int moduleAddress, int tableType, char[] data) throws InstrCommException {
        // The size sent is two less than the array length, while the whole array goes as hex.
        return WriteCommand.write(this, new Write(moduleAddress, tableType, data.length - 2, HexUtils.charArrayToHexString(data)), expectResponseFromSetCommands);
    }

    protected boolean writeDataToRapidFillPattern(String rapidFillPattern, int size, String hexData) throws InstrCommException {
        return WriteCommand.write(this, new Write(rapidFillPattern, size, hexData), expectResponseFromSetCommands);
    }

    protected boolean writeDataToSensorChannel(String channelLabel, int tableType, int size, String hexData) throws InstrCommException {
        return WriteCommand.write(this, new Write(channelLabel, tableType, size, hexData), expectResponseFromSetCommands);
    }

    protected boolean writeFETable(AbstractFEModule module) throws InstrCommException {

        // Modules that need no configuration, multi-slot serial modules and disabled channels are
        // skipped as success.
        if (!module.requiresConfiguration() || module.isMultiSlotSerialModule()) {
            return true;
        }
        if (module.supportsChannels() && (!module.getChannel().isEnabled())) {
            // Avoid configuring disabled channels.
            return true;
        }

        for (int tableNumber : module.getConfigurationTypes()) {

            // Each configuration table with data is written to the module address. Tables without
            // data are logged and skipped.
            char[] data = module.getConfigurationBytes(tableNumber);
            if (data != null && data.length != 0) {
                writeModuleConfigurationToModuleAddress(module.getAddress(), tableNumber, data);
                if (module.hasMultipleConfigurationTypes()) {
                    // Modules with several configuration tables get a sleep after each table is written.
                    putLoggerToSleep();
                }
            } else {
                LOG.warn(String.format("Not writing configuration table %d because it has not been setup", tableNumber));
            }
        }

        // Enabled voltage modules then get automatic gain when they can range, otherwise their
        // read time. A refusal re-reads the channels.
        if (module.getChannel() != null && module.getChannel().isEnabled() && module.isVoltageModule()) {
            if (module.isCapableRanging()) {
                if (!ChannelCommand.writeGain(this, module.getChannel().getLabel(), L2RangingInformation.RangingMode.AUTOMATIC.getName().toLowerCase(Locale.ROOT), expectResponseFromSetCommands)) {
                    readChannelInformation();
                    return false;
                }
            } else if (!ChannelCommand.writeReadTime(this, module.getChannel().getLabel(), module.getChannel().getReadTime(), expectResponseFromSetCommands)) {
                readChannelInformation();
                return false;
            }
        }

        return true;
    }

    protected boolean writeKeyToLogger(String command, String key, String value, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeMapToLogger(String command, int index, Map<String, String> map) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeMapToLogger(String command, int index, Map<String, String> map, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeStateToLogger(String command, boolean enable, boolean expectResponse) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeValueToLogger(String command, String value, boolean expectResponse) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeValueToLogger(String command, String value, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected void addDerivedChannelToSourceSensor(Map<Integer, Sensor> sensors, AbstractFEModule module) {
        // A derived channel joins the sensor at its source address, then at the source base
        // address. With neither, it is left out.
        Sensor sensor = sensors.get(getModuleAddress(module));
        if (sensor == null) {
            sensor = sensors.get(getModuleBaseAddress(module));
        }
        if (sensor == null) {
            LOG.debug("Derived channel " + module.getChannelLabel() + " has no source sensor record and is left out");
        } else {
            sensor.addChannelLabel(module.getChannelLabel());
        }
    }

    protected Sensor createSensorFromFEModule(AbstractFEModule module) {
        // One sensor per module, starting with the module's channel label in a mutable list. The
        // firmware type number is null when the module has no type.
        return new Sensor(module.getSensorLabel(),
                module.getChannel().getSensorModel(),
                module.getSensorSerialNumber(),
                module.getSensorPartNumber(),
                module.getSensorFirmwareVersion(),
                Objects.isNull(module.getFirmwareType()) ? null : Integer.toString(module.getFirmwareType().getTypeInteger()),
                new ArrayList<>(List.of(module.getChannelLabel())));
    }

    /**
     * Walks modules in ascending address order. The first enabled non-system module always creates
     * a sensor. Later ones create one when they carry a sensor, otherwise join by address, then
     * base address, before creating one. The sort changes the caller's list.
     */
    protected List<Sensor> createSensorObjects(List<AbstractFEModule> modules) {
        // Sort by address first:
        modules.sort(Comparator.comparing(AbstractFEModule::getAddress));
        // Accumulate or create sensor objects; channels at address 6 join the sensor at address 2:
        Map<Integer, Sensor> sensors = new HashMap<>();
        for (AbstractFEModule module : modules) {
            if (!module.isEnabled() || module.getChannel().isSystem()) {
                continue;
            }
            if (module.isDerived() && module.getSensor() == null) {
                addDerivedChannelToSourceSensor(sensors, module);
                continue;
            }
            if (sensors.isEmpty() || module.getSensor() != null) {
                sensors.put(module.getAddress(), createSensorFromFEModule(module));
                continue;
            }
            if (module.getAddress() == 6) {
                Sensor sensor = sensors.get(2);
                if (sensor != null) {
                    sensor.addChannelLabel(module.getChannelLabel());
                }
                continue;
            }
            Sensor sensor = sensors.get(getModuleAddress(module));
            if (sensor != null) {
                sensor.addChannelLabel(module.getChannelLabel());
                continue;
            }
            Sensor baseAddressSensor = sensors.get(getModuleBaseAddress(module));
            if (baseAddressSensor != null) {
                baseAddressSensor.addChannelLabel(module.getChannelLabel());
                continue;
            }
            sensors.put(module.getAddress(), createSensorFromFEModule(module));
        }
        // Values come from a HashMap, so the returned sensors are not ordered by address.
        return new ArrayList<>(sensors.values());
    }

    public List<L2RuskinChannel> getChannelsAsList() {
        return getDescription().getChannelsAsList();
    }

    private String getChannelLabel(int channelIndex) {
        return description.getChannel(channelIndex).getLabel();
    }

    @Override
    public List<AbstractFEModule> getChannelModuleList() {
        // Before interrogation starts, channel modules come from the configured modules that have
        // a channel. Afterwards they come from the interrogated list, keeping those that support
        // channels.
        if (moduleInterrogationThread == null) {
            return new ArrayList<>(Arrays.asList(description.getConfiguredModules())
                    .stream()
                    .filter(module -> module.getChannel() != null)
                    .collect(Collectors.toList()));
        }
        return moduleInterrogationThread.getFEModuleList()
                .stream()
                .filter(module -> module.supportsChannels())
                .collect(Collectors.toList());
    }

    protected int getModuleAddress(AbstractFEModule module) {
        // A derived module uses the address of its first dependent channel.
        if (module.isDerived()) {
            return ChannelUtils.getFirstDependentChannel(description.getChannelsAsList(),
                    description.getChannel(module.getChannelIndex())).getAddress();
        }
        return module.getAddress();
    }

    protected int getModuleBaseAddress(AbstractFEModule module) {
        // The same rule applies to the base address.
        if (module.isDerived()) {
            return ChannelUtils.getFirstDependentChannel(description.getChannelsAsList(),
                    description.getChannel(module.getChannelIndex())).getBaseAddress();
        }
        return module.getBaseAddress();
    }

    public void readOpenDatasetInfo() throws InstrCommException {
        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling read dataset request");
            return;
        }

        List<String> datasetLabels = DatasetCommand.readDatasetLabels(this);
        // Labels are checked from last to first. The first one not closed is read and set as open
        // with its thumbprint, and the search stops.
        Collections.reverse(datasetLabels);

        for (String datasetLabel : datasetLabels) {
            DatasetStatus status = DatasetCommand.readDatasetStatus(this, datasetLabel);
            if (!status.isClosed()) {
                readDataset(datasetLabel);
                description.setOpenDataset(description.getDataset(datasetLabel));
                description.setDeploymentThumbprint(readDeploymentHash(datasetLabel));
                break;
            }
        }
    }

    protected boolean requiresFactoryReset() {
        // Only a virgin instrument with serial "999999" skips the reset.
        if (getDescription().isVirgin() && getDescription().getSerialID().equals("999999")) {
            return false;
        }
        return true;
    }

    private SamplingSchedule setBurstDetails(BurstSamplingSchedule transferObj, BurstSamplingSchedule schedule, BurstSamplingSchedule newSchedule) throws InstrCommException {

        // Only changed values are set. Example: measurement period 1 to 1 gives null, period 60 to
        // 120 gives 120, count 4 to 8 gives 8.
        transferObj.setMeasurementPeriod(!Objects.equals(newSchedule.getMeasurementPeriod(), schedule.getMeasurementPeriod()) ? newSchedule.getMeasurementPeriod() : null);
        transferObj.setPeriod(!Objects.equals(newSchedule.getPeriod(), schedule.getPeriod()) ? newSchedule.getPeriod() : null);
        transferObj.setMeasurementCount(!Objects.equals(newSchedule.getMeasurementCount(), schedule.getMeasurementCount()) ? newSchedule.getMeasurementCount() : null);

        return transferObj;
    }

    protected boolean setOutputFormat(Gen4Description uiDescription) throws InstrCommException {

        // Equal formats send nothing.
        if (description.getGen4OutputFormat().equals(uiDescription.getGen4OutputFormat())) {
            return true;
        }
        return setOutputFormat(uiDescription.getGen4OutputFormat());
    }

    /**
     * Finds PCBAs written into the instrument that the active (not junked) Salesforce subassemblies do not hold.
     * <p>
     * A board counts as held when a Salesforce record has the same positive address, or has address -1
     * and the same serial number. Only boards at a positive address with a configured module at that
     * address are reported.
     */
    public static List<PCBA> boardsSalesforceLacks(List<SFPCBA> salesforcePcbas, List<PCBA> instrumentPcbas, List<AbstractFEModule> configuredModules) {
        // Example: a board at address 3 with no active record at 3, and a configured module at 3,
        // is reported. A board at address 0 or below never is.
        List<SFPCBA> activePcbas = salesforcePcbas.stream().filter(sa -> !sa.isJunked()).collect(Collectors.toList());
        List<PCBA> lacking = new ArrayList<>();
        for (PCBA board : instrumentPcbas) {
            if (board.getAddress() <= 0) {
                continue;
            }
            if (isHeldBySalesforce(board, activePcbas))
                continue;
            if (configuredModules.stream().anyMatch(m -> isModuleAtAddress(m, board.getAddress())))
                lacking.add(board);
        }
        return lacking;
    }

    private static boolean isHeldBySalesforce(PCBA board, List<SFPCBA> salesforcePcbas) {
        // A board is held when a record sits at the same positive address, or a record with
        // address -1 has a matching serial number.
        return salesforcePcbas.stream()
                .anyMatch(sa -> sa.getAddress() > 0 && sa.getAddress() == board.getAddress()
                        || sa.getAddress() == -1 && isSameSerialNumber(sa.getSerialNumber(), board.getSerialNumber()));
    }

    private static boolean isModuleAtAddress(AbstractFEModule module, int address) {
        // A module sits at an address through its PCBA's address, else through its base address
        // when its type has an address space, else through its own address.
        if (module.getPCBA() != null && module.getPCBA().getAddress() == address) {
            return true;
        }
        ModuleTypeDetails details = module.getDetails();
        if (details != null && details.hasAddressSpace()) {
            if (module.getBaseAddress() == address) {
                return true;
            }
        } else {
            if (module.getAddress() == address) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSameSerialNumber(String serialNumber, String otherSerialNumber) {
        if (serialNumber == null || otherSerialNumber == null) {
            return false;
        }
        // Both are trimmed. Empty or "0" never matches, and the rest compares ignoring case, so "
        // ab1 " matches "AB1".
        String trimmed = serialNumber.trim();
        return !trimmed.isEmpty() && !"0".equals(trimmed) && trimmed.equalsIgnoreCase(otherSerialNumber.trim());
    }

    protected static List<PCBA> pcbasToWrite(List<SFPCBA> salesforcePcbas, List<AbstractFEModule> configuredModules) {

        List<PCBA> pcbas = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        for (SFPCBA sa : salesforcePcbas) {
            if (sa.isJunked()) {
                continue;
            }

            // Boards at address -1 are written without a module check, labelled by their serial
            // number.
            if (sa.getAddress() == -1) {
                // PCBAs without an address are labelled by their serial number.
                pcbas.add(new PCBA(sa.getSerialNumber(), sa.getAddress(), sa.getSerialNumber(), sa.getPartWithRevision()));
                continue;
            }

            // Other boards need a configured module whose PCBA sits at the same address; that
            // module's firmware version is written with the board.
            Optional<AbstractFEModule> module = configuredModules.stream().filter(m -> m.getPCBA() != null && m.getPCBA().getAddress() == sa.getAddress()).findFirst();
            if (module.isEmpty()) {
                LOG.warn(String.format("Salesforce PCBA %s (part %s, address %d) is not written: no configured module sits at its address",
                        sa.getSerialNumber(), sa.getPartWithRevision(), sa.getAddress()));
                continue;
            }

            // Repeated part numbers are numbered from 00: two records of part P100 become P100_00
            // and P100_01.
            String pcbaLabel = sa.getPartNumber();
            labels.add(pcbaLabel);
            int labelOccurences = Collections.frequency(labels, pcbaLabel);
            pcbaLabel = String.format("%s_%02d", pcbaLabel, labelOccurences - 1);

            pcbas.add(new PCBA(pcbaLabel,
                    sa.getAddress(),
                    sa.getSerialNumber(),
                    sa.getPartWithRevision(),
                    module.get().getFirmwareVersionString()));
        }

        return pcbas;
    }

    protected boolean setPcbaDetails(Gen4Description newDescription) throws InstrCommException {
        // Builds the PCBA list from the sub-assembly records and the configured modules, then
        // replaces the instrument's list.
        return setPcbaInformation(
                pcbasToWrite(
                        newDescription.getSFDescription().getSubassemlies(),
                        newDescription.getConfiguredModulesAsList()
                )
        );
    }

    protected boolean setPowerDetails(Gen4Description uiDescription) throws InstrCommException {

        // With no sampling schedules, power is left alone. Otherwise internal, external and
        // consumption writes run in order and stop at the first refusal.
        if (uiDescription.getSamplingSchedules().size() == 0) {
            return true;
        }
        if (setInternalPowerDetails(uiDescription) && setExternalPowerDetails(uiDescription) && setPowerConsumptionDetails(uiDescription)) {
            return true;
        }

        return false;
    }

    private Id getId(int timeout, int attempts) throws InstrCommException {

        // The newer id command is used when the firmware type and version support it.
        if (Id4Command.isSupported(getFirmwareType(), getFirmwareVersion())) {
            return Id4Command.read(this, timeout, attempts);
        } else {
            return IdCommand.read(this, timeout, attempts);
        }
    }

    protected void synchronizeDescriptionDatasets(Gen4Description description, List<String> datasetLabels) throws InstrCommException {
        // Starts from the labels held in the description and removes each one the instrument
        // lists, so the removal pass below drops the datasets erased on the instrument.
        Set<String> datasetsToRemove = description.getDatasets().stream().map(Dataset::getLabel).collect(Collectors.toCollection(HashSet::new));
        // Labels still in the set after this loop are the datasets gone from the instrument.
        for (String label : datasetLabels) {
            datasetsToRemove.remove(label);
            // Closed datasets already known are not read again. New or still open ones are read
            // with their per-schedule counts and thumbprint.
            if (description.containsDataset(label) && description.getDataset(label).isClosed()) {
                continue;
            }
            Dataset dataset = DatasetCommand.read(this, label);
            for (String scheduleLabel : dataset.getScheduleLabels()) {
                dataset.setScheduleMemoryInformation(scheduleLabel,
                        DatasetCommand.readScheduleMemoryInfo(this, dataset.getLabel(), scheduleLabel));
            }
            int deploymentHash = readDeploymentHash(label);
            dataset.setDeploymentThumbprint(deploymentHash);
            description.addDataset(dataset);
            // An open dataset also becomes the description's open dataset and thumbprint.
            if (dataset.isOpen()) {
                description.setOpenDataset(description.getDataset(label));
                description.setDeploymentThumbprint(deploymentHash);
            }

            EventManager.async(new DatasetInterrogatedEvent(this, this.getSerialID(), dataset));
        }

        // Removed datasets leave the description with one event each. A final event with a null
        // payload marks the end.
        datasetsToRemove.forEach(datasetLabel -> {
            description.removeDataset(datasetLabel);
            EventManager.async(new DatasetRemovedEvent(this, this.getSerialID(), datasetLabel));
        });

        EventManager.async(new DatasetInterrogatedEvent(this, this.getSerialID(), null));
    }

	/**
	 * @return a list of available k-factors for use with this instrument
	 */
	private List<KFactor> getAvailableKFactors() {
		try {
			// The part number up to "rev" selects the k-factors, so P100rev2 gives P100. A
			// database error gives an empty list.
			String partNumber = this.description.getPartNumber().split("rev")[0];
			return DatabaseManager.getSingleton().getAvailableKFactorList(partNumber);
		} catch (DatabaseException e) {
			LOG.error(e.getMessage(), e);
		}
		return List.of();
	}

	private boolean updateConfigurations(List<Configuration> configurations) throws InstrCommException {
		boolean success = true;
		for (Configuration configuration : configurations) {
			// With &&, sending stops at the first refusal.
			success = success && updateConfiguration(configuration);
		}
		return success;
	}

	private boolean updateSchedule(SamplingSchedule newSchedule) throws InstrCommException {
		// The schedule is found by managed id, and its list position is saved so the replacement
		// keeps it.
		final SamplingSchedule schedule = description.getSchedule(newSchedule.getManagedId());
		final int index = description.getIndexOrInsertionPoint(description.getSamplingSchedules(), schedule);

		// A label change deletes and recreates the schedule at the same index, after clearing
		// memory storage when storage is not allowed.
		if (!schedule.getLabel().equals(newSchedule.getLabel())) {
			ScheduleCommand.delete(this, List.of(schedule.getLabel()), expectResponseFromSetCommands);
			description.removeSamplingSchedule(schedule);

			if (!description.isStorageAllowed()) {
				newSchedule.setStoreInMemory(null);
			}

			ScheduleCommand.create(this, newSchedule, expectResponseFromSetCommands);
			description.addSamplingSchedule(index, newSchedule);

			return true;
		}

		// A mode change sends the whole new schedule. The same mode sends a diff built for that
		// mode, and an unknown mode gives null, which fails.
		SamplingSchedule transferObj = (schedule.getMode() != newSchedule.getMode()) ? newSchedule : switch (newSchedule.getMode()) {
			case CONTINUOUS -> setContinuousSamplingDetails(
					(ContinuousSamplingSchedule) schedule,
					(ContinuousSamplingSchedule) newSchedule
			);
			case AGGREGATE -> updateAggregateSamplingDetails(
					(AggregateSamplingSchedule) schedule,
					(AggregateSamplingSchedule) newSchedule
			);
			case AVERAGE -> setAverageSamplingDetails(
					(AverageSamplingSchedule) schedule,
					(AverageSamplingSchedule) newSchedule
			);
			case BURST -> setBurstSamplingDetails(
					(BurstSamplingSchedule) schedule,
					(BurstSamplingSchedule) newSchedule
			);
			case TIDE -> setTideSamplingDetails(
					(TideSamplingSchedule) schedule,
					(TideSamplingSchedule) newSchedule
			);
			case WAVE -> setWaveSamplingDetails(
					(WaveSamplingSchedule) schedule,
					(WaveSamplingSchedule) newSchedule
			);
			case REGIMES -> setRegimesSamplingDetails(
					(Gen4RegimesSamplingSchedule) schedule,
					(Gen4RegimesSamplingSchedule) newSchedule
			);
			case DDSAMPLING -> setDirectionalSamplingDetails(
					(DirectionalSamplingSchedule) schedule,
					(DirectionalSamplingSchedule) newSchedule
			);
			default -> null;
		};

		if (Objects.isNull(transferObj)) {
			return false;
		}

		// Channel groups are set when their labels changed, with a "none" group for an empty list.
		// The stream flag is always set.
		if (!newSchedule.getChannelGroupLabels().equals(schedule.getChannelGroupLabels())) {
			// the channel group labels are different, so apply them to the new schedule object
			transferObj.setChannelGroups(newSchedule.getChannelGroups().isEmpty() ?
					List.of(new ChannelGroup("none")) :
					newSchedule.getChannelGroups()
			);
		}
		transferObj.setStream(newSchedule.getStream());

		// Memory storage is cleared when storage is not allowed; otherwise it is set when it
		// differs.
		if (!this.description.isStorageAllowed()) {
			transferObj.setStoreInMemory(null);
		} else if (newSchedule.isStoredInMemory() != transferObj.isStoredInMemory()) {
			transferObj.setStoreInMemory(newSchedule.isStoredInMemory());
		}

		// The description changes only after the instrument accepts. The new schedule then
		// replaces the old one at the saved index.
		if (!ScheduleCommand.update(this, transferObj, expectResponseFromSetCommands)) {
			return false;
		}

		// if we were able to update the schedule, then that means that whatever was in
		// this slot has been removed.  remove it from the schedule list
		description.removeSamplingSchedule(schedule);

		// insert the current instrument schedule object into the given index
		description.addSamplingSchedule(index, newSchedule);

		return true;
	}

	private boolean updateSchedules(List<SamplingSchedule> schedules) throws InstrCommException {
		boolean success = true;
		for (SamplingSchedule schedule : schedules) {
			success = success && updateSchedule(schedule);
		}
		return success;
	}

	private void startDownloadBase(final DownloadProperties props) throws InstrCommException, InstrMemoryEmptyException {
		throw new UnsupportedOperationException("Gen4 instruments require Gen4DownloadProperties");
	}

	/**
	 * Log some pertinent information about the instrument.
	 */
	private void logSupportedInstrumentInformationBase(Logger log) {
		// Builds sections for model, serial, firmware, clock, state, memory, power, link, channels
		// and calibration. The clock, state and memory lines send commands.
		Character tab = '\t';
		StringBuilder builder = new StringBuilder(4096);
		try {
			builder.append("\r\n");
			builder.append("^^^^^^^^^^^^^^^").append(" FOUND INSTRUMENT: ").append(getTransportName()).append("^^^^^^^^^^^^^^^").append("\r\n");
			builder.append("-- RUSKIN --").append("\r\n");
			builder.append(tab).append("VERSION: ").append(System.getProperty("Ruskin.fullversion")).append("\r\n");

			builder.append("-- LOGGER --").append("\r\n");

			builder.append(tab).append("MODEL: ").append(getModel()).append("\r\n");
			builder.append(tab).append("SERIAL: ").append(getSerialID()).append("\r\n");
			builder.append(tab).append("VERSION: ").append(getFirmwareVersion()).append("\r\n");
			// getTime also rebuilds the unlock key.
			builder.append(tab).append("CLOCK: ").append(TimeUtils.formatInstantWithOffset(getTime(), getOffsetFromUTC())).append("\r\n");
			builder.append(tab).append("STATE: ").append(getInstrumentState().getEnglishMessage()).append("\r\n");

			builder.append("-- MEMORY--").append("\r\n");
			builder.append(tab).append("USED: ").append(getMemoryUsed()).append("\r\n");

			builder.append("-- POWER --").append("\r\n");
			builder.append(tab).append("INTERNAL: ").append(String.valueOf(this.description.getInternalPower())).append("V").append("\r\n");
			builder.append(tab).append("EXTERNAL: ").append(String.valueOf(this.description.getExternalPower())).append("V").append("\r\n");

			builder.append("-- LINK --").append("\r\n");
			builder.append(tab).append("TYPE: ").append(this.description.getLink()).append("\r\n");

			builder.append("-- CHANNELS --").append("\r\n");
			L2RuskinChannel[] temp = this.description.getChannels();
			// Channels are numbered from 1 in this listing.
			for (int i = 0; i < temp.length; i++) {
				builder.append(tab).append("CHANNEL ").append((i + 1)).append(" ").append(temp[i].getName()).append(" (").append(temp[i].getTypeKey()).append(")").append("\r\n");
			}

			builder.append("-- CALIBRATION --").append("\r\n");
			for (L2RuskinChannel channel : this.description.getChannels()) {
				IL2Calibration calibration = channel.getCalibration();
				StringBuilder coefString = new StringBuilder("DATE: ");
				coefString.append(TimeUtils.formatInstantForUTC(calibration.getCalibrationTime()));

				// Core coefficients print as c0, c1 and so on; correction coefficients as x0, x1.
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
				builder.append(tab).append("CHANNEL ").append(calibration.getChannelIndex()).append(": ").append(coefString.toString()).append("\r\n");

			}
			builder.append("^^^^^^^^^^^^^^^").append(" END OF LOGGER INFORMATION ").append("^^^^^^^^^^^^^^^").append("\r\n");
			log.info(builder.toString());

		} catch (RuntimeException e) {
			// Runtime exceptions are rethrown; checked ones, such as communication errors, are
			// only logged.
			throw e;
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void cancelDownload() {
		// Cancels in the downloader, then announces the cancel for this serial number.
		this.downloader.cancelDownload();
		EventManager.async(
				new DownloadCancelledEvent(this, description.getSerialID())
		);
	}

	/**
	 * Get the transport used by the instrument.
	 *
	 * @return the transport used by the instrument
	 */
	@Override
	public ITransport getTransport() {
		return transport.getTransport();
	}

	/**
	 * Get the last time that this instrument heard from its transport.
	 *
	 * @return the time the instrument last heard from its transport.
	 */
	@Override
	public long getLastHeardFrom() {
		return getTransport().getLastHeardFrom();
	}

	/**
	 * Get the last time that this instrument spoke to its transport.
	 *
	 * @return the time the instrument last spoke to its transport.
	 */
	@Override
	public long getLastSpokenTo() {
		return getTransport().getLastSpokenTo();
	}

	/**
	 * Get the {@link com.jalrivio.ruskin.server.portio.IPortIO} used by this instrument.
	 *
	 * @return {@link com.jalrivio.ruskin.server.portio.IPortIO} used by this instrument.
	 */
	public IPortIO getTransportIO() {
		return transport.getTransportIO();
	}

	public int getTransportBaud() {
		return transport.getTransportBaud();
	}

	public void setTransportBaud(int baud) throws IOException {
		transport.setTransportBaud(baud);
	}

	public TransportService getTransportService() {
		return transport.getTransportService();
	}

	/**
	 * Get the transport by which this instrument is communicating.
	 *
	 * @return the transport by which this instrument is communicating.
	 */
	@Override
	public String getTransportName() {
		return transport.getTransportName();
	}

	/**
	 * Get the name of the port to which the instrument is connected.
	 *
	 * @return the name of the port to which the instrument is connected
	 */
	@Override
	public String getPort() {
		// The port name is the transport name.
		return getTransportName();
	}

	/**
	 * Check if this instrument is connected via the network.
	 *
	 * @return true if this instrument is connected via the network
	 */
	@Override
	public boolean isConnectedViaNetwork() {
		return this.description.isConnectedViaNetwork();
	}

	@Override
	public String getSerialID() {
		return description.getSerialID();
	}

	@Override
	public String getModel() {
		return description.getModelName();
	}

	@Override
	public String getInstrumentName() {
		return description.getInstrumentName();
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
	public FirmwareVersion getFirmwareVersion() {
		return description.getFirmwareVersion();
	}

	@Override
	public boolean isDeveloperVersion() {
		return description.isDeveloperVersion();
	}

	@Override
	public L2Flavour getFlavour() {
		return description.getFlavour();
	}

	@Override
	public Model.Processor getProcessor() {
		return description.getProcessor();
	}

	@Override
	public int getMemoryHeaderLength() {
		return description.getMemoryHeaderLength();
	}

	@Override
	public int getSerialConnectionSpeed() {
		return description.getSerialConnectionSpeed();
	}

	@Override
	public int getWifiConnectionSpeed() {
		return description.getWifiConnectionSpeed();
	}

	@Override
	public boolean isVirgin() {
		// Virgin when there are no measured channels or the model is DEFAULT.
		return description.getMeasuredChannels().length == 0 || this.description.getModel().equals(Model.DEFAULT);
	}

	@Override
	public long getMinimumTimeoutForDownload() {
		return MINIMUM_TIMEOUT_DOWNLOAD;
	}

	@Override
	public boolean isDownloading() {
		return downloader.isDownloading();
	}

	@Override
	public double getDownloadProgress() throws InstrCommException {
		return downloader.getDownloadProgress();
	}

	@Override
	public final int getDownloadSecondsRemaining() throws InstrCommException {
		return downloader.getDownloadSecondsRemaining();
	}

	@Override
	public boolean didDownloadFail() {
		return downloader.didDownloadFail();
	}

	@Override
	public boolean wasDownloadCanceled() {
		return downloader.wasDownloadCanceled();
	}

	@Override
	public String getDownloadFailureMessage() {
		return downloader.getDownloadFailureMessage();
	}

	@Override
	public void initializeDownloadBuffer() {
		downloader.initializeDownloadBuffer();
	}

	@Override
	public void stopDownload() {
		downloader.stopDownload();
	}

	@Override
	public void setDownloadFailed(String message) {
		downloader.setDownloadFailed(message);
	}

	@Override
	public final FixedLengthFIFO<Sample> getStreamingBuffer() {
		return this.streamer.getStreamingBuffer();
	}

	@Override
	public void clearStreamingBuffer() {
		this.streamer.clearStreamingBuffer();
	}

	@Override
	public boolean isErasingMemory() {
		return lifecycle.isErasingMemory();
	}

	@Override
	public String getErrorMessage() {
		return lifecycle.getErrorMessage();
	}

	@Override
	public String getContainerKey() {
		return containerKey;
	}

	protected boolean lockOff() throws InstrCommException {
		// no key yet: reading the time lets a key be generated
		if (instrumentLock.getLockKey() == 0) {
			getTime();
		}
		// A failed unlock is retried once after a fresh time read rebuilds the key. A second
		// failure propagates.
		try {
			return unlock(instrumentLock.getLockKey());
		} catch (InstrCommException e) {
			LOG.error("Failed to unlock the device...trying again");
			getTime();
			return unlock(instrumentLock.getLockKey());
		}
	}

	/**
	 * Marks the instrument as locked and stops the lock monitor.
	 *
	 * @return returns true Always
	 */
	protected boolean lockOn() {
		// Only the local flag changes and the monitor timer stops; no command is sent.
		instrumentLock.setLocked(true);
		instrumentLock.killMonitor();
		return true;
	}

	/**
	 * Computes the unlock key from the serial number and the logger time: the high word mixes the
	 * serial number with the CRC of the time, the low word mixes the time with the CRC of the serial number.
	 *
	 * @param date logger time
	 * @return the unlock key
	 */
	protected long computeKey(final long date) {
		// Example: serial 70000 is 0x11170, so the high word is 0x0001 XOR the time CRC, and the
		// low word is the low 16 bits of the seconds XOR the serial CRC, joined as (MSW << 16) +
		// LSW. A non-numeric serial throws NumberFormatException.
		int secondsSinceYear2000 = (int) TimeUtils.getSecondsSinceLoggerEpoch(date);
		int serialNumber = Integer.parseInt(getSerialID());

		char[] serial = L2HexUtilities.intArrayToCharArray(new int[]{serialNumber});
		char[] time = L2HexUtilities.intArrayToCharArray(new int[]{secondsSinceYear2000});

		int serialCRC = CRC16CCITT.calculateCRC(serial);
		int timeCRC = CRC16CCITT.calculateCRC(time);


		long MSW = (((serialNumber >> 16) & 0xFFFF) ^ timeCRC) & 0xFFFF;
		long LSW = ((secondsSinceYear2000 & 0xFFFF) ^ serialCRC) & 0xFFFF;

		return (MSW << 16) + LSW;
	}

	protected void killLockMonitor() {
		instrumentLock.killMonitor();
	}

	protected void resetLockMonitor() {
		instrumentLock.restartTimeout();
	}

	protected void throwAwayKey() {
		instrumentLock.throwAwayKey();
	}

	protected void resetLock() {
		instrumentLock.resetLock();
	}

	protected void updateLockKey() {
		// Uses the instrument time last read by getTime or set by setTime.
		updateLockKey(this.streamer.getLastNowDate());
	}

	protected void updateLockKey(long time) {
		// The host epoch time becomes logger time with the UTC offset before the key is computed.
		instrumentLock.setLockKey(computeKey(epochToLogger(time)));
	}

	protected long epochToLogger(long time) {
		return TimeUtils.epochToLogger(time, description.getParameters().getOffsetFromUTC());
	}

	protected long loggerToEpoch(long time) {
		return TimeUtils.loggerToEpoch(time, description.getParameters().getOffsetFromUTC().doubleValue());
	}

	protected double getOffsetFromUTC() {
		return this.description.getParameters().getOffsetFromUTC();
	}

	/**
	 * Initialise this instrument.
	 */
	@Override
	public void initialise() {
		// Initialising stays set during setup so getInstrumentState can reuse cached state. It is
		// cleared after setup and again at the end in every case.
		lifecycle.setInitialising(true);
		try {
			LOG.info("Instrument: " + description.getModelName() + " " + getFirmwareString() + " "
					+ description.getSerialID() + " connected");

			// Registers for transport control changes before any command is sent.
			getTransportService().addTransportControl(this);

			getServer().instrumentFound();

			// Unsupported instruments skip setup and server initialisation but still log their
			// information.
			if (isSupported()) {
				setup();        // Sub-classed processing
				lifecycle.setInitialising(false);
				getServer().initialize();
			}
			logLoggerInformation();
		} catch (InstrCommException | RuntimeException e) {
			// Any failure is recorded as the error message and the failed-interrogation flag. The
			// server is still initialised, and an error there is only logged.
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
		// Runs after initialisation in every case.
		uploadMissingSalesforceCalibrations();
	}

	// Upload any calibrations missing from Salesforce
	void uploadMissingSalesforceCalibrations() {
		// Only factory runs that are not developer runs upload. For each channel record with no
		// calibrations, the channel with the same index sends its current calibration, stamped
		// with the host time.
		if (!RuntimeOptions.isDeveloper() && RuntimeOptions.isFactory()) {
			try {
				SFInstrument sfInstrument = SalesforceManager.getSFDescription(description.getSerialID());
				for (SFChannel sfChannel : sfInstrument.getChannels()) {
					if (!sfChannel.getCalibrations().isEmpty()) {
						continue;
					}
					for (L2RuskinChannel channel : description.getChannels()) {
						if (sfChannel.getChannelIndex() == channel.getIndex()) {
							SFCalibration calibration = channel.getCalibration().toSFCalibration();
							calibration.setDateStoredInLogger(System.currentTimeMillis());
							SalesforceManager.addCalibration(sfInstrument, sfChannel, calibration);
							break;
						}
					}
				}
			} catch (Throwable t) {
				// Every error, runtime ones included, is logged and dropped, so initialise is not
				// affected.
				LOG.error(t.getMessage(), t);
			}
		}
	}

	@Override
	public void shutdown() {
		LOG.warn("Instrument shutdown");
		// Passthrough is left first, then shutdown is marked and events, lock, downloader and
		// interrogation are stopped before the transport is released.
		exitPassthroughOnShutdown();
		lifecycle.setShutdown(true);
		eventManager.dispose();
		instrumentLock.shutdown();
		downloader.shutdown();
		shutdownInterrogationThread();
		getTransport().instrumentDisconnected();
		TransportServiceManager.remove(getTransport());
	}

	@Override
	public void tearDownUI() {
		getServer().tearDownUI();
	}

	@Override
	public void transitionTransportControl(String serialId) {
		// In CPU state, control is captured when this instrument owns the CPU and the serial named
		// is its own, and released when it does not and another serial is named. PASSTHROUGH
		// reverses the two. Other states change nothing.
		boolean isCpu = getTransportService().isCpu(getSerialID());
		switch (getTransportService().getState()) {
			case CPU -> {
				if (isCpu && serialId.equals(getSerialID())) {
					captureTransportControl();
				} else if (!isCpu && !serialId.equals(getSerialID())) {
					releaseTransportControl();
				}
			}
			case PASSTHROUGH -> {
				if (isCpu && serialId.equals(getSerialID())) {
					releaseTransportControl();
				} else if (!isCpu && !serialId.equals(getSerialID())) {
					captureTransportControl();
				}
			}
			default -> {
			}
		}
	}

    protected void captureTransportControl() {
        // Capturing resets the lock, restarts its monitor and resumes the state machine.
        resetLock();
        resetLockMonitor();
        getServer().resumeFsm();
    }

    /**
     * Releasing stops the lock monitor and pauses the state machine.
     */
    protected void releaseTransportControl() {
        killLockMonitor();
        getServer().pauseFsm();
    }

    /*
     * Internal helper functions
     */

    @Override
    public String sendTerminalCommand(String command) {
        // Errors come back as text, so the terminal always gets a reply.
        synchronized (getCommandHandler()) {
            try {
                return getCommandHandler().readTerminalResponse(command, "(.*)\r\n");
            } catch (InstrCommException e) {
                return String.format("Error sending command to logger [%s] : %s", command,
                        e.getMessage());
            }
        }
    }

    /**
     * Equal rates return at once. Otherwise it waits, switches the port, purges the receiver and
     * re-reads serial details at the new rate.
     */
    protected boolean changeBaud(int newBaud) throws RBRIllegalArgumentException, InstrCommException {
        //Did we actually change baud?
        if (getTransportBaud() == newBaud) {
            return true;
        }

        //Have command handler wait for the previous baudrate - some messages will still come through.
        try {
            // Waits a multiple of the general timeout at the old rate so late replies arrive
            // before the switch. An interrupt is only logged.
            Thread.sleep(BaudUtility.getResponseTimeMultiplier(getTransportBaud()) * getCommandHandler()
                    .getGeneralTimeout());
        } catch (InterruptedException e1) {
            LOG.error(e1.getMessage());
        }

        try {
            // A port error is logged, and the method carries on and still returns true.
            setTransportBaud(newBaud);
        } catch (IOException e) {
            LOG.error(String.format("Cannot set Serial Port Baud Rate to %d: %s", newBaud, e.getMessage()));
        }

        //Clear junk from serial port as we may have grabbed something outside of the new handler listening group
        purgeReceiver();

        //Read back the serial details at the new rate.
        readSerialDetails();

        return true;
    }

    /**
     * Sets the transport to the maximum baud rate.
     */
    protected void setMaximumBaud() {
        try {
            // 115200 is used as the maximum rate.
            setTransportBaud(115200);
        } catch (IOException e) {
            LOG.error("Cannot set maximum baud: " + e.getMessage());
        }
    }

    /*
     * Interrogation functions
     */

    protected void shutdownInterrogationThread() {
        // Only a live thread is asked to stop.
        if (moduleInterrogationThread != null && moduleInterrogationThread.isAlive()) {
            moduleInterrogationThread.shutdown();
        }
    }

    @Override
    public int getCurrentInterrogationAddress() {
        // Returns -1 when no interrogation thread has been made.
        if (moduleInterrogationThread == null) {
            return -1;
        }
        return moduleInterrogationThread.getCurrentInterrogationAddress();
    }

    @Override
    public boolean isInterrogatingFEModules() {
        if (moduleInterrogationThread != null && moduleInterrogationThread.isAlive()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<AbstractFEModule> getPhysicalModuleList() {
        if (moduleInterrogationThread == null) {
            return Collections.emptyList();
        }
        return moduleInterrogationThread.getPhysicalModuleList();
    }

    @Override
    public List<AbstractFEModule> getSupportingModuleList() {
        if (moduleInterrogationThread == null) {
            // Supporting modules are the interrogated modules that carry no channels. The list is
            // empty before interrogation.
            return new ArrayList<>();
        }
        return moduleInterrogationThread.getFEModuleList().stream().filter(module -> !module.supportsChannels())
                .collect(Collectors.toList());
    }

    /*
     * Helper functions
     */

    protected void logLoggerInformation() {
        try {
            // Logging errors are caught so initialise continues.
            logSupportedInstrumentInformation(INSTRUMENT_LOG);
        } catch (Exception e) {
            LOG.error("Error logging instrument information: " + e.getMessage());
        }
    }

    protected boolean isFactory() {
        return RuntimeOptions.isFactory();
    }

    protected boolean isDeveloper() {
        return RuntimeOptions.isDeveloper();
    }

    protected boolean isFsmPaused() {
        return getServer().isFsmPaused();
    }

    protected void putLoggerToSleep() {
        try {
            // Sleep is sent without waiting for a reply, and errors are only logged.
            writeToLogger("sleep", false, false);
        } catch (InstrCommException e) {
            LOG.error("Failed to put logger to sleep: " + e.getMessage());
        }
    }

    /**
     * Sends a wake up - useful for headless background wakeups where responses are
     * not needed
     */
    @Override
    public void wakeUp() {
        //Avoid breaking passthrough
        if (isTransportHeldByPassthrough() && Thread.currentThread() != passthroughThread) {
            return;
        }
        // All errors are ignored, since no reply is needed.
        try {
            synchronized (getCommandHandler()) {
                getCommandHandler().wakeUp();
            }
        } catch (Exception e) {
        }
    }

    protected boolean supportsChannelStatus() {
        // Gen4 reports channel status capability, which makes setChannels write channel
        // visibility.
        return true;
    }

    @Override
    public void setLoggingEnabled(boolean enable) throws InstrCommException {
        throw new UnsupportedOperationException("Use setLoggingEnabled(boolean, Deployment) for Gen4");
    }

    @Override
    public boolean setOutputFormat(L2OutputFormat newFormat) throws InstrCommException {
        throw new UnsupportedOperationException("Use setOutputFormat(InstrumentOutputFormat) for Gen4");
    }

    /**
     * Updates the offset from UTC for the given sync type and sets the instrument
     * clock to the current time.
     */
    @Override
    public boolean syncTime(ClockSync syncType) throws RBRIllegalArgumentException, InstrCommException {
        // The offset must be updated before setTime, which converts the host time with it.
        updateOffsetFromUTC(syncType);
        return setTime(System.currentTimeMillis());
    }

    @Override
    public boolean updateCalibration(CalibrationDTO calibrationDTO) throws InstrCommException {
        // DTO updates are accepted without sending any command.
        return true;
    }

    @Override
    public boolean updateChannel(ChannelDTO channelDTO) throws InstrCommException {
        return true;
    }

    /*
     * Internal helper functions
     */

    protected Map<String, String> readMapFromLogger(String command, String receiveExpression, long timeout)
            throws InstrCommException {
        // Used by stopInstrument: no gates or unlock, two attempts, and the timeout narrowed to
        // int.
        synchronized (getCommandHandler()) {
            final String commandStr = getCommandHandler().getCommandString(command, NO_KEYS, NO_PARAMS);

            final String response = getCommandHandler().sendAndReceiveRegExpRBR(commandStr, command, (int) timeout,
                    "(.*)\r\n", 2);

            return getCommandHandler().parseKeyValuesFromResponse(commandStr, response);
        }
    }

    /**
     * Sets the factory calibration for each channel. Default calibrations are filled in
     * from the matching module before the calibrations are written to the instrument.
     */
    protected boolean setFactoryCalibrationInformation(IL2Calibration[] calibrationsToSet, AbstractFEModule[] feModules) throws InstrCommException {
        // Default calibrations take core coefficients, correction coefficients and time from the
        // module default. Every calibration then gets correction channels and factory coefficients
        // before all are written.
        for (IL2Calibration calibration : calibrationsToSet) {
            // If there is no calibration already write the instruments calibration
            if (calibration.isDefault()) {
                IL2Calibration moduleCal = getDefaultCalibrationForModule(calibration.getChannelIndex(), feModules);
                if (moduleCal != null) {
                    calibration.setCoreCoefficients(moduleCal.getCoreCoefficients());
                    calibration.setCorrectionCoefficients(moduleCal.getCorrectionCoefficients());
                    calibration.setCalibrationTime(moduleCal.getCalibrationTime());
                }
            }
            configureCorrectionChannels(calibration, feModules);
        }

        return setCalibrationCoefficients(calibrationsToSet);
    }

    protected void configureCorrectionChannels(IL2Calibration calibration, AbstractFEModule[] feModules) {
        // Correction addresses come from the enabled module with the same channel index, or an
        // empty array.
        int[] correctionChannelAddresses = null;
        for (AbstractFEModule module : feModules) {
            if (module.getChannel().isEnabled() && module.getChannel().getIndex() == calibration.getChannelIndex()) {
                correctionChannelAddresses = module.getChannel().getCorrectionChannelAddress();
                break;
            }
        }
        if (correctionChannelAddresses == null) {
            correctionChannelAddresses = new int[0];
        }

        // The factory channel is taken by position index - 1, so index 2 reads feModules[1].
        L2FactoryChannel channel = feModules[calibration.getChannelIndex() - 1].getChannel();

        // If channel is some sort of statistic channel address is a channel calibration. If not
        // then convert module Address to Channel index.
        if (!channel.isStatisticsChannel()) {
            // For non-statistics channels each address is turned in place into a channel index:
            // address 4 becomes its module's channel index, or -1 when no module is there.
            for (int i = 0; i < correctionChannelAddresses.length; i++) {
                correctionChannelAddresses[i] = convertModuleAddressToChannelIndex(feModules,
                        correctionChannelAddresses[i]);
            }
        }
        calibration.setCorrectionChannelIndices(correctionChannelAddresses);

        configureFactoryCalibrations(calibration, feModules);
    }


    protected void configureFactoryCalibrations(IL2Calibration calibration, AbstractFEModule[] feModules) {
        // Coefficients from the matching enabled module override entries in the calibration's
        // arrays.
        Map<String, String> coefficientMap = null;
        double[] currentCoreCoefficients = null;
        double[] currentCorrectionCoefficients = null;
        for (AbstractFEModule module : feModules) {
            if (module.getChannel().isEnabled() && module.getChannel().getIndex() == calibration.getChannelIndex()) {
                coefficientMap = module.getChannel().getCoefficients();
                currentCoreCoefficients = calibration.getCoreCoefficients();
                currentCorrectionCoefficients = calibration.getCorrectionCoefficients();
                break;
            }
        }

        if (coefficientMap == null || coefficientMap.isEmpty()) {
            return;
        }

        for (final Map.Entry<String, String> entry : coefficientMap.entrySet()) {
            // The key's prefix picks the group and the rest is the index: "c2" with value 1.5 sets
            // core[2] to 1.5. Unknown prefixes and non-numeric parts are skipped.
            final CoefficientGroup coeffGroup = CoefficientNaming.groupForPrefix(entry.getKey()).orElse(null);
            if (coeffGroup == null) {
                continue;
            }

            try {
                final int index = Integer.parseInt(entry.getKey().substring(1));
                if (coeffGroup == CoefficientGroup.CORE) {
                    currentCoreCoefficients[index] = Double.parseDouble(entry.getValue());
                } else if (coeffGroup == CoefficientGroup.CORRECTION) {
                    currentCorrectionCoefficients[index] = Double.parseDouble(entry.getValue());
                }
            } catch (NumberFormatException e) {
                continue;
            }
        }
        // The arrays, changed in place, are set back on the calibration.
        calibration.setCoreCoefficients(currentCoreCoefficients);
        calibration.setCorrectionCoefficients(currentCorrectionCoefficients);
    }

    protected int[] getChannelAddresses() {
        // Addresses of enabled channels, in configured module order.
        return Stream.of(description.getConfiguredModules()).filter(m -> m.getChannel().isEnabled())
                .mapToInt(AbstractFEModule::getAddress).toArray();
    }

    protected int[] getEnabledChannelAddresses(AbstractFEModule[] modules) {
        return Stream.of(modules).filter(m -> m.getChannel().isEnabled())
                .mapToInt(AbstractFEModule::getAddress).toArray();
    }

    /**
     * Check the old channel Addresses against the new channel addresses to see if
     * there are extra hanging around.
     */
    protected boolean removeUnecessaryChannels(int[] oldChannelAddresses, int[] newChannelAddresses)
            throws InstrCommException {
        // For each old channel
        for (final int oldAddress : oldChannelAddresses) {

            // If the address is not in the list of new addresses
            if (!IntStream.of(newChannelAddresses).anyMatch(v -> v == oldAddress)) {

                // Remove it from the old modules
                ChannelCommand.deleteChannel(this, description.getChannel(
                        convertModuleAddressToChannelIndex(description.getConfiguredModules(), oldAddress)).getLabel(),
                        expectResponseFromSetCommands);
            }
        }
        // Each old address missing from the new list had its channel deleted by label, found
        // through the old module's channel index.
        return true;
    }

    /**
     * Resets the channel labels. Does nothing by default; instruments that need it override this.
     */
    protected void resetChannelLabels() throws InstrCommException {
    }

    @Override
    public boolean writeModuleConfigurationToModuleAddress(int moduleAddress, int newModuleFrequencyTypeConstant, char[] configuration) throws InstrCommException {
        // The frequency type constant is used as the table type.
        return writeDataToFEModule(moduleAddress, newModuleFrequencyTypeConstant, configuration);
    }

    /**
     * This serves as an empty function. If multi-serial mode is to be reset it should occur through a
     * normal override mechanism.
     */
    protected void updateMutliSerialConfiguration(AbstractFEModule[] newModules) throws InstrCommException {
    }

    /**
     * Read the remaining battery capacity. Does nothing by default; Gen4 instruments should extend
     * this method if appropriate.
     **/
    protected void readRemainingBatteryCapacity() {
    }

    /**
     * Gets the instruments logging state from a feature warning message: true when the message
     * says the feature is enabled.
     */
    protected boolean parseLoggingStateFromWarning(String message) {
        // Case-insensitive: "Feature ENABLED" gives true; null, or text without "enabled", gives
        // false.
        if (message != null && message.toLowerCase(Locale.ROOT).contains("enabled")) {
            return true;
        }
        return false;
    }

    /**
     * Checks the correction channel settings of a calibration. Does nothing by default.
     */
    protected void checkCorrectionChannelSettings(IL2Calibration calibration) {
    }

    /**
     * Automatically configures cast detection. Does nothing by default.
     */
    protected void autoConfigureCastDetection(InstrumentDescription uiDescription) {
    }

    /*
     * Data download
     */

    @Override
    public BlockingQueue<ChunkData> getProcessingQueue() {
        return downloader.getProcessingQueue();
    }

    @Override
    public boolean isFullSpeedDownload() {
        return downloader.isFullSpeedDownload();
    }

    /*
     * Gen4 helper functions
     */

    protected boolean isEnabled(Map<String, String> stateMap) {
        // True only when the map has a state entry that State.isEnabled accepts; a null map gives
        // false.
        if (stateMap == null) {
            return false;
        }

        String state = stateMap.get("state");
        if (state != null && State.isEnabled(state)) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean setIDParameters(InstrumentDescription uiDescription) throws InstrCommException {
        // The serial is zero-padded to six digits, so "1234" becomes "001234". A non-numeric
        // serial throws NumberFormatException.
        String serialID = String.format("%06d", Integer.parseInt(uiDescription.getSerialID()));
        if (!setSerialId(serialID)) {
            return false;
        }
        // The model is written after the serial, and the description takes the new model only when
        // both succeed.
        if (!setModel(uiDescription.getModel().getName())) {
            return false;
        }
        description.setModel(uiDescription.getModel());

        //Update the transport status with the instrument name
        getTransport().setStatus(TransportEnum.CONNECTED, getInstrumentName());

        return true;
    }

    protected IL2Calibration getDefaultCalibration(AbstractFEModule feModule) {
        // A missing calibration is first filled with the default for the module type and hardware
        // version.
        if (feModule.getChannel().getCalibration() == null) {
            feModule.getChannel().updateDefaultCalibration(feModule.getTypeString(), feModule.getHardwareVersion());
        }
        return feModule.getChannel().getCalibration();
    }

    protected IL2Calibration getDefaultCalibrationForModule(int channelIndex, AbstractFEModule... feModules) {
        // The first module with the channel index gives the default; none gives null.
        for (AbstractFEModule module : feModules) {
            if (module.getChannel().getIndex() == channelIndex) {
                return getDefaultCalibration(module);
            }
        }
        return null;
    }

    protected void setTransportState(TransportState state) {
        getTransportService().setState(state);
    }

    protected void setTransportOwner(String newOwner) {
        getTransportService().setOwner(newOwner);
    }

    protected String getLatencyKey() {
        return "latency";
    }

    protected boolean setChannelDetails(InstrumentDescription uiDescription) throws InstrCommException {
        // Channel status details are refreshed before the channels are walked in order.
        uiDescription.updateChannelStatusDetails();

        Map<String, String> channelParameters = new HashMap<String, String>();
        for (L2RuskinChannel requestedChannel : uiDescription.getChannels()) {
            L2RuskinChannel currentChannel = description.getChannel(requestedChannel.getIndex());

            // Set the channels enabled state
            setChannelStatus(requestedChannel);

            // The parameter map is reused for each channel and cleared between writes.
            channelParameters.clear();

            //Avoid setting the latency for derived channels
            if (!requestedChannel.isDerived() || uiDescription.getOutputFormat().isCalibrated()) {
                if (requestedChannel.isCapableRanging()) {
                    //Write the ranging mode or gain to the instrument
                    L2RangingInformation.RangingMode rangingMode = requestedChannel.getRangingMode();
                    Float rangingGain = requestedChannel.getRangingGain();
                    // Derived channels are skipped unless the output format is calibrated. Ranging
                    // channels get the automatic mode name or a numeric gain.
                    channelParameters.put("gain",
                            requestedChannel.isRangingAutomatic() ? rangingMode.getName().toLowerCase(Locale.ROOT) :
                                    rangingGain.toString());

                    // The description's channel takes the ranging values before the write.
                    currentChannel.setRangingMode(rangingMode);
                    currentChannel.setRangingGain(rangingGain);

                    // Write universal channel changes to the instrument
                    if (!channelParameters.isEmpty()
                            && !writeMapToLogger("channel", requestedChannel.getIndex(), channelParameters, false,
                            true)) {
                        // If these updates fail re-read the channel information from the instrument.
                        readChannelInformation();
                        return false;
                    }
                }

                // Update the latency if it has changed
                channelParameters.clear();
                // Latency is sent only when it differs from the description channel at index - 1.
                if (description.getChannels()[requestedChannel.getIndex() - 1].getLatency() != requestedChannel
                        .getLatency()) {
                    channelParameters.put(getLatencyKey(), Integer.toString(requestedChannel.getLatency()));
                    currentChannel.setLatency(requestedChannel.getLatency());
                }
                // Write universal channel changes to the instrument
                if (!channelParameters.isEmpty()
                        && !writeMapToLogger("channel", requestedChannel.getIndex(), channelParameters,
                        false, true)) {
                    readChannelInformation();
                    return false;
                }
            }
        }

        return true;
    }

    public void syncTimeToNow() throws InstrCommException {
        // The host time is formatted with the offset and written as date-time. The key is
        // discarded, because it was built from the old time.
        ClockCommand.updateDateTime(this, TimeUtils.formatInstantForGen4Instrument(System.currentTimeMillis(),
                getOffsetFromUTC()), expectResponseFromSetCommands);

        //Throw away the instrument response
        throwAwayKey();
    }

    private boolean setSerialBaudRate(Gen4Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {
        // The instrument's serial settings are written first, then the port changes rate. Only
        // when both succeed does the description store the speed and mode.
        if (LinkCommand.writeSerial(this, uiDescription.getSerialConnectionSpeed(), uiDescription.getSerialMode(), true)
                && changeBaud(uiDescription.getSerialCommunication().getBaudRate())) {
            description.setSerialConnectionSpeed(uiDescription.getSerialConnectionSpeed());
            description.setSerialMode(uiDescription.getSerialMode());

            return true;
        }
        return false;
    }

    private boolean setSerialPower(Gen4Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {
        // Link power uses the serial power description.
        return LinkCommand.writePower(this, uiDescription.getPowerDescriptionForLink("serial"),
                expectResponseFromSetCommands);
    }

}
