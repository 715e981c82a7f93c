package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.factory.CalibrationValidation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * Client-side model of a Gen4 instrument: hardware state comes from hardwareModel, pending
 * configuration from uiModel, and this class combines them into the checks the UI asks about.
 */
public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {
    private static final Logger LOG = Logger.getLogger(Gen4ClientModel.class);

    @Override
    public void instrumentLost() {
        final InstrumentRegistry registry = (InstrumentRegistry)LocalInstrumentManager.getSingleton().getRegistry();
        registry.removeInstrument(this);
        hardwareModel.instrumentLost();
    }

    @Override
    public void instrumentWarning(final InstrumentWarning e) {
    }

    @Override
    public boolean isAutoDeploying() {
        return autodeploying;
    }

    @Override
    public boolean isAggregationEnabled() {
        return uiModel.isAggregationEnabled();
    }

    @Override
    public boolean isAveragingEnabled() {
        return uiModel.isAveragingEnabled();
    }

    @Override
    public boolean isBurstingEnabled() {
        return uiModel.isBurstingEnabled();
    }

    @Override
    public boolean isCalibrated() {
        return uiModel.isCalibrated();
    }

    @Override
    public boolean isCalibrationAllowed() {
        // Calibration is blocked on simulated instruments and while streaming or fetching.
        if ((!isSimulated()) && (!isCurrentlyStreaming()) && (hardwareModel.isFetching() == false)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCalibrationConfigured() {
        return !(calibrationMode.isNone());
    }

    @Override
    public boolean isCalibrationRequired() {
        if (isSimulated()) {
            return false;
        }
        for (L2RuskinChannel channel : getChannels()) {
            // Channels without a calibration never make calibration required.
            if ((channel.getCalibration() != null) && (channel.getCalibration().isExpired())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isClockValid() throws RBRErrorException {
        return TimeUtils.isInstantWithinSyncWindow(this.getTime());
    }

    @Override
    public boolean isConfigurationFileCompatible(final BomConfiguration file) {
        // The configured module list is refreshed first so the check uses current modules. The
        // incompatible-module list below does not refresh it.
        updateConfiguredModuleList();
        return getFactoryModel().isConfigurationCompatible(file);
    }

    @Override
    public List<ModuleFirmwareUpdateInfo> getConfigurationFileIncompatibleModuleInfoList(final BomConfiguration configuration) {
        return getFactoryModel().getIncompatibleModuleInfoListForConfiguration(configuration);
    }

    @Override
    public int[] getCorrectionChannelIndicies(final int channelIndex) {
        // Index zero is rejected as well as out-of-range indices, so channel 0 always gets an
        // empty array. Assumes every channel in range has a calibration.
        if (channelIndex > 0 && channelIndex < uiModel.getChannelList().size()) {
            return getChannel(channelIndex).getCalibration().getCorrectionChannelIndices();
        }
        return new int[0];
    }

    @Override
    public boolean isConfigurationSearchInProgress() {
        // No search thread, or one that has finished, means no search is running.
        if (configurationSearch == null || !configurationSearch.isAlive()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isConfigureForSSMConnection() {
        return uiModel.hasSSMConnection();
    }

    @Override
    public boolean isConnectedViaNetwork() {
        return hardwareModel.isConnectedViaNetwork();
    }

    @Override
    public boolean isContinuousSamlingEnabled() {
        return uiModel.isContinuousSamplingEnabled();
    }

    @Override
    public boolean isCurrentlyStreaming() {
        if (this.isHWStreamingEnabled() && this.isLoggingEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCustomProduct() {
        return Product.isCustomProduct(hardwareModel.getPartNumber());
    }

    @Override
    public boolean isDataStorageEnabled() {
        return this.getDataFormat().isDataStorageEnabled();
    }

    @Override
    public boolean isDevelopmentKit() {
        // A null uiModel counts as not a development kit, so this can be called before the UI
        // model exists.
        if ((uiModel == null) || (uiModel.isDevelopmentKit() == false)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isDeveloperVersion() {
        return uiModel.isDeveloperVersion();
    }

    @Override
    public boolean isDirectionalSamplingEnabled() {
        return uiModel.isDirectionalSamplingEnabled();
    }

    @Override
    public boolean isDirty() {
        return uiModel.isDirty();
    }

    @Override
    public boolean isDownloading() {
        return hardwareModel.isDownloading();
    }

    @Override
    public boolean isDownloadAvailable() throws RBRFatalException, RBRErrorException {
        // The memory check runs last, so it is skipped while erasing, downloading or writing
        // parameters.
        if (!this.getInstrumentState().isErasing() && !this.isDownloading() && !this.isWritingParameters() && this.getMemoryUsed() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        try {
            return this.getInstrumentState().isEnabled();
        }
        catch (RBRInstrumentException e) {
            Gen4ClientModel.LOG.error("Failed to get instrument state: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isErasing() {
        try {
            return this.getInstrumentState().isErasing();
        }
        catch (RBRInstrumentException e) {
            Gen4ClientModel.LOG.error("Failed to get instrument state: " + e.getMessage());
            return false;
        }
    }

    private boolean isFactory() {
        return RuntimeOptions.isFactory();
    }

    @Override
    public boolean isFastSampling() {
        // The sampling period is in milliseconds, so any period under one second, such as 500,
        // counts as fast.
        if (this.getLoggingSamplingPeriod() < 1000) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isFetching() {
        return hardwareModel.isFetching();
    }

    @Override
    public boolean isFetchingAllowed() {
        // Developer runs may always fetch, whatever the firmware type or state.
        if (RuntimeOptions.isDeveloper()) {
            return true;
        }
        final FirmwareVersion firmwareVersion = this.getFirmwareVersion();
        try {
            switch (getFirmwareType()) {
                case CODA_TODO:
                case RINKO:
                case CODA:
                case AQUALOGGER:
                case RBRSOLO:
                case RBRSOLOT:
                case RBRSOLOPOND:
                case DR:
                case OEM_RINKO: {
                    // These firmware types may only fetch while logging is disabled and no
                    // parameters are being written.
                    return !this.isWritingParameters() && !this.getInstrumentState().isEnabled();
                }
                case MICRO: {
                    // MICRO firmware newer than 11.210 may also fetch while logging is enabled;
                    // older firmware must be disabled first.
                    return !this.isWritingParameters() && (FirmwareVersion.of("11.210").isOlderThan(firmwareVersion) || !this.getInstrumentState().isEnabled());
                }
                // Firmware types not listed above are not restricted.
                default: {
                    return true;
                }
            }
        }
        catch (RBRInstrumentException e) {
            Gen4ClientModel.LOG.error(e.getMessage());
            // If the state cannot be read, fetching is allowed, unlike isEnabled and
            // isInstrumentIdle, which return false on error.
            return true;
        }
    }

    @Override
    public boolean isFirmwareUpdateAllowed() {
        // A null uiModel means firmware updates are not allowed.
        if ((uiModel == null) || (uiModel.isFirmwareUpdateAllowed() == false)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isFirmwareUpdateRecommended() {
        return FirmwareService.isUpdateRecommended(this.getSerialID(), this.getFirmwareType().getTypeInteger(), this.getPCBVersion(), this.getFirmwareVersion());
    }

    @Override
    public boolean isFirmwareUpdateRequired() {
        final FirmwareVersion firmwareMin = FirmwareVersion.of("11.510");
        final FirmwareVersion firmwareMax = FirmwareVersion.of("11.610");

        // TODO replace fw requirements with call to FirmwareService
        if ((RuntimeOptions.isDeveloper() == false) && (this.getFirmwareType().equals(FirmwareType.L2)) && (this.containsConductivityChannel()) && (this.containsPressureChannel()) && (!this.getFirmwareVersion().isOlderThan(firmwareMin)) && (this.getFirmwareVersion().isOlderThan(firmwareMax)) && (this.getParameters().hasProfileDetection()) && (this.getLoggingSamplingPeriod() < 1000) && (this.getSamplingMode().equals(SamplingMode.CONTINUOUS))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isHWAveragingEnabled() {
        return hardwareModel.isAveragingEnabled();
    }

    @Override
    public boolean isHWSimulationModeEnabled() {
        return hardwareModel.isSimulationModeEnabled();
    }

    @Override
    public boolean isHWStreamingEnabled() {
        return hardwareModel.isStreamingEnabled();
    }

    @Override
    public boolean isInitialising() {
        return isInitialising;
    }

    @Override
    public boolean isInterrogatingFEModules() {
        return this.getFactoryModel().isInterrogatingFEModules();
    }

    @Override
    protected boolean isLegato() {
        return uiModel.isLegato();
    }

    @Override
    public boolean isLocal() {
        return hardwareModel.getIsLocal();
    }

    @Override
    public boolean isLoggingEnabled() {
        return hardwareModel.isLoggingEnabled();
    }

    @Override
    public boolean isMemorySizeConsistent() {
        final double nominalSizeInGigaBits = this.getMemoryPhysicalSize();
        final double reportedSizeInGigaBits = this.getMemoryCapacityInGigaBits();
        // Passes when the reported size is more than 95% of the nominal size; for example, 7.7 of
        // 8 gigabits is 0.9625 and passes. A nominal size of zero gives infinity or NaN, which
        // pass or fail depending on the reported size.
        if (reportedSizeInGigaBits / nominalSizeInGigaBits > 0.95d) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isMicroSalinometer() {
        LOG.info("NOT IMPLEMENTED");
        return false;
    }

    @Override
    public boolean isMobileDataStorageSelected() {
        return this.uiModel.getNewDataFormat().equals(L2DataFormat.CALBIN00);
    }

    @Override
    public boolean isOem() {
        final String productCode = getProductCode();
        // A missing or empty product code is never treated as OEM.
        if (productCode == null || productCode.isEmpty()) {
            return false;
        }
        return Product.isCustomProduct(productCode);
    }

    @Override
    public boolean isPowerAlwaysOn() {
        return this.uiModel.isPowerAlwaysOn();
    }

    @Override
    public boolean isRbrCodaOdoCapableOfGen4Connection() {
        // Only CODA_TODO firmware newer than the last version with standard baud support can use a
        // Gen4 connection.
        if (this.getFirmwareType().isCodaTODO() && this.getFirmwareVersion().isNewerThan(LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRegulatorPowerValid() {
        if (!hasRegulatorPower()) {
            return false;
        }
        // The power must be strictly above 1; a value of exactly 1 is invalid.
        if (getRegulatorPower() > 1d) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRuskinUpdateRequired() {
        return uiModel.isRuskinUpdateRequired();
    }

    @Override
    public boolean isSamplingRateLocked() {
        return this.uiModel.isSamplingRateLocked();
    }

    @Override
    public boolean isSensorPowerAlwaysOn() {
        return uiModel.isSensorPowerAlwaysOn();
    }

    @Override
    public boolean isSerialStreamingEnabled() {
        return uiModel.isSerialStreamingEnabled();
    }

    @Override
    public boolean isShuttingDown() {
        return shutdown;
    }

    @Override
    public boolean isSimulated() {
        return hardwareModel.isSimulated();
    }

    @Override
    public boolean isSimulationModeEnabled() {
        return this.uiModel.isSimulationModeEnabled();
    }

    @Override
    public boolean isSlowConnection() {
        return isSlowConnection;
    }

    @Override
    public boolean isSupported() {
        return hardwareModel.isSupported();
    }

    @Override
    public boolean isTideInstrument() {
        // An instrument that has both tides and waves is not a tide instrument.
        if (hasTides() && (!hasWaves())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTidesEnabled() {
        return this.uiModel.isTidesEnabled();
    }

    @Override
    public boolean isTitanium() {
        return Product.isTitanium(hardwareModel.getPartNumber());
    }

    @Override
    public boolean isInstrumentIdle() {
        try {
            // Idle means logging disabled and no erase, download or parameter write running. A
            // failure to read the state counts as not idle.
            if (!this.getInstrumentState().isEnabled() && !this.getInstrumentState().isErasing() && !this.isDownloading() && !this.isWritingParameters()) {
                return true;
            }
        }
        catch (RBRInstrumentException e) {
            return false;
        }
        return false;
    }

    @Override
    public boolean isUploadCancelled() {
        return cancelUpload;
    }

    @Override
    public boolean isUploadEnabled() {
        return isUploadEnabled;
    }

    @Override
    public boolean isUSBStreamingEnabled() {
        return this.uiModel.isUSBStreamingEnabled();
    }

    @Override
    public boolean isUsedInternalSource() {
        return uiModel.isUsedInternalSource();
    }

    @Override
    public boolean isUsePoweredEndCap() {
        return uiModel.isUsePoweredEndCap();
    }

    @Override
    public boolean isUseRateSelection() {
        return this.uiModel.isUseRateSelection();
    }

    @Override
    public boolean isUsingMagicPowerScheme() {
        return this.uiModel.isMagicPowerScheme();
    }

    @Override
    public boolean isVirgin() {
        return hardwareModel.isVirgin();
    }

    @Override
    public boolean isWavesEnabled() {
        return uiModel.isWavesEnabled();
    }

    @Override
    public boolean isWifiEnabled() {
        return this.uiModel.isWifiEnabled();
    }

    @Override
    public boolean isWritingParameters() {
        return writingParameters;
    }

    @Override
    public long maximizeScheduleLengthForBattery() {
        return this.uiModel.maximizeScheduleLengthForBattery();
    }

    @Override
    public long maximizeScheduleLengthForMemory() {
        return this.uiModel.maximizeScheduleLengthForMemory();
    }

    @Override
    public long minimizeBurstIntervalForBatteryUsage() {
        return this.uiModel.minimizeBurstIntervalForBatteryUsage();
    }

    @Override
    public long minimizeBurstIntervalForMemoryUsage() {
        return this.uiModel.minimizeBurstIntervalForMemoryUsage();
    }

    @Override
    public void notifyInstrumentChangeListeners(final InstrumentOperation operation, final boolean forceNotify) {
        // A forced notification reaches listeners even while notifications are suppressed. Each
        // event carries only the operation name, with no old or new value.
        if ((!suppressnotifications) || (forceNotify)) {
            for (final IPropertyChangeListener listener : changelisteners) {
                listener.propertyChange(new PropertyChangeEvent(this, operation.toString(), null, null));
            }
        }
    }

    @Override
    public void openAttitudeSelfCalibrationUtility(int address) {
        hardwareModel.openAttitudeSelfCalibrationUtility(address);
    }

    @Override
    protected void openPDF(final String fileName, final byte[] bytes, final boolean temporaryFile) {
        try {
            // A temporary file gets a generated name that starts with fileName; otherwise fileName
            // is used as the path and any existing file there is overwritten.
            final File personalityRecordFile = temporaryFile ? File.createTempFile(fileName, ".pdf") : new File(fileName);
            if (temporaryFile) {
                // Temporary copies are deleted when the JVM exits, so the viewer can still read
                // the file until then.
                personalityRecordFile.deleteOnExit();
            }

            try (FileOutputStream fos = new FileOutputStream(personalityRecordFile)) {
                fos.write(bytes);
            }
            // The stream is closed before the viewer opens the file, so all bytes are written
            // first.
            FileUtilities.openPDF(personalityRecordFile);
        }
        catch (IOException | PartInitException e) {
            LOG.error(e.getMessage(), e);
            showError("Personality record error", "Failed to open personality record: " + e.getMessage());
        }
    }

    /**
     * Returns true when no correction is needed, when there is a single channel, or when any
     * correction index is above zero; index zero counts as unassigned.
     */
    private boolean checkCorrectionChannelSettings(final IL2Calibration calibration) throws InstrCommException {
        if ((calibration.isCorrectionChannelsRequired() == false) || (getChannels().length == 1)) {
            return true;
        }

        for (final int index : calibration.getCorrectionChannelIndices()) {
            // One positive index is enough to pass, so the other indices are not checked.
            if (index > 0) {
                return true;
            }
        }

        final boolean hasConductivityChannel = this.getChannelList().stream().anyMatch(c -> c.isConductivityChannel());
        // An order of zero or more means the calibration needs that kind of channel for
        // correction; a negative order means it does not.
        final boolean requiresConductivityChannelCorrection = calibration.getConductivityOrder() >= 0;
        final boolean hasSalinityChannel = this.getChannelList().stream().anyMatch(c -> c.isSalinityChannel());
        final boolean requiresSalinityChannelCorrection = calibration.getSalinityOrder() >= 0;
        final boolean hasTemperatureChannel = this.getChannelList().stream().anyMatch(c -> c.isTemperatureChannel());
        final boolean requiresTemperatureChannelCorrection = calibration.getTemperatureOrder() >= 0;
        final boolean hasPressureChannel = this.getChannelList().stream().anyMatch(c -> c.isPressureChannel());
        final boolean requiresPressureChannelCorrection = calibration.getPressureOrder() >= 0;

        // Returns false, without throwing, when the calibration needs a kind of channel that the
        // instrument does not have at all.
        if (((requiresConductivityChannelCorrection) && (hasConductivityChannel == false)) || ((requiresSalinityChannelCorrection) && (hasSalinityChannel == false)) || ((requiresTemperatureChannelCorrection) && (hasTemperatureChannel == false)) || ((requiresPressureChannelCorrection) && (hasPressureChannel == false))) {
            return false;
        }

        // Only reached when every needed channel type exists but no correction index above zero
        // was assigned, so the assignment is missing, not impossible.
        LOG.error("Correction channel assignments are missing for channel " + calibration.getChannelIndex());
        throw new InstrCommConfigurationException(null, 0, "Correction channel assignments are missing for channel " + calibration.getChannelIndex());
    }

    @Override
    public List<L2RuskinChannel> getChannelList() {
        // Outside developer and factory runs, channels that are not status-visible are hidden.
        if (!RuntimeOptions.isDeveloper() && !isFactory()) {
            return Arrays.stream(uiModel.getChannels()).filter(L2RuskinChannel::isStatusVisible).collect(Collectors.toList());
        }

        return uiModel.getChannelList();
    }

    /**
     * @return True if calibration validation succeeds or is skipped. False if the calibration dates should be updated before continuing.
     */
    private boolean performCalibrationValidityQA() {
        if (!RBRPreferences.isQualityControlCalibrationValidationCheckEnabled()) {
            return true;
        }

        // Any exception from the loop, not only the configuration exception, is shown to the user
        // and makes the QA fail.
        try {
            // this throws an InstrCommConfigurationException if needed
            for (final IL2Calibration calibration : getCalibrationCoefficients()) {
                checkCorrectionChannelSettings(calibration);
            }
        }
        catch (final Exception e) {
            showError("Correction Channel QA Failure", e.getMessage());
            return false;
        }

        // Reached only when every calibration passes the correction channel check.
        return CalibrationValidation.validateForShipment(this);
    }

    /**
     * Checks firmware of instrument and modules
     *
     * @return True if the instrument and modules are compatible. False if the firmware versions should be updated before continuing.
     */
    private boolean performFirmwareVersionValidityCheck() {
        // A developer firmware version is an error here, not a question for the user, so the
        // caller gets an unchecked exception.
        if (isDeveloperVersion()) {
            throw new IllegalArgumentException("Firmware version " + getFirmwareString() + " is a developer version which should not be sent to customers");
        }
        // Development kits skip both the FE module check and the latest release check.
        if (isDevelopmentKit()) {
            return true;
        }
        if (!areFeModulesUpToDate()) {
            return false;
        }
        // When the firmware is not the latest release, the user decides whether to continue.
        if (isFirmwareUpdateAllowed() && !hasMostRecentReleasedVersion()) {
            return proceedWithoutLatestFirmware();
        }

        return true;
    }

    private boolean areFeModulesUpToDate() {
        // If the instrument does not allow firmware updates, module versions are not checked,
        // since they could not be updated anyway.
        if (!getDescription().isFirmwareUpdateAllowed()) {
            return true;
        }

        final List<AbstractFEModule> physicalModules = getFactoryModel().getPhysicalModuleList();
        final Map<AbstractFEModule, FirmwareVersion> failedValidityCheck = new HashMap<>();
        for (final AbstractFEModule module : physicalModules) {
            // CPU modules are skipped here and isLatestFeVersion also treats them as current, so
            // only FE cards can fail.
            if (!module.isCPUModule()) {
                FirmwareVersion highestVersion = FirmwareService.getHighestPriorityFeFirmwareVersion(module, getFirmwareType());

                if (!isLatestFeVersion(module, highestVersion)) {
                    failedValidityCheck.put(module, highestVersion);
                }
            }
        }
        if (!failedValidityCheck.isEmpty()) {
            // Continues only if the user answers yes to the dialog listing each module and its
            // expected version.
            return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "FE card firmware version check failed", getInvalidModulesString(failedValidityCheck));
        }

        return true;
    }

    @Override
    public boolean isLatestFeVersion(final AbstractFEModule module, final FirmwareVersion version) {
        if (module.isCPUModule()) {
            return true;
        }

        // A null expected version means no firmware is known for the module, so it counts as out
        // of date. Only an exact match passes, so a module newer than the expected version also
        // fails.
        if (version == null || version.compareTo(module.getFirmwareVersion()) != 0) {
            return false;
        }
        return true;
    }

}
