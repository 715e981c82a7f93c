package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogationStartedEvent;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.gen4.Clock;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.gen4.Id;
import com.jalrivio.ruskin.data.gen4.InstrumentFlash;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.ClockCommand;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.DatasetCommand;
import com.jalrivio.ruskin.server.gen4.command.DownloadCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.LinkCommand;
import com.jalrivio.ruskin.server.gen4.command.PCBACommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.gen4.command.StorageCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentTransport;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportState;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument,
        TransportControlListener, CommandTransport, Gen4Commands {
    private static final Logger LOG = Logger.getLogger(PhysicalGen4.class);
    private static final Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();
    private static final List<String> NO_KEYS = Collections.emptyList();
    private static final Map<String, String> NO_PARAMS = Collections.emptyMap();
    protected static final String RECEIVE_EXPRESSION_MULTI_LINE = "(?ms)(.*?(?=Ready))";
    protected static final String RECEIVE_EXPRESSION = "(.*)\r\n";
    private static final long MINIMUM_TIMEOUT_DOWNLOAD = 4000L;
    private static final FirmwareVersion FIRST_FACTORY_ONLY_FIRMWARE_VERSION = FirmwareVersion.of("2.0.0");
    private static final Set<FirmwareType> FACTORY_ONLY_FIRMWARE_TYPES = EnumSet.of(FirmwareType.L4, FirmwareType.SL4,
            FirmwareType.SL4_1MB);
    private static final int DEFAULT_WRITE_ATTEMPTS = 2;
    private static final int TIMEOUT_IS_CONNECTED = 500;
    private static final int ATTEMPTS_IS_CONNECTED = 1;
    private static final long PASSTHROUGH_ENTER_SETTLE_MS = 1000L;
    private static final long PASSTHROUGH_EXIT_SETTLE_MS = 100L;
    private static final long PASSTHROUGH_GATE_TIMEOUT_MS = 30000L;
    private static final long PASSTHROUGH_GATE_POLL_MS = 100L;
    protected final InstrumentTransport transport = new InstrumentTransport();
    protected final InstrumentDownloader downloader = new InstrumentDownloader();
    protected final InstrumentStreamer streamer = new InstrumentStreamer();
    protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();
    protected final InstrumentLock instrumentLock = new InstrumentLock();
    private final EventManager eventManager = new EventManager(this);
    protected Gen4Description description;
    private volatile Thread passthroughThread;
    protected Gen4CommandHandler commandhandler;
    protected IL2ServerModel serverLoggerModel;
    protected DataSampleParser dataSampleParser = new DataSampleParser();
    protected boolean expectResponseFromSetCommands = true;
    protected String containerKey = "NO_CONTAINER";
    protected boolean isUpgradingFEFirmware = false;
    protected boolean prompt = false;
    protected AbstractModuleInterrogationThread moduleInterrogationThread;
    private DatasetInterrogationRunnable datasetInterrogationRunnable;

    public PhysicalGen4(ITransport transport, Map<String, String> id) {
        this.transport.initTransportService(transport);
        description = new Gen4Description();
        description.setisConnectedViaNetwork(getTransport().isConnectedViaNetwork());

        // Network links get a 5000 ms overhead on the default connection timeout.
        if (getTransport().isConnectedViaNetwork())
            getTransportIO().setDefaultConnectionOverheadTimeout(5000);

        // The ID map is parsed before the capability flag below is derived.
        parseIDCommand(id);

        description.setIsCapableChannelStatus(supportsChannelStatus());
        description.setChannels(new L2RuskinChannel[0]);
        description.setConfiguredModules(new AbstractFEModule[0]);
        description.setPCBVersion("A");
        description.setInternalBatteryCarriage(Carriage.SL4);
        description.setHasFrontEndCommunication(true);

        // The server model is created here through getServer and attached to the transport.
        getTransport().setAttachedServer(getServer());
        lifecycle.setInitialising(false);
    }

    @Override
    public boolean abortCommand(int timeout) throws InstrCommException {
        LOG.error("Sorry, can't abort yet. Command doesn't exist");
        return false;
    }

    public void createPcbas(List<PCBA> pcbas) throws InstrCommException {
        PCBACommand.create(this, pcbas, expectResponseFromSetCommands);
    }

    @Override
    public void deleteAllChannels() throws InstrCommException {
        ChannelCommand.deleteAll(this, expectResponseFromSetCommands);
        description.removeChannels();
        description.setConfiguredModules(new AbstractFEModule[0]);
        description.setGen4ModuleList(new ArrayList<>());

        // Removing channels also clears calibration memory, so stored calibrations never outlive
        // their channels.
        clearCalibrationMemory();
    }

    public void deleteAllPcbas() throws InstrCommException {
        PCBACommand.deleteAll(this, expectResponseFromSetCommands);
        description.getPcbaList().clear();
    }

    @Override
    public void deleteDatasets(List<String> datasetLabels) throws InstrCommException {
        // Without storage, deletion is skipped entirely. Each label is dropped from the
        // description only after the instrument confirms the delete, so a failed one stays listed.
        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling delete dataset request");
            return;
        }
        for (String datasetLabel : datasetLabels) {
            if (DatasetCommand.delete(this, datasetLabel, expectResponseFromSetCommands)) {
                description.removeDataset(datasetLabel);
            }
        }
    }

    public void deleteInstrumentLog() throws InstrCommException {
        if (!InstrumentCommand.deleteInstrumentLog(this, expectResponseFromSetCommands)) {
            LOG.warn("Log delete failed ...");
        }
    }

    public void deletePcbas(List<PCBA> pcbas) throws InstrCommException {
        PCBACommand.delete(this, pcbas, expectResponseFromSetCommands);
    }

    public void deleteSensors(List<Sensor> sensors) throws InstrCommException {
        SensorCommand.delete(this, sensors.stream().map(Sensor::getLabel).collect(Collectors.toList()),
                expectResponseFromSetCommands);
    }

    @Override
    public char[] downloadCharArray(DownloadDatasetType blockType, String datasetLabel,
                                    String scheduleLabel, int downloadProgressBytes, int chunkSize,
                                    int timeout, int currentBaud) throws InstrCommException {
        // Downloads hold the command handler's monitor so that no other synchronized command
        // traffic can interleave with the chunked transfer on the same link.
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
        InstrumentFlash flash = new InstrumentFlash(firmwareType, fwVersion, "ignore");
        if (!InstrumentCommand.writeInstrumentFlash(this, flash, getDescription().isGen4())) {
            return false;
        }
        // The handler is told BSL mode was entered only after the flash command succeeded, and a
        // failure returns false without touching it.
        getCommandHandler().enteredBSL();
        return true;
    }

    @Override
    public void enterFrontEndPassthroughMode() throws IOException {
        try {
            InstrumentCommand.writeInstrumentFEPassthrough(this, expectResponseFromSetCommands);
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public void enterFrontEndPassthroughMode(boolean need12v) throws IOException, InstrCommException {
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
            // The three-character escape is sent without waiting for a response.
            writeToLogger("$$$", false, false);
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public void factoryReset() throws InstrCommException {
        InstrumentCommand.writeInstrumentFactoryReset(this, expectResponseFromSetCommands);
    }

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
        throw new UnsupportedOperationException("Moved to ChannelCommand");
    }

    public List<Integer> getAvailableFastPeriods() {
        return description.getAvailableFastPeriods();
    }

    /**
     * The handler is created lazily on first use, and resetCommandHandler makes the next call
     * build a fresh one over the current transport IO. This check is not synchronized.
     */
    public Gen4CommandHandler getCommandHandler() {
        if (commandhandler == null) {
            commandhandler = new Gen4CommandHandler(getTransportIO());
        }
        return commandhandler;

    }

    public void resetCommandHandler() {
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
        return (Gen4Description) description;
    }

    @Override
    public synchronized InstrumentState getInstrumentState() throws InstrCommException {
        // The erasing check comes first, so no commands are sent to the instrument while its
        // memory is being erased.
        if (lifecycle.isErasingMemory()) {
            LOG.info("Erasing memory");
            return Gen4InstrumentState.getErasingState();
        }

        // While initialising, a cached state is returned so the instrument is not polled during
        // setup. Once initialisation ends, every call queries the instrument again.
        if (lifecycle.isInitialising() && lifecycle.getState() != null) {
            return lifecycle.getState();
        }

        lifecycle.setState(readInstrumentState());
        // Deployment status is read only for an enabled instrument, and its result replaces the
        // basic state.
        if (lifecycle.getState().isEnabled()) {
            lifecycle.setState(readDeploymentStatus());
        }
        return lifecycle.getState();
    }

    @Override
    public Link getLink() {
        // The link type is read once and cached in the description. TCP transports are identified
        // without a command, and a failed read leaves it null so the next call tries again.
        if (description.getLink() == null) {
            try {
                if (getTransport() instanceof TCPIPTransport) {
                    description.setLink(Link.TCP.toString());
                } else {
                    description.setLink(LinkCommand.read(this));
                }
            } catch (InstrCommException e) {
                LOG.error(e.getMessage());
            }
        }
        return Link.getLink(description.getLink());
    }

    @Override
    public long getMemoryUsed() throws InstrCommException {
        // With storage disabled, memory used reports 0 without querying the instrument.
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

    protected long getPassthroughGateTimeoutMillis() {
        return PASSTHROUGH_GATE_TIMEOUT_MS;
    }

    /**
     * This replaces the current description; earlier state such as datasets, channels and link is
     * lost.
     */
    public L2Description getNewDescription() {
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
     * Unlike awaitHostCommandTransport, this check fails at once and does not wait.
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
        if (Thread.currentThread() == passthroughThread) {
            return;
        }
        // The deadline is fixed once, so a transport that keeps flipping between PASSTHROUGH and
        // BUSY still fails after the gate timeout instead of waiting forever.
        long deadline = System.currentTimeMillis() + getPassthroughGateTimeoutMillis();
        TransportState state = getTransportService().getState();
        // Polls every PASSTHROUGH_GATE_POLL_MS; with the default 30000 ms gate that is at most
        // about 300 state reads before the busy exception.
        while (state == TransportState.PASSTHROUGH || state == TransportState.BUSY) {
            if (System.currentTimeMillis() >= deadline) {
                throw new InstrCommBusyException(
                        String.format("Command %s rejected: transport is in %s state", command, state));
            }
            try {
                Thread.sleep(PASSTHROUGH_GATE_POLL_MS);
            } catch (InterruptedException ie) {
                // Restoring the interrupt flag lets callers further up still see the interruption
                // after the wait is abandoned with a busy exception.
                Thread.currentThread().interrupt();
                throw new InstrCommBusyException(
                        String.format("Command %s interrupted while waiting for the transport", command));
            }
            state = getTransportService().getState();
        }
    }

    public void enterPassthroughMode(Sensor sensor) throws InstrCommException {
        // The owner thread is recorded before the state changes, so assertHostCommandTransport and
        // awaitHostCommandTransport let this thread's own sensor commands through while the
        // transport reads BUSY or PASSTHROUGH.
        passthroughThread = Thread.currentThread();
        getTransportService().beginPassthroughSession();
        // BUSY covers the gap while the sensor switch is in progress, and the gate checks treat it
        // like PASSTHROUGH, so host commands from other threads are held off until the outcome is
        // known.
        setTransportState(TransportState.BUSY);
        releaseTransportControl();

        boolean entered = SensorCommand.enterPassthroughMode(this, sensor.getLabel());
        if (entered) {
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
        // The settle delay runs whether entry succeeded or failed; an interrupt cuts it short but
        // only restores the flag, and the method still returns normally.
        try {
            Thread.sleep(PASSTHROUGH_ENTER_SETTLE_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean exitPassthroughMode() throws InstrCommException {
        // stay BUSY until the exit has succeeded
        try {
            // BUSY is set only if the state differs, so a call made while already BUSY does not
            // write the same state again.
            if (getTransportService().getState() != TransportState.BUSY) {
                setTransportState(TransportState.BUSY);
            }

            boolean exited = SensorCommand.exitPassthroughMode(getTransport(), getSerialID());
            if (exited) {
                setTransportOwner(getSerialID());
                setTransportState(TransportState.CPU);
                captureTransportControl();
            } else {
                // When the escape is not acknowledged the state goes back to PASSTHROUGH and
                // control is not recaptured. The session is still ended in the finally block, so a
                // later exit attempt comes from a thread other than the recorded owner.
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
        // Only a transport left in PASSTHROUGH is escaped. BUSY or CPU states are left as they
        // are.
        if (getTransportService().getState() != TransportState.PASSTHROUGH) {
            return;
        }
        LOG.warn("Transport still in passthrough mode at shutdown; sending escape");
        try {
            // A session is opened here because no owner thread may be live at shutdown; the
            // finally block always closes it and clears the owner.
            getTransportService().beginPassthroughSession();
            setTransportState(TransportState.BUSY);
            // The escape is sent straight to the raw transport and not through the command
            // handler, since the handler cannot talk to the CPU while the sensor holds the link.
            boolean exited = SensorCommand.probePassthroughEscape(getTransport());
            if (exited) {
                setTransportOwner(getSerialID());
                setTransportState(TransportState.CPU);
            } else {
                setTransportState(TransportState.PASSTHROUGH);
            }
        } catch (InstrCommException | RuntimeException e) {
            LOG.error("Failed to exit passthrough mode during shutdown: " + e.getMessage());
        } finally {
            passthroughThread = null;
            getTransportService().endPassthroughSession();
        }
    }

    public String updateSensors() throws InstrCommException {
        SensorDiscoverTask discoverTask = new SensorDiscoverTask(this);
        return discoverTask.discover();
    }

    public boolean storePa10Registers() {
        Pa10ReadRegistersTask readTask = new Pa10ReadRegistersTask(this);
        return readTask.execute();
    }

    public void readSensorCalibrations(Sensor sensor) {
        SensorCalibrationReadTask readTask = new SensorCalibrationReadTask(this, sensor);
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
        SensorCalibrationWriteTask writeTask = new SensorCalibrationWriteTask(this, session);
        writeTask.execute();
        return writeTask.isSuccessful();
    }

    /**
     * Return the server model of the physical instrument
     */
    @Override
    public IL2ServerModel getServer() {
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
        // A clock past the largest time the logger can represent is reset to host time and written
        // back, and the rewritten value is used for everything below.
        if (result.getDateTimeMillis() > TimeUtils.MAX_LOGGER_TIME) {
            Clock updatedClock = new Clock(result);
            updatedClock.setDateTime(Instant.now().toEpochMilli());
            ClockCommand.update(this, updatedClock, expectResponseFromSetCommands);
            result = updatedClock;
        }

        try {
            // An offset that cannot be parsed is set to 0.0 first, and that 0.0 is then passed as
            // the base for calculating the offset from host time and logger time.
            description.getParameters().setOffsetFromUTC(Double.parseDouble(result.getOffsetFromUtc()));
        } catch (NumberFormatException e) {
            needToCalculateOffset = true;
            description.getParameters().setOffsetFromUTC(0.0);
        }

        // If the logger has returned a regular offset from UTC, then we've finished.
        if (needToCalculateOffset) {
            description.getParameters().setOffsetFromUTC(
                    TimeUtils.calculateOffsetFromUTC(System.currentTimeMillis(),
                            result.getDateTime(), description.getParameters().getOffsetFromUTC()));
            LOG.info(String.format("Calculated offset: %.2f",
                    description.getParameters().getOffsetFromUTC()));
        }

        // The instrument's time string is converted to epoch milliseconds using the offset just
        // stored, so the offset has to be set before this line.
        streamer.setLastNowDate(loggerToEpoch(TimeUtils.parseInstantFromLogger2(result.getDateTime())));
        updateLockKey();
        // Calling this refreshes the lock key as a side effect.
        return streamer.getLastNowDate();
    }

    @Override
    public long getTimeOfLastStreamedSample() {
        streamer.setLastStreamedSampleDate(dataSampleParser.lastStreamedSampleDate);
        return streamer.getLastStreamedSampleDate();
    }

    @Subscribe
    public void handleDatasetInterrogationStartedEvent(DatasetInterrogationStartedEvent event) {
        if (!event.isFor(this)) {
            return;
        }

        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling interrogating dataset request");
            return;
        }

        // At most one interrogation thread runs per instrument. A new event while one is running
        // is ignored, and a finished runnable is replaced.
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
        TransportState state = getTransportService().getState();
        return state == TransportState.PASSTHROUGH || state == TransportState.BUSY;
    }

    @Override
    public boolean isConnected() {
        try {
            // During a front-end firmware upgrade or a memory erase the instrument cannot answer
            // an ID query, so it is reported as connected and not probed.
            if (isUpgradingFEFirmware || lifecycle.isErasingMemory())
                return true;

            // A short 500 ms timeout with a single attempt keeps this probe fast. Any comms
            // failure counts as disconnected.
            Id id = getId(TIMEOUT_IS_CONNECTED, ATTEMPTS_IS_CONNECTED);
            if (id != null) {
                // A reply from a different model or serial number means another instrument is on
                // the link, which also counts as disconnected.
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

}
