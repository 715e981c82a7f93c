package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;
import com.jalrivio.ruskin.calibration.oph.FoilWriteException;
import com.jalrivio.ruskin.calibration.oph.OpHCalibrationException;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentInitializedEvent;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentityException;
import com.jalrivio.ruskin.data.configuration.json.JsonProcessor;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DateTimeFormat;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.gen4.Gen4ServerModel;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

/**
 * Client-side model of a Gen4 logger.
 */
public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {
    private final static Logger LOG = Logger.getLogger(Gen4ClientModel.class);

    /**
     * L2 Server Model that manages functionality specific to communicating
     * with the instrument
     */
    private final Gen4ServerModel serverModel;
    
	private L2Parameters temporaryParameters;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsFirmwareUpgradeOverSerial() {
        return !isGeneration3_5();
    }
    @Override
	public void updateCpuFirmware(byte[] firmwareData) throws InterruptedException, IOException {
    	hardwareModel.updateCpuFirmware(firmwareData);    	
	}
	

    /**
     * {@inheritDoc}
     */
    public void updateDatasetSampleCount(final Dataset ds) {
        serverModel.updateDatasetSampleCount(ds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePowerInformation() throws RBRFatalException, RBRWarningException, RBRErrorException {
        serverModel.updatePowerInformation();
    }
    @Override
    public void updateShippingDescription() throws RBRInstrumentException, InstrCommException {
        // The steps run in order. Calling setupScheduleConfigs() after
        // product.updateShippingDescription() replaces every channel group, schedule and
        // configuration with one default set, whatever the product step left behind.
        // setAllChannelStatusToOn() then switches on every channel in that default group.
        final Product product = new Product(getProductCode());

        setCommandPromptEnabled(this.hasPrompt());
        setConfirmationEnabled(this.hasConfirmation());
        // Description configuration
        getTwistActivationInformation().setIsEnabled(getTwistActivationInformation().hasTwistActivation());
        uiModel.enableUponConfiguration(getTwistActivationInformation().isEnabled());
        setAllRangingChannelsToAuto();
        setIsSerialStreamingEnabled(false);
        setIsUSBStreamingEnabled(false);
        syncTime(ClockSync.UTC);
        // Shipping defaults set the deployment to start one day from now and end one year from
        // now, both measured from the current system time.
        setDeploymentStartTime(TimeUtils.adjustTimeByDays(System.currentTimeMillis(), 1));
        setDeploymentEndTime(TimeUtils.adjustTimeByYears(System.currentTimeMillis(), 1));

        // Gen 4 Specific configuration
        setIsSimulationModeEnabled(false);
        insertNewBattery(getBatteryForShipment());
        connectFreshExternalSource(getConnectedExternalBatteryPack());

        product.updateShippingDescription(uiModel.getDescription());
        // This step clears the existing channel groups, schedules and configurations and replaces
        // each with a single default. The group holds all channels, and the schedule samples
        // continuously at the fastest rate.
        setupScheduleConfigs();
        setInstrumentOutputFormat();
        setAllChannelStatusToOn();
        updateLegatoShippingDescription();
    }

    /**
     * Sends calibration settings to the serverModel
     * 
     * @param lowR               Low R factor
     * @param lowTemperatureMilliC        Low Temperature
     * @param lowSalinityMilligramsPerLitre Low Salinity
     * @param highR              High R factor
     * @param highTemperatureMilliC        High Temperature
     * @param highSalinityMilligramsPerLitre High Salinity
     * @param offsetMilliPh      pH offset
     * @throws OpHCalibrationException
     */
    public void writeOpHCalibration(final int lowR, final int lowTemperatureMilliC, final int lowSalinityMilligramsPerLitre, final int highR,
            final int highTemperatureMilliC, final int highSalinityMilligramsPerLitre, final Integer offsetMilliPh) throws OpHCalibrationException {

        serverModel.writeOpHCalibration(lowR, lowTemperatureMilliC, lowSalinityMilligramsPerLitre, highR, highTemperatureMilliC, highSalinityMilligramsPerLitre, offsetMilliPh);
    }

    /**
     * @return altitude
     */
	@Override
    public double getAltitudeParameter() {
        return getTemporaryParameters().getInstrumentHeight();
    }

    /**
     * @return atmosphere
     */
    @Override
    public double getAtmosphereParameter() {
        return getTemporaryParameters().getAtmosphere();
    }

    /**
     * @return average sound speed
     */
    @Override
    public double getAverageSoundSpeedParameter() {
        return getTemporaryParameters().getAverageSoundSpeed();
    }

    /**
     * @return conductivity
     */
    @Override
	public double getConductivityParameter() {
        return getTemporaryParameters().getConductivity();
    }

    /**
     * @return density
     */
    @Override
	public double getDensityParameter() {
        return getTemporaryParameters().getDensity();
    }

    /**
     * @return pressure
     */
    @Override
    public double getPressureParameter() {
        return getTemporaryParameters().getPressure();
    }

    /**
     * @return salinity
     */
    @Override
	public double getSalinityParameter() {
        return getTemporaryParameters().getSalinity();
    }
    
    
    /**
     * @return specific conductivity coefficient
     */
    @Override
    public double getSpecificConductivityCoefficientParameter() {
        return getTemporaryParameters().getSpecificConductivityCoefficient();
    }


    /**
     * @return temperature
     */
    @Override
    public double getTemperatureParameter() {
        return getTemporaryParameters().getTemperature();
    }

    /**
     * @return temporary parameters
     */
    @Override
    public L2Parameters getTemporaryParameters() {

        // Copies are made lazily from the committed parameters. Every getter and setter for a
        // parameter goes through this method, so none of them ever sees a null value.
        if (temporaryParameters == null) {
            this.resetTemporaryParameters();
        }

        return temporaryParameters;
    }

    /**
     * @return true if parameters have changed
     */
    @Override
    public boolean hasParameterChanged() {
        // A parameter set that has never been created counts as unchanged. Only edits made through
        // the copy mark it dirty.
        if ((temporaryParameters != null) && temporaryParameters.isDirty()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the reading of the first channel whose key type is a calibratable Gen4 temperature
     * channel. If no such channel exists, it returns an empty value without talking to the
     * instrument.
     */
    public OptionalDouble pollCalibratedTemperature() throws InstrCommException {
        for (final L2RuskinChannel channel: this.getChannels()) {
            if (channel.getChannelKeyType().isCalibrateableGen4TemperatureChannel()) {
                return serverModel.pollChannelReading(channel.getChannelLabel());
            }
        }
        
        return OptionalDouble.empty();
    }

    /**
     * Reset coefficients temporary to correspond to the real parameters
     */
    @Override
    public void resetTemporaryParameters() {
        temporaryParameters = new L2Parameters(this.getParameters());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void revertSettings() {
        // The base settings are reverted first. The temporary copy is then rebuilt from the
        // reverted parameters, which throws away any uncommitted edits.
        super.revertSettings();
        this.resetTemporaryParameters();
    }

    /**
     * Commit the new parameter values
     */
    @Override
    public void saveParameters() {

        // Nothing was edited since the last reset, so there is nothing to commit.
        if (temporaryParameters == null) {
            return;
        }

        // Copies each field into the committed parameters one at a time, then makes a fresh copy,
        // so the dirty state is cleared after a save. A new field in L2Parameters must be added
        // here, or its edits are dropped.
        final L2Parameters p = this.getParameters();
        p.setTemperature(temporaryParameters.getTemperature());
        p.setPressure(temporaryParameters.getPressure());
        p.setConductivity(temporaryParameters.getConductivity());
        p.setAtmosphere(temporaryParameters.getAtmosphere());
        p.setDensity(temporaryParameters.getDensity());
        p.setSalinity(temporaryParameters.getSalinity());
        p.setAverageSoundSpeed(temporaryParameters.getAverageSoundSpeed());
        p.setSpecificConductivityCoefficient(temporaryParameters.getSpecificConductivityCoefficient());
        p.setInstrumentHeight(temporaryParameters.getInstrumentHeight());
        this.resetTemporaryParameters();
    }

    /**
     * Set the altitude parameter
     */
    @Override
    public void setAltitudeParameter(final double altitude) {
        this.getTemporaryParameters().setInstrumentHeight(altitude);
    }

    /**
     * Set the atmosphere parameter
     */
    @Override
    public void setAtmosphereParameter(final double atmosphere) {
        this.getTemporaryParameters().setAtmosphere(atmosphere);
    }

    /**
     * Set the average sound speed parameter
     */
    @Override
    public void setAverageSoundSpeedParameter(final double averageSoundSpeed) {
        this.getTemporaryParameters().setAverageSoundSpeed(averageSoundSpeed);
    }

    /**
     * Set the conductivity parameter
     */
    @Override
	public void setConductivityParameter(final double conductivity) {
        this.getTemporaryParameters().setConductivity(conductivity);
    }

    /**
     * Set the density parameter
     */
    @Override
	public void setDensityParameter(final double density) {
        this.getTemporaryParameters().setDensity(density);
    }

    /**
     * Set the pressure parameter
     */
    @Override
    public void setPressureParameter(final double pressure) {
        this.getTemporaryParameters().setPressure(pressure);
    }

    /**
     * Set the salinity parameter
     */
    @Override
	public void setSalinityParameter(final double salinity) {
        this.getTemporaryParameters().setSalinity(salinity);
    }

    /**
     * Set the specific conductivity coefficient parameter
     */
    @Override
    public void setSpecificConductivityCoefficientParameter(final double specificConductivityCoefficient) {
        this.getTemporaryParameters().setSpecificConductivityCoefficient(specificConductivityCoefficient);
    }

    /**
     * Set the temperature parameter
     */
    @Override
    public void setTemperatureParameter(final double temperature) {
        this.getTemporaryParameters().setTemperature(temperature);
    }
    
    public CalibrationRegisters verifyCalibration() throws OpHCalibrationException {
        return serverModel.verifyCalibration();
    }

    /**
     * Writes calibration to the logger
     * 
     * @param calibration the calibration to be stored in the channels
     * @throws InstrCommException
     */
    public void writeCalibrationCoefficients(final IL2Calibration calibration) throws InstrCommException {
        // A false reply from the server model is turned into an exception, so callers only have to
        // handle failure one way.
        if (!serverModel.writeCalibrationCoefficients(calibration))
            throw new InstrCommException("Instrument did not accept the calibration coefficients");
    }
    
    public void writeChannelSensorCode(final String channelLabel, final String sensorCode) throws InstrCommException {
        if (!serverModel.writeChannelSensorCode(channelLabel, sensorCode))
            throw new InstrCommException("Instrument did not accept the channel sensor code");
    }

  
    @Override
    public boolean writeDescriptionToLogger() throws RBRFatalException, RBRWarningException, RBRErrorException {
		// The selected channel group, schedule and configuration names are saved before the write.
		// They are then selected again by name afterwards, because the write can leave other
		// selections in place. The reselection runs even when the write is rejected.
		final String channelGroup = getSelectedChannelGroupName();
		final String schedule = getSelectedSamplingScheduleName();
		final String selectedConfig = getSelectedConfigurationName();
		final boolean isOK = serverModel.writeDescriptionToLogger(getDescription());
		// A simulated instrument never confirms the write. Its description is still copied to the
		// UI model so that the UI reflects what was sent.
		if (isSimulated() || isOK) {
			uiModel.setHwDescription(getDescription());
		}
		selectChannelGroup(channelGroup);
		selectSamplingSchedule(schedule);
		selectConfiguration(selectedConfig);

		return isOK;
	}
    
    public FoilConfiguration writeFoilConfiguration(final Foil foil, final int temperatureMilliC, final int pressureMicrobar,
            final int salinityMilligramsPerLitre) throws FoilWriteException {
        return serverModel.writeFoilConfiguration(foil, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre);
    }

    public void writeOutputFormatToLogger() throws InstrCommException {
        serverModel.writeOutputFormatToLogger(getDescription().getGen4OutputFormat());
    }
    
    public boolean writeSensorCalibrations(final SensorCalibrationSession session) {
        final boolean success = serverModel.writeSensorCalibrations(session);
        // A failed write can leave some modules partly written. The local session is therefore
        // replaced with a copy of what the server model's description currently holds for that
        // sensor label. If the server has no session for that label, the local one is left
        // unchanged.
        if (!success) {
            // When the calibration fails a modules might have not been written properly
            // So lets refresh the calibrations 
            final String label = session.getSensor().getLabel();
            final SensorCalibrationSession currentSession = serverModel.getDescription().getSensorCalibrationSession(label);
            if (currentSession != null) {
                getDescription().setSensorCalibrationSession(label, new SensorCalibrationSession(currentSession.getSensor(), currentSession.getCalibrations()));
            }
        }
        return success;
    }


    @Override
    protected void initModels() {
        uiModel = new Gen4UIModel((Gen4Description)hardwareModel.getDescription());
        // An unsupported instrument still reports that initialization finished, asynchronously,
        // but skips the rest of the setup.
        if (!isSupported()) {
            EventManager.async(new InstrumentInitializedEvent(this, this));
            return;
        }
        
        if (RuntimeOptions.isFactory()) {
            getFactoryModel();
        }
        // Records whether logging was already on at connect time, before any later step can change
        // the logging state.
        wasLoggingWhenConnected = isLoggingEnabled();
        if (this.isAnInstrument()) {
            final EventManager eventManager = new EventManager();
            eventManager.post(new InstrumentInitializedEvent(this, this));
        }

        if (!isSimulated()) {
            threeDec.applyLocalizedPattern("0.000");
    
            if (isAnInstrument()) {
                updateSFInstrumentRecord();
            }
        }

    }

	private void configureShipppingParameters() {
		try {
			syncTime(ClockSync.UTC);
		} catch (final RBRInstrumentException e) {
			LOG.error(String.format("Failed to sync clock: %s", e.getMessage()));
		}

		final Gen4Description description = (Gen4Description) uiModel.getDescription();

        // A time-gated deployment keeps its configured start time. Otherwise the start becomes the
        // instrument time, or the current time, so that the suggested dataset name matches.
        if (!description.getDeployment().isTimeGated()){
			description.setDeploymentStartTime(getTimeOrCurrent());
		}

		final String defaultName = FilenameUtils.getSuggestedFilenameForStartTime(description.getSerialID(), description.getDeployment().getStartTime(), description.getParameters().getOffsetFromUTC());
		// Adds a suffix to the suggested name when needed, so it does not collide with an existing
		// dataset name.
		description.getDeployment().setDatasetLabel(FilenameUtils.getNextAvailableDatasetName(defaultName, getDatasetNames()));
	}

	private ChannelGroup createDefaultChannelGroup() {
        getDescription().getChannelGroups().clear();
        final ChannelGroup grp = new ChannelGroup("all_channels", getDescription().getChannelsAsList());
        getDescription().addChannelGroup(grp);
        getDescription().setSelectedChannelGroup(grp); 
        return grp;
	}

	private void createDefaultConfiguration(final SamplingSchedule schedule) {
        getDescription().removeConfigurations();
        final Configuration cfg = new Configuration(List.of(schedule));
        getDescription().addConfiguration(cfg);
        getDescription().setSelectedConfiguration(cfg); 
	}

    private ContinuousSamplingSchedule createDefaultSchedule(final ChannelGroup grp) {
        getDescription().removeSamplingSchedules();
        // schedule with the fastest supported rate
        final int p = Arrays.stream(getSupportedRates()).min(Comparator.comparing(SubSecondPeriod::getPeriod)).get().getPeriod();
        final ContinuousSamplingSchedule schedule = new ContinuousSamplingSchedule(p, List.of(grp) , false);
        getDescription().addSamplingSchedule(schedule);
        getDescription().setSelectedSchedule(schedule);
		return schedule;
	}

	/**
     * Downloads data from instrument
     *
     * @param gen4DownloadProperties
     */
    private void download(final Gen4DownloadProperties gen4DownloadProperties) {

        // A null file path means no destination was chosen. This is reported the same way as a
        // failed download, as a cancellation.
        if (gen4DownloadProperties.getFilePath() == null) {
            EventManager.async(new DownloadCancelledEvent(this, getSerialID()));
            return;
        }

        try {
            serverModel.downloadDataset(gen4DownloadProperties);
        } catch (InstrCommException | InstrMemoryEmptyException e) {
            LOG.warn("Failed to download datasets: " + e.getMessage());
            EventManager.async(new DownloadCancelledEvent(this, getSerialID()));
        }
    }

	private List<ChannelGroup> getActiveChannelGroups() {
		return getDescription().getActiveChannelGroups();
	}

	private List<SamplingSchedule> getActiveSamplingSchedules() {
		return getDescription().getActiveSamplingSchedules();
	}

	private StreamSettings getStreamSettings(final int seriesId) {
		final StreamSerialAuxilarySettings ssas = getSerialAuxiliarySettings();
		return new StreamSettings(
            seriesId,
            getLink().isUSB(),
            getLink().isSerial(),
            getSerialMode().getModeText(),
            ssas.isEnabled(),
            ssas.getActive().toString(),
            ssas.getSleep().toString(),
            ssas.getSetup(),
            ssas.getHold(),
            getFEBaud()
            );
	}

	private boolean isActivelyStreaming() {
        // Streaming counts as active only when at least one active schedule streams and the server
        // reports that logging is enabled.
        if (!getActiveSamplingSchedules().stream().anyMatch(s -> s.isStreamingEnabled())) {
            return false;
        } else if (!serverModel.isLoggingEnabled()) {
            return false;
        } else {
            return true;
        }
	}

	private void postInitialize() {
		readAllSensorCalibrations();
	}

	private void setInstrumentOutputFormat() {
		getDescription().setOutputFormatHasSerial(false);
		getDescription().setOutputFormatHasScheduleLabel(true);
		getDescription().setOutputFormatHasDateTime(true);
		getDescription().setOutputFormatHasCrc(false);
		getDescription().setEncoding("ascii");
		getDescription().setDataType("float32");
		getDescription().setOutputFormatDateTimeFormat(DateTimeFormat.STANDARD);
	}

	private void setupScheduleConfigs() throws InstrCommException {
        final ChannelGroup grp = createDefaultChannelGroup();
        final ContinuousSamplingSchedule schedule = createDefaultSchedule(grp);
        createDefaultConfiguration(schedule);
	}
	
	/**
	 * If using a pa10 pressure transducer, store the configuration in the pa10 registers
	 */
	private boolean storePa10Configuration() {
		// Without a PA10 channel there is nothing to store, which counts as success.
		if (!containsPA10PressureChannel()) {
			return true;
		}
		return serverModel.storePa10Registers();
	}

    /** {@inheritDoc} */
    @Override
    public void addDownloadMonitor(final IDownloadMonitorListener monitor) {
        // Listeners are added only once, so a repeated registration does not cause duplicate
        // notifications.
        if (!downloadListeners.contains(monitor)) {
            downloadListeners.add(monitor);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addPropertyChangeListener(final IPropertyChangeListener listener) {
        if (!changelisteners.contains(listener)) {
            changelisteners.add(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void allowWifi(final boolean allow) {
        getDescription().allowWifi(allow);
    }

    /** {@inheritDoc} */
    @Override
    public boolean askUserToMoveBackwardsInTime(final ClockSync sync) {

        //If it's not fetching data and streaming data - it's ok to change the clock
        if (!this.isFetching()&& !this.isCurrentlyStreaming())
        {
            return true;
        }

        final String title = "Start a new file";
        final String msg = "Synchronizing the time requires a new live file for sample capture.  Do you wish to continue and start a new file?";

        return MessageDialog.open(MessageDialog.QUESTION, PlatformUI.getWorkbench().getModalDialogShellProvider()
                .getShell(), title, msg, SWT.NONE);
    }

    /** {@inheritDoc} */
    @Override
    public long calculateEndTimeForMemoryLimit() {
        // The end time is the logging start plus the longest schedule that fits in memory, using
        // the same time units as the start.
        return getLoggingStartTime() + this.maximizeScheduleLengthForMemory();
    }

    /** {@inheritDoc} */
    @Override
    public boolean canEnable() {
        try {
            final InstrumentState state = getInstrumentState();
            // Enabling is refused while the instrument is enabled, erasing, downloading or writing
            // parameters. It is also refused when the state cannot be read.
            return (!state.isEnabled() && !state.isErasing() && !isDownloading() && !isWritingParameters());
        } catch (final RBRFatalException e) {
            LOG.error("Failed to get instrument state: " + e.getMessage());
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean canInterrogateDatasets() {
        return !isErasing() && !isDownloading() && !isWritingParameters();
    }

    /** {@inheritDoc} */
    @Override
    public void cleanDownloadMonitor() {
        downloadListeners.clear();
    }

    /** {@inheritDoc} */
    @Override
    public void configureForGen4LoggerConnection() {
        // The loop starts from the 1 Hz period, so the result is never longer than 1 Hz even when
        // every supported rate is slower. For example, rates of 1 Hz and 2 Hz give the 2 Hz
        // period, and a single 0.5 Hz rate still gives the 1 Hz period.
        long minPeriod = SubSecondPeriod.ONE_HZ.getPeriod();
        for (final SubSecondPeriod p : this.getSupportedRates()) {
            minPeriod = Math.min(minPeriod, p.getPeriod());
        }

        setLoggingSamplingPeriod(minPeriod);
        this.setSerialConnectionSpeed(115200);
        this.setIsSerialStreamingEnabled(true);
    }

    /** {@inheritDoc} */
    @Override
    public void configureForLoggerConnection() {
        // Uses the same rule as configureForGen4LoggerConnection: the period is capped at 1 Hz and
        // is shortened to the fastest supported rate. Only the serial speed differs, 9600 here
        // against 115200 there.
        long minPeriod = SubSecondPeriod.ONE_HZ.getPeriod();
        for (final SubSecondPeriod p : this.getSupportedRates()) {
            minPeriod = Math.min(minPeriod, p.getPeriod());
        }

        setLoggingSamplingPeriod(minPeriod);
        this.setSerialConnectionSpeed(9600);
        this.setIsSerialStreamingEnabled(true);
    }

    /** {@inheritDoc} */
    @Override
    public void configureForSSMConnection() throws RBRErrorException {
        this.setConfigureForSSMConnection(true);

        // Low Power
        this.setCommandPromptEnabled(false);

        // Low Speed: 19,200
        this.setSerialConnectionSpeed(19200);

        // Low power configuration
        this.setSerialMode(L2SerialMode.RS232);
        this.setOutputFormat(L2OutputFormat.CALTEXT02);
    }

    
    /** {@inheritDoc} */
    @Override
    public boolean configureInstrumentDetails() {

        setStartNow(false);
        this.updateConfiguredModuleList();

        uiModel.getDescription().setConfiguredModules(this.getFactoryModel().getConfiguredModules());
        uiModel.getDescription().setSupportingModules(this.getFactoryModel().getSupportingModuleList());

        LOG.info("Configure for shipment !!!!");

        // Update the configuration based on the product json configuration

        final Gen4Description description = this.getDescription();
        description.setPhysicalModules(this.getFactoryModel().getPhysicalModuleList());
        try {

            // With a product configuration, part compatibility is checked before the description
            // is updated, so a mismatch throws before anything is changed. Without one, the
            // default shipping setup is used only when the product allows it.
            if (this.getFactoryModel().getConfiguration() != null) {
                JsonProcessor.checkShipmentPartCompatibility(description, this.getFactoryModel().getConfiguration());
                JsonProcessor.updateDescription(description, this.getFactoryModel().getConfiguration());
            } else {
            	 if (!allowsShipmentWithoutProductConfiguration()) { 
                     showMissingProductConfigurationError();
                     return false;
                 }
                LOG.info("*** No json file found, using default setup ***");
                this.updateShippingDescription();
                // Instrument parameters are reset after the default shipping setup has run.
                description.getParameters().resetInstrumentParameters();
            }

			// Set to output SSM-specific shipment description if configured for SSM connection
			if (isConfigureForSSMConnection()) {
				this.configureForSSMConnection();
			}
			
            return true;
        } catch (final Throwable e) {
            LOG.error(e.getMessage(), e);

            // Special message for this exception
            if (e instanceof Gen4PartIdentityException) {
            	UserNotification.error("Instrument configuration error", e);
            } else
            this.showError("Instrument configuration error", e.getMessage());
            return false;
        }
    }

}
