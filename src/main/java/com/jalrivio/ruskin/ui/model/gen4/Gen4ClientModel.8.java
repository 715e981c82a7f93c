package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationStoreNewEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentTimeChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.DescriptionProcessorSchema2;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.InterInstrumentMediatorListenerManager;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.InterInstrumentMediatorRequest;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentJSONFileWriter;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Represents a Gen 4 instrument from the UI's perspective.  This class will
 * be instantiated and hold Gen 4-specific fields and methods within it.
 */

public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {
	/** Logger for this class. */
	private static final Logger LOG = Logger.getLogger(Gen4ClientModel.class);

	@Override
	public void setSamplingMode(SamplingMode mode) {
		this.uiModel.setSamplingMode(mode);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setSerialAuxiliarySettings(StreamSerialAuxilarySettings settings) {
		this.uiModel.setStreamSerailAuxSettings(settings);
	}

	@Override
	public void setSerialConnectionSpeed(final int speed) {
		uiModel.setSerialConnectionSpeed(speed);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setSerialMode(L2SerialMode mode) {
		this.uiModel.setSerialMode(mode);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setServiceName(String name) {
		this.serviceName = name;
	}

	@Override
	public void setSimulationSamplingPeriod(long samplingPeriod) {
		this.uiModel.setSimulationSamplingPeriod(samplingPeriod);
	}

	@Override
	public void setSleepStatus(SleepStatus sleepStatus) {
		LOG.info("NOT IMPLEMENTED");
	}

	@Override
	public void setStartNow(boolean startNow) {
		this.uiModel.setStartNow(startNow);
	}

	@Override
	public void setSyncType(ClockSync syncType) {

		this.uiModel.getDescription().setIsClockSync(syncType);

		updateOffsetFromUTC(syncType);
	}

	@Override
	public void setSystemLatency(int sysLatency) {
		this.uiModel.setSystemLatency(sysLatency);
	}

	@Override
	public void setThresholdingInformation(L2ThresholdingInformation thresholdingInformation) {
		this.uiModel.setThresholdingInformation(thresholdingInformation);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setTime(long timeUTCasDate) throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.setTime(timeUTCasDate);
	}

	@Override
	public void setUploadEnabled(boolean uploadEnabled) {
		this.isUploadEnabled = uploadEnabled;
	}

	@Override
	public void setUploadProgress(double progress) {
		this.uploadProgress = progress;
	}

	@Override
	public void setUploadTimeRemaining(int time) {
		this.uploadTimeRemaining = time;
	}

	@Override
	public void setUsePoweredEndCap(boolean usePoweredEndcap) {

		this.uiModel.setUsePoweredEndCap(usePoweredEndcap);

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void setUseRateSelection(boolean useRateSelection) {
		this.uiModel.setUseRateSelection(useRateSelection);
	}

	@Override
	protected void showError(String title, String message) {
		showMessageDialog(title, message, MessageDialog.ERROR);
	}

	@Override
	protected void showInformation(String title, String message) {
		showMessageDialog(title, message, MessageDialog.INFORMATION);
	}

	private void showMessageDialog(final String title, final String message, final int type){
		// syncExec runs the dialog on the UI thread and blocks the calling thread until the dialog
		// is closed, so callers on background threads wait for the user.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				MessageDialog.open(type, PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					title, message, MessageDialog.NONE);
			}
		});
	}

	@Override
	public void shutdown() {
		LOG.info("shutdown()");
		shutdown = true;
		// The search may never have been started, so it can be null here.
		if(configurationSearch != null) configurationSearch.stop();
		hardwareModel.shutdownProxy();
	}

	@Override
	public void startConfigurationSearch() {
		// Each call starts a new search thread and replaces the stored reference. A search already
		// running is not stopped first, and stopConfigurationSearch will then only stop the newest
		// one.
		configurationSearch = new ClientL2Model.ConfigurationSearchRunnable();
		Thread t = new Thread(configurationSearch);
		t.start();
	}

	@Override
	public void startDownload(IDataset dataset,
		boolean fullspeed, boolean benchmark, boolean openfile)
		throws RBRFatalException, RBRErrorException, RBRWarningException {

		throw new RuntimeException("not implemented");
	}

	@Override
	public void startFetching() {
		hardwareModel.startFetching();
	}

	@Override
	public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {
	}

	@Override
	public void stopConfigurationSearch() {
		if (configurationSearch != null) configurationSearch.stop();
	}

	@Override
	public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		hardwareModel.stopDownload();
	}

	@Override
	public void stopFetching() {
		hardwareModel.stopFetching();
	}

	@Override
	public void pauseFetching() {
		hardwareModel.pauseFetching();
	}

	@Override
	public void resumeFetching() {
		hardwareModel.resumeFetching();
	}

	@Override
	public boolean isFetchingPaused() {
		return hardwareModel.isFetchingPaused();
	}

	@Override
	public void stopUpload() {
		cancelUpload = true;
	}

	@Override
	@Subscribe
	public void storeCalibrationCoefficients(CalibrationStoreNewEvent e) {
		// Calibration events are posted for every instrument. Only those matching this
		// instrument's serial ID are handled.
		if(!(e.getSerialID().equals(getSerialID()))) return;

		try {
			// Logging is turned off before the new coefficients are written.
			if(isLoggingEnabled()) setLoggingEnabled(false);
			setCalibrationCoefficients(e.getCalibrations());
		} catch (RBRFatalException | RBRWarningException | RBRErrorException excp) {
			LOG.error(excp.getMessage());
		}
	}

	/**
	 * Copies the factory model's configured and supporting modules into the description before
	 * building the shipment record. Any failure is logged, shown to the user and reported as false
	 * rather than thrown.
	 */
	private boolean storeConfigurationInSF() {
		final Gen4Description factoryDescription = getDescription();

		factoryDescription.setConfiguredModules(getFactoryModel().getConfiguredModules());
		factoryDescription.setSupportingModules(getFactoryModel().getSupportingModuleList());

		try {
			final FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.SHIPMENT);
			createPersonalityRecord("Shipping configuration.json", "Personality record.pdf",
					jsonFileDescription, factoryDescription);
			return true;
		} catch (Exception excp) {
			LOG.error(excp.getMessage(), excp);
			showError("Error", "Failed to store configuration in SF: " + excp.getMessage());
		}
		return false;
	}

	@Override
	protected void createPersonalityRecord(final String jsonFileName, final String pdfFileName,
			final FileDescription jsonFileDescription, final InstrumentDescription instrumentDescription)
			throws IOException, SalesforceException {
		final JsonFileTemplate fileTemplate = JsonCreator.getJsonFileTemplate(instrumentDescription,
				getFactoryModel().getSFDescription(), jsonFileDescription);
		// Serial ID usually includes the leading zero which is not accepted when
		// adding this as the file name for upload to salesforce
		final String serialNumber = String.valueOf(Integer.parseInt(instrumentDescription.getSerialID()));
		final byte[] json = JsonCreator.getJsonBytes(fileTemplate);
		final byte[] pdf = JsonCreator.getShippingRecordBytes(fileTemplate);

		// Internal validation check to ensure each instruments Gen4>PCBAs>PCBAs has address field filled
		warnOfPcbasWithoutAddress(fileTemplate, getFactoryModel().getSFDescription());

		// In developer mode the documents are built and shown but not attached to the instrument
		// record.
		if (!RuntimeOptions.isDeveloper()) {
			SalesforceManager.attachDocumentToInstrument(serialNumber, jsonFileName, json);
			SalesforceManager.attachDocumentToInstrument(serialNumber, pdfFileName, pdf);
		}

		openPDF("Personality record", pdf, true);
	}

	/**
	 * Writes the current deployment configuration from this description to the last-deployment file
	 * and notifies the other instruments on success.
	 */
	@Override
	public void storeLegacyDeployment() {

		final String configDirectory = Paths.get(RBRPreferences.getLogFileDirectory(),
				"Ruskin_last_deployment.txt").normalize().toString();

		final boolean success = DeploymentJSONFileWriter.writeDeployment(configDirectory, uiModel.getDescription());

		if (success) {
			// checkForDeployment and the cached deployment are only refreshed when the file write
			// succeeds. On failure the earlier deployment stays in place.
			this.checkForDeployment = true;
			this.deployment = getLegacyDeployment();

			final InterInstrumentMediatorRequest DEPLOYMENT_FILE_UPDATED =
					new InterInstrumentMediatorRequest(this,
							InterInstrumentMediatorRequest.InterInstrumentMediatorRequestType.DEPLOYMENTFILEUPDATED,
							new Object[0]);
			// Other instruments are told the deployment file has changed, so they can reload it.
			InterInstrumentMediatorListenerManager.getInstance().getMediator(this).notifyRequest(DEPLOYMENT_FILE_UPDATED);
		}
	}

	private boolean storePersonalityRecord(String fileName) {
		try {
			// Only the PDF is saved locally, but the JSON file template is needed to generate it.
			final FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.SHIPMENT);
			JsonFileTemplate fileTemplate = JsonCreator.getJsonFileTemplate(getFactoryModel().getDescription(),
				getFactoryModel().getSFDescription(), jsonFileDescription);

			final byte[] pdf = JsonCreator.getShippingRecordBytes(fileTemplate);
			openPDF(fileName, pdf, false);
			return true;
		} catch (Exception excp) {
			LOG.error(excp.getMessage(), excp);
			showError("Error", excp.getMessage());
			return false;
		}
	}

	/**
	 * Store personality record on disk
	 */
	@Override
	public void storePersonalityRecordOnDisk() {
		final Runnable run = ()->{
			String suggestedName = FilenameUtils.getSuggestedFilename(factoryModel.getSerialID()) + ".pdf";
			String fullfilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF, suggestedName, RBRPreferences.getFactoryCertificateDirectory());

			// A null file name means the user cancelled the dialog, so nothing is stored.
			if (fullfilename == null) return;

			storePersonalityRecord(fullfilename);
			// Remembers the chosen folder for next time. The path is cut at the last platform
			// separator, so "/a/b/x.pdf" stores "/a/b". This still runs when
			// storePersonalityRecord reports failure.
			RBRPreferences.setFactoryCertificateDirectory(fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator"))));
		};
		// The file dialog has to run on the SWT UI thread. asyncExec queues it there and returns
		// immediately.
		Display.getDefault().asyncExec(run);
	}

	@Override
	public boolean supportsMobileDataStorage() {
		// Mobile data storage is reported as supported exactly when CALBIN00 is among the
		// supported data formats.
		return Arrays.stream(uiModel.getSupportedDataFormats()).anyMatch(f -> L2DataFormat.CALBIN00.equals(f));
	}

	@Override
	public boolean supportsMultiSchedule() {
		if (this.hardwareModel != null) {
			// With no hardware model there is no firmware type to check, so multi-schedule is
			// reported as unsupported.
			if (getFirmwareType().isMultiSchedule()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void suppressNotifications(boolean autoButtonPressed) {
		suppressnotifications = autoButtonPressed;
	}

	@Override
	public void switchRTToCustomerMode() {
		try {
			hardwareModel.switchRTToCustomerMode();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void switchRTToFactoryMode() {
		try {
			hardwareModel.switchRTToFactoryMode();

			// The UI model is synced with the hardware description before it switches to factory
			// mode, so it switches using the instrument's current state.
			uiModel.syncWithHardwareDescription();
			uiModel.switchRTToFactoryMode();
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void syncTime(ClockSync clockSync) throws RBRInstrumentException {
		// A failed sync is reported to the user but does not stop the method, so the offset,
		// listeners, time-changed event and sync type are still updated.
		if (!hardwareModel.syncTime(clockSync)) {
			UserNotification.error(CLOCK_SYNC_ERROR_LABEL, String.format("%s%n%n%s", CLOCK_SYNC_ERROR, Messages.ConfigurationPage_CLOCK_SYNC_ERROR_MSG));
		}

		/** Handle time zone offset */
		final double origOffset = getOffsetFromUtc();
		setOffsetFromUtc(TimeUtils.getOffsetFromUTC(clockSync.isUtc()));
		final double newOffset = getOffsetFromUtc();

		if (origOffset != newOffset) {
			// The logger start and end times are shifted by the change in UTC offset, so a start
			// shown at 10:00 stays 10:00 on the instrument's clock. For example, going from an
			// offset of 0 to -5 shifts both times by -5 hours. When the offset is unchanged,
			// nothing is shifted.
			setDeploymentStartTime(TimeUtils.loggerToEpoch(getLoggingStartTime(), newOffset - origOffset));
			setDeploymentEndTime(TimeUtils.loggerToEpoch(getLoggingEndTime(), newOffset - origOffset));
		}

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
		new EventManager().post(new InstrumentTimeChangedEvent(getSerialID(), this, true));

		// The sync type is set last. setSyncType also recomputes the UTC offset, so this call runs
		// after the deployment times have been shifted by the difference computed above.
		setSyncType(clockSync);
	}

	@Override
	public void updateChannelsToDefaultCoreCoefficients(List<Integer> channelIndicies) {

		// Core coefficients are reset to default on each matching channel as a side effect of the
		// stream. Only those channels' calibrations are then written back. Indices that match no
		// channel are ignored.
		IL2Calibration[] defaultCalibrations = getChannelList().stream()
				.filter(channel -> channelIndicies.contains(channel.getIndex()))
				.map(channel -> {
					channel.updateCoreCoefficientsToDefault();
					return channel;
				})
				.map(channel -> channel.getCalibration())
				.toArray(IL2Calibration[]::new);

		try {
			setCalibrationCoefficients(defaultCalibrations); // The newly modified calibrations
		} catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void updateConfiguredModuleList() {
		if (!getFactoryModel().hasSetupHWModules()) getFactoryModel().setupInterrogatedModules();
	}

	/**
	 * Creates a new list of module firmware update information by checking for instrument module
	 * connections in accordance with the provided planned update list
	 *
	 * @param moduleMap A list of module firmware update information to populate with instrument related information.
	 *					This list is not modified
	 *
	 * @return The module firmware update information map with instrument related information filled in
	 */
	@Override
	public List<ModuleFirmwareUpdateInfo> getUpdatedModuleAndTargetFirmwareMap(List<ModuleFirmwareUpdateInfo> moduleMap) {
		// Builds new entries and leaves the input list unchanged. An entry whose address has no
		// configured module gets a null module.
		return moduleMap.stream()
					.map(entry -> new ModuleFirmwareUpdateInfo(getModuleAtAddress(entry.getModuleAddress()),
															   entry.getTargetFirmwareVersion(),
															   entry.getStatus()))
					.collect(Collectors.toList());
	}

	@Override
	public AbstractFEModule getModuleAtAddress(int address) {
		// Returns the first configured module at this address, or null when none is configured
		// there.
		return (AbstractFEModule) this.getFactoryModel().getConfiguredModulesAsList().stream()
				.filter(m -> m.getAddress() == address)
				.findFirst()
				.orElse(null);
	}

	@Override
	public void updateCPUFirmware(FirmwareImage firmware) throws InterruptedException, IOException {
		this.hardwareModel.updateCPUFirmware(firmware);
	}

	@Override
	public void updateDescriptionWithDeployment() {
		this.deploymentConfig = getDeployment();

		// A missing deployment is rejected before the description is modified, so a null leaves
		// the description untouched.
		if (this.deploymentConfig == null) throw new IllegalArgumentException("Attempted to update deployment with a null value.");

		DescriptionProcessorSchema2.updateDescription(this.uiModel.getDescription(), this.deploymentConfig, true);

		try {
			// The instrument clock is set to the host's current time after the deployment has been
			// applied to the description.
			this.hardwareModel.setTime(System.currentTimeMillis());

			// If this was configured offline and needs to by synced with the local timezone
			if (this.uiModel.getDescription().isClockSync().isLocal()) {
				this.uiModel.getParameters().setOffsetFromUTC(TimeUtils.getTimeZoneOffsetInHours());
			}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}

		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void updateEndTimeForMaximBatteryUsage() {
		uiModel.updateEndTimeForMaximBatteryUsage();
	}

	@Override
	public void updateEndTimeForMaximumMemoryUsage() {
		uiModel.updateEndTimeForMaximumMemoryUsage();
	}

	@Override
	protected void updateLegatoShippingDescription() {
		// Only a Legato gets these forced shipping settings. For other instruments this method
		// does nothing.
		if (!isLegato()) return;

		// Force the shipping deployment settings for a Legato
		uiModel.enableUponConfiguration(true);
		// The deployment window is widened to the full range the logger can represent.
		setDeploymentStartTime(TimeUtils.getMinimumLoggerTime());
		setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
		setNewDataFormat(L2DataFormat.CALBIN00);
		getTwistActivationInformation().setIsEnabled(false);
		insertNewBattery(Battery.NONE_AA);
		connectFreshExternalSource(Battery.OTHER);
		setIsSerialStreamingEnabled(true);

	}

	@Override
	public void updateModuleFirmware(int moduleAddress, FirmwareImage firmware) throws InterruptedException, IOException {
		this.hardwareModel.updateModuleFirmware(moduleAddress, firmware);
	}

	private void updateOffsetFromUTC(ClockSync clockSync) {
		// Instruments whose parameters carry no UTC offset keep whatever offset they have.
		if(!uiModel.getDescription().getParameters().hasOffsetFromUTC()) return;

		// Any sync type other than LOCAL is treated as UTC.
		setOffsetFromUtc(TimeUtils.getOffsetFromUTC(!ClockSync.LOCAL.equals(clockSync)));
	}

	@Override
	public void updateParameters(L2Parameters parameters) throws InstrCommException {
		hardwareModel.updateParameters(parameters);
	}

	@Override
	public boolean updateSensor(IL2Sensor sensor) throws RBRInstrumentException {
		boolean success = hardwareModel.updateSensor(sensor);
		// The UI model is refreshed from the hardware description even when the update fails, so
		// the UI matches what the instrument actually holds.
		uiModel.updateSensorsFromHwDescription();
		return success;
	}

	@Override
	public boolean updateSensors(IL2Sensor[] sensors) throws RBRFatalException, RBRWarningException,
			RBRErrorException {
		// A null or empty array counts as success and never contacts the hardware.
		if(sensors == null || sensors.length == 0) return true;
		boolean success = hardwareModel.updateSensors(sensors);
		uiModel.updateSensorsFromHwDescription();
		return success;
	}

}
