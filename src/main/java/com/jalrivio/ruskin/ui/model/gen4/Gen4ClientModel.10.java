package com.jalrivio.ruskin.ui.model.gen4;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.configuration.ChannelVisibilityEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.power.DeploymentEstimate;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.Gen4ServerModel;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import java.util.Map;
import java.util.Optional;

/**
 * Implementation to communicate the latest instrument data to the UI.
 */
public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {

	private final Gen4ServerModel serverModel;

	@Override
	public boolean wasDownloadCanceled() {
		return hardwareModel.wasDownloadCanceled();
	}

	@Override
	public boolean wasLoggingWhenInterrogated() {
		return wasLoggingWhenConnected;
	}

	@Override
	public void writeConfigurationToInstrument(BomConfiguration file) throws RBRInstrumentException, JsonProcessingException {
		getFactoryModel().writeConfigurationToInstrument(file);
		// The UI model is re-synced after the write so it reflects the hardware description the
		// instrument now holds.
		uiModel.syncWithHardwareDescription();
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
		// Gating is offered if the instrument has either thresholding or twist activation
		// hardware, regardless of whether either is currently enabled.
		return getThresholdingInformation().hasThresholding() || getTwistActivationInformation().hasTwistActivation();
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
		// Regimes take precedence: while they are enabled, twist activation reports disabled even
		// if its own setting is on.
		return getTwistActivationInformation().isEnabled() && !isRegimesEnabled();
	}

	@Override
	public boolean isThresholdingEnabled() {
		// As with twist activation, thresholding reports disabled whenever regimes are enabled.
		return getThresholdingInformation().isEnabled() && !isRegimesEnabled();
	}

	@Override
	public boolean isWifiAllowed() {
		return getDescription().isWifiAllowed();
	}

	@Override
	public boolean hasValve() {
		return uiModel.hasValve();
	}

	@Override
	public ValveParameters getValveParameters(){
		return uiModel.getValveParameters();
	}

	@Override
	public ModuleUVAntifouling getUVAntifoulingParameters() {
		return uiModel.getUVAntifoulingParameters();
	}

	@Override
	public String moveValvePosition(String position) throws RBRInstrumentException {
		return hardwareModel.moveValvePosition(position);
	}

	@Override
	public boolean hasPauseFeature() {
		return uiModel.hasPauseFeature();
	}

	@Override
	public void resumeSampling() throws RBRInstrumentException {
		hardwareModel.resumeSampling();
		// Listeners are notified only after the instrument call returns; if resuming throws, no
		// change is announced.
		notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE,true);
	}

	@Override
	public void pauseSampling() throws RBRInstrumentException {
		hardwareModel.pauseSampling();
		// As with resume, notification follows a successful pause only.
		notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE,true);
	}

	@Override
	public void updateValvePosition() {
		String status = hardwareModel.readValvePosition();
		// Stores the position string as read, without validation, into the valve parameters held
		// by the UI model.
		uiModel.getValveParameters().setCurrentPosition(status);
	}

	@Override
	public void updateUVAntifoulingStatus() {
		String status = hardwareModel.readUVAntifoulingStatus();
		uiModel.getUVAntifoulingParameters().setStatus(status);
	}

	@Override
	public void updateUVPwmFromFeModule() {
		// Default PWM value used when no supporting module reports itself as a UV module; only the
		// first UV module found is read.
		int pwm = 10;
		Optional<AbstractFEModule> module = getFactoryModel().getSupportingModuleList().stream().filter(m -> m.isUVModule()).findFirst();
		if (module.isPresent()) {
			// A module that reports isUVModule is expected to carry a UVDeviceConfiguration; any
			// other configuration type throws ClassCastException here.
			pwm = ((UVDeviceConfiguration) module.get().getConfiguration()).getLedPulseWidthModulation();
		}

		getUVAntifoulingParameters().setPwm(pwm);
		// Runs after the PWM is stored so the power selection is derived from the new value.
		getUVAntifoulingParameters().updatePowerSelection();
	}

	@Override
	public void updateValveTimeToEpisode() {
		long time = hardwareModel.readValveTimeToEpisode();
		uiModel.getValveParameters().setTimeToEpisode(time);
	}

	@Override
	public void updateUVAntifoulingTimeToEpisode() {
		long time = hardwareModel.readUVAntifoulingTimeToEpisode();
		uiModel.getUVAntifoulingParameters().setTimeToEpisode(time);
	}

	@Override
	public void updateUVAntifoulingOperatingTime() {
		long time = hardwareModel.readUVAntifoulingOperatingTime();
		uiModel.getUVAntifoulingParameters().setOperatingTime(time);
	}

	@Override
	public boolean supportsFastSampling() {
		// Any supported period below one second counts as fast sampling.
		if(getFastestSupportedSamplingPeriod() < 1000) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasRequiredPowerForValveOperation() {
		// Valve operation needs an external battery pack whose capacity is above 1.0; with no
		// valve this always returns true. A capacity of exactly 1.0 counts as insufficient.
		return !(hasValve() && !(getConnectedExternalBatteryPack().getCapacity() > 1.0));
	}

	@Override
	public boolean hasRecommendedPowerForUVAntifouling() {
		// Same rule as the valve check, applied only when UV antifouling is both available and
		// scheduled; otherwise power is always reported as recommended.
		return !(isUVAntifoulingScheduled() && !(getConnectedExternalBatteryPack().getCapacity() > 1.0));
	}

	@Override
	public boolean hasPowerTracking() {
		return !getFirmwareType().isGeneration3Small();
	}

	@Override
	public boolean supportsPoweredEndCap() {
		return uiModel.isAppropriateFormFactorForPoweredEndCap();
	}

	@Override
	public String switchUVAntifoulingLeds(boolean activate) throws RBRInstrumentException {
		return hardwareModel.switchUVAntifoulingLeds(activate);
	}

	@Override
	public boolean enableBleaching(boolean enable) throws InstrCommException {
		return hardwareModel.enableBleaching(enable);
	}

	@Override
	public boolean isBleachingEnabled() throws InstrCommException {
		// Bleaching is reported only when isEnabled() is false; the instrument is queried only in
		// that case, so no communication happens otherwise.
		return !isEnabled() && hardwareModel.isBleachingEnabled();
	}

	@Override
	public boolean isUVAntifoulingScheduled() {
		return uiModel.getUVAntifoulingParameters().isAvailable() && uiModel.getUVAntifoulingParameters().isScheduled();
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

	@Override
	public int getSampleOnTime() {
		return uiModel.getSampleOnTime();
	}

	@Override
	public double calculateJoulesForSleep() {
		return uiModel.calculateJoulesForSleep();
	}

	@Override
	public double calculateMilliWattPowerForSleep() {
		return uiModel.calculateMilliWattPowerForSleep();
	}

	@Override
	public double getInternalVoltage() {
		return uiModel.getInternalVoltage();
	}

	/**
	 * Converts a period in milliseconds to samples per second. A zero period has no rate and
	 * yields NaN rather than dividing by zero.
	 */
	private double getSamplingRate(long samplingPeriod) {
		if (samplingPeriod == 0) {
			return Double.NaN;
		}

		// Sub-second periods are looked up in SubSecondPeriod instead of being computed, so a
		// period with no entry there is not converted by arithmetic.
		if (samplingPeriod < 1000) {
			return SubSecondPeriod.getRate(samplingPeriod).getSamplesPerSecond();
		} else {
			// For example, a 2000 ms period gives 0.5 samples per second.
			return 1000.0 / samplingPeriod;
		}

	}
	private IDBVersion getSchema3Version() {
		return DBVersion.V_3_2_0;
	}

	@Override
	public long getDatasetThumbprint() {
		return uiModel.getDeploymentThumbprint();
	}

	@Override
	public void setValveParameters(ValveParameters valveParameters) {
		uiModel.setValveParameters(valveParameters);
	}

	@Override
	public JsonNode getConfigurationAsNode(int moduleAddress, ConfigurationTableType tableType) throws RBRErrorException,
			RBRIllegalArgumentException {
		return hardwareModel.getConfigurationAsNode(moduleAddress, tableType);
	}

	@Override
	public void writeConfigurationFromMap(int moduleAddress, Map<String, Object> map, ConfigurationTableType tableType) throws InstrCommException,
			RBRIllegalArgumentException {
		hardwareModel.writeConfigurationFromMap(moduleAddress, map, tableType);
	}

	@Override
	public boolean setPartNumber(String partNumber) {
		return hardwareModel.setPartNumber(partNumber);
	}

	@Override
	public boolean didDownloadFail() {
		return hardwareModel.didDownloadFail();
	}

	@Override
	public boolean displayIntegratorPowerBudgetInformation() {
		// Shown for Gen4 models, for any logger that is not small, and for Coda sensors even when
		// small.
		return isGen4() || !isSmallLogger() || getModelType().isCodaSensor();
	}

	private boolean isGen4() {
		return getModelType().isGen4();
	}

	@Override
	public boolean displayExternalPowerInformation() {
		// External power details are hidden on small loggers even when external power is present.
		return hasExternalPower() && !isSmallLogger();
	}

	@Override
	public boolean displayInternalPowerInformation() {
		return hasInternalPower();
	}

	@Override
	public String sendTerminalCommand(String command) {
		return hardwareModel.sendTerminalCommand(command);
	}

	@Override
	public void configureChannelsForGainCalibration() {
		// Every channel is made visible, but statistics channels stay disabled for gain
		// calibration.
		for (L2RuskinChannel channel : getChannels()) {
			channel.setStatusVisible(true);
			channel.setStatusEnabled(!channel.isStatisticsChannel());
		}
		// A single visibility event is sent after all channels are updated, so listeners see the
		// final state once.
		eventManager.send(new ChannelVisibilityEvent(this, getSerialID()));
	}

	@Override
	public String sendTerminalCommand(String command, boolean needsUnlock) {
		return hardwareModel.sendTerminalCommand(command, needsUnlock);
	}

	@Override
	public void setCheckForDeployment(boolean checkForDeployment) {
		this.checkForDeployment = checkForDeployment;
	}

	@Override
	public boolean supportsGen4Connection() {
		// A Gen4 connection requires serial streaming and a supported rate of 115200 in the rate
		// list.
		return hasSerialStreaming() && getSupportedSerialConnectionRatesList().contains(115200);
	}

	public void syncTimeToNow() throws InstrCommException {
		serverModel.syncTimeToNow();
	}

	@Override
	public DeploymentEstimate getDeploymentEstimate() {
		double numberOfDaysInSchedule = TimeUtils.calculateScheduleNumberOfDays(maximizeScheduleLengthForMemory());

		double memoryDays = numberOfDaysInSchedule;
		// Battery days are zero when no remaining power capacity is known, instead of a
		// schedule-based estimate.
		double batteryDays = hasRemainingPowerCapacity() ? TimeUtils.calculateScheduleNumberOfDays(maximizeScheduleLengthForBattery()) : 0.0;
		final DeploymentEstimate itemDeploymentEstimate = new DeploymentEstimate(memoryDays, batteryDays);
		return itemDeploymentEstimate;
	}

	@Override
	public boolean unlockFromTerminal() {
		return hardwareModel.unlockFromTerminal();
	}

}
