package com.jalrivio.ruskin.data.glissando;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchDisconnectedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchRemovedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchStateChangedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.WinchInstrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.ControlState;
import com.jalrivio.ruskin.server.glissando.dto.DatasetHeaderResponse;
import com.jalrivio.ruskin.server.glissando.dto.DatasetListResponse;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentRequest;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentResponse;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentStage;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentStateDetails;
import com.jalrivio.ruskin.server.glissando.dto.Deployments;
import com.jalrivio.ruskin.server.glissando.dto.Drum;
import com.jalrivio.ruskin.server.glissando.dto.GlissandoConfig;
import com.jalrivio.ruskin.server.glissando.dto.GlissandoIdentity;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentConfigResponse;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentListResponse;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentResponse;
import com.jalrivio.ruskin.server.glissando.dto.LineState;
import com.jalrivio.ruskin.server.glissando.dto.MoveRequest;
import com.jalrivio.ruskin.server.glissando.dto.StateDetailsResponse;
import com.jalrivio.ruskin.server.glissando.dto.StateResponse;
import com.jalrivio.ruskin.server.glissando.dto.WinderState;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.ui.logger2.Chartable;
import com.jalrivio.ruskin.winch.ControlCommand;
import com.jalrivio.ruskin.winch.Launcher;
import com.jalrivio.ruskin.winch.WinchProfileRunner;
import com.jalrivio.ruskin.winch.WinchState;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The RBRglissando winch, controlled over its HTTP (REST) API at the host and port the user
 * connected to. A {@link GlissandoStatusPoller} keeps the {@link GlissandoState} up to date; the
 * other calls are made on demand by the Glissando pages.
 */
public class GlissandoV2 implements Winch {

    private static final Logger LOG = Logger.getLogger(GlissandoV2.class);

    public static final String MODEL = "RBRglissando";

    /** A requested state change that the winch has not reported after this long is dropped. */
    private static final long STATE_TRANSITION_TIMEOUT_MS = 10000L;

    /** Launch targets count as reached within 3% (as for the other winches). */
    private static final double LAUNCH_TOLERANCE = 0.03;

    /** The control sources of the state details, as {@link WinchState#setControlledBy(int)} codes. */
    private static final int CONTROLLED_BY_PC = 1;
    private static final int CONTROLLED_BY_MANUAL = 2;
    private static final int CONTROLLED_BY_HYDRAULICS = 3;

    final GlissandoHttpClient httpClient;

    private final String host;
    private final int port;
    private final GlissandoState winchState;
    private final GlissandoStatusPoller poller;
    private final Thread pollerThread;

    /**
     * These fields are written by the poller thread and read by the UI, hence volatile.
     */
    private volatile GlissandoIdentity identity;
    private volatile GlissandoConfig configuration;
    private volatile DeploymentResponse currentDeployment;
    private volatile DeploymentStateDetails currentDeploymentState;

    private volatile String pendingState;
    private volatile long pendingStateSince;

    private WinchProfileRunner profileRunner;
    private Launcher launcher;
    private Chartable chartModel;

    /**
     * Creates the client of the Glissando at host:port and starts polling its state.
     *
     * @param host the host name or IP address of the Glissando
     * @param port the port of its HTTP API
     */
    public GlissandoV2(String host, int port) {
        this.host = host;
        this.port = port;
        this.httpClient = new GlissandoHttpClient(host, port);
        this.winchState = new GlissandoState(this);
        this.poller = new GlissandoStatusPoller(this);
        // The name carries host:port so that the threads of several winches can be told apart.
        this.pollerThread = new Thread(poller, "Glissando Status Poller " + host + ":" + port);
        // As a daemon thread, the poller does not keep the application running on exit.
        this.pollerThread.setDaemon(true);
        this.pollerThread.start();
    }

    // ================================================================================================
    // State updates (called by the poller)
    // ================================================================================================

    /**
     * Applies the basic state reply: state, errors, line, sheave and deployment progress.
     */
    void applyStatus(StateResponse status) {
        if (status == null) {
            return;
        }
        // Any non-null reply counts as contact and refreshes the last-ping time. A null reply
        // returns above without changing the connected flag.
        winchState.setConnected(true);
        winchState.setLastPingResponse(System.currentTimeMillis());
        winchState.setState(status.getState());
        winchState.setErrors(status.getErrors());
        winchState.setGenericError(status.hasError());
        applyLine(status.getLine());
        // If the reply has no sheave, the velocity and bell-mouth flag keep their last values; the
        // same holds for the line in applyLine.
        if (status.getSheave() != null) {
            winchState.setVelocity((float) status.getSheave().getSpeed());
            winchState.setBellMouth(status.getSheave().isInBellMouth());
        }
        winchState.setActiveDeploymentId(status.getDeploymentId());
        winchState.setDeploymentStage(status.getDeploymentStage());
        // This must run after applyLine so that the remaining distance is measured from the length
        // in this reply, not from the previous one.
        updateDeploymentProgress(status);

        // the requested state has been reached, or has not come in time
        String pending = pendingState;
        // Both tests are needed: the case-insensitive match clears the pending state as soon as
        // the winch reports it, and the timeout clears it when the winch never does. For example,
        // a transition begun at 0 ms whose state never comes is dropped by the first reply after
        // 10000 ms, and the reported state is shown again.
        if (pending != null && (pending.equalsIgnoreCase(winchState.getState())
                || System.currentTimeMillis() - pendingStateSince > STATE_TRANSITION_TIMEOUT_MS)) {
            pendingState = null;
        }

        // identity and configuration are read once the winch answers
        if (identity == null) {
            // A failure leaves identity null, so the read is retried on every later status reply
            // until it succeeds; the status itself has already been applied.
            try {
                applyIdentity(httpClient.getIdentity());
            } catch (ApiException e) {
                LOG.warn("Could not read the Glissando identity: " + e.getMessage());
            }
        }
        if (configuration == null) {
            // getConfiguration applies and keeps the reply, so this retries on each status reply
            // only until one configuration has been read.
            try {
                getConfiguration();
            } catch (ApiException e) {
                LOG.warn("Could not read the Glissando configuration: " + e.getMessage());
            }
        }
    }

    /**
     * Applies the detailed state reply: who controls the winch, the line and the traverse limits.
     */
    void applyDetails(StateResponse status, StateDetailsResponse details) {
        if (details == null) {
            return;
        }
        ControlState control = details.getControl();
        if (control != null && control.getSource() != null) {
            // An unknown source is only logged, and the previous controller code is kept.
            Integer controlledBy = controlledBy(control.getSource());
            if (controlledBy != null) {
                winchState.setControlledBy(controlledBy);
            } else {
                LOG.warn("Unknown Glissando control source: " + control.getSource());
            }
        }
        applyLine(details.getLine());
        WinderState winder = details.getWinder();
        if (winder != null) {
            // the traverse at its pay-out end means the line is fully paid out
            winchState.setLinePaidOut(winder.isLeftLimit());
            winchState.setDrumLimitOverrideActive(winder.isWindingLimitOverride());
        }
    }

    /**
     * Maps a control source of the state details to its controller code: "pc" (also "computer",
     * "remote", "api"), "manual" (also "local") or "hydraulics"; null for any other source.
     */
    static Integer controlledBy(String source) {
        // The match ignores case and surrounding spaces, so " PC " gives 1. A null source throws
        // NullPointerException, which is why applyDetails checks for null first.
        switch (source.trim().toLowerCase()) {
            case "pc":
            case "computer":
            case "remote":
            case "api":
                return CONTROLLED_BY_PC;
            case "manual":
            case "local":
                return CONTROLLED_BY_MANUAL;
            case "hydraulic":
            case "hydraulics":
                return CONTROLLED_BY_HYDRAULICS;
            default:
                return null;
        }
    }

    void onNetworkLost() {
        LOG.warn("Glissando at " + getDisplayAddress() + " stopped answering.");
        winchState.setConnected(false);
        EventManager.async(new WinchDisconnectedEvent(this, this));
    }

    void onNetworkRestored() {
        LOG.info("Glissando at " + getDisplayAddress() + " answers again.");
        winchState.setConnected(true);
        EventManager.async(new WinchStateChangedEvent(this, this));
    }

    void setCurrentDeployment(DeploymentResponse deployment) {
        this.currentDeployment = deployment;
        winchState.setDeploymentName(deployment != null ? deployment.getName() : null);
    }

    void setCurrentDeploymentState(DeploymentStateDetails deploymentState) {
        this.currentDeploymentState = deploymentState;
        // Without deployment state the iteration shows as 0.
        winchState.setDeploymentIteration(deploymentState != null ? deploymentState.getIteration() : 0);
    }

    private void applyLine(LineState line) {
        if (line == null) {
            return;
        }
        winchState.setPosition((float) line.getLength());
        winchState.setHomed(line.isHomed());
        winchState.setWireError(line.isEntangled());
    }

    private void applyIdentity(GlissandoIdentity newIdentity) {
        if (newIdentity == null) {
            return;
        }
        // The identity is stored before the event is sent so that listeners already see the
        // reported model and serial.
        this.identity = newIdentity;
        Drum drum = newIdentity.getDrum();
        if (drum != null) {
            winchState.setDrumWidth(drum.getWidth());
            // The diameter is kept rounded to the nearest whole unit.
            winchState.setDrumDiameter(Math.round(drum.getDiameter()));
        }
        EventManager.async(new WinchStateChangedEvent(this, this));
    }

    private void applyConfiguration(GlissandoConfig config) {
        if (config == null) {
            return;
        }
        // The configuration is kept even if some parts are missing, which stops applyStatus from
        // reading it again. Settings absent from this reply keep their earlier values.
        this.configuration = config;
        if (config.getLineConfig() != null) {
            winchState.setCableDiameter((float) config.getLineConfig().getDiameter());
            winchState.setCableLength((float) config.getLineConfig().getLength());
        }
        if (config.getLineOffset() != null) {
            winchState.setCableOffset(config.getLineOffset().floatValue());
        }
        if (config.getCreepSpeed() != null) {
            winchState.setCreepSpeedDistance((float) config.getCreepSpeed().getSpeed(), (float) config.getCreepSpeed().getLength());
        }
        if (config.getManualSpeeds() != null) {
            // paying out is going down, hauling in going up
            winchState.setLowSpeedDown((float) config.getManualSpeeds().getOutLow());
            winchState.setHighSpeedDown((float) config.getManualSpeeds().getOutHigh());
            winchState.setLowSpeedUp((float) config.getManualSpeeds().getInLow());
            winchState.setHighSpeedUp((float) config.getManualSpeeds().getInHigh());
        }
        if (config.getSpoolerOffset() != null) {
            winchState.setSpoolerOffset(config.getSpoolerOffset());
        }
        if (config.getMinimumWindings() != null) {
            winchState.setMinimumNumberOfWindings(config.getMinimumWindings().shortValue());
        }
    }

    /**
     * Distance to the target of the current stage, and the dwell time left in it, from the stages
     * of the deployment being run.
     */
    private void updateDeploymentProgress(StateResponse status) {
        DeploymentStage stage = findStage(currentDeployment, status.getDeploymentId(), status.getDeploymentStage());
        if (stage == null) {
            winchState.setRemaining(0);
            winchState.setDeploymentTimer(null);
            return;
        }
        // This is the distance regardless of direction. For example, a stage target of 50 m with
        // the line at 42.5 m gives 7.5 m whether paying out or hauling in.
        winchState.setRemaining((float) Math.abs(stage.getTargetLength() - winchState.getPosition()));
        Double timeInStage = status.getDeploymentTimeInStage();
        // A timer is shown only for stages with a dwell time and when the winch reports the time
        // spent in the stage. It counts down and stops at zero: a dwell of 30 s after 12 s gives
        // 18 s, and after 42 s gives 0.
        winchState.setDeploymentTimer(stage.getDwellTime() > 0 && timeInStage != null
                ? Math.max(0, stage.getDwellTime() - timeInStage) : null);
    }

    private static DeploymentStage findStage(DeploymentResponse deployment, Integer deploymentId, String stageName) {
        // Progress is only worked out for the deployment kept by setCurrentDeployment. If the
        // winch runs a different id, this returns null and the caller shows no remaining distance
        // and no timer.
        if (deployment == null || deploymentId == null || stageName == null || !deploymentId.equals(deployment.getId())
                || deployment.getStages() == null) {
            return null;
        }
        // The first stage with the reported name is used; any later stage with the same name is
        // never matched.
        return deployment.getStages().stream().filter(s -> stageName.equals(s.getName())).findFirst().orElse(null);
    }

    // ================================================================================================
    // State transitions shown before the winch reports them
    // ================================================================================================

    /**
     * Shows the given state until the winch reports it (or the request fails and is cancelled).
     */
    public void beginStateTransition(String targetState) {
        // The time is written before the state. A thread that reads the new pending state through
        // the volatile field therefore also sees its start time, and never times it out against an
        // earlier request's timestamp.
        pendingStateSince = System.currentTimeMillis();
        pendingState = targetState;
    }

    public void cancelStateTransition() {
        pendingState = null;
    }

    public boolean isStateTransitioning() {
        return pendingState != null;
    }

    /**
     * @return the state being changed to while a transition is pending, else the reported state
     */
    public String getEffectiveState() {
        // The volatile field is read once so that the null check and the returned value cannot
        // come from two different writes.
        String pending = pendingState;
        return pending != null ? pending : winchState.getState();
    }

    // ================================================================================================
    // Commands
    // ================================================================================================

    public void enable() throws ApiException {
        applyStatus(httpClient.enable());
    }

    public void disable() throws ApiException {
        applyStatus(httpClient.disable());
    }

    /**
     * Reads the configuration from the winch and keeps it (cable, speeds and creep in the state).
     */
    public GlissandoConfig getConfiguration() throws ApiException {
        GlissandoConfig config = httpClient.getConfiguration();
        applyConfiguration(config);
        return config;
    }

    /**
     * Sends the set fields of the configuration; returns the configuration the winch now has.
     */
    public GlissandoConfig updateConfiguration(GlissandoConfig config) throws ApiException {
        GlissandoConfig updated = httpClient.updateConfiguration(config);
        // The winch's reply is applied, not the request, so the state shows what the winch
        // accepted.
        applyConfiguration(updated);
        return updated;
    }

    /**
     * Moves the line to the given length in metres from home; a null speed lets the winch choose.
     */
    public void moveAbsolute(double length, Double speed) throws ApiException {
        // A null speed is passed on as is and leaves the speed to the winch; the same applies to
        // moveRelative.
        httpClient.moveAbsolute(new MoveRequest(length, speed));
    }

    /**
     * Pays out (positive length) or hauls in (negative length) by the given metres.
     */
    public void moveRelative(double length, Double speed) throws ApiException {
        httpClient.moveRelative(new MoveRequest(length, speed));
    }

    public void stopMovement() throws ApiException {
        httpClient.stopMovement();
    }

    /**
     * Makes the current line length the home position; a failure is logged.
     */
    public void setHome() {
        try {
            httpClient.setHome();
        } catch (ApiException e) {
            // Unlike the other commands, this one does not throw: a failure is only logged, so
            // callers cannot tell that it failed.
            LOG.error("Failed to set the Glissando home position: " + e.getMessage(), e);
        }
    }

    // --- deployments ---

    public Deployments getDeployments() throws ApiException {
        return httpClient.getDeployments();
    }

    public DeploymentStateDetails getDeploymentState(Integer id) throws ApiException {
        return httpClient.getDeploymentState(id);
    }

    public DeploymentResponse updateDeployment(Integer id, DeploymentRequest request) throws ApiException {
        return httpClient.updateDeployment(id, request);
    }

    public DeploymentStateDetails startDeployment(Integer id) throws ApiException {
        // The action name is the last part of the request; the other deployment actions differ
        // only in this string.
        return httpClient.deploymentAction(id, "start");
    }

    public DeploymentStateDetails abortDeployment(Integer id) throws ApiException {
        return httpClient.deploymentAction(id, "abort");
    }

    public DeploymentStateDetails finishDeployment(Integer id) throws ApiException {
        return httpClient.deploymentAction(id, "finish");
    }

    public DeploymentStateDetails pauseDeployment(Integer id) throws ApiException {
        return httpClient.deploymentAction(id, "pause");
    }

    public DeploymentStateDetails resumeDeployment(Integer id) throws ApiException {
        return httpClient.deploymentAction(id, "resume");
    }

    // --- instruments ---

    public InstrumentListResponse getInstruments() throws ApiException {
        return httpClient.getInstruments();
    }

    public InstrumentListResponse discoverInstruments() throws ApiException {
        return httpClient.discoverInstruments();
    }

    public InstrumentResponse addInstrument(String serial) throws ApiException {
        return httpClient.addInstrument(serial);
    }

    public void removeInstrument(String serial) throws ApiException {
        httpClient.removeInstrument(serial);
    }

    public InstrumentResponse connectInstrument(String serial) throws ApiException {
        return httpClient.connectInstrument(serial);
    }

    public InstrumentResponse getInstrumentState(String serial) throws ApiException {
        return httpClient.getInstrumentState(serial);
    }

    public InstrumentConfigResponse getInstrumentConfiguration(String serial) throws ApiException {
        return httpClient.getInstrumentConfiguration(serial);
    }

    /**
     * @param sampling the sampling settings to change, e.g. "period" in milliseconds
     */
    public InstrumentConfigResponse updateInstrumentConfiguration(String serial, Map<String, Object> sampling) throws ApiException {
        return httpClient.updateInstrumentConfiguration(serial, sampling);
    }

    public InstrumentResponse startLogging(String serial) throws ApiException {
        return httpClient.setLogging(serial, true);
    }

    public InstrumentResponse stopLogging(String serial) throws ApiException {
        return httpClient.setLogging(serial, false);
    }

    // --- datasets ---

    public DatasetListResponse getDatasets() throws ApiException {
        return httpClient.getDatasets();
    }

    /**
     * Deletes the datasets from the winch; a dataset that cannot be deleted is logged and the
     * others are still deleted.
     */
    public void removeDatasets(List<String> udis) {
        // A failing dataset is logged and the loop goes on to the next. A null list throws
        // NullPointerException before any dataset is deleted.
        for (String udi : udis) {
            try {
                httpClient.removeDataset(udi);
            } catch (ApiException e) {
                LOG.error("Failed to delete Glissando dataset " + udi + ": " + e.getMessage(), e);
            }
        }
    }

    public DatasetHeaderResponse getDatasetHeader(String udi) throws ApiException {
        return httpClient.getDatasetHeader(udi);
    }

    /**
     * @return all samples: [8-byte time][4-byte float per channel] repeated
     */
    public byte[] getDatasetSamples(String udi) throws ApiException {
        return httpClient.getDatasetSamples(udi);
    }

    /**
     * @return count samples from the offset-th one (0-based), laid out as {@link #getDatasetSamples(String)}
     */
    public byte[] getDatasetSamples(String udi, int offset, int count) throws ApiException {
        return httpClient.getDatasetSamples(udi, offset, count);
    }

    /** @param profile 1-based profile number */
    public byte[] getDatasetProfile(String udi, int profile) throws ApiException {
        // Without a cast type, the whole profile is returned, both downcast and upcast.
        return httpClient.getDatasetProfile(udi, profile, null);
    }

    public byte[] getDatasetProfileDowncast(String udi, int profile) throws ApiException {
        return httpClient.getDatasetProfile(udi, profile, "downcast");
    }

    public byte[] getDatasetProfileUpcast(String udi, int profile) throws ApiException {
        return httpClient.getDatasetProfile(udi, profile, "upcast");
    }

    // ================================================================================================
    // Winch
    // ================================================================================================

    /**
     * Stops polling and tells listeners the winch is gone.
     */
    @Override
    public void disconnect() {
        // The poller is told to stop and then interrupted, so a poller waiting between polls ends
        // at once instead of after its period.
        poller.stop();
        pollerThread.interrupt();
        winchState.setConnected(false);

        // Listeners are run synchronously, so they have all seen the removal before disconnect
        // returns.
        EventManager.sync(new WinchRemovedEvent(this));

        // A live chart of this winch is registered as an instrument, so it is removed as well.
        if (hasChartModel()) {
            EventManager.sync(new InstrumentRemovedEvent(this, getChartModel().getInstrument()));
        }
    }

    /**
     * The Glissando keeps its instruments itself (see the instrument calls); it has no Cervello.
     */
    @Override
    public void disassociateInstrumentInCervello() {
        // This always throws, as does setSerialNumberInCervello; callers must not use the Cervello
        // path for this winch.
        throw new UnsupportedOperationException("The RBRglissando manages its instruments over its API, not through a Cervello");
    }

    @Override
    public void setSerialNumberInCervello(String serialNumber) {
        throw new UnsupportedOperationException("The RBRglissando manages its instruments over its API, not through a Cervello");
    }

    /**
     * The Glissando takes HTTP calls, not the datagram commands of the other winches.
     */
    @Override
    public void sendCommand(ControlCommand command) {
        throw new UnsupportedOperationException("The RBRglissando is controlled over its HTTP API: " + command);
    }

    @Override
    public float getCableDiameter() {
        return winchState.getCableDiameter();
    }

    @Override
    public float getCableLength() {
        return winchState.getCableLength();
    }

    @Override
    public float getCableOffset() {
        return winchState.getCableOffset();
    }

    /**
     * The Glissando configuration gives both the line length and its offset in metres.
     */
    @Override
    public float getMaxPayOutCableLength() {
        // Example: a 200 m line with a 5 m offset can pay out at most 195 m.
        return winchState.getCableLength() - winchState.getCableOffset();
    }

    @Override
    public boolean getGenricError() {
        return winchState.getGenricError();
    }

    /**
     * Paying out (descending) lengthens the line, so it is the positive direction.
     */
    @Override
    public float getDirectionModifier(boolean isDescending) {
        // Example: descending gives +1 and ascending gives -1, matching the sign convention of
        // moveRelative.
        return isDescending ? 1 : -1;
    }

    @Override
    public float getHighSpeedDown() {
        return winchState.getHighSpeedDown();
    }

    @Override
    public float getHighSpeedUp() {
        return winchState.getHighSpeedUp();
    }

    @Override
    public float getLowSpeedDown() {
        return winchState.getLowSpeedDown();
    }

    @Override
    public float getLowSpeedUp() {
        return winchState.getLowSpeedUp();
    }

    /**
     * The creep speed is the slowest the winch is driven at.
     */
    @Override
    public float getMinimumVelocity() {
        return winchState.getCreepSpeed();
    }

    @Override
    public String getIpAddress() {
        return host;
    }

    @Override
    public String getDisplayAddress() {
        return host + ":" + port;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public long getLastUpdate() {
        return winchState.getLastPingResponse();
    }

    @Override
    public boolean getLimitSwitchLeft() {
        return winchState.getLimitSwitchLeft();
    }

    @Override
    public boolean getLimitSwitchRight() {
        return winchState.getLimitSwitchRight();
    }

    @Override
    public boolean getLimitSwitchOverrideEnabled() {
        return winchState.isLimitSwitchOverrideEnabled();
    }

    @Override
    public String getMode() {
        return winchState.getMode();
    }

    @Override
    public String getModel() {
        // Before the identity has been read, or if it has no model, the fixed model name is
        // reported.
        GlissandoIdentity id = identity;
        return (id != null && id.getModel() != null) ? id.getModel() : MODEL;
    }

    /**
     * @return the serial number the winch reported, or null until it has answered
     */
    @Override
    public String getSerialNumber() {
        GlissandoIdentity id = identity;
        return id != null ? id.getSerial() : null;
    }

    @Override
    public int getPingPeriod() {
        return GlissandoStatusPoller.POLL_PERIOD_MS;
    }

    /**
     * @return the line length out from home, in metres
     */
    @Override
    public double getPosition() {
        return winchState.getPosition();
    }

    @Override
    public double getVelocity() {
        return winchState.getVelocity();
    }

    @Override
    public short getProtocolVersion() {
        return winchState.getProtocolVersion();
    }

    @Override
    public short getSoftwareVersion() {
        return winchState.getSoftwareVersion();
    }

    @Override
    public short getWinchVersion() {
        return winchState.getWinchVersion();
    }

    /**
     * @return true while the winch is idle, i.e. can be enabled
     */
    @Override
    public boolean getReadyState() {
        return winchState.getReadyState();
    }

    /**
     * @return the errors the winch reports
     */
    @Override
    public List<String> getStatusWords() {
        return winchState.getErrors();
    }

    @Override
    public WinchState getWinchState() {
        return winchState;
    }

    @Override
    public boolean getWireError() {
        return winchState.getWireError();
    }

    @Override
    public boolean isConnected() {
        return winchState.isConnected();
    }

    @Override
    public boolean isPcControlled() {
        return winchState.isPcControlled();
    }

    @Override
    public boolean isDrumLimitOverrideActive() {
        return winchState.isDrumLimitOverrideActive();
    }

    /**
     * @return true while the line is moving
     */
    @Override
    public boolean isRunning() {
        // Hauling in has a negative velocity, so any non-zero value counts as moving.
        return winchState.getVelocity() != 0;
    }

    @Override
    public boolean isProfileInProgress() {
        return profileRunner != null && profileRunner.isInProgress();
    }

    @Override
    public boolean isSimulated() {
        return false;
    }

    @Override
    public WinchProfileRunner getProfileRunner() {
        return profileRunner;
    }

    @Override
    public void setProfileRunner(WinchProfileRunner runner) {
        this.profileRunner = runner;
    }

    @Override
    public Launcher getLauncher() {
        return launcher;
    }

    @Override
    public void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public boolean hasChartModel() {
        return chartModel != null;
    }

    @Override
    public Chartable getChartModel() {
        return chartModel;
    }

    @Override
    public void setChartModel(Chartable model) {
        this.chartModel = model;
    }

    /**
     * Returns a new instance on each call.
     */
    @Override
    public ICoreInstrument getInstrumentPersonna() {
        return new WinchInstrument(this);
    }

    /**
     * Create and return a temporary live dataset of the line length and velocity.
     *
     * @return A live dataset for the winch, or null if the file path could not be built
     */
    @Override
    public RSKDataset createLiveDataset(Chartable model) {
        RSKDataset dataset = new RSKDataset();
        dataset.setIsLive(true);
        dataset.setDbType(DBType.LIVE);
        dataset.setDBVersion(DBVersion.V_2_18_2);
        dataset.setLoggerModel(MODEL);
        // Until the winch has answered, getSerialNumber is null and the logger serial is 0.
        dataset.setLoggerSerial(serialAsNumber());
        dataset.setFirmwareType(FirmwareType.UNKNOWN);
        dataset.setLoggerFirmware(FirmwareVersion.of("1.0"));

        // the state is polled continuously; the chart is fed once a second
        dataset.setIsStreaming(true);
        dataset.setFetchingRate(1000);

        L2RuskinChannel length = new L2RuskinChannel("leng00");
        // Length is channel 1 and velocity is channel 2; the live samples must use this order.
        length.setIndex(1);
        // The empty coefficient array gives each channel a calibration with no coefficients.
        length.setCalibration(new L2GenericCalibration(new double[0]));
        L2RuskinChannel velocity = new L2RuskinChannel("velo00");
        velocity.setIndex(2);
        velocity.setCalibration(new L2GenericCalibration(new double[0]));
        for (L2RuskinChannel channel : new L2RuskinChannel[] { length, velocity }) {
            // Each channel keeps at most the live-plot sample count set in the preferences.
            channel.setMaximumItemCount(RBRPreferences.getLivePlotSampleCountLimit());
            dataset.addChannel(channel);
        }

        // The timestamped name is made unique within the realtime directory, so two live datasets
        // started together do not share a file.
        String fullFilePath = FilenameUtils.getFirstUniqueFilename(Paths.get(RBRPreferences.getRealtimeDirectory()).toString(),
                String.format("glissando_%s.rsk", TimeUtils.formatInstantForFilename())).toString();
        Path fileName = Paths.get(fullFilePath).getFileName();
        // getFileName returns null only for a path with no name element, such as a root.
        if (fileName == null) {
            LOG.error("Live dataset file path not initialized properly.");
            return null;
        }
        dataset.setFileFullPath(fullFilePath);
        dataset.setFilename(fileName.toString());
        dataset.setIsSimulationMode(false);
        dataset.setSimulationSamplingPeriod(1);
        return dataset;
    }

    @Override
    public double getLaunchTolerance() {
        return LAUNCH_TOLERANCE;
    }

    /**
     * Speeds are set per move, there is no slow throttle.
     */
    @Override
    public boolean hasSlowThrottle() {
        return false;
    }

    @Override
    public boolean hasStopCommand() {
        return true;
    }

    private int serialAsNumber() {
        String serial = getSerialNumber();
        // Up to nine digits always fits in an int, since 999999999 is less than 2147483647. A
        // serial that is null, has letters or has ten or more digits gives 0. A leading zero is
        // dropped: "0123" gives 123.
        if (serial != null && serial.matches("\\d{1,9}")) {
            return Integer.parseInt(serial);
        }
        return 0;
    }
}
