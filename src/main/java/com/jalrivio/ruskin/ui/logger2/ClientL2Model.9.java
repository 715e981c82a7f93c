package com.jalrivio.ruskin.ui.logger2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.configuration.ChannelVisibilityEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.power.DeploymentEstimate;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.instrument.util.InstrumentUsageLogger;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * L2/3 Logger functionality on Ruskin Client.
 */
public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener,
        IInterInstrumentMediatorListener, ICalibrationModel {
    protected final EventManager eventManager = new EventManager(this);
    
    protected L2HardwareModel hardwareModel;
    protected L2UIModel uiModel;
    
    protected boolean wasLoggingWhenConnected = false;
    
    protected boolean checkForDeployment = true;
    
    /**
     * Returns silently when every PCBA has an address. Otherwise it raises one warning that lists
     * each board on its own line as "serial (part number-and-revision)".
     */
    protected static void warnOfPcbasWithoutAddress(JsonFileTemplate fileTemplate, SFInstrument instrument) {
        List<Pcba> pcbas = JsonCreator.getPcbasWithoutAddress(fileTemplate, instrument);
        if (pcbas.isEmpty()) {
            return;
        }
        
        String boards = pcbas.stream()
                .map(pcba -> String.format("%s (part %s)", 
                        pcba.getSerialNumber(), pcba.getPart().getNumberAndRevision()))
                .collect(Collectors.joining("\n"));
        UserNotification.warn("PCBA address unknown", String.format("The product configuration lists these PCBAs, but "
                        + "Ruskin could not tell which of its addresses each one takes, so the shipping configuration "
                        + "lists them without one:%n%n%s", boards));
    }
    
    
    @Override
    public boolean wasDownloadCanceled() {
        return hardwareModel.wasDownloadCanceled();
    }
    
    @Override
    public boolean wasLoggingWhenInterrogated() {
        return this.wasLoggingWhenConnected;
    }
    
    @Override
    public void writeConfigurationToInstrument(BomConfiguration file) throws RBRInstrumentException,
            JsonProcessingException {
        // Delegate to the FactoryModel. Then update the rest of the UI 
        // to reflect the new configuration.
        this.getFactoryModel().writeConfigurationToInstrument(file);
        // The UI is resynced only after the factory write returns. If the write throws, the UI
        // keeps the previous hardware description.
        uiModel.syncWithHardwareDescription();
    }
    
    @Override
    public boolean writeDescriptionToLogger() throws RBRFatalException, RBRErrorException, RBRWarningException {
        // Order matters. The channel status details are refreshed from the description before it
        // is written. The writing flag stays set for the duration of the hardware write.
        boolean writeSucceeded;
        // mark that parameters are being written
        this.setIsWritingParameters(true);
        // using description to update the channel status details
        this.uiModel.getDescription().updateChannelStatusDetails();
        
        writeSucceeded = this.hardwareModel.writeDescriptionToLogger(this.uiModel.getDescription());
        
        // The flag is only cleared if the hardware write returns. An exception from
        // writeDescriptionToLogger leaves it set to true.
        this.setIsWritingParameters(false);
        // The legacy deployment is stored only when the write succeeded.
        if (writeSucceeded) {
            storeLegacyDeployment();
        }
        
        // Usage is logged whether or not the write succeeded.
        InstrumentUsageLogger.onEnable(this);
        
        return writeSucceeded;
        
    }
    
    @Override
    public boolean isUVAntifoulingModuleAvailable() {
        return uiModel.isUVAntifoulingModuleAvailable();
    }
    
    @Override
    public boolean supportsOptionWidgets() {
        return hasSerial();
    }
    
    @Override
    public boolean supportsGating() {
        // Gating is supported when either thresholding or twist activation hardware exists,
        // regardless of whether it is enabled.
        if (getThresholdingInformation().hasThresholding() || getTwistActivationInformation().hasTwistActivation()) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean hasWetSwitch() {
        return false;
    }
    
    @Override
    public boolean hasTwistActivation() {
        return uiModel.getTwistActivationInformation().hasTwistActivation();
    }
    
    @Override
    public boolean hasThresholding() {
        return getThresholdingInformation().hasThresholding();
    }
    
    @Override
    public boolean isWetSwitchEnabled() {
        return false;
    }
    
    @Override
    public boolean isTwistActivationEnabled() {
        // Twist activation counts as enabled only when regimes are off. Regimes take precedence
        // over it.
        if (getTwistActivationInformation().isEnabled() && !isRegimesEnabled()) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isThresholdingEnabled() {
        // Thresholding counts as enabled only when regimes are off, the same rule as for twist
        // activation.
        if (getThresholdingInformation().isEnabled() && !isRegimesEnabled()) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isWifiAllowed() {
        return this.getDescription().isWifiAllowed();
    }
    
    /**
     * It returns whether a valve is attached to the instrument.
     * 
     * @return True if a valve is attached, false otherwise.
     */
    public boolean hasValve() {
        return uiModel.hasValve();
    }
    
    /**
     * It returns the valve parameters used in the instrument.
     * 
     * @return The valve parameters.
     */
    public ValveParameters getValveParameters() {
        return uiModel.getValveParameters();
    }
    
    /**
     * It returns the UV Anti-Fouling parameters.
     * 
     * @return The UV Anti-Fouling parameters.
     */
    public ModuleUVAntifouling getUVAntifoulingParameters() {
        return uiModel.getUVAntifoulingParameters();
    }
    
    /**
     * It attempts to move the valve to a desired position. The valve moves to that position on success, otherwise it
     * throws an exception. The new valve selected position is returned, to update the on the UI.
     * 
     * @param position
     *            Target position of the valve
     * 
     * @return The current valve position after moving it, for updating the UI.
     * 
     * @throws RBRInstrumentException
     *             Something went wrong trying to communicate with the instrument.
     */
    @Override
    public String moveValvePosition(String position) throws RBRInstrumentException {
        return hardwareModel.moveValvePosition(position);
    }
    
    /**
     * It returns if the pause option feature is available.
     * 
     * @return Boolean which specifies if the pause option feature is available.
     */
    @Override
    public boolean hasPauseFeature() {
        return uiModel.hasPauseFeature();
    }
    
    @Override
    public void resumeSampling() throws RBRInstrumentException {
        this.hardwareModel.resumeSampling();
        // Listeners are notified only after the hardware call returns. A thrown
        // RBRInstrumentException skips the notification.
        notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
    }
    
    @Override
    public void pauseSampling() throws RBRInstrumentException {
        this.hardwareModel.pauseSampling();
        // Listeners are notified only after the hardware call returns. A thrown
        // RBRInstrumentException skips the notification.
        notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
    }
    
    @Override
    public boolean isRegimesEnabled() {
        return getRegimesInformation().isEnabled();
    }
    
    /**
     * It attempts to read the valve position from the instrument and update the valve parameters with the retrieved
     * information.
     */
    public void updateValvePosition() {
        // The string read from the hardware is stored as the current position without any check.
        String status = hardwareModel.readValvePosition();
        uiModel.getValveParameters().setCurrentPosition(status);
    }
    
    /**
     * It attempts to read the UV Antifouling status from the instrument and update the UV Antifouling parameters with
     * the retrieved information.
     */
    public void updateUVAntifoulingStatus() {
        String status = hardwareModel.readUVAntifoulingStatus();
        uiModel.getUVAntifoulingParameters().setStatus(status);
    }
    
    /**
     * It updates the UV LEDs Power control in the Instrument User Interface based on the current Front-End module
     * values.
     */
    public void updateUVPwmFromFeModule() {
        // Default of 10, used when no supporting front-end module reports itself as a UV module.
        int pwm = 10;
        // Only the first UV module in the supporting module list is used. Any later UV modules are
        // ignored.
        Optional<AbstractFEModule> module = this.getFactoryModel().getSupportingModuleList().stream()
                .filter(m -> m.isUVModule()).findFirst();
        if (module.isPresent()) {
            // The cast assumes that a module reporting isUVModule() carries a
            // UVDeviceConfiguration. Any other configuration type throws ClassCastException here.
            pwm = ((UVDeviceConfiguration) (module.get().getConfiguration())).getLedPulseWidthModulation();
        }
        // updatePowerSelection runs after setPwm so that the power selection is derived from the
        // new value.
        this.getUVAntifoulingParameters().setPwm(pwm);
        this.getUVAntifoulingParameters().updatePowerSelection();
    }
    
    /**
     * It attempts to read the time to the next schedule episode for the valve from the instrument and update the valve
     * parameters with the retrieved information.
     */
    public void updateValveTimeToEpisode() {
        long time = hardwareModel.readValveTimeToEpisode();
        uiModel.getValveParameters().setTimeToEpisode(time);
    }
    
    /**
     * It attempts to read the time to the next schedule episode for the UV Antifouling module from the instrument and
     * update the UV Antifouling parameters with the retrieved information.
     */
    public void updateUVAntifoulingTimeToEpisode() {
        long time = hardwareModel.readUVAntifoulingTimeToEpisode();
        uiModel.getUVAntifoulingParameters().setTimeToEpisode(time);
    }
    
    /**
     * It attempts to read the time during which the UV Antifouling has run so far for the current episode and
     * updates the UV Antifouling parameters with it.
     */
    public void updateUVAntifoulingOperatingTime() {
        long time = hardwareModel.readUVAntifoulingOperatingTime();
        uiModel.getUVAntifoulingParameters().setOperatingTime(time);
    }
    
    @Override
    public boolean supportsFastSampling() {
        // Any fastest period under 1000 ms, meaning sub-second sampling, counts as fast sampling.
        if (getFastestSupportedSamplingPeriod() < 1000) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean supportsFirmwareUpgradeOverSerial() {
        return false;
    }
    
    /**
     * It verifies if there is enough power to operate the valve.
     * 
     * @return If the power source is either external battery pack or power supply and it has power capacity higher than
     *         1 Joule, it returns true as the power requirement has been satisfied. Otherwise, it returns false.
     */
    public boolean hasRequiredPowerForValveOperation() {
        // This is true unless a valve is attached and the external battery pack capacity is 1 or
        // less. It is always true when there is no valve, whatever the pack reports.
        return !(hasValve() && !(this.getConnectedExternalBatteryPack().getCapacity() > 1));
    }
    
    /**
     * It verifies if there is enough power recommended to operate the UV Antifouling.
     * 
     * @return If the power source is either external battery pack or power supply and it has power capacity higher than
     *         1 Joule, or there is no UV Antifouling module scheduled, it returns true as the power requirement has been
     *         satisfied. Otherwise, it returns false.
     */
    public boolean hasRecommendedPowerForUVAntifouling() {
        // This is the same rule as the valve check, gated on a scheduled UV module. It is true
        // when UV antifouling is not available or not scheduled, or when the external pack
        // capacity exceeds 1.
        return !(isUVAntifoulingScheduled() && !(this.getConnectedExternalBatteryPack().getCapacity() > 1));
    }
    
    /**
     * Small generation 3 instruments do not track the power drawn.
     */
    public boolean hasPowerTracking() {
        return !getFirmwareType().isGeneration3Small();
    }
    
    @Override
    public boolean supportsPoweredEndCap() {
        return uiModel.isAppropriateFormFactorForPoweredEndCap();
    }
    
    /**
     * It switches the LED's of the UV Antifouling module on or off on demand.
     * 
     * @param on
     *            true / false to switch leds on/off.
     * @throws RBRInstrumentException
     *             if the instrument is unreachable or not responding anymore.
     * 
     * @return String which indicates if the LEDs have been correctly switched on or off.
     */
    public String switchUVAntifoulingLeds(boolean on) throws RBRInstrumentException {
        return hardwareModel.switchUVAntifoulingLeds(on);
    }
    
    @Override
    public boolean enableBleaching(boolean enable) throws InstrCommException {
        return hardwareModel.enableBleaching(enable);
    }
    
    @Override
    public boolean isBleachingEnabled() throws InstrCommException {
        // Returns false without querying the hardware while the logger is enabled, because
        // bleaching requires a stopped logger.
        if (isEnabled()) { // Bleaching only possible if logger is stopped
            return false;
        }
        return hardwareModel.isBleachingEnabled();
    }
    
    public boolean isUVAntifoulingScheduled() {
        // Scheduled counts only when the UV antifouling module is also available.
        if (uiModel.getUVAntifoulingParameters().isAvailable()
                && uiModel.getUVAntifoulingParameters().isScheduled()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isUVAntifoulingScheduledWithCurrentPowerOptions() {
        return getUVAntifoulingParameters().isScheduledWithCurrentUserPowerOptions();
    }

    @Override
    public double getUVAntiFoulingJoulesPerSample() {
        return uiModel.getUVAntiFoulingJoulesPerSample();
    }

    @Override
    public boolean isWifiPossible() {
        return false;
    }
    
    @Override
    public double calculateActiveJoulesRequiredPerSample() {
        return uiModel.calculateActiveJoulesRequired(); 
    }
    
    public int getSampleOnTime() {
        return uiModel.getSampleOnTime();
    }

    public double calculateJoulesForSleep() {
        return uiModel.calculateJoulesForSleep();
    }
    
    public double calculateMilliWattPowerForSleep() {
        return uiModel.calculateMilliWattPowerForSleep();
    }
    
    public double getInternalVoltage() {
        return uiModel.getInternalVoltage();
    }

    @Override
    public Waves.WaveBandwidth getWaveBandwidth() {
        double meanDepth = getBurstMeanDepth();
        double altitude = getInstrumentAltitude();
        long burstLength = getBurstingCount();
        double samplingRate = getSamplingRate(getLoggingSamplingPeriod());
        
        // The second depth argument is the mean depth minus the instrument altitude. For example,
        // a mean depth of 30 m with an altitude of 2 m passes 30 and 28. A zero sampling period
        // reaches this call as NaN.
        return Waves.calculateBandwidth(meanDepth, meanDepth - altitude, burstLength, samplingRate);
    }
    
    /**
     * Converts a sampling period in milliseconds to samples per second. A zero period yields NaN
     * instead of dividing by zero. Periods under one second are looked up as a SubSecondPeriod
     * instead of being divided. For example, 2000 ms gives 1000 / 2000 = 0.5 samples per second.
     */
    private double getSamplingRate(long samplingPeriod) {
        if (samplingPeriod == 0) {
            return Double.NaN;
        } else if (samplingPeriod < 1000L) {
            SubSecondPeriod rate = SubSecondPeriod.getRate(samplingPeriod);
            return rate.getSamplesPerSecond();
        }
        return 1000 / (double) samplingPeriod;
    }
    
    private IDBVersion getSchema3Version() {
        // Always reports a fixed schema version of 3.2.0.
        return DBVersion.V_3_2_0;
    }
    
    @Override
    public long getDatasetThumbprint() {
        return uiModel.getDeploymentThumbprint();
    }

    /**
     * Set the current valve object for this instrument.
     * 
     * @param valveParameters
     *            The Valve object to be set.
     */
    public void setValveParameters(ValveParameters valveParameters) {
        uiModel.setValveParameters(valveParameters);
    }
    
    public JsonNode getConfigurationAsNode(int moduleAddress, ConfigurationTableType tableType)
            throws RBRErrorException, RBRIllegalArgumentException {
        return this.hardwareModel.getConfigurationAsNode(moduleAddress, tableType);
    }
    
    public void writeConfigurationFromMap(int moduleAddress, 
            Map<String, Object> map, 
            ConfigurationTableType tableType) throws InstrCommException, RBRIllegalArgumentException {
        hardwareModel.writeConfigurationFromMap(moduleAddress, map, tableType); 
    }
    
    @Override
    public boolean setPartNumber(String partNumber) {
        return hardwareModel.setPartNumber(partNumber);
    }
    
    /** It returns if the last download failed. */
    public boolean didDownloadFail() {
        return hardwareModel.didDownloadFail(); 
    }
    
    @Override
    public boolean displayIntegratorPowerBudgetInformation() {
        // The integrator power budget is hidden only for a small logger that is neither Gen4 nor a
        // Coda sensor. Every other combination shows it.
        if (!isGen4() && isSmallLogger() && !getModelType().isCodaSensor()) {
            return false;
        }
        return true;
    }
    
    private boolean isGen4() {
        return getModelType().isGen4();
    }
    
    @Override
    public boolean displayExternalPowerInformation() {
        // External power information is shown only when external power exists on a logger that is
        // not small.
        if (hasExternalPower() && !isSmallLogger()) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean displayInternalPowerInformation() {
        return hasInternalPower();
    }
    
    /** Send a command to the terminal. */
    public String sendTerminalCommand(String command) {
        return hardwareModel.sendTerminalCommand(command); 
    }
    
    /**
     * Makes every channel visible and enables all but the statistics channels, then announces the visibility change.
     */
    public void configureChannelsForGainCalibration() {
        // Every channel becomes visible. Statistics channels are left disabled and all others are
        // enabled.
        for (L2RuskinChannel channel : getChannels()) {
            channel.setStatusVisible(true);
            channel.setStatusEnabled(!channel.isStatisticsChannel());
        }
        // A single visibility event is sent after the whole loop, not one per channel.
        eventManager.send(new ChannelVisibilityEvent(this, getSerialID()));
    }
    
    /**
     * Send a command to the terminal.
     *
     * @param command
     *            The terminal command to send
     * @param needsUnlock
     *            Whether the instrument needs to be unlocked for the command
     */
    public String sendTerminalCommand(String command, boolean needsUnlock) {
        return hardwareModel.sendTerminalCommand(command, needsUnlock); 
    }
    
    public void setCheckForDeployment(boolean checkForDeployment) {
        this.checkForDeployment = checkForDeployment;
    }
    
    public boolean supportsGen4Connection() {
        // Requires serial streaming and a supported rate of exactly 115200 in the connection rate
        // list.
        if (this.hasSerialStreaming() && this.getSupportedSerialConnectionRatesList().contains(115200)) {
            return true;
        }
        return false;
    }
    
    /**
     * It provides an estimate, in days, of how long the current deployment configuration fits in memory and in the
     * remaining battery.
     */
    @Override
    public DeploymentEstimate getDeploymentEstimate() {
        // Memory days are always computed. Battery days stay 0.0 when there is no remaining power
        // capacity, so the estimate then reports zero battery days.
        double memoryDays = TimeUtils.calculateScheduleNumberOfDays(this.maximizeScheduleLengthForMemory());
        double batteryDays = 0.0;
        if (this.hasRemainingPowerCapacity()) {
            batteryDays = TimeUtils.calculateScheduleNumberOfDays(this.maximizeScheduleLengthForBattery());
        }
        DeploymentEstimate estimate = new DeploymentEstimate(memoryDays, batteryDays);
        return estimate;
    }
    
    /**
     * Some loggers are password protected and to change their internal parameter, it's required to send an unlock code.
     * 
     * @return True if unlock was successful, false otherwise.
     */
    public boolean unlockFromTerminal() {
        return hardwareModel.unlockFromTerminal();
    }
}
