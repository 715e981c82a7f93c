package com.jalrivio.ruskin.ui.logger2;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadDeleteEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.AutoDeploymentJsonParser;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentityException;
import com.jalrivio.ruskin.data.configuration.json.JsonProcessor;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.deployment.Deployment;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentJSONFileParser;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2CalibrationConfiguration;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.dialogs.DownloadDialogs;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;

public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener, IInterInstrumentMediatorListener, ICalibrationModel{

    private final static Logger LOG = Logger.getLogger(ClientL2Model.class);
    
    protected L2HardwareModel hardwareModel;
    protected L2UIModel uiModel;
    protected L2FactoryModel factoryModel;

    protected CalibrationMode calibrationMode = CalibrationMode.NONE;
    protected String realtimeFilenameSuffix = "";
    
    protected boolean cancelUpload = false;
    protected final List<IDownloadMonitorListener> downloadListeners = new ArrayList<>();

    protected IDataset dataset;

    protected Deployment deployment = null;

    protected com.jalrivio.ruskin.data.configuration.json.model.Deployment deploymentConfig = null;

    protected boolean checkForDeployment = true;

    public boolean checkPowerRequirements() throws RBRFatalException, RBRWarningException, RBRErrorException {
        // Refreshes the power readings first so the thresholds below are compared against current
        // values rather than cached ones.
        updatePowerInformation();
        // SL carriages pass on internal power alone above 2.9; other carriages pass when either
        // internal or external power exceeds 5.0. Exactly 2.9 or 5.0 fails, because the
        // comparisons are strict.
        if (this.getBatteryCarriage().equals(Carriage.SL)) {
            if (getInternalPower() > 2.9) {
                return true;
            }
        } else {
            if (getInternalPower() > 5.0 || getExternalPower() > 5.0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cleanDownloadMonitor() {
        this.downloadListeners.clear();
    }

    public void configureForCalibration() {
        L2CalibrationConfiguration.configure(uiModel.getDescription(), calibrationMode);
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
    }

    public void configureForGen4LoggerConnection() {
        // Starts at the one-hertz period so the result is never slower than 1 Hz, even when no
        // supported rates are reported. For example, supported periods of 500 and 250 give 250,
        // and an empty list leaves the one-hertz period.
        long fastestPeriod = SubSecondPeriod.ONE_HZ.getPeriod();
            for (SubSecondPeriod ssp : getSupportedRates()) {
                fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
            }
            setLoggingSamplingPeriod(fastestPeriod);
		// Gen4 loggers are streamed at 115200 baud, while configureForLoggerConnection uses 9600
		// for the same fastest-rate setup.
		setSerialConnectionSpeed(115200);
		setIsSerialStreamingEnabled(true);
	}
    
    public void configureForLoggerConnection() {
        long fastestPeriod = SubSecondPeriod.ONE_HZ.getPeriod();
            for (SubSecondPeriod ssp : getSupportedRates()) {
                fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
            }
            setLoggingSamplingPeriod(fastestPeriod);
        setSerialConnectionSpeed(9600);
        setIsSerialStreamingEnabled(true);
    }

    public void configureForSSMConnection() throws RBRErrorException {
        setConfigureForSSMConnection(true);
        setCommandPromptEnabled(false);
        setSerialConnectionSpeed(19200);
        setSerialMode(L2SerialMode.RS232);
        setOutputFormat(L2OutputFormat.CALTEXT02);
    }

    public void configureForShipment(){
        // The port is captured before any step runs so the finally block can still cycle the
        // transport after instrumentLost() has cleared the connection; a null port skips that
        // reset.
        String port = hardwareModel.getPort();
        try{
            // Each step returns false after reporting its own error, so the chain stops at the
            // first failure without showing a second message here.
            if(!configureInstrumentDetails()) return;
            if(!performCalibrationValidityQA()) return;
            if(!performQualityControlCheck()) return;
            // The write in finalizeShipment needs a live connection; checking here turns a
            // mid-sequence disconnect into a clear message instead of a failed write.
            if(!isStillConnected()){
                showError("Configure for shipment failure",
                        "The instrument disconnected before its settings could be written. Reconnect it, then configure it for shipment again.");
                return;
            }
            if (!finalizeShipment())
                return;
            // store configuration only if the factory role is enabled
            if((RuntimeOptions.hasFactoryRole()) && !storeConfigurationInSF()) {
                return;
            }
            String messageBoxMessage = "The instrument has been configured for shipment. " +
                    "Ruskin will now kick the logger. "
                    + (getTwistActivationInformation().isEnabled() ? "\r\n\r\nBe sure to rotate the end-cap to the OFF position as the logger is enabled" : "");
            showInformation("Instrument set for shipment", messageBoxMessage);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            String messageBoxMessage = "An error occurred during configuration:  \r\n\t"+e.getMessage();
            showError("Configure for shipment failure", messageBoxMessage);
            return;
            } finally {
            instrumentLost();
            if(port != null){
                RBRManager.disableTransport(port);
                RBRManager.enableTransport(port);
            }
        }
    }

    public boolean configureInstrumentDetails() {
        // The configured, supporting and physical module lists are copied into the description
        // before the product configuration is checked against it.
        setStartNow(false);
        updateConfiguredModuleList();
        uiModel.getDescription().setConfiguredModules(getFactoryModel().getConfiguredModules());
        uiModel.getDescription().setSupportingModules(getFactoryModel().getSupportingModuleList());
        LOG.info("Configure for shipment !!!!");
        L2Description description = getDescription();
        description.setPhysicalModules(getFactoryModel().getPhysicalModuleList());

        try {
            // With a product configuration, part compatibility is checked before the description
            // is updated from it, so an incompatible configuration never touches the description.
            if (getFactoryModel().getConfiguration() != null) {
                JsonProcessor.checkShipmentPartCompatibility(description, getFactoryModel().getConfiguration());
                JsonProcessor.updateDescription(description, getFactoryModel().getConfiguration());
            } else {
                // Without a product configuration, shipment continues only if that is allowed,
                // using the default shipping description with instrument parameters reset.
                if (!allowsShipmentWithoutProductConfiguration()) {
                    showMissingProductConfigurationError();
                    return false;
                } else {
                    LOG.info("*** No json file found, using default setup ***");
                    updateShippingDescription();
                    description.getParameters().resetInstrumentParameters();
                }
            }
            if (isConfigureForSSMConnection()) {
                configureForSSMConnection();
            }

            return true;
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            // Part identity failures go through UserNotification with the whole exception; every
            // other failure shows only its message.
            if (e instanceof Gen4PartIdentityException) {
                UserNotification.error("Instrument configuration error", e);
            } else
            showError("Instrument configuration error", e.getMessage());
            return false;
        }
    }

    public boolean configureInstrumentDetailsAndFinalize() {
        if (configureInstrumentDetails()
                && finalizeShipment())
            return true;
        else
            return false;
    }

    public void connectExistingExternalSource(){
        uiModel.connectExistingExternalSource();
    }

    public void connectFreshExternalSource(final Battery pack){
        uiModel.connectFreshExternalSource(pack);
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
    }

    public boolean containsConductivityChannel() {
        return Arrays.asList(getInstrumentChannels())
                .stream()
                .filter(c -> c.isConductivityChannel())
                .findFirst()
                .isPresent();
    }

    public boolean containsPressureChannel() {
        return Arrays.asList(getInstrumentChannels())
                .stream()
                .filter(c -> c.isPressureChannel())
                .findFirst()
                .isPresent();
    }

    @Subscribe
    public void deletePartiallyDownloadedFiles(final DownloadDeleteEvent event) {
        // Delete events are delivered to every subscriber, so events meant for other instruments
        // are ignored here.
        if (!event.isFor(this)) {
            return;
        }
        final boolean keepPartialFile = DownloadDialogs.keepPartialFile();
        if (!keepPartialFile) {
            // The partial file is removed only when the user chooses not to keep it; the .rsk
            // extension is appended to the event's path.
            FileUtilities.deleteIfExists(new File(event.getFilePath() + ".rsk"));
        }
    }

    public void enableUpload() {
        cancelUpload = false;
    }

    private boolean enableUponConfiguration() {
        return uiModel.enableUponConfiguration();
    }

    public void enableWifi(final boolean enable){
        uiModel.enableWifi(enable);
    }

    public void eraseMemory() throws RBRInstrumentException{
        hardwareModel.eraseMemory();
    }

    protected boolean finalizeShipment() {
        try {
            // The writing flag is cleared on the failed-write path and on success, but an
            // exception thrown during the write, enable or erase leaves it set.
            setIsWritingParameters(true);
            boolean writeSucceeded = writeDescriptionToLogger();

            if(!writeSucceeded){
                setIsWritingParameters(false);
                LOG.error("The instrument did not accept the shipment settings");
                showError("Prepare for shipment error",
                        "The instrument did not accept all of the shipment settings. Check the log, then configure the instrument for shipment again.");
                return false;
            }
	        // The logger either starts logging or has its memory erased, depending on whether it
	        // is to be enabled upon configuration.
	        if (enableUponConfiguration())
                setLoggingEnabled(true);
            else
                eraseMemory();
            setIsWritingParameters(false);
            return true;
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            showError("Prepare for shipment error", e.getMessage());
            return false;
        }
    }
    
    public void finishDownload() {
        for (int i = 0; i < downloadListeners.size(); i++) {
            // Uses an index loop over the live listener list, which cleanDownloadMonitor empties.
            downloadListeners.get(i).downloadEnded(this);
        }
    }

    public List<L2RuskinChannel> getAllChannelList() {
        return uiModel.getChannelList();
    }

    public double getAtmosphereParameter() { return getParameters().getAtmosphere(); }

    public List<SamplingMode> getAvailableSamplingModes(){
        return uiModel.getAvailableSamplingModes();
    }

    public double getAverageSoundSpeedParameter() {
        return getParameters().getAverageSoundSpeed();
    }

    public Carriage getBatteryCarriage() {
        return uiModel.getBatteryCarriage();
    }

    public String getBatteryFormFactor() {
        return uiModel.getBatteryFormFactor();
    }

    public Battery getBatteryForShipment() {
        return uiModel.getBatteryForShipment();
    }

    public long getBurstingCount(){
        return uiModel.getBurstingCount();
    }

    public long getBurstingInterval(){
        return uiModel.getBurstingInterval();
    }

    public double getBurstMeanDepth(){
        return uiModel.getBurstMeanDepth();
    }

    @Override
    public double getCachedDownloadProgress() {
        try{
            return hardwareModel.getDownloadProgress();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
            // A failed progress read is logged and reported as 0.0 so callers of the cached value
            // never see the exception.
            return 0.0;
        }
    }

    public double getConductivityParameter() {
        return getParameters().getConductivity();
    }

    @Override
    public IL2Calibration[] getMeasuredCalibrationCoefficients() {
        return uiModel.getMeasuredCalibrationCoefficients();
    }

    public long getMeasurementPeriod() {
        return uiModel.getMeasurementPeriod();
    }

    public long getMeasurementCount() {
        return uiModel.getMeasurementCount();
    }

    @Override
    public IL2Calibration[] getCalibrationCoefficients() {
        return uiModel.getCalibrationCoefficients();
    }

    public CalibrationMode getCalibrationMode() {
        return calibrationMode;
    }

    public String getRealtimeFilenameSuffix() {
        return realtimeFilenameSuffix;
    }

    public List<BomConfiguration> getCanActAsConfigurations() {
        // A missing can-act-as file yields a new empty list instead of null.
        return getCanActAsFile() == null ? new ArrayList<>() : getCanActAsFile().getConfigurations();
    }

    public CanActAsFile getCanActAsFile() {
        return getFactoryModel().getCanActAsFile();
    }

    public String[] getChannelNames() {
        return getChannelList().stream()
                    .map(L2RuskinChannel::getName)
                    .toArray(String[]::new);
    }

    public L2RuskinChannel getChannel(final int index) {
        return getChannelList().stream()
                .filter(c -> c.getIndex() == index)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No channel found on index " + index));
    }

    @Override
    public L2RuskinChannel[] getChannels() {
        final List<L2RuskinChannel> channels = getChannelList();
        return channels.toArray(new L2RuskinChannel[channels.size()]);
    }

    public String getConnectedExternalSource(){
        return uiModel.getConnectedExternalSource();
    }

    public Battery getConnectedExternalBatteryPack() {
        return uiModel.getConnectedExternalBatteryPack();
    }

    @Override
    public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
        return hardwareModel.getContainerKey();
    }

    public L2DataFormat getDataFormat(){
        return uiModel.getDataFormat();
    }

    @Override
    public IDataset getDataset(){
        return dataset;
    }

    public double getDensityParameter() {
        return getParameters().getDensity();
    }

    /**
     * Returns the latest deployment read from the legacy deployment file, if that file
     * meets the requirements of the current logger. The lookup is cached until
     * {@code checkForDeployment} is set again.
     * For the current deployment format, use {@link #getDeployment()}.
     * @return latest legacy deployment, or the previously found one
     */
    public Deployment getLegacyDeployment() {
        // The lookup runs again when nothing has been cached yet or when checkForDeployment is
        // set. The flag is then cleared even if no file was found or parsing failed, so later
        // calls return the cached value, which may still be null.
        if(this.deployment == null || checkForDeployment) {
            // The false argument selects the legacy deployment file, while getDeployment passes
            // true for the current format.
            File file = getLastDeploymentFile(false);
            if (file != null) {
                final DeploymentJSONFileParser parser;
                try {
                    parser = new DeploymentJSONFileParser(getLegacyLastDeploymentFilePath());
                    if (parser.meetsRequirements(this.uiModel.getDescription())) {
                        deployment = parser.getDeployment();
                    } else {
                        LOG.warn("Deployment file found but it does not match requirements for current logger.");
                    }
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                }
            }
            checkForDeployment = false;
        }
        return deployment;
    }

    public com.jalrivio.ruskin.data.configuration.json.model.Deployment getDeployment() {
        // This method shares checkForDeployment with getLegacyDeployment, so whichever runs first
        // clears the flag and the other serves its cached value until the flag is set again.
        if(this.deploymentConfig == null || checkForDeployment) {
            File file = getLastDeploymentFile(true);
            if (file != null) {
                final AutoDeploymentJsonParser parser;
                try {
                    byte[] data = Files.readAllBytes(Path.of(file.getPath()));
                    parser = new AutoDeploymentJsonParser(data);
                    if (parser.meetsRequirements(this.uiModel.getDescription())) {
                        this.deploymentConfig = parser.getDeployment();
                    } else {
                        LOG.warn("Deployment file found but it does not match requirements for current logger.");
                        // A file that does not meet the logger's requirements returns null and
                        // leaves checkForDeployment set, so the next call reads the file again;
                        // any earlier cached deploymentConfig is kept but not returned.
                        return null;
                    }
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                }
            }
            checkForDeployment = false;
        }
        return this.deploymentConfig;
    }

    /**
     * Returns the deployments reported by the hardware model.
     * @return list of deployments
     */
    public List<String> getDeployments() {
        return hardwareModel.getDeployments();
    }

    public double getDeratedExternalBatteryCapacity() {
        return uiModel.getDeratedExternalBatteryCapacity();
    }

    public double getDeratedInternalBatteryCapacity() {
        return uiModel.getDeratedInternalBatteryCapacity();
    }

    public L2RuskinChannel[] getDerivedChannels(){
        return uiModel.getDerivedChannels();
    }

    public L2Description getDescription() {
        return uiModel.getDescription();
    }

    public L2Description getHwDescription() {
        return this.hardwareModel.getDescription();
    }

    public boolean writeDescriptionToHardware(L2Description desc) throws RBRFatalException, RBRErrorException, RBRWarningException {
        return this.hardwareModel.writeDescriptionToLogger(desc);
    }

    public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
        return uiModel.getDirectionalSamplingInformation();
    }

    @Override
    public double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
        return hardwareModel.getDownloadProgress();
    }

    public int getDownloadTimeRemaining() throws RBRWarningException {
        return hardwareModel.getDownloadTimeRemaining();
    }

    public String getErrorMessage() {
        return hardwareModel.getErrorMessage();
    }

    public double getEstimatedBatteryUsagePercent(){
        return uiModel.getEstimatedBatteryUsagePercent();
    }

    public double getEstimatedMemoryUsage(){
        return uiModel.getEstimatedMemoryUsage();
    }

    public long getEstimatedSamples(){
        return uiModel.getEstimatedSamples();
    }

    public String getExternalBatteryChemistry(){
        return uiModel.getExternalBatteryChemistry();
    }

    public double getExternalPower(){
        return uiModel.getExternalPower();
    }

    public L2FactoryModel getFactoryModel() {
    	// The factory model is created lazily from the hardware proxy on first use and then reused
    	// for the lifetime of this model.
    	if(factoryModel == null) {
    		factoryModel = new L2FactoryModel(hardwareModel.getProxy());
    	}
    	return factoryModel;
    }

    public L2Description getFactoryDescription() {
        return getFactoryModel().getDescription();
    }

    public List<String> getPhysicalModuleNames(){
        return getFactoryModel().getPhysicalModuleList().stream()
                .map(AbstractFEModule::getModuleName)
                .collect(Collectors.toList());
    }

    public AbstractFEModule getPhysicalModuleAtBaseAddress(final int baseAddress){
        return getFactoryModel().getPhysicalModuleList().stream()
                .filter(m -> m.getAddress() == baseAddress)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No module found with the module address: " + baseAddress));
    }

    public boolean isInDiscovery(){
        return getFactoryModel().isInterrogatingFEModules();
    }

    public int getFastestSupportedSamplingPeriod() {
        // Unlike the configure methods, this starts at Integer.MAX_VALUE, so an empty rate list
        // returns Integer.MAX_VALUE rather than the one-hertz period.
        int fastestPeriod = Integer.MAX_VALUE;
        for(SubSecondPeriod ssp : getSupportedRates()) {
            fastestPeriod = Math.min(fastestPeriod, ssp.getPeriod());
        }
        return fastestPeriod;
    }

    public int getFEBaud() {
        return uiModel.getFEBaud();
    }

    public L2RuskinChannel[] getFetchingChannels() {
        // Users who are neither developers nor factory see only the streaming channels; the others
        // get every hardware channel whose status is enabled.
        if (!RuntimeOptions.isDeveloper() && !isFactory())
            return getStreamingChannels();
        ArrayList<L2RuskinChannel> channels = new ArrayList<>();
        for(L2RuskinChannel channel : hardwareModel.getChannels()) {
            if(channel.isStatusEnabled()) {
                channels.add(channel);
            }
        }
        return channels.toArray(new L2RuskinChannel[channels.size()]);
    }

    public boolean getFirmwareLock(){
        return uiModel.getFirmwareLock();
    }

    public String getFirmwareString(){
        return uiModel.getFirmwareString();
    }

    @Override
    public FirmwareType getFirmwareType() {
        return hardwareModel.getFirmwareType();
    }
}
