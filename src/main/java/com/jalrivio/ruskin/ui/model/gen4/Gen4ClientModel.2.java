package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentity;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DateTimeFormat;
import com.jalrivio.ruskin.data.gen4.Encoding;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.data.gen4.TimestampOutputMode;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.factory.product.Gen4ProductBuilder;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.Gen4ServerModel;
import com.jalrivio.ruskin.ui.instrument.validator.Gen4ClientModelValidator;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {

    private final static Logger LOG = Logger.getLogger(Gen4ClientModel.class);

    private final SensorDiscoveryMonitor sensorDiscoveryMonitor = new SensorDiscoveryMonitor();

    private final Gen4ServerModel serverModel;

    private Gen4Description productConfigurationDescription;
    private boolean factoryConfigurationDirty;

    /**
     * Converts a measurement count and period (ms) into a burst duration in ms. Below 1000 ms the
     * period is a sub-second rate, so the count is rounded up to whole seconds of samples. Side
     * effect: the rounded count is written back to the selected schedule. Example: 8 Hz with a
     * count of 20 gives a remainder of 4 and is raised to 24 samples, so the duration is 24*1000/8
     * = 3000 ms.
     */
    private long calculateDuration(long measurementPeriod, long measurementCount) {
        long duration;
        if (measurementPeriod < 1000) {
            long rate = SubSecondPeriod.getRate(measurementPeriod).getSamplesPerSecond();
            // Fewer samples than one second holds: the count becomes exactly one second's worth,
            // e.g. 3 samples at 16 Hz become 16 samples and 1000 ms.
            if (rate > measurementCount) {
                // round samples to 1 second
                measurementCount = rate;
                duration = 1000;
                this.setSelectedScheduleMeasurementCount(measurementCount);
            } else {
                long newMeasurementCount = measurementCount;
                long remainder = measurementCount % rate;
                // round sample to the next complete second
                if (remainder != 0) {
                    newMeasurementCount += rate - remainder;
                }
                // Write back only when rounding changed the count, so an already whole-second
                // count leaves the schedule untouched.
                if (newMeasurementCount != measurementCount) {
                    this.setSelectedScheduleMeasurementCount(newMeasurementCount);
                }
                // Multiply before dividing so integer division happens last; after rounding, the
                // count is a multiple of the rate, so this is exact.
                duration = (newMeasurementCount * 1000) / rate;
            }
        } else {
            // At 1 Hz or slower the period is used directly, e.g. 10 measurements at 2000 ms give
            // 20000 ms. The count is not rounded and not written back.
            duration = measurementCount * measurementPeriod;
        }
        return duration;
    }

    /**
     * Finds the sensor whose channel labels match the schedule's channels as a set, so order and
     * duplicates are ignored. If no sensor matches, the result is empty.
     */
    public Optional<Sensor> getSensorForSchedule(String scheduleName) {

        List<String> sensorChannels = getSamplingSchedule(scheduleName).getChannelLabelsList();

        return getDescription().getSensors().stream()
                .filter(x -> new HashSet<>(x.getChannelLabels()).equals(new HashSet<>(sensorChannels))).findFirst();
    }

    @Override
    public Status getStatus() {
        return new Gen4ClientModelValidator<>().validate(this);
    }

    public StorageMode getStorageMode() {
        return getGen4Deployment().getStorageMode();
    }

    @Override
    public SubSecondPeriod[] getSupportedRates() {
        // 1 Hz always comes first, followed by the fast periods the description advertises.
        List<SubSecondPeriod> supportedRates = new ArrayList<>();
        supportedRates.add(SubSecondPeriod.ONE_HZ);
        supportedRates.addAll(getSupportedSubSecondPeriods());
        SubSecondPeriod[] rates = new SubSecondPeriod[supportedRates.size()];
        return supportedRates.toArray(rates);
    }

    @Override
    public SubSecondPeriod[] getSupportedRates(SamplingMode mode) {
        // Continuous sampling on a tide-only instrument (tides allowed, waves not) is restricted
        // to 1 Hz and 2 Hz. Any other mode or permission mix gets the full list.
        if (mode.isContinuousSampling() && hasTides() && !hasWaves()) {
            // for tide only, the supported rate is limited to 1Hz and 2Hz
            return new SubSecondPeriod[] { SubSecondPeriod.ONE_HZ, SubSecondPeriod.TWO_HZ };
        } else {
            return getSupportedRates();
        }
    }

    public List<SubSecondPeriod> getSupportedSubSecondPeriods() {
        return getDescription().getSchedules().getAvailableFastPeriods().stream().map(SubSecondPeriod::getRate)
                .collect(Collectors.toList());
    }

    public TimestampOutputMode getTimestampOutputMode() {
        return getGen4Deployment().getTimestampOutputMode();
    }

    @Override
    public Waves.WaveBandwidth getWaveBandwidth() {
        return ((WaveSamplingSchedule) getSelectedSamplingSchedule()).getBandwidth(getBurstMeanDepth(), getInstrumentAltitude());
    }

    @Subscribe
    public void handle(DatasetInterrogatedEvent event) {
        // Events for other instruments, or arriving before a UI model exists, are ignored. A null
        // dataset is also ignored.
        if (event.isFor(this) && uiModel != null) {
            Dataset dataset = event.getDataset();
            if (dataset == null) {
                return;
            }

            // An open dataset is marked as the open one before being added, so both are recorded
            // for the same instance.
            if (dataset.isOpen()) {
                setOpenDataset(dataset);
            }
            getDescription().addDataset(dataset);
        }
    }

    @Subscribe
    public void handle(DatasetRemovedEvent event) {
        if (event.isFor(this) && uiModel != null) {
            removeDataset(event.getDatasetLabel());
        }
    }

    @Override
    @Subscribe
    public void handleLoggerCalibrationChange(LoggerCalibrationChangedEvent event) {
        // Calibration coefficients are refreshed only when the event's serial matches this
        // instrument.
        if (event.getSerialId().equals(getSerialID()) && uiModel != null) {
            uiModel.updateCalibrationCoefficientsFromHWDescription();
        }
    }

    public boolean hasAppendableFile(String fileName) {
        return getDescription().hasAppendableFile(fileName);
    }

    /**
     * Simulated loggers decide by instrument name. Real loggers decide by the sensor-discovery
     * permission.
     */
    public boolean hasExcahangeableSensors() {
        if (isSimulated()) {
            // On a simulated logger, only Xseries instruments can swap sensors.
            return isXseriesInstrument();
        }

        return getDescription().getPermissions().isSensorDiscoveryAllowed();
    }

    @Override
    public boolean hasFastSampling() {
        return getDescription().getSchedules().hasFastSampling();
    }

    public boolean hasMaxDatasets() {
        return getDescription().hasMaxDatasets();
    }

    public boolean hasHierarchicalBus() {
        return !getDescription().getNodes().isEmpty();
    }

    /**
     * Lazily creates a working copy of the description, so factory edits stay off the live
     * description until written.
     */
    @Override
    public Gen4Description getProductConfigurationDescription() {
        if (productConfigurationDescription == null) {
            productConfigurationDescription = getDescription().copy();
        }

        return productConfigurationDescription;
    }

    @Override
    public void configureProduct() {
        resetFactoryConfiguration();

        Gen4ProductBuilder builder = new Gen4ProductBuilder(getProductCode());
        // An invalid product code is rejected before building anything.
        if (!builder.isValid()) {
            throw new IllegalArgumentException(String.format("Product code is not valid: %s", getProductCode()));
        }

        // A false result from build means no configuration was found for this product code. The
        // message names the serial, the code and the part number.
        if (!builder.build(getProductConfigurationDescription())) {
            throw new IllegalStateException(String.format(Messages.Product_MISSING_CONFIGURATION_FILE,
                    getDescription().getSerialID(), getProductCode(),
                    getProductConfigurationDescription().getSFDescription().getArenaPartNumber()));
        }

        // If identity verification fails, the partly built copy is discarded before rethrowing, so
        // the working copy matches the live description again.
        try {
            Gen4PartIdentity.verify(getProductConfigurationDescription(),
                    getProductConfigurationDescription().getSFDescription(), builder.getProductConfiguration());
        } catch (IllegalArgumentException e) {
            resetFactoryConfiguration();
            throw e;
        }

        // Marked dirty only after build and verification both succeed.
        factoryConfigurationDirty = true;
    }

    @Override
    public void configureProduct(BomConfigurationSchema2 product) {
        // Reset first, then verify. Unlike the code-based overload, a verification failure here
        // propagates without a second reset, though the copy is still untouched at that point
        // because the build has not run.
        resetFactoryConfiguration();
        Gen4PartIdentity.verify(getProductConfigurationDescription(),
                getProductConfigurationDescription().getSFDescription(), product);
        new Gen4ProductBuilder().build(getProductConfigurationDescription(), product);
        factoryConfigurationDirty = true;
    }

    @Override
    public void resetFactoryConfiguration() {
        // Always replaces the working copy with a new copy of the live description and clears the
        // dirty flag.
        productConfigurationDescription = getDescription().copy();
        factoryConfigurationDirty = false;
    }

    @Override
    public boolean isFactoryConfigurationDirty() {
        return factoryConfigurationDirty;
    }

    @Override
    public void writeFactoryConfigurationToLogger() throws RBRInstrumentException {
        boolean throwException = true;

        boolean success = serverModel.writeFactoryDescriptionToLogger(getProductConfigurationDescription());

        // When simulated, ignore failure.
        if (isSimulated() || success) {
            throwException = false;
        }

        if (throwException) {
            throw new RBRErrorException(
                    "The instrument did not accept all of the product configuration. Check the log, then store the configuration again.");
        }

        // Only after a successful write does the UI take the written description as its hardware
        // description.
        uiModel.setHwDescription(getProductConfigurationDescription());

        factoryConfigurationDirty = false;
    }

    @Override
    public void setSerialID(String serialId) {
        getDescription().setSerialID(serialId);
    }

    @Override
    public void reloadSFDetails() {
        getDescription().reloadSFDetails();
    }

    @Override
    public void writeDescriptionToSalesforce() {
        updateSFInstrumentRecord();
    }

    @Override
    public boolean requiresReboot() {
        // A reboot is needed when the configured physical memory size differs from what the
        // instrument currently reports.
        if (getProductConfigurationDescription().getMemoryPhysicalSize() != serverModel.getDescription()
                .getMemoryPhysicalSize()) {
            return true;
        }
        return false;
    }

    @Override
    public void reboot() {
        // Communication failures during reboot are logged, not thrown, so callers cannot tell
        // whether the reboot happened.
        try {
            serverModel.reboot();
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void factoryResetInstrument() throws InstrCommException {
        serverModel.factoryResetInstrument();
    }

    @Override
    public boolean hasRegimesSchedule() {
        return getSelectedConfiguration().hasRegimesSchedule();
    }

    public boolean hasStreaming() {
        return hasUSBStreaming() || hasSerialStreaming();
    }

    public boolean hasPersistingClock() {
        return true;
    }

    @Override
    public boolean hasTides() {
        return getDescription().getPermissions().isTideAllowed();
    }

    @Override
    public boolean hasTwistActivation() {
        return getDescription().getPermissions().isTwistActivationAllowed();
    }

    @Override
    public boolean hasWaves() {
        return getDescription().getPermissions().isWaveAllowed();
    }

    @Override
    public boolean hasWetSwitch() {
        return getDescription().getPermissions().isWetSwitchAllowed();
    }

    public boolean isDiscoveringSensors() {
        return sensorDiscoveryMonitor.isDiscovering();
    }

    @Override
    public boolean isGated() {
        return getDescription().isGated();
    }

    @Override
    public boolean isGeneration3_5() {
        return getFirmwareType().isGeneration3_5();
    }

    public boolean isGeneration4Small() {
        return getFirmwareType().isGeneration4Small();
    }

    public boolean isGeneration4Large() {
        return getFirmwareType().isGeneration4Large();
    }

    public boolean isInCompositeSchedule(String scheduleName) {
        return getDescription().isInCompositeSchedule(scheduleName);
    }

    @Override
    public boolean isRegimesEnabled() {
        return getDescription().isRegimesEnabled();
    }

    /**
     * Only instruments with exchangeable sensors can be limited. A schedule with no matching
     * sensor counts as not limited.
     */
    public boolean isScheduleLimitedByFastestSamplingPeriod(String label) {
        if (hasExcahangeableSensors()) {
            return getSensorForSchedule(label)
                    .map(x -> x.isLimitedByFastestSamplingPeriod(getFastestSupportedSamplingPeriod())).orElse(false);
        }
        return false;
    }

    public boolean isScheduleInSelectedConfiguration(String name) {
        return getSelectedConfiguration().getScheduleLabels().contains(name);
    }

    public boolean isScheduleSelected(String name) {
        // With no schedule selected, the answer is false instead of a null comparison.
        return Optional.ofNullable(getSelectedSamplingScheduleName()).map(name::equals).orElse(false);
    }

    public boolean isSensorDiscoverySupported() {
        // Instruments declaring the capability use the description's permission. Otherwise only X
        // models qualify, and small loggers also need firmware newer than 0.30.0.
        if (getDescription().getPermissions().isCapableSensorDiscover()) {
            return getDescription().isSensorDiscoveryAllowed();
        } else {
            return getDescription().isXModel() && (!isSmallLogger()
                    || getFirmwareVersion().isNewerThan(FirmwareVersion.of("0.30.0")));
        }
    }

    @Override
    public boolean isSmallLogger() {
        return getModelType().isSmall();
    }

    public boolean isStorageAllowed() {
        return getDescription().isStorageAllowed();
    }

    @Override
    public boolean isStreamingEnabled() {
        return this.hardwareModel.isStreamingEnabled();
    }

    public boolean isStreamSerialAllowed() {
        return getDescription().isStreamSerialAllowed();
    }

    public boolean isStreamUsbAllowed() {
        return getDescription().isStreamUsbAllowed();
    }

    @Override
    public boolean isTimeGated() {
        return getGen4Deployment().isTimeGated();
    }

    @Override
    public boolean isTwistGated() {
        return getGen4Deployment().isTwistGated();
    }

    @Override
    public boolean isUsedExternalSource() {
        // The external source counts as used only when its used amount is strictly positive.
        if (getDescription().getPowerExternal().getUsed() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isUsedInternalSource(Battery battery) {
        return ((Gen4UIModel) uiModel).isUsedInternalSource(battery);
    }

    /**
     * The name's second whitespace-separated word is read up to the first '|'. If that part
     * contains a lowercase x, the instrument is an X series. A name with one word or none is never
     * X series.
     */
    public boolean isXseriesInstrument() {
        String[] instrumentName = getInstrumentName().split("\\s+");

        if (instrumentName.length <= 1) {
            return false;
        }

        String[] sensorType = instrumentName[1].split("\\|");

        return sensorType[0].contains("x");
    }

    public Dataset readDataset(String label) {
        // Communication failures are logged and turn into a null return, so callers must handle
        // null.
        try {
            return serverModel.readDataset(label);
        } catch (InstrCommException e) {
            LOG.error(String.format("Unable to read the latest dataset [%s] information: %s", label, e.getMessage()));
        }

        return null;
    }

    public String readInstrumentDump() throws InstrCommException {
        return serverModel.readInstrumentDump();
    }

    public void readSensorCalibrations(Sensor sensor) {
        serverModel.readSensorCalibrations(sensor);
        // Copies all calibration sessions from the server description after each read, so the
        // client sees the server's full set, not just this sensor's.
        getDescription().setSensorCalibrationSessions(serverModel.getDescription().getSensorCalibrationSessions());
    }

    public void refresh() {
        uiModel.refresh();
    }

    public void readAllSensorCalibrations() {
        // Only known smart sensors from the server's sensor list are read. Each read copies the
        // session map again.
        serverModel.getDescription().getSensors().stream().filter(Sensor::isKnownSmartSensor)
                .forEach(this::readSensorCalibrations);
    }

    public SensorCalibrationSession getSensorCalibrationSessionForChannel(String channel) {
        return getDescription().getSensorCalibrationSessionForChannel(channel);
    }

    public boolean hasSensorCalibrationChanges() {
        return getDescription().getSensorCalibrationSessions().values().stream()
                .anyMatch(SensorCalibrationSession::hasAnyChanges);
    }

    public void removeChannelGroup(ChannelGroup channelGroup) {
        getDescription().removeChannelGroup(channelGroup);
    }

    public void removeConfiguration(Configuration configuration) {
        getDescription().removeConfiguration(configuration);
    }

    public void removeDataset(Dataset dataset) {
        getDescription().removeDataset(dataset);
    }

    public void removeDataset(String datasetLabel) {
        getDescription().removeDataset(datasetLabel);
    }

    public void removeSamplingSchedule(SamplingSchedule schedule) {
        getDescription().removeSamplingSchedule(schedule);
    }

    public void removeScheduleFromConfiguration(String scheduleLabel) {
        // An unknown label leaves the selected configuration unchanged.
        Optional.ofNullable(getSamplingSchedule(scheduleLabel))
                .ifPresent(x -> getSelectedConfiguration().removeSamplingSchedule(x));
    }

    public void selectChannelGroup(ChannelGroup channelGroup) {
        getDescription().setSelectedChannelGroup(channelGroup);
    }

    public void selectChannelGroup(String channelGroupName) {
        selectChannelGroup(getChannelGroup(channelGroupName));
    }

    public void selectConfiguration(Configuration configuration) {
        getDescription().setSelectedConfiguration(configuration);
    }

    public void selectConfiguration(String configurationName) {
        selectConfiguration(getConfiguration(configurationName));
    }

    public void selectSamplingSchedule(SamplingSchedule schedule) {
        getDescription().setSelectedSchedule(schedule);
    }

    public void selectSamplingSchedule(String scheduleName) {
        selectSamplingSchedule(getSamplingSchedule(scheduleName));
    }

    public void setCustomDatasetLabel(boolean useCustomLabel) {
        getDescription().getDeployment().setCustomDatasetLabel(useCustomLabel);
    }

    public void setDatasetLabel(String datasetName) {
        getGen4Deployment().setDatasetLabel(datasetName);
    }

    public void setDatatype(String datatype) {
        getDescription().setDataType(datatype);
    }

    public void setDeploymentGateCondition(GateCondition gateCondition) {
        getGen4Deployment().setGate(gateCondition);
    }

    public void setDownloadProperties(Gen4DownloadProperties properties) {
        getDescription().setDownloadProperties(properties);
    }

    public void setEncoding(String encoding) {
        getDescription().setEncoding(encoding);
    }

    @Override
    public void setisInitialising(boolean isInitialising) {
        super.setisInitialising(isInitialising);
        // Post-initialisation runs only when initialisation ends, after the superclass has updated
        // its state.
        if (!isInitialising) {
            postInitialize();
        }
    }

    @Override
    public void setLoggingEnabled(boolean isEnabled) throws RBRFatalException, RBRErrorException {

        // The selection names are captured first because changing the logging state can replace
        // the selected group, schedule and configuration. They are re-selected by name afterwards.
        String selectedChannelGroupName = this.getSelectedChannelGroupName();
        String selectedScheduleName = this.getSelectedSamplingScheduleName();
        String selectedConfigurationName = this.getSelectedConfigurationName();

        super.setLoggingEnabled(isEnabled);

        // Battery capacity is recalculated from memory used only when logging stops and the UI
        // supports it.
        if (!isEnabled && uiModel.hasRemainingBatteryCapacityCapability()) {
            uiModel.calculateRemainingBatteryCapacity(hardwareModel.getMemoryUsed());
        }

        this.selectChannelGroup(selectedChannelGroupName);
        this.selectSamplingSchedule(selectedScheduleName);
        this.selectConfiguration(selectedConfigurationName);

        if (!isEnabled) {
            try {
                // A power-update failure after stopping is logged so that battery usage is still
                // synced from the hardware.
                updatePowerInformation();
            } catch (RBRInstrumentException e) {
                LOG.error("Failed to update power information after stopping logging: " + e.getMessage());
            }
            syncBatteryUsageFromHardware();
        }
    }

    @Override
    public void setMeasurementCount(long measurementCount) {
        getDescription().setMeasurementCount(measurementCount);
    }

    @Override
    public void setMeasurementPeriod(long measurementPeriod) {
        getDescription().setMeasurementPeriod(measurementPeriod);
    }

    public void setOpenDataset(Dataset dataset) {
        getDescription().setOpenDataset(dataset);
    }

    public void setOutputFormatDateTimeFormat(DateTimeFormat dateTimeFormat) {
        getDescription().setOutputFormatDateTimeFormat(dateTimeFormat);
    }

    public void setOutputFormatHasCrc(boolean hasCrc) {
        getDescription().setOutputFormatHasCrc(hasCrc);
    }

    public void setOutputFormatDataType(DataStorageType dataType) {
        getDescription().setOutputFormatDataType(dataType);
    }

    public void setOutputFormatHasDateTime(boolean hasDateTime) {
        getDescription().setOutputFormatHasDateTime(hasDateTime);
    }

    public void setOutputFormatEncoding(Encoding columnEncoding) {
        getDescription().setOutputFormatEncoding(columnEncoding);
    }

    public void setOutputFormatHasScheduleLabel(boolean hasScheduleLabel) {
        getDescription().setOutputFormatHasScheduleLabel(hasScheduleLabel);
    }

    public void setOutputFormatHasSerial(boolean hasSerial) {
        getDescription().setOutputFormatHasSerial(hasSerial);
    }

    public void setPeriod(long period) {
        getDescription().setPeriod(period);
    }

    public void setRegimesSchedule(Gen4RegimesSamplingSchedule schedule) {
        getDescription().setRegimesSamplingSchedule(schedule);
    }

    public void setSelectedScheduleMeasurementCount(long measurementCount) {
        getDescription().setSelectedScheduleMeasurementCount(measurementCount);
    }

    public void setSelectedScheduleMeasurementPeriod(long period) {
        getDescription().setSelectedScheduleMeasurementPeriod(period);
    }

    public void setSelectedSchedulePeriod(long period) {
        getDescription().setSelectedSchedulePeriod(period);
    }

    public void setSelectedScheduleMeasurementDuration(long duration) {
        getDescription().setSelectedScheduleMeasurementDuration(duration);
    }

    public void setSelectedScheduleToType(SamplingMode mode) {
        getDescription().setSelectedScheduleToType(mode);
    }

    public void setStorageMode(StorageMode storageMode) {
        // Storage mode is set on both the client and server deployments, so the two stay
        // consistent.
        getGen4Deployment().setStorageMode(storageMode);
        serverModel.getDescription().getDeployment().setStorageMode(storageMode);
    }

    public void setTimestampOutputMode(TimestampOutputMode timestampOutputMode) {
        getGen4Deployment().setTimestampOutputMode(timestampOutputMode);
    }

    @Override
    public void startDownload(DownloadProperties properties)
            throws RBRFatalException, RBRErrorException, RBRWarningException {
        serverModel.startDownload(properties);
    }
}
