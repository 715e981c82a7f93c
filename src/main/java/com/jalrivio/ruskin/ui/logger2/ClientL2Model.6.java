package com.jalrivio.ruskin.ui.logger2;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.configuration.ChannelVisibilityEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorRequest;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.deployment.Deployment;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentLog;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Client-side instrument model for logger2 devices. Settings are staged in the UI model and read
 * back from the hardware model. Every user-facing setter that changes the schedule or streaming
 * notifies listeners with USER_CHANGE. Gen4-only calibration and parameter operations throw
 * UnsupportedOperationException here.
 */
public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener, IInterInstrumentMediatorListener, ICalibrationModel {

	private static final Logger LOG = Logger.getLogger(ClientL2Model.class);
	
	protected final EventManager eventManager = new EventManager(this);
	/**
	 * Copy-on-write so listeners can add or remove themselves while a notification is iterating,
	 * without a ConcurrentModificationException.
	 */
	protected final List<IPropertyChangeListener> changelisteners = new CopyOnWriteArrayList<IPropertyChangeListener>();

	protected L2HardwareModel hardwareModel;
	protected L2UIModel uiModel;
	protected L2FactoryModel factoryModel;
	protected boolean isInitialising = true;
	protected String serviceName;
	protected boolean writingParameters = false;
	
	protected CalibrationMode calibrationMode = CalibrationMode.NONE;
	
	protected String realtimeFilenameSuffix = "";

	/**
	 * Starts 15 s in the past, so the model is not treated as having received stream data at
	 * construction.
	 */
	protected long lastStreamDataReceivedTime = System.currentTimeMillis() - 15000L;

	protected boolean isUploadEnabled = false;
	protected double uploadProgress = 0.0;
	protected int uploadTimeRemaining = 0;
	protected long averagingDuration = 0;

	/**
	 * A plain ArrayList, unlike the change listeners, so add and remove must not run while
	 * downloads are being notified.
	 */
	protected final List<IDownloadMonitorListener> downloadListeners = new ArrayList<IDownloadMonitorListener>();
	protected IDataset dataset;

	protected boolean isSlowConnection;

	protected String realtimeFileLocation = null;
	
	protected Long previousSamplingPeriod = null;
	
	protected Deployment deployment = null;
	protected boolean checkForDeployment = true;
	
	protected boolean autodeploying = false;

	@Override
	public void performRequest(IInterInstrumentMediatorRequest request) {
		// Only DEPLOY is handled. Clearing the cached deployment and re-arming the check makes
		// getLegacyDeployment look it up again instead of returning the old value.
		switch(request.getType()) {
			case DEPLOY:
				checkForDeployment = true;
				deployment = null;
				getLegacyDeployment();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		LOG.info("NOT IMPLEMENTED");
	}

	@Override
	public void removeDownloadMonitor(IDownloadMonitorListener monitor) {
		downloadListeners.remove(monitor);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		changelisteners.remove(listener);
	}

	public boolean requiresConstantSensorPower() {
		return uiModel.requiresConstantSensorPower();
	}

	public void resetMemoryCapacity() {
		uiModel.resetMemoryCapacity();
	}

	public void revertSettings() {
		LOG.warn("Updating UI from HW");
		uiModel.revertSettings();
	}

	public double getAltitudeParameter() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public L2Parameters getTemporaryParameters() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public boolean hasParameterChanged() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public void resetTemporaryParameters() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public void saveParameters() {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}
	
	public Sample sampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		return hardwareModel.sampleAllChannels();
	}

	public void saveSettings() {
		LOG.warn("Updating HW from UI");
		uiModel.setHwDescription(getDescription());
	}

	public void setAltitudeParameter(double altitude) {
		throw new UnsupportedOperationException("Only supported for Gen4 instruments");
	}

	public void setAllRangingChannelsToAuto() {
		// Only channels that report ranging capability are switched to automatic; the rest keep
		// their current ranging.
		for(L2RuskinChannel channel : getChannels()) {
			if(channel.isCapableRanging()) {
				channel.setRangingAutomatic();
			}
		}
	}

	public void setAllChannelStatusToOn() {
		for(L2RuskinChannel channel : getChannels()) {
			channel.setStatusEnabled(true);
		}
	}

	/**
	 * Visibility implies enabled, so both flags are set. A single ChannelVisibilityEvent is sent
	 * after the loop, not one per channel.
	 */
	public void setAllChannelsVisible() {
		for(L2RuskinChannel channel : getChannels()) {
			channel.setStatusVisible(true);
			channel.setStatusEnabled(true);
		}
		eventManager.send(new ChannelVisibilityEvent(this, getSerialID()));
	}

	public void setAtmosphereParameter(double atmosphere) {
		getParameters().setAtmosphere(atmosphere);
	}

	public void setAverageSoundSpeedParameter(double averageSoundSpeed) {
		getParameters().setAverageSoundSpeed(averageSoundSpeed);
	}

	public void setAutoDeploying(boolean autoDeploy) {
		autodeploying = autoDeploy;
	}

	/**
	 * Converts an averaging duration in milliseconds into a burst sample count. Sub-second periods
	 * use samples per second: 2000 ms at 4 samples/s gives 2000/1000*4 = 8. Because 2000/1000 is
	 * integer division first, any fraction of a second in the duration is dropped.
	 */
	public void setAveragingDuration(long duration) {
		if(getLoggingSamplingPeriod()<1000) { //we have a subsecond period
			// If the period matches no SubSecondPeriod, no burst count is set, but
			// averagingDuration below is still stored.
			for(SubSecondPeriod period: SubSecondPeriod.values()) {
				if(period.getPeriod()==getLoggingSamplingPeriod()) {
					setBurstingCount(duration/1000L*period.getSamplesPerSecond());
					break;
				}
			}
		}
		else {
			// Integer division, so 5500 ms at a 2000 ms period gives 2 samples. The remainder is
			// discarded.
			setBurstingCount(duration / getLoggingSamplingPeriod());
		}
		averagingDuration = duration;
	}

	public void setBurstingCount(long burstingCount) {
		uiModel.setBurstingCount(burstingCount);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setBurstingInterval(long burstingInterval) {
		uiModel.setBurstingInterval(burstingInterval);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setBurstMeanDepth(double meanDepth) {
		uiModel.setBurstMeanDepth(meanDepth);
	}
	
	@Override
	public boolean setCalibrationCoefficients(IL2Calibration[] cals) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The UI model is refreshed from the hardware description even when success is false, so
		// it mirrors whatever the device now holds.
		boolean success = hardwareModel.setCalibrationCoefficients(cals);
		uiModel.updateCalibrationCoefficientsFromHWDescription();
		return success;
	}

	public void setCalibrationMode(CalibrationMode mode) {
		this.calibrationMode = mode;
	}

	public void setRealtimeFilenameSuffix(String suffix) {
		// Null is normalised to an empty suffix, so callers building file names never get "null"
		// in them.
		this.realtimeFilenameSuffix = suffix != null? suffix : "";
	}

	public void setCanActAsFile(CanActAsFile file) {
		getFactoryModel().setCanActAsFile(file);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	/**
	 * Remembers the file's directory as the next factory-configuration location before the file is
	 * parsed. The directory is stored even if reading the file then fails. A path with no parent
	 * makes getParentFile return null and throws.
	 */
	public void setCanActAsFile(String filePath) throws Exception {
		File file = new File(filePath);
		RBRPreferences.setFactoryConfigurationFileDirectory(file.getParentFile().getPath());
		setCanActAsFile(CanActAsFile.readFile(filePath));
	}

	public void setConductivityParameter(double conductivity) {
		getParameters().setConductivity(conductivity);
	}

	public void setConfirmationEnabled(boolean enable) {
		uiModel.setConfirmationEnabled(enable);
	}

	public void setConfigureForSSMConnection(boolean configureForSSMConnection) {
		uiModel.setHasSSMConnection(configureForSSMConnection);
	}

	@Override
	public void setConnected(boolean isConnected) {

	}

	@Override
	public void setConnectionTime(long connectionTime) {

	}

	public void setDataFormat(L2DataFormat format) {
		uiModel.setDataFormat(format);
	}

	@Override
	public void setDataset(IDataset dataset) {
		this.dataset = dataset;
	}

	public void setDensityParameter(double density) {
		getParameters().setDensity(density);
	}

	public void setDirectionalSamplingInformation(DirectionalSamplingSchedule info) {
		uiModel.setDirectionalSamplingInformation(info);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setGateCondition(GateCondition condition) {
		uiModel.setGateCondition(condition);
	}

	public void setHasWifi(boolean hasWiFi) {
		getDescription().setHasWifi(hasWiFi);
	}

	@Override
	public void setHost(String host) {
		LOG.info("NOT IMPLEMENTED");
	}

	@Override
	public void setINStatContainer(INStatContainer adaptable) {

	}

	public void setInstrumentAltitude(double altitude) {
		uiModel.setInstrumentAltitude(altitude);
	}

	public void setInternalPower(double internalPower) {
		uiModel.setInternalPower(internalPower);
	}

	/**
	 * On leaving initialisation, the models are built first. The flag is cleared before notifying,
	 * so listeners see a fully initialised instrument. Setting true only updates the flag, with no
	 * notification.
	 */
	@Override
	public void setisInitialising(boolean isInitialising) {
		if(!isInitialising) {
			initModels();
			this.isInitialising = isInitialising;
			notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
		}
		this.isInitialising = isInitialising;
	}
	
	public void setIsSerialStreamingEnabled(boolean enable) {
		uiModel.setIsSerialStreamingEnabled(enable);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setIsSimulationModeEnabled(boolean isEnabled) {
		uiModel.setIsSimulationModeEnabled(isEnabled);
	}

	public void setIsSlowConnection(boolean isSlowConnection) {
		this.isSlowConnection = isSlowConnection;
	}

	@Override
	public void setIsSupported(boolean isSupported) {
		hardwareModel.setIsSupported(isSupported);
	}
	
	public void setIsUSBStreamingEnabled(boolean enable) {
		uiModel.setIsUSBStreamingEnabled(enable);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setIsWritingParameters(boolean write) {
		writingParameters = write;
		// Passes true as the second notification argument, unlike the user-change setters, which
		// pass false.
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, true);
	}

	public void setLastDataReceivedTime(long time) {
		lastStreamDataReceivedTime = time;
	}
	
	@Override
	public void setLocal(boolean local) {
		hardwareModel.setIsLocal(local);
	}

	/**
	 * Order matters. Hardware logging state is changed first, then channel status and the
	 * description are pulled back into the UI model before the deployment log or valve state is
	 * touched. This way both act on the post-change hardware view.
	 */
	public void setLoggingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException {
		hardwareModel.setLoggingEnabled(enabled);
		int [] status = hardwareModel.updateChannelStatus();
		uiModel.setHwDescription(hardwareModel.getDescription());
		uiModel.updateChannelStatus(status);
		getDescription().setPhysicalModules(getFactoryModel().getPhysicalModuleList());
		getDescription().setInstrumentTime(getTime());
		if(enabled) {
			// Starting writes a deployment log from the factory and UI models.
			uiModel.enableUponConfiguration(true);
			new DeploymentLog(factoryModel, uiModel).create();
		}
		else {
			// Stopping recomputes the valve countdown and leaves the unknown-countdown state.
			uiModel.getValveParameters().updateTimeToNextValveMovement();
			uiModel.getValveParameters().setIsInUnknownCountdownState(false);
		}
		notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
	}

	public void setDeploymentEndTime(long instant) {
		uiModel.setDeploymentEndTime(instant);
	}

	public void setLoggingSamplingPeriod(long period) {
		uiModel.setLoggingSamplingPeriod(period);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setDeploymentStartTime(long localDateTime) {
		uiModel.setDeploymentStartTime(localDateTime);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}
	
	/**
	 * Picks a start time one second before a minute boundary that is at least 15 s away. This
	 * gives the instrument time to be configured before logging begins.
	 */
	public void setLoggingStartTimeForUVSchedule() {
		// next full minute at least 15 s from now, less one second
		long time = TimeUtils.getNextMinute(15000L) - 1000L;
		LOG.warn(String.format("Setting specific start time due to UV: %s", TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss.SSS", time)));
		setDeploymentStartTime(time);
	}

	public void setMeasurementCount(long measurementCount) {
		uiModel.setMeasurementCount(measurementCount);
	}

	public void setMeasurementPeriod(long measurementPeriod) {
		uiModel.setMeasurementPeriod(measurementPeriod);
	}

	public void setMemoryCapacity(int capacity) {
		uiModel.setMemoryCapacity(capacity);
	}

	public void setNewDataFormat(boolean fullFileFormat) {
		// true selects the raw binary format, false the calibrated one.
		setNewDataFormat(fullFileFormat? L2DataFormat.RAWBIN00 : L2DataFormat.CALBIN00);
	}
	
	public void setNewDataFormat(L2DataFormat dataFormat) {
		uiModel.setNewDataFormat(dataFormat);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setOffsetFromUtc(double offsetFromUtc) {
		getParameters().setOffsetFromUTC(offsetFromUtc);
	}

	/**
	 * The UI takes the format back from hardware rather than the requested one, because the device
	 * may settle on a different format. Channel status is refreshed afterwards because the output
	 * format can change which channels report.
	 */
	public void setOutputFormat(L2OutputFormat format) throws RBRErrorException {
		hardwareModel.setOutputFormat(format);
		uiModel.setOutputFormat(hardwareModel.getOutputFormat());
		int [] status = hardwareModel.updateChannelStatus();
		uiModel.updateChannelStatus(status);
	}

	public void setParameters(L2Parameters parameters) {
		uiModel.setParameters(parameters);
	}

	public void setPowerScheme(PowerScheme powerScheme) {
		uiModel.setPowerScheme(powerScheme);
	}

	public void setPressureParameter(double pressure) {
		getParameters().setPressure(pressure);
	}

	public void setPreviousSamplingPeriod(long period) {
		previousSamplingPeriod = period;
	}

	public void setCommandPromptEnabled(boolean enable) {
		uiModel.setPromptEnabled(enable);
	}
	
	public void setRealtimeFileLocation(String fileLocation) {
		realtimeFileLocation = fileLocation;
	}

	@Override
	public void setRPCPort(int port) {
		LOG.info("NOT IMPLEMENTED");
	}

	public void setSalinityParameter(double salinity) {
		getParameters().setSalinity(salinity);
	}
	
	public void setSamplingMode(SamplingMode mode) {
		uiModel.setSamplingMode(mode);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setSerialAuxiliarySettings(StreamSerialAuxilarySettings settings) {
		uiModel.setStreamSerailAuxSettings(settings);
	}

	public void setSerialConnectionSpeed(int baud) {
		uiModel.setSerialConnectionSpeed(baud);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setSerialMode(L2SerialMode mode) {
		uiModel.setSerialMode(mode);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setServiceName(String instrumentName) {
		serviceName = instrumentName;
	}

	public void setSimulationSamplingPeriod(long samplingPeriod) {
		uiModel.setSimulationSamplingPeriod(samplingPeriod);
	}

	@Override
	public void setSleepStatus(SleepStatus instrumentSleepStatus) {
		LOG.info("NOT IMPLEMENTED");
	}

	public void setSpecificConductivityCoefficientParameter(double specificConductivityCoefficient) {
		getParameters().setSpecificConductivityCoefficient(specificConductivityCoefficient);
	}

	public void setStartNow(boolean startTimeNow) {
		uiModel.setStartNow(startTimeNow);
	}

	/**
	 * The clock-sync type is recorded before the UTC offset is updated from it.
	 */
	public void setSyncType(ClockSync syncType) {
		uiModel.getDescription().setIsClockSync(syncType);
		updateOffsetFromUTC(syncType);
	}

	public void setSystemLatency(int latency) {
		uiModel.setSystemLatency(latency);
	}

	public void setTemperatureParameter(double temperature) {
		getParameters().setTemperature(temperature);
	}
	
	public void setThresholdingInformation(L2ThresholdingInformation thresholding) {
		uiModel.setThresholdingInformation(thresholding);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	public void setTime(long loggerTime) throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.setTime(loggerTime);
	}

	public void setUploadEnabled(boolean enable) {
		isUploadEnabled = enable;
	}

	public void setUploadProgress(double progress) {
		uploadProgress = progress;
	}

	public void setUploadTimeRemaining(int time) {
		uploadTimeRemaining = time;
	}

	public void setUsePoweredEndCap(boolean usePoweredEndCap) {
		uiModel.setUsePoweredEndCap(usePoweredEndCap);
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}
	
	public void setUseRateSelection(boolean useRateSelection) {
		uiModel.setUseRateSelection(useRateSelection);
	}
	
	protected void showError(final String title, final String message) {
		showMessageDialog(title, message, MessageDialog.ERROR);
	}
	
	protected void showInformation(final String title, final String message) {
		showMessageDialog(title, message, MessageDialog.INFORMATION);
	}

	/**
	 * syncExec blocks the calling thread until the dialog is closed. It also lets non-UI threads
	 * open the dialog on the SWT display thread. Calling it from a thread that the display thread
	 * is waiting on would deadlock.
	 */
	private void showMessageDialog(final String title, final String message, final int type) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.open(type, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), title, message, 0);
			}
		});
	}
	
}
