package com.jalrivio.ruskin.ui.logger2;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.RuntimeOptions;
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
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.DescriptionProcessorSchema2;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.InterInstrumentMediatorListenerManager;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.InterInstrumentMediatorRequest;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.deployment.Deployment;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentJSONFileWriter;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Display;

public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener,
        IInterInstrumentMediatorListener, ICalibrationModel {
    private static final Logger LOG = Logger.getLogger(ClientL2Model.class);
    protected static final String CLOCK_SYNC_ERROR = Messages.ConfigurationPage_CLOCK_SYNC_ERROR;
    
    protected static final String CLOCK_SYNC_ERROR_LABEL = Messages.ConfigurationPage_CLOCK_SYNC_ERROR_LABEL;
    protected boolean suppressnotifications = false;
    protected L2HardwareModel hardwareModel;
    protected L2UIModel uiModel;
    protected L2FactoryModel factoryModel;
    protected boolean shutdown = false;
    protected boolean cancelUpload = false;
    protected Deployment deployment = null;
    protected com.jalrivio.ruskin.data.configuration.json.model.Deployment deploymentConfig = null;
    protected boolean checkForDeployment = true;
    protected ConfigurationSearchRunnable configurationSearch;

    /**
     * Looks up the part number in Salesforce and then its can-act-as file in Arena on a separate
     * thread, so the UI is not blocked. isAlive reports whether stop has been set, not whether the
     * thread is running.
     */
    public class ConfigurationSearchRunnable implements Runnable {
        private boolean stop = false;
        private Thread thread;

        public boolean isAlive() {
            return !stop;
        }

        @Override
        public void run() {
            thread = Thread.currentThread();
            thread.setName("ConfigurationSearchThread");
            CanActAsFile caaFile = null;
            String part = null;
            try {
                // The stop flag is checked before each remote lookup, so a stop between the two
                // calls skips the Arena request. A failure in either lookup returns without
                // setting stop, so isAlive stays true.
                if (!stop)
                    part = SalesforceManager.getSFDescription(getSerialID()).getPartNumber();
                if (!stop)
                    caaFile = ArenaManager.getCanActAsFile(part);
            } catch (SalesforceException | IOException e) {
                LOG.error(e.getMessage(), e);
                return;
            }
            // A stop requested while the lookups ran discards the result rather than applying it
            // to a model that may be shutting down.
            if (!stop) {
                setCanActAsFile(caaFile);
            }
            stop = true;
        }

        public void stop() {
            stop = true;
            // the thread is only known once run() has started
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    protected void showMissingProductConfigurationError() {
        String message = String.format(Messages.ClientL2Model_MISSING_PRODUCT_CONFIGURATION,
                getDescription().getSerialID(), getDescription().getPartNumber());
        LOG.error(message);
        showError(Messages.ClientL2Model_MISSING_PRODUCT_CONFIGURATION_TITLE, message);
    }

    @Override
    public void shutdown() {
        LOG.info("shutdown()");
        shutdown = true;

        // The search is stopped before the proxy is shut down, so a running lookup does not apply
        // its result during shutdown.
        if (configurationSearch != null) {
            configurationSearch.stop();
        }
        hardwareModel.shutdownProxy();

    }

    public void startConfigurationSearch() {
        // Each call replaces the reference to any earlier search without stopping it. Only the
        // latest search can then be stopped through stopConfigurationSearch or shutdown.
        configurationSearch = new ConfigurationSearchRunnable();
        Thread t = new Thread(configurationSearch);
        t.start();
    }

    @Override
    public void startDownload(DownloadProperties properties) throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        hardwareModel.startDownload(properties);
    }

    @Override
    public void startDownload(IDataset dataset, boolean fullspeed, boolean benchmark, boolean openfile)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        throw new RuntimeException("not implemented");

    }

    public void startFetching() {
        hardwareModel.startFetching();
    }

    @Override
    public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {

    }

    public void stopConfigurationSearch() {
        if (configurationSearch != null)
            configurationSearch.stop();
    }

    @Override
    public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
        hardwareModel.stopDownload();
    }

    public void stopFetching() {
        hardwareModel.stopFetching();
    }

    public void pauseFetching() {
        hardwareModel.pauseFetching();

    }

    public void resumeFetching() {
        hardwareModel.resumeFetching();

    }

    public boolean isFetchingPaused() {
        return hardwareModel.isFetchingPaused();
    }

    public void stopUpload() {
        cancelUpload = true;
    }

    @Subscribe
    public void storeCalibrationCoefficients(CalibrationStoreNewEvent event) {
        // Calibration events are broadcast for every instrument. Only those whose serial ID
        // matches this model are handled.
        if (!event.getSerialID().equals(getSerialID()))
            return; // Ignore event if it's not for us
        try {
            // Logging is turned off before new coefficients are written. Failures are only logged
            // and do not reach the caller.
            if (isLoggingEnabled())
                setLoggingEnabled(false);
            setCalibrationCoefficients(event.getCalibrations());
        } catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
            LOG.error(e.getMessage());
        }
    }

    private boolean storeConfigurationInSF() {
        L2Description description = getDescription();
        description.setConfiguredModules(getFactoryModel().getConfiguredModules());
        description.setSupportingModules(getFactoryModel().getSupportingModuleList());

        try {
            FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.SHIPMENT);

            createPersonalityRecord("Shipping configuration.json", "Personality record.pdf", jsonFileDescription,
                    description);
            return true;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            showError("Error", "Failed to store configuration in SF: " + e.getMessage());
            return false;
        }
    }

    protected void createPersonalityRecord(String jsonFileName, String pdfFileName,
            FileDescription jsonFileDescription, InstrumentDescription description)
            throws IOException, SalesforceException {
        JsonFileTemplate fileTemplate =
                JsonCreator.getJsonFileTemplate(description, getFactoryModel().getSFDescription(), jsonFileDescription);

        // Integer.parseInt then valueOf drops leading zeros from the serial ID, so "012345" is
        // attached as "12345". A non-numeric serial throws NumberFormatException, which
        // storeConfigurationInSF catches as a generic failure.
        String serialNumber = String.valueOf(Integer.parseInt(description.getSerialID()));
        byte[] jsonBytes = null;
        byte[] pdfBytes = null;

        jsonBytes = JsonCreator.getJsonBytes(fileTemplate);
        pdfBytes = JsonCreator.getShippingRecordBytes(fileTemplate);
        ClientL2Model.warnOfPcbasWithoutAddress(fileTemplate, this.getFactoryModel().getSFDescription());
        // In developer mode the JSON and PDF are still built and the PDF still opens, but nothing
        // is attached to the instrument record in Salesforce.
        if (!RuntimeOptions.isDeveloper()) {
            SalesforceManager.attachDocumentToInstrument(serialNumber, jsonFileName, jsonBytes);
            SalesforceManager.attachDocumentToInstrument(serialNumber, pdfFileName, pdfBytes);
        }

        openPDF("Personality record", pdfBytes, true);

    }

    public void storeLegacyDeployment() {
        String configDirectory = Paths.get(RBRPreferences.getLogFileDirectory(), "Ruskin_last_deployment.txt")
                .normalize().toString();
        // The deployment is reloaded and other instruments are notified only when the file was
        // written.
        if (DeploymentJSONFileWriter.writeDeployment(configDirectory, uiModel.getDescription())) {
            checkForDeployment = true;
            this.deployment = getLegacyDeployment();
            InterInstrumentMediatorRequest request = new InterInstrumentMediatorRequest(this,
                    InterInstrumentMediatorRequest.InterInstrumentMediatorRequestType.DEPLOYMENTFILEUPDATED,
                    new Object[0]);
            InterInstrumentMediatorListenerManager.getInstance().getMediator(this).notifyRequest(request);
        }
    }

    private boolean storePersonalityRecord(String fileName) {
        try {
            FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.SHIPMENT);

            JsonFileTemplate fileTemplate = JsonCreator.getJsonFileTemplate(getFactoryModel().getDescription(),
                    getFactoryModel().getSFDescription(), jsonFileDescription);
            byte[] bytes = JsonCreator.getShippingRecordBytes(fileTemplate);
            openPDF(fileName, bytes, false);
            return true;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            showError("Error", e.getMessage());
            return false;
        }
    }

    public void storePersonalityRecordOnDisk() {
        // The file dialog must run on the SWT display thread, so the work is queued with
        // asyncExec.
        Display.getDefault().asyncExec(() -> {
            String suggestedName = FilenameUtils.getSuggestedFilename(factoryModel.getSerialID()) + ".pdf";
            String fullfilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF, suggestedName,
                    RBRPreferences.getFactoryCertificateDirectory());
            if (fullfilename != null) {
                this.storePersonalityRecord(fullfilename);
                RBRPreferences.setFactoryCertificateDirectory(
                        fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator"))));
            }
        });
    }

    public boolean supportsMobileDataStorage() {
        return Arrays.stream(this.uiModel.getSupportedDataFormats()).anyMatch(f -> L2DataFormat.CALBIN00.equals(f));
    }

    public boolean supportsMultiSchedule() {
        // The hardware model is checked first. Without one, the answer is false and the firmware
        // type is never read.
        if (this.hardwareModel != null && getFirmwareType().isMultiSchedule())
            return true;
        return false;
    }

    public void suppressNotifications(boolean value) {
        suppressnotifications = value;
    }

    public void switchRTToCustomerMode() {
        try {
            hardwareModel.switchRTToCustomerMode();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }

    }

    public void switchRTToFactoryMode() {
        try {
            hardwareModel.switchRTToFactoryMode();
            uiModel.syncWithHardwareDescription();
            uiModel.switchRTToFactoryMode();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }

    }

    public void syncTime(ClockSync syncType) throws RBRInstrumentException {
        if (!hardwareModel.syncTime(syncType)) {
        	// A failed clock sync only notifies the user. The offset update, listener notification
        	// and event post below still run.
        	UserNotification.error(
        		    CLOCK_SYNC_ERROR_LABEL,
        		    String.format(
        		            "%s%n%n%s", //$NON-NLS-1$
        		            CLOCK_SYNC_ERROR, Messages.ConfigurationPage_CLOCK_SYNC_ERROR_MSG));
        }
        
        // The offset is read before and after the update so that deployment times are only
        // rewritten when the offset actually changed.
        double origOffset = getOffsetFromUtc();
        setOffsetFromUtc(TimeUtils.getOffsetFromUTC(syncType.isUtc()));
        double newOffset = getOffsetFromUtc();
        if (origOffset != newOffset) {

            // Both deployment times are shifted by the change in offset, so a start and end set
            // under the old offset keep their meaning. For example, a change from -5 to 0 hours
            // passes a difference of 5 to loggerToEpoch.
            setDeploymentStartTime(TimeUtils.loggerToEpoch(getLoggingStartTime(), newOffset - origOffset));
            setDeploymentEndTime(TimeUtils.loggerToEpoch(getLoggingEndTime(), newOffset - origOffset));

        }
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        // The time-changed event is posted after listeners are notified, and the sync type is
        // recorded last, so subscribers see the new offset and times already applied.
        new EventManager().post(new InstrumentTimeChangedEvent(this.getSerialID(), this, true));
        setSyncType(syncType);
    }

    public void updateChannelsToDefaultCoreCoefficients(List<Integer> channelIndicies) {

        IL2Calibration[] calibrations = getChannelList().stream()
                .filter((channel) -> channelIndicies.contains(channel.getIndex()))
                .map(channel -> {
                    channel.updateCoreCoefficientsToDefault();
                    return channel;
                })
                .map(L2RuskinChannel::getCalibration)
                .toArray(i -> new IL2Calibration[i]);

        try {
            setCalibrationCoefficients(calibrations);
        } catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
            LOG.error(e.getMessage());
        }

    }

    public void updateConfiguredModuleList() {
        if (!getFactoryModel().hasSetupHWModules()) {
            getFactoryModel().setupInterrogatedModules();
        }
    }

    public List<ModuleFirmwareUpdateInfo> getUpdatedModuleAndTargetFirmwareMap(
            List<ModuleFirmwareUpdateInfo> moduleMap) {

        return moduleMap.stream()
                .map(entry -> new ModuleFirmwareUpdateInfo(getModuleAtAddress(entry.getModuleAddress()),
                        entry.getTargetFirmwareVersion(), entry.getStatus()))
                .collect(Collectors.toList());
    }

    public AbstractFEModule getModuleAtAddress(int address) {
        // Returns null when no configured module has the address, so entries built in
        // getUpdatedModuleAndTargetFirmwareMap can carry a null module.
        return (AbstractFEModule) getFactoryModel().getConfiguredModulesAsList().stream()
                .filter(m -> m.getAddress() == address)
                .findFirst()
                .orElse(null);

    }

    public void updateCpuFirmware(byte[] firmware) throws InterruptedException, IOException {
        throw new UnsupportedOperationException("SL4 method");

    }

    public void updateCPUFirmware(FirmwareImage firmware) throws InterruptedException, IOException {
        hardwareModel.updateCPUFirmware(firmware);

    }

    public void updateDescriptionWithDeployment() {
        deploymentConfig = getDeployment();

        // getDeployment may return null. That is rejected here before the description is updated
        // with it.
        if (deploymentConfig == null) {
            throw new IllegalArgumentException("Attempted to update deployment with a null value.");
        }
        DescriptionProcessorSchema2.updateDescription(uiModel.getDescription(), deploymentConfig, true);
        try {
            // The instrument clock is set to the host time after the deployment is applied. For
            // local clock sync, the offset is then taken from the host time zone.
            hardwareModel.setTime(System.currentTimeMillis());
            if (uiModel.getDescription().isClockSync().isLocal()) {
                uiModel.getParameters().setOffsetFromUTC(TimeUtils.getTimeZoneOffsetInHours());
            }

        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
    }

    public void updateEndTimeForMaximBatteryUsage() {
        uiModel.updateEndTimeForMaximBatteryUsage();
    }

    public void updateEndTimeForMaximumMemoryUsage() {
        uiModel.updateEndTimeForMaximumMemoryUsage();
    }

    protected void updateLegatoShippingDescription() {
        // Every step below runs only for Legato instruments. Deployment times span the full logger
        // range, and the instrument runs on an external source and streams over serial.
        if (!isLegato()) {
            return; // no-op if not Legato
        }
        uiModel.enableUponConfiguration(true);

        setDeploymentStartTime(TimeUtils.getMinimumLoggerTime());
        setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
        setNewDataFormat(L2DataFormat.CALBIN00);
        getTwistActivationInformation().setIsEnabled(false);
        insertNewBattery(Battery.NONE_AA);
        connectFreshExternalSource(Battery.OTHER);
        setIsSerialStreamingEnabled(true);
    }

    public void updateModuleFirmware(int moduleAddress, FirmwareImage firmware)
            throws InterruptedException, IOException {
        hardwareModel.updateModuleFirmware(moduleAddress, firmware);

    }

    private void updateOffsetFromUTC(ClockSync syncType) {
        // Descriptions without a UTC-offset parameter are left unchanged. Any sync type other than
        // LOCAL is treated as UTC.
        if (!uiModel.getDescription().getParameters().hasOffsetFromUTC())
            return; // doesn't support UTC offset
        setOffsetFromUtc(TimeUtils.getOffsetFromUTC(!ClockSync.LOCAL.equals(syncType)));
    }

    public boolean updateFeBusRecovery(FeBusRecovery wanted) throws InstrCommException {
        boolean written = this.hardwareModel.updateFeBusRecovery(wanted);
        // The description copies the value read back from the hardware description rather than the
        // wanted value, so it reflects what the instrument holds even when nothing was written.
        this.getDescription().setFeBusRecovery(this.getHwDescription().getFeBusRecovery());
        return written;
    }

    /**
     * Passes the parameters to the hardware model to be written to the instrument.
     *
     * @param parameters
     * @throws InstrCommException
     */
    public void updateParameters(L2Parameters parameters) throws InstrCommException {
        this.hardwareModel.updateParameters(parameters);
    }

    public void updatePowerInformation() throws RBRFatalException, RBRWarningException, RBRErrorException {
        this.hardwareModel.refreshPowerInformation();
        this.uiModel.refreshPowerInformation();
    }

    public boolean updateSensor(IL2Sensor sensor) throws RBRInstrumentException {
        boolean success = hardwareModel.updateSensor(sensor);
        this.uiModel.updateSensorsFromHwDescription();
        return success;
    }

    @Override
    public boolean updateSensors(IL2Sensor[] sensors) throws RBRFatalException, RBRWarningException, RBRErrorException {
        // A null or empty array is treated as success without contacting the instrument.
        if ((sensors == null) || (sensors.length == 0)) {
            return true;
        }
        boolean success = this.hardwareModel.updateSensors(sensors);
        this.uiModel.updateSensorsFromHwDescription();
        return success;
    }

    /**
     * Updates fields described as requirements for the shipping logger e.g. turn off streaming, clock synchronization,
     * battery, etc.
     */
    protected void updateShippingDescription() throws Exception {
        // The clock is synced to UTC before the deployment times are set below, so those times are
        // not shifted again by an offset change.
        syncTime(ClockSync.UTC);
        setCommandPromptEnabled(hasPrompt());
        setConfirmationEnabled(hasConfirmation());
        getTwistActivationInformation().setIsEnabled(getTwistActivationInformation().hasTwistActivation());
        setNewDataFormat(L2DataFormat.RAWBIN00);
        getThresholdingInformation().setIsEnabled(false);
        setAllRangingChannelsToAuto();
        setSamplingMode(SamplingMode.CONTINUOUS);
        insertNewBattery(getBatteryForShipment());

        // The fastest period is used when fast continuous sampling is available. Otherwise the
        // minimum sampling period is used.
        int samplingPeriod = hasFastContinuous() ? getFastestSupportedSamplingPeriod() : getMinimumSamplingPeriod();

        setLoggingSamplingPeriod(samplingPeriod);
        setIsSerialStreamingEnabled(false);
        setIsUSBStreamingEnabled(false);
        setDeploymentStartTime(System.currentTimeMillis());
        // The shipping deployment runs from now until one year later.
        setDeploymentEndTime(TimeUtils.adjustTimeByYears(System.currentTimeMillis(), 1));
        setAllChannelStatusToOn();
    }

}
