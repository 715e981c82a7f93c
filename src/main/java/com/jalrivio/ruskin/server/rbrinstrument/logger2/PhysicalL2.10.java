package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.SamplingPermissions;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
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
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportServiceManager;
import com.jalrivio.ruskin.server.transports.TransportState;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class PhysicalL2
        implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {

    private static final Logger LOG = Logger.getLogger(PhysicalL2.class);

    private final EventManager eventManager = new EventManager(this);

    protected String upgradeMessage = Messages.PhysicalL2_UPGRADE_MESSAGE + "\n\n";

    protected final DecimalFormatter decimalFormatter = new DecimalFormatter();

    protected final InstrumentTransport transport = new InstrumentTransport();

    protected final InstrumentDownloader downloader = new InstrumentDownloader();

    protected L2Description description;

    protected boolean expectResponseFromSetCommands = true;

    protected final InstrumentStreamer streamer = new InstrumentStreamer();

    protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();

    protected final InstrumentLock instrumentLock = new InstrumentLock();

    protected AbstractModuleInterrogationThread moduleInterrogationThread;

    private AttitudeSelfCalibrationUtility utility;

    protected boolean setSerialDetails(L2Description uiDescription)
            throws RBRIllegalArgumentException, InstrCommException {

        if (!uiDescription.hasSerial()) {
            return true;
        }
        if (uiDescription.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.508"))
                && uiDescription.getFirmwareType().equals(FirmwareType.L2)) {
            return setBaudRate(uiDescription.getSerialConnectionSpeed());
        }

        // Firmware before 10.508 on an L2 takes only the baud rate, so those units skip the
        // combined serial command and the mode is never sent.
        Map<String, String> map = new HashMap<String, String>();
        // Only fields that differ from the cached description are sent. A request that changes
        // nothing returns true without talking to the instrument.
        if (uiDescription.getSerialConnectionSpeed() != description.getSerialConnectionSpeed()) {
            map.put("baudrate", String.valueOf(uiDescription.getSerialConnectionSpeed()));
        }
        if (uiDescription.hasSerialMode() && !uiDescription.getSerialMode().equals(description.getSerialMode())) {
            map.put("mode", uiDescription.getSerialMode().getModeText());
        }
        if (map.isEmpty()) {
            return true;
        }
        // On the serial link the instrument switches speed as soon as it takes the command, so a
        // reply at the old baud cannot be relied on. The cached description is not updated on this
        // path.
        if (Link.getLink(description.getLink()).equals(Link.SERIAL)) {
            //Connected over the serial link itself: no response is awaited and the new baud rate is applied via changeBaud
            writeMapToLogger("serial", map, false);
            changeBaud(uiDescription.getSerialConnectionSpeed());

        } else {
            if (!writeMapToLogger("serial", map, expectResponseFromSetCommands)) {
                return false;
            }
            // The cached description is updated only after the instrument has accepted the write,
            // so a failed write leaves it matching the device.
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
        // The lock key is derived from the serial ID and time, so it must be regenerated once the
        // ID changes.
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

    /**
     * Writes instrument settings in batches of at most six per command. Each value is formatted
     * for the logger before it is added.
     */
    protected boolean setSettings(L2Parameters parameters) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();
        Map<Setting, String> settings = parameters.getInstrumentSettings();
        for (Setting key : settings.keySet()) {
            // Before each new key is added, a full map of six is flushed. For 14 settings this
            // sends 6, then 6, then the final 2 after the loop.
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
            // After a failed final write, earlier batches may already be applied, so the settings
            // are read back to resync the cached description. A failure in an earlier batch
            // returns without that read-back.
            readSettings();
            return false;
        }
        // Parameters are cached only once every batch has been written.
        description.setParameters(parameters);
        return true;
    }

    protected boolean setStreamingDetails(L2Description uiDescription) throws InstrCommException {

        // The && short-circuits, so RS-232 streaming is not touched when the USB write fails.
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
        // The state is sent only when it changes. Channel, condition, value and interval are
        // compared only while thresholding is enabled, so disabling it sends just the state.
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
                // The threshold value is sent with four decimal places.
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
        // A copy is cached, not the UI's object, so later edits in the UI do not change the cached
        // state.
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

        // Both permissions are attempted even if the first fails. The result is true only if every
        // attempted write succeeded.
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
        // The host epoch time is converted to the logger's time base before it is formatted for
        // the command.
        if (!writeValueToLogger("now", TimeUtils.formatInstantForLogger2(epochToLogger(now)),
                expectResponseFromSetCommands)) {
            return false;
        }
        // After the instrument accepts the time, the streamer, lock key and server FSM all take
        // the same value so they stay consistent.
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

        // The map is written only when the enabled flag changes. A change to other twist fields
        // alone sends nothing.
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

    /**
     * The reads come before performUpgrades and the firmware check, since both depend on the
     * description these reads fill in. Streamed data is accepted only after setup, and front-end
     * discovery runs last.
     */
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
        // A new user period limit forces continuous sampling. If the current period is shorter
        // than the limit, it is raised to the limit. For example, a period of 1 with a limit of 5
        // becomes 5.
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
            // The updated description is then re-sent as the sampling setup.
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

        // Runs on the SWT UI thread, because widgets may only be created there. The caller is not
        // blocked.
        Display.getDefault().asyncExec(() -> {
            MessageBox message = new MessageBox(new Shell(SWT.NONE), SWT.ICON_INFORMATION | SWT.OK);
            message.setText(getInstrumentName());
            message.setMessage(upgradeMessage);
            message.open();
        });
    }

    public void releasePassthroughSession() {

        LOG.info("Releasing the passthrough session for " + description.getSerialID());

        // Unlike shutdown, this leaves the transport registered and the downloader running. It
        // only stops the lock monitor, interrogation and events.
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

        // The transport is marked disconnected before it is removed from the service manager.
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
        // The download size is the memory currently used on the instrument.
        properties.setNumberOfBytesToDownload(getMemoryUsed());

        /*
         * Transports that do not support variable baud rates must not have their baud rate changed for the download
         */
        if (!getTransport().supportsVariableBaud()) {
            properties.setSupportsVariableBaudRates(false);
        }

        // Data formats other than C_BIN and EASY_PARSE_6 start no download.
        switch (description.getDataFormat()) {
            case C_BIN:
                downloader.start(getRawBinDownloadThread(this, properties));

                break;
            case EASY_PARSE_6:
                downloader.start(new L2EasyParseDataDownloadThread(this, properties));

                break;
        }

    }

    protected IL2DownloadThread getRawBinDownloadThread(final ICoreInstrument physical,
                                                        final DownloadProperties properties) {
        return new L2DataDownloadThread(physical, properties);
    }

    /**
     * Runs only in factory mode. Discovery is skipped while an interrogation thread is still
     * alive, so at most one runs at a time.
     */
    protected void startFrontEndDiscovery() {

        if (!isFactory()) {
            return;
        }

        if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
            try {
                // A discover command that does not fail marks front-end communication available
                // and starts interrogation. An InstrCommException marks it unavailable.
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

        // The stop command is sent only when the instrument is enabled. Its reply is then checked
        // to see whether the instrument is still enabled.
        if (getInstrumentState().isEnabled() && L2State.getState(readValueFromLogger("stop", false, true)).isEnabled()) {
            LOG.info("Failed to stop instrument");
        } else {
            LOG.info("Logger stopped");
        }
    }

    protected void storeStreamedData(final List<String> streamingDataReadings) {
        Sample sample = null;

        // Null and empty readings are skipped, as are readings that do not parse into a sample.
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

        // The sync type and UTC offset are stored before the sync time is computed, since
        // getSyncTime may depend on them.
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
        // Builds "info fwlock = off". The instrument is unlocked first so that the command is
        // accepted.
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

        // The CPU instrument takes control when it is the one named in an ACTIVATED state. Any
        // other instrument takes control when a different one is named in a DEACTIVATED state. The
        // releases are the mirror of these cases.
        boolean isCpu = getTransportService().isCpu(getSerialID());

        switch (getTransportService().getState()) {
            case ACTIVATED:
                if (isCpu && serialId.equals(getSerialID())) {
                    captureTransportControl();
                } else if (!isCpu && !serialId.equals(getSerialID())) {
                    releaseTransportControl();
                }
                break;
            case DEACTIVATED:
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
        // Holding the command handler's monitor keeps the terminal exchange from interleaving with
        // other commands.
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
        // The lock monitor is stopped while the unlock exchange runs and restarted afterwards.
        synchronized (getCommandHandler()) {
            if (instrumentLock.isLocked()) {
                killLockMonitor();
                String response = getCommandHandler().unlockCommands(key, expectResponseFromSetCommands);
                // When set commands get no response, the lock state cannot be read back, so the
                // instrument is taken to be unlocked.
                final boolean lockEnabled = expectResponseFromSetCommands
                        && com.jalrivio.ruskin.data.logger2.commandset.State
                        .isEnabled(getCommandHandler().parseValueFromResponse("lock", response));
                instrumentLock.setLocked(lockEnabled);
                resetLockMonitor();
            }
            // Returns true if the instrument was already unlocked, without sending any command.
            return !instrumentLock.isLocked();
        }
    }
}
