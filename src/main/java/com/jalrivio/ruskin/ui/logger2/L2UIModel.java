/*
 * Keeps two descriptions of one instrument: the hardware description given to the model and an
 * editable copy of it that initDescription fills with new channel, schedule, serial, WiFi, valve
 * and parameter objects built from the hardware ones. Nearly every getter and setter forwards to
 * the editable copy, so edits stay apart from the hardware description, while a few methods such
 * as setOutputFormat and setRemainingBatteryCapacity write both. isDirty compares the two
 * descriptions key by key to find unsaved edits, and revertSettings or setHwDescription throw the
 * edits away by rebuilding the copy. Energy and schedule estimates choose an autonomy engine or a
 * per-device power table from the description's generation and model. Battery methods move
 * used-capacity figures from the hardware description into the copy when the installed source
 * still matches.
 */
package com.jalrivio.ruskin.ui.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.AutonomyEngine3_5;
import com.jalrivio.ruskin.data.gen4.AutonomyEngineGen4;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.WiFiModule;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.AutonomyEngineGen3;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.channel.QuadrantePowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.TridentePowerValues;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.power.coda3.Coda3PowerValuesMap;
import com.jalrivio.ruskin.data.power.sl3.SL3WinBondPowerValues;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * 
 * Holds the hardware description and an editable copy of it for the selected instrument
 *
 */
public class L2UIModel {

	private static final Logger LOG = Logger.getLogger(L2UIModel.class);

	/**
	 * Description for the connected instrument as handed to the model; most methods only read it,
	 * but calculateRemainingBatteryCapacity, setOutputFormat and setRemainingBatteryCapacity
	 * change it, and initDirectionalSampling may reset its directional schedule to defaults.
	 */
	protected L2Description hwDescription;
	/**
	 * Editable working description built from hwDescription; revertSettings and
	 * syncWithHardwareDescription replace the whole object rather than editing it, so a reference
	 * taken earlier from getDescription keeps pointing at the old copy.
	 */
	protected L2Description description;
	protected Map<Integer, Double> powerValuesMap = new HashMap<Integer, Double>();

	/**
	 * The copy must exist before initDescription runs, because every step there writes into
	 * description while reading from hwDescription.
	 */
	public L2UIModel(L2Description hwDescription) {
		super();
		this.hwDescription = hwDescription;
		this.description = this.hwDescription.copy();
		initDescription();
	}

	public void allowAggregateSampling(boolean allow) {
		description.allowAggregateSampling(allow);
	}

	/**
	 * The hardware description accounts the usedSec first, and the copy then takes the resulting
	 * used internal capacity, so both agree on the internal figure afterwards; external capacity
	 * is left untouched.
	 */
	public void calculateRemainingBatteryCapacity(long usedSec) {
		hwDescription.updateBatteryUsedFromLastDeployment(usedSec);
		description.setUsedInternalCapacity(hwDescription.getUsedInternalCapacity());
	}

	/**
	 * Copies the hardware's used external capacity only when isUsedExternalSource holds; otherwise
	 * nothing changes and an error naming the copy's external chemistry is logged.
	 */
	public void connectExistingExternalSource() {
		if (isUsedExternalSource()) {
			this.description.setUsedExternalCapacity(hwDescription.getUsedExternalCapacity());
			LOG.info("USED external source!!  " + this.hwDescription.getExternalBattery().getChemistryName());
		}
		else {
			LOG.error("Can't set used for this source!!  " + this.description.getExternalBattery().getChemistryName());
		}
	}

	/**
	 * Any exception from the description is logged by message and swallowed, so the caller gets no
	 * sign that the pack was refused.
	 */
	public void connectFreshExternalSource(Battery externalSource) {
		try {
			this.description.connectFreshExternalSource(externalSource);
			LOG.info("FRESH external source!!  " + this.description.getExternalBattery().getChemistryName());
		}
		catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	public void dispose() {

	}

	/**
	 * Twist activation being enabled is enough for a true result, even when the
	 * enable-upon-configuration flag itself is false.
	 */
	public boolean enableUponConfiguration() {
		if (this.getTwistActivationInformation().isEnabled() || this.description.getEnableUponConfiguration()) {
			return true;
		}
		return false;
	}

	public void enableUponConfiguration(boolean enable) {
		this.description.setEnableUponConfiguration(enable);
	}

	public void enableWifi(boolean enable) {
		this.description.enableWifi(enable);
	}

	public List<SamplingMode> getAvailableSamplingModes() {
		return description.getAvailableSamplingModes();
	}

	public Carriage getBatteryCarriage() {
		return description.getBatteryCarriage();
	}

	public String getBatteryFormFactor() {
		return this.description.getInternalBatteryFormFactor();
	}

	public Battery getBatteryForShipment() {
		return this.description.getBatteryForShipment();
	}

	public long getBurstingCount() {
		return description.getBurstingCount();
	}

	public long getBurstingInterval() {
		return description.getBurstingInterval();
	}

	public double getBurstMeanDepth() {
		return description.getBurstMeanDepth();
	}

	public int getCalculatedChannelReadTime(int channel) {
		return this.description.calculateThresholdingChannelReadTime(channel);
	}

	/**
	 * Builds an array parallel to getMeasuredChannels, index i holding the calibration of measured
	 * channel i; no measured channels give an empty array.
	 */
	public IL2Calibration[] getMeasuredCalibrationCoefficients() {
		L2RuskinChannel[] channels = this.description.getMeasuredChannels();
		IL2Calibration[] coeffs = new IL2Calibration[channels.length];
		for (int i = 0; i < coeffs.length; i++) {
			coeffs[i] = channels[i].getCalibration();
		}
		return coeffs;
	}

	/**
	 * @return the calibration of every channel in the description
	 */
	public IL2Calibration[] getCalibrationCoefficients() {
		L2RuskinChannel[] channels = this.description.getChannels();
		IL2Calibration[] coeffs = new IL2Calibration[channels.length];
		for (int i = 0; i < coeffs.length; i++) {
			coeffs[i] = channels[i].getCalibration();
		}
		return coeffs;
	}

	public L2RuskinChannel[] getChannels() {
		return this.description.getChannels();
	}

	public AbstractFEModule[] getConfiguredModules() {
		return this.description.getConfiguredModules();
	}

	public String getConnectedExternalSource() {
		return description.getExternalBattery().getChemistryName();
	}

	public Battery getConnectedExternalBatteryPack() {
		return description.getExternalBattery();
	}

	/**
	 * Tide mode without wave support is limited to 1 Hz, plus 2 Hz when fast continuous sampling
	 * exists; every other case, including an instrument with both tides and waves, gets the full
	 * list from getSupportedRates.
	 */
	public SubSecondPeriod[] getContinuousSamplingRates() {
		if (hasTides() && !hasWaves()) {
			if (hasFastContinuous()) {
				return new SubSecondPeriod[] { SubSecondPeriod.ONE_HZ, SubSecondPeriod.TWO_HZ };
			}
			else {
				return new SubSecondPeriod[] { SubSecondPeriod.ONE_HZ };
			}
		}
		else {
			return getSupportedRates();// Return all
		}
	}

	public String getCPUVersion() {
		return this.description.getCPUVersion();
	}

	public L2DataFormat getDataFormat() {
		return description.getDataFormat();
	}

	public double getDeratedExternalBatteryCapacity() {
		return this.description.getDeratedExternalBatteryCapacity();
	}

	public double getDeratedInternalBatteryCapacity() {
		return this.description.getDeratedInternalBatteryCapacity();
	}

	public L2RuskinChannel[] getDerivedChannels() {
		return this.description.getDerivedChannels();
	}

	public L2Description getDescription() {
		return description;
	}

	public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
		return description.getDirectionalSamplingSchedule();
	}

	/**
	 * Always uses the Gen3 engine on the copy's power info, with no check of the description's
	 * generation.
	 */
	public double getEstimatedBatteryUsagePercent() {
		return AutonomyEngineGen3.getEstimatedBatteryUsagePercent(this.description.getPowerInfo());
	}

	public double getEstimatedMemoryUsage() {
		return description.getEstimatedMemoryUsage();
	}

	public long getEstimatedSamples() {
		return description.getEstimatedSamples();
	}

	public String getExternalBatteryChemistry() {
		return this.description.getExternalBattery().getChemistryName();
	}

	public double getExternalPower() {
		return this.description.getExternalPower();
	}

	public int getFEBaud() {
		return this.description.getFEBaud();
	}

	public boolean getFirmwareLock() {
		return this.description.getFirmwareLock();
	}

	public String getFirmwareString() {
		return this.description.getFirmwareString();
	}

	public FirmwareType getFirmwareType() {
		return description.getFirmwareType();
	}

	public FirmwareVersion getFirmwareVersion() {
		return description.getFirmwareVersion();
	}

	public L2Flavour getFlavour() {
		return this.description.getFlavour();
	}

	public String getInstalledBatteryChemistry() {
		return this.description.getInternalBattery().getChemistryName();
	}

	public String getInstrumentName() {
		return description.getInstrumentName();
	}

	public double getInstrumentAltitude() {
		return this.description.getInstrumentAltitude();
	}

	public double getInternalPower() {
		return this.description.getInternalPower();
	}

	public int getLatency() {
		return this.description.getLatency();
	}

	/**
	 * Latency is added only when no channel ranges automatically. For example, a read time of 300
	 * and a latency of 50 give 350 without an auto-ranging channel and 300 with one.
	 */
	public long getSingleSampleAcquisitionTime() {
		if (hasAutoRangingChannel()) {
			return description.calculateReadTime();
		}
		else {
			return description.calculateReadTime() + getLatency();
		}
	}

	/**
	 * True as soon as one channel of the copy reports automatic ranging; an empty channel list
	 * gives false.
	 */
	public boolean hasAutoRangingChannel() {
		return getChannelList().stream().anyMatch(rc -> rc.isRangingAutomatic());
	}

	public Link getLink() {
		return Link.getLink(this.description.getLink());
	}

	public long getLoggingEndTime() {
		return description.getLoggingEndTime();
	}

	public long getLoggingSamplingPeriod() {
		return description.getLoggingSamplingPeriod();
	}

	public long getLoggingStartTime() {
		return description.getLoggingStartTime();
	}

	/**
	 * @return the channels that have at least one sensor assigned to them.
	 */
	public L2RuskinChannel[] getMeasuredChannels() {
		return this.description.getMeasuredChannels();
	}

	public long getMeasurementCount() {
		return this.description.getMeasurementCount();
	}

	public long getMeasurementPeriod() {
		return this.description.getMeasurementPeriod();
	}

	public long getMemoryCapacity() {
		return this.description.getMemoryCapacity();
	}

	public int getMemoryHeaderLength() {
		return this.description.getMemoryHeaderLength();
	}

	public int getMinimumSamplingPeriod() {
		return this.description.getMinimumSamplingPeriod();
	}

	public String getModel() {
		return this.description.getModelName();
	}

	public Model getModelType() {
		return this.description.getModel();
	}

	public L2DataFormat getNewDataFormat() {
		return description.getNewDataFormat();
	}

	public double getNominalMemoryCapacityInGigaBytes() {
		return this.description.getNominalMemoryCapacityInGigaBytes();
	}

	public L2OutputFormat getOutputFormat() {
		return this.description.getOutputFormat();
	}

	public L2Parameters getParameters() {
		return this.description.getParameters();
	}

	public String getPCBVersion() {
		return this.description.getPCBVersion();
	}

	public PowerProfileMap getPowerProfile() {
		return this.description.getPowerProfile();
	}

	public PowerScheme getPowerScheme() {
		return this.description.getPowerScheme();
	}

	public L2Power.Source getPowerSource() {
		return description.getPowerSource();
	}

	public String getProductCode() {
		return description.getPartNumber();
	}

	public int getReadingTime() {
		return this.description.getReadingTime();
	}

	public RegimesSamplingSchedule getRegimesInformation() {
		return description.getRegimesSamplingSchedule();
	}

	public double getRegulatorPower() {
		return this.description.getRegulatorPower();
	}

	public SamplingMode getSamplingMode() {
		return description.getSamplingMode();
	}

	public StreamSerialAuxilarySettings getSerialAuxSettings() {
		return this.description.getStreamSerialAux1Settings();
	}

	public int getSerialConnectionSpeed() {
		return this.description.getSerialConnectionSpeed();
	}

	public String getSerialID() {
		return description.getSerialID();
	}

	public L2SerialMode getSerialMode() {
		return this.description.getSerialMode();
	}

	public long getSimulationSamplingPeriod() {
		return description.getSimulationSamplingPeriod();
	}

	public boolean getStartNow() {
		return description.getStartNow();
	}

	public Battery[] getSupportedInternalSourceOptions() {
		return this.description.getSupportedInternalSourceOptions();
	}

	public Battery[] getSupportedExternalSourceOptions() {
		return this.description.getSupportedExternalSourceOptions();
	}

	public L2DataFormat[] getSupportedDataFormats() {
		return this.description.getSupportedDataFormats();
	}

	public L2OutputFormat[] getSupportedOutputFormats() {
		return this.description.getSupportedOutputFormats();
	}

	/**
	 * When the firmware does not lock the rate and the hardware lists at least one rate, 1 Hz is
	 * merged in; the TreeSet drops a second 1 Hz and returns the rates in SubSecondPeriod's
	 * natural ordering. A locked rate or an empty hardware list returns the hardware array
	 * unchanged, with no 1 Hz added.
	 */
	public SubSecondPeriod[] getSupportedRates() {
		SubSecondPeriod[] hardwareSupported = this.description.getSupportedSamplingRates();
		if (!isSamplingRateLocked() && hardwareSupported.length > 0) {
			// add 1Hz
			Set<SubSecondPeriod> collection = new TreeSet<SubSecondPeriod>();
			collection.add(SubSecondPeriod.ONE_HZ);
			collection.addAll(Arrays.asList(hardwareSupported));
			return collection.toArray(n -> new SubSecondPeriod[n]);
		}
		else {
			return hardwareSupported;
		}

	}

	public int[] getSupportedSerialConnectionRates() {
		return this.description.getSupportedSerialConnectionSpeeds();
	}

	public int getSVNVersion() {
		return this.description.getSVNVersion();
	}

	public L2ThresholdingInformation getThresholdingInformation() {
		return this.description.getThresholdingInformation();
	}

	public L2TwistActivationInformation getTwistActivationInformation() {
		return description.getTwistActivationInformation();
	}

	public double getUsedInternalBatteryCapacity() {
		return description.getUsedInternalCapacity();
	}

	public double getUsedExternalCapacity() {
		return description.getUsedExternalCapacity();
	}

	public int getUserPeriodLimit() {
		return this.description.getUserPeriodLimit();
	}

	public boolean hasAggregateSampling() {
		return this.description.hasAggregate();
	}

	public boolean hasAveraging() {
		return this.description.hasAveraging();
	}

	public boolean hasRemainingPowerCapacity() {
		return this.description.hasRemainingPowerCapacity();
	}

	public boolean hasBursting() {
		return this.description.hasBursting();
	}

	public boolean hasConfirmation() {
		return this.description.hasConfirmation();
	}

	public boolean hasExternalPower() {
		return this.description.hasExternalPower();
	}

	public boolean hasFastAveraging() {
		return this.description.hasFastAverage();
	}

	public boolean hasFastBursting() {
		return this.description.hasFastBurst();
	}

	public boolean hasFastContinuous() {
		return this.description.hasFastContinuous();
	}

	/**
	 * Reads the same fast-continuous flag as hasFastContinuous.
	 */
	public boolean hasFastSampling() {
		return this.description.hasFastContinuous();
	}

	public boolean hasFastTides() {
		return this.description.hasFastTide();
	}

	public boolean hasFastWaves() {
		return this.description.hasFastWave();
	}

	public boolean hasInternalPower() {
		return this.description.hasInternalPower();
	}

	public boolean hasOutputFormat() {
		return this.description.hasOutputFormat();
	}

	public boolean hasPrompt() {
		return this.description.hasPrompt();
	}

	public boolean hasRegulatorPower() {
		return this.description.hasRegulatorPower();
	}

	public boolean hasRemainingBatteryCapacityCapability() {
		return this.description.hasRemainingBatteryCapacityCapability();
	}

	public boolean hasSerial() {
		return this.description.hasSerial();
	}

	public boolean hasSerialMode() {
		return this.description.hasSerialMode();
	}

	public boolean hasSerialStreaming() {
		return this.description.hasRS232Streaming();
	}

	public boolean hasSimulationMode() {
		return this.description.hasSimulationMode();
	}

	public boolean hasSSMConnection() {
		return this.description.hasSSMConnection();
	}

	public boolean hasTides() {
		return this.description.hasTides();
	}

	public boolean hasUSBStreaming() {
		return this.description.hasUSBStreaming();
	}

	public boolean hasWaves() {
		return this.description.hasWaves();
	}

	public boolean hasWifi() {
		return this.description.hasWifi();
	}

	public boolean hasWifiModule() {
		return this.description.isCapableWifi();
	}

	public int getWifiCommandTimeout() {
		return this.description.getWifiCommandTimeout();
	}

	public int getWifiActivityTimeout() {
		return this.description.getWifiActivityTimeout();
	}

	/**
	 * Run by the constructor, revertSettings and syncWithHardwareDescription on a freshly copied
	 * description. Channels, auxiliary serial settings, twist activation, the directional
	 * schedule, the WiFi module and valve controls get new objects built from the hardware ones,
	 * so later edits to the copy don't reach hwDescription through shared objects.
	 */
	private void initDescription() {
		// Channels are copied first because requiresConstantSensorPower, further down, inspects
		// the copy's channels.
		this.description.setChannels(setupAllChannels());
		this.description.setSerialAux1(new StreamSerialAuxilarySettings(
				this.hwDescription.getStreamSerialAux1Settings()));
		// Thresholding and the regimes schedule are taken from the hardware only for Gen3 and
		// older descriptions; newer ones keep whatever the copy already carried.
		if (!this.description.isNewerThanGen3()) {
			this.description.setThresholdingInformation(new L2ThresholdingInformation(
					this.hwDescription.getThresholdingInformation()));
		}
		this.description.setTwistActivationInformation(new L2TwistActivationInformation(
				this.hwDescription.getTwistActivationInformation()));
		// Runs after the channels are set and reads getUserPeriodLimit from the copy to check the
		// hardware schedule.
		initDirectionalSampling();
		if (!this.description.isNewerThanGen3()) {
			this.description.setRegimesSamplingSchedule(this.hwDescription.getRegimesSamplingSchedule().copy());
		}

		this.description.setIsClockSync(this.hwDescription.isClockSync());
		this.description.setPowerInternal(this.hwDescription.getPowerInternal());
		this.description.setPowerExternal(this.hwDescription.getPowerExternal());
		this.description.setInternalBatteryCarriage(this.hwDescription.getInternalPowerModule().getCarriage());
		this.description.setExternalBatteryCarriage(this.hwDescription.getExternalPowerModule().getCarriage());
		// The battery steps share one try so that a failure to insert or connect a source is
		// logged with its stack trace instead of stopping the rest of the set-up.
		try {
			// fall back to the first supported internal source when the installed one is not supported
			Battery internal = this.hwDescription.getInternalBattery();
			// Membership uses Battery.equals; when the installed battery is not offered, the first
			// supported option is inserted instead, and an empty option list makes index 0 throw
			// into the catch below.
			if (!Arrays.asList(this.description.getSupportedInternalSourceOptions()).contains(internal)) {
				internal = this.description.getSupportedInternalSourceOptions()[0];
			}
			this.description.insertInternalBattery(internal);
			this.description.setUsedInternalCapacity(this.hwDescription.getUsedInternalCapacity());
			this.description.connectExternalPowerSource(this.hwDescription.getExternalBattery());
			this.description.setUsedExternalCapacity(this.hwDescription.getUsedExternalCapacity());
		}
		catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		// The used capacities are set again here so the copy gets them even when an earlier step
		// of the try block threw before its own assignment.
		this.description.setUsedInternalCapacity(this.hwDescription.getUsedInternalCapacity());

		this.description.setUsedExternalCapacity(this.hwDescription.getUsedExternalCapacity());

		this.description.setWifiModule(new WiFiModule(this.hwDescription.getWifiModule()));

		if (this.requiresConstantSensorPower()) {
			// a channel needs constant power, so keep sensor power always on
			this.description.getParameters().setIsSensorPowerAlwaysOn(true);
		}

		this.description.setValveControls(new ValveParameters(this.hwDescription.getValveControls()));

		// Runs after the serial speed, serial mode, output format and prompt are in the copy,
		// because the SSM flag is derived from those values through this model's getters.
		this.initializeConfigureForSSMConnection();
		this.description.setEnableUponConfiguration(this.hwDescription.getEnableUponConfiguration());
		this.description.setParameters(new L2Parameters(this.hwDescription.getParameters()));
	}

	/**
	 * Set the value of Has SSM Connection based on certain configuration items
	 */
	protected void initializeConfigureForSSMConnection() {
		// All four must hold: 19200 baud, RS232, CALTEXT02 output and the prompt off. The same
		// settings at 9600 baud, or with the prompt on, clear the flag.
		this.setHasSSMConnection(this.getSerialConnectionSpeed() == 19200
									&& this.getSerialMode().equals(L2SerialMode.RS232)
									&& this.getOutputFormat().equals(L2OutputFormat.CALTEXT02)
									&& !this.isPromptEnabled());
	}

	/**
	 * Rejects the hardware schedule when either period is below the user period limit or the slow
	 * period is not longer than the fast one; with a limit of 1000, slow 5000 and fast 5000 fail
	 * the last test and take defaults. setDefaults acts on the object the hardware getter
	 * returned, and the copy then gets a new schedule built from it.
	 */
	private void initDirectionalSampling() {
		DirectionalSamplingSchedule info = this.hwDescription.getDirectionalSamplingSchedule();
		if (info.getSlowPeriod() < this.description.getUserPeriodLimit()
			|| info.getFastPeriod() < this.description.getUserPeriodLimit() || info.getSlowPeriod() <= info.getFastPeriod()) {
			info.setDefaults();
		}
		this.description.setDirectionalSamplingSchedule(new DirectionalSamplingSchedule(info));
	}

	/**
	 * install a fresh battery
	 * 
	 * @param battery
	 */
	public void insertNewBattery(Battery battery) {
		// The battery is installed before being marked fresh; a failure in either step is logged
		// by message only and not rethrown.
		try {
			this.description.insertInternalBattery(battery);
			this.description.insertFreshInternalBattery();
		}
		catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	public boolean isAggregationAllowed() {
		return description.isAggregateSamplingAllowed();
	}

	/**
	 * Reads aggregation from the current sampling mode, while isAggregationAllowed reads the
	 * description's separate aggregate-allowed flag.
	 */
	public boolean isAggregationEnabled() {
		return description.getSamplingMode().isAggregate();
	}

	public boolean isAveragingEnabled() {
		return description.getSamplingMode().equals(SamplingMode.AVERAGE);
	}

	public boolean isBurstingEnabled() {
		return description.getSamplingMode().equals(SamplingMode.BURST);
	}

	/**
	 * @return true if ANY assigned sensor is calibrated. if no sensors are assigned it returns false
	 */
	public boolean isCalibrated() {
		return this.description.isCalibrated();
	}

	public boolean isConnectedViaNetwork() {
		return this.description.isConnectedViaNetwork();
	}

	public boolean isConnectedViaRS232() {
		return Link.isSerial(this.description.getLink());
	}

	public boolean isConnectedViaUSB() {
		return Link.isUSB(this.description.getLink());
	}

	public boolean isContinuousSamplingEnabled() {
		return description.getSamplingMode().equals(SamplingMode.CONTINUOUS);
	}

	public boolean isDevelopmentKit() {
		return this.description.isDevelopmentKit();
	}

	public boolean isDeveloperVersion() {
		return this.description.isDeveloperVersion();
	}

	public boolean isDirectionalSamplingEnabled() {
		return getSamplingMode().equals(SamplingMode.DDSAMPLING);
	}

	/**
	 * Returns true at the first key whose value differs between the copy and the hardware map,
	 * ignoring MINSAMPLINGPERIOD and CHANNELMODULES. Two nulls count as equal, one null counts as
	 * a change, arrays go through Arrays.equals and everything else through equals. Keys present
	 * only in the hardware map are never visited, and because setOutputFormat writes both
	 * descriptions, an output format change never shows up here.
	 */
	public boolean isDirty() {
		for (L2DKey key : this.description.toMap().keySet()) {
			if (key.equals(L2DKey.MINSAMPLINGPERIOD) || key.equals(L2DKey.CHANNELMODULES)) {
				continue;
			}
			if (	this.description.toMap().get(key) == null
				&& this.hwDescription.toMap().get(key) == null) {
				// same as NULL so continue
			}
			else if (	(	this.description.toMap().get(key) == null
							&& this.hwDescription.toMap().get(key) != null)
				|| this.description.toMap().get(key) != null
				&& this.hwDescription.toMap().get(key) == null) {
				// one is not null but the other is
				return true;
			}
			else if (this.description.toMap().get(key) instanceof Object[]) {
				// Arrays.equals compares elements with equals, so arrays nested inside the value
				// are compared by reference.
				if (!Arrays.equals(	(Object[]) this.description.toMap().get(key),
									(Object[]) this.hwDescription.toMap().get(key))) {
					return true;
				} // else same
			}
			else if (!this.description.toMap().get(key).equals(this.hwDescription.toMap().get(key))) {
				return true;
			}
		}
		return false;

	}

	/**
	 * A development kit may always update firmware, whatever the description's own permission
	 * says.
	 */
	public boolean isFirmwareUpdateAllowed() {
		if (this.description.isFirmwareUpdateAllowed() || this.description.isDevelopmentKit()) {
			return true;
		}
		return false;
	}

	/**
	 * Gated means thresholding or twist activation is on while the regimes schedule is off;
	 * selecting REGIMES through setSamplingMode therefore ends gating even with a gate still
	 * enabled.
	 */
	public boolean isGated() {
		if (	(	this.description.getThresholdingInformation().isEnabled() || this.description
																					.getTwistActivationInformation()
																					.isEnabled())
			&& !this.getRegimesInformation().isEnabled()) {
			return true;
		}
		return false;
	}

	public boolean isMagicPowerScheme() {
		return this.getPowerScheme().isMagic();
	}

	public boolean isPowerAlwaysOn() {
		return description.isInstrumentPowerAlwaysOn();
	}

	public boolean isPromptEnabled() {
		return this.description.isPromptEnabled();
	}

	public boolean isRuskinUpdateRequired() {
		return description.isRuskinUpdateRequired();
	}

	/**
	 * The lock comes from the firmware type, and getSupportedRates uses it to decide whether 1 Hz
	 * is offered.
	 */
	public boolean isSamplingRateLocked() {
		return getFirmwareType().isSamplingRateLocked();

	}

	public boolean isSensorPowerAlwaysOn() {
		return this.getParameters().isSensorPowerAlwaysOn();
	}

	public boolean isSerialStreamingEnabled() {
		return this.description.isRS232StreamingEnabled();
	}

	public boolean isSimulated() {
		return this.description.isSimulated();
	}

	public boolean isSimulationModeEnabled() {
		return this.description.isSimulationModeEnabled();
	}

	public boolean isStreamingEnabled() {
		return description.isStreamingEnabled();
	}

	public boolean isTidesEnabled() {
		return description.getSamplingMode().equals(SamplingMode.TIDE);
	}

	public boolean isUSBStreamingEnabled() {
		return this.description.isUSBStreamingEnabled();
	}

	/**
	 * Used means the copy has a real external battery equal to the hardware one and the hardware
	 * reports a nonzero used capacity; a used figure of exactly 0 makes the same pack count as
	 * fresh.
	 */
	public boolean isUsedExternalSource() {
		if (!Battery.NONE_EXTERNAL.equals(this.description.getExternalBattery())
			&& this.description.getExternalBattery().equals(this.hwDescription.getExternalBattery())
			&& this.hwDescription.getUsedExternalCapacity() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as isUsedExternalSource for the internal battery, without a NONE check.
	 */
	public boolean isUsedInternalSource() {
		if (this.description.getInternalBattery().equals(this.hwDescription.getInternalBattery())
			&& this.hwDescription.getUsedInternalCapacity() != 0) {
			return true;
		}
		return false;
	}

	public boolean isUsedInternalSource(Battery source) {
		return isUsedInternalSource();
	}

	public boolean isUsePoweredEndCap() {
		return this.description.isUsePoweredEndCap();
	}

	public boolean isUseRateSelection() {
		return this.description.isUseRateSelection();
	}

	public boolean isWavesEnabled() {
		return description.getSamplingMode().equals(SamplingMode.WAVE);
	}

	public boolean isWifiEnabled() {
		return this.description.isWifiEnabled();
	}

	/**
	 * Newer than Gen 3.5 is tested before newer than Gen3, so the Gen4 engine is chosen when both
	 * hold; both newer branches cast the description to Gen4Description, and everything older goes
	 * to the Gen3 engine with the copy's power info.
	 */
	public long maximizeScheduleLengthForBattery() {
		if (this.description.isNewerThanGen3_5()) {
			return AutonomyEngineGen4.maximizeScheduleForBatteryUsageInMilliseconds((Gen4Description) this.description);
		}
		else if (this.description.isNewerThanGen3()) {
			return AutonomyEngine3_5.maximizeScheduleForBatteryUsageInMilliseconds((Gen4Description) this.description);
		}
		else {
			return AutonomyEngineGen3.maximizeScheduleForBatteryUsage(this.description.getPowerInfo());
		}
	}

	public long maximizeScheduleLengthForMemory() {
		return this.description.maximizeScheduleLengthForMemory();
	}

	public long minimizeBurstIntervalForBatteryUsage() {
		return description.minimizeBurstIntervalForBatteryUsage();
	}

	public long minimizeBurstIntervalForMemoryUsage() {
		return description.minimizeBurstIntervalForMemoryUsage();
	}

	/**
	 * Copies the power source and the internal, external and regulator presence flags and values
	 * from the hardware, leaving the copy's battery choices and used capacities as they are.
	 */
	public void refreshPowerInformation() {
		description.setPowerSource(hwDescription.getPowerSource());
		description.setHasInternalPower(hwDescription.hasInternalPower());
		description.setInternalPower(hwDescription.getInternalPower());
		description.setHasExternalPower(hwDescription.hasExternalPower());
		description.setExternalPower(hwDescription.getExternalPower());
		description.setHasRegulatorPower(hwDescription.hasRegulatorPower());
		description.setRegulatorPower(hwDescription.getRegulatorPower());
	}

	/**
	 * Checks the copy's channels, so it is only meaningful after initDescription has set them.
	 */
	public boolean requiresConstantSensorPower() {
		return Arrays.asList(this.getChannels()).stream().anyMatch(c -> c.requiresConstantPower());
	}

	/**
	 * With maximumSelected the caller's figure is used, otherwise the hardware's remaining
	 * capacity is restored; only the copy changes here, unlike setRemainingBatteryCapacity.
	 */
	public void resetBatteryCapacity(	boolean maximumSelected,
										long maximumBatteryCapacity) {
		if (maximumSelected) {
			this.description.setRemainingBatteryCapacity(maximumBatteryCapacity);
		}
		else {
			this.description.setRemainingBatteryCapacity(this.hwDescription.getRemainingBatteryCapacity());
		}
	}

	public void resetMemoryCapacity() {
		description.setMemoryCapacity(hwDescription.getMemoryCapacity());
	}

	/**
	 * Discards every edit by building a new copy from the hardware and re-running initDescription.
	 */
	public void revertSettings() {
		this.description = this.hwDescription.copy();
		initDescription();
	}

	public void refresh() {
		this.description.refresh(this.hwDescription);

	}

	public void setBurstingCount(long count) {
		description.setBurstingCount(count);
	}

	public void setBurstingInterval(long interval) {
		description.setBurstingInterval(interval);
	}

	public void setBurstMeanDepth(double meanDepth) {
		description.setBurstMeanDepth(meanDepth);
	}

	public void setConfirmationEnabled(boolean confirmationEnabled) {
		description.setConfirmationEnabled(confirmationEnabled);
	}

	public void setDataFormat(L2DataFormat dataFormat) {
		description.setDataFormat(dataFormat);
	}

	public void setDirectionalSamplingInformation(DirectionalSamplingSchedule directionalSamplingSchedule) {
		description.setDirectionalSamplingSchedule(directionalSamplingSchedule);
	}

	/**
	 * The new hardware description takes effect through revertSettings, so pending edits are lost.
	 */
	public void setHwDescription(L2Description hwDescription) {
		this.hwDescription = hwDescription;
		this.revertSettings();
	}

	public void setInstrumentAltitude(double altitude) {
		this.description.setInstrumentAltitude(altitude);
	}

	public void setInternalPower(double internalPower) {
		this.description.setInternalPower(internalPower);
	}

	public void setIsSerialStreamingEnabled(boolean serialStreamingOnWakeup) {
		this.description.setIsRS232StreamingEnabled(serialStreamingOnWakeup);
	}

	public void setIsSimulationModeEnabled(boolean isEnabled) {
		this.description.setIsSimulationModeEnabled(isEnabled);
	}

	public void setIsUSBStreamingEnabled(boolean usbStreamingOnWakeup) {
		this.description.setIsUSBStreamingEnabled(usbStreamingOnWakeup);
	}

	public void setDeploymentEndTime(long deployEndSec) {
		this.description.setDeploymentEndTime(deployEndSec);
	}

	public void setLoggingSamplingPeriod(long period) {
		this.description.setLoggingSamplingPeriod(period);
	}

	public void setDeploymentStartTime(long deployStartSec) {
		this.description.setDeploymentStartTime(deployStartSec);
	}

	public void setMeasurementCount(long count) {
		this.description.setMeasurementCount(count);
	}

	public void setMeasurementPeriod(long period) {
		this.description.setMeasurementPeriod(period);
	}

	public void setMemoryCapacity(int maximumMemoryCapacity) {
		this.description.setMemoryCapacity(maximumMemoryCapacity);
	}

	/**
	 * Channel status details are recomputed after the format change so they reflect the new
	 * format.
	 */
	public void setNewDataFormat(L2DataFormat newDataFormat) {
		description.setNewDataFormat(newDataFormat);
		this.description.updateChannelStatusDetails();
	}

	/**
	 * Both descriptions receive the format, so isDirty does not report it and revertSettings keeps
	 * it.
	 */
	public void setOutputFormat(L2OutputFormat format) {
		this.hwDescription.setOutputFormat(format);
		this.description.setOutputFormat(format);
	}

	public void setParameters(L2Parameters parameters) {
		this.description.setParameters(parameters);
	}

	public void setPowerScheme(PowerScheme powerScheme) {
		this.description.setPowerScheme(powerScheme);
	}

	public void setPromptEnabled(boolean prompt) {
		this.description.setPromptEnabled(prompt);
	}

	public void setHasAggregateSampling(boolean hasAggregateSampling) {
		this.description.setHasAggregate(hasAggregateSampling);
	}

	public void setHasSSMConnection(boolean enable) {
		this.description.setHasSSMConnection(enable);
	}

	/**
	 * Written to both descriptions, so a later resetBatteryCapacity(false, ...) restores this same
	 * value rather than an earlier one.
	 */
	public void setRemainingBatteryCapacity(long remainingBatteryCapacity) {
		this.hwDescription.setRemainingBatteryCapacity(remainingBatteryCapacity);
		this.description.setRemainingBatteryCapacity(remainingBatteryCapacity);
	}

	/**
	 * Keeps the regimes schedule's enabled flag in step with the mode: true for REGIMES and false
	 * for every other mode, which also affects isGated.
	 */
	public void setSamplingMode(SamplingMode samplingMode) {
		this.description.setSamplingMode(samplingMode);
		this.getRegimesInformation().setIsEnabled(samplingMode.equals(SamplingMode.REGIMES));
	}

	public void setSerialConnectionSpeed(int speed) {
		this.description.setSerialConnectionSpeed(speed);
	}

	public void setSerialMode(L2SerialMode serialMode) {
		this.description.setSerialMode(serialMode);
	}

	public void setSimulationSamplingPeriod(long simulationSamplingPeriod) {
		this.description.setSimulationSamplingPeriod(simulationSamplingPeriod);

	}

	public void setStartNow(boolean b) {
		description.setStartNow(b);
	}

	public void setStreamSerailAuxSettings(StreamSerialAuxilarySettings aux) {
		description.setSerialAux1(aux);
	}

	public void setSystemLatency(int latencyMS) {
		this.description.setLatency(latencyMS);
	}

	public void setThresholdingInformation(L2ThresholdingInformation thresholding) {
		this.description.setThresholdingInformation(thresholding);
		this.description.updateChannelStatusDetails();

	}

	/**
	 * Returns a new array of per-channel copies in the hardware order, so indices match between
	 * the two descriptions; updateCalibrationCoefficientsFromHWDescription and
	 * updateSensorsFromHwDescription rely on that alignment.
	 */
	private L2RuskinChannel[] setupAllChannels() {
		L2RuskinChannel[] channels = this.hwDescription.getChannels();
		L2RuskinChannel[] chs = new L2RuskinChannel[channels.length];
		for (int i = 0; i < channels.length; i++) {
			chs[i] = channels[i].copy();
		}
		return chs;
	}

	public void setUsePoweredEndCap(boolean use) {
		this.description.setUsePoweredEndCap(use);
	}

	public void setUseRateSelection(boolean use) {
		this.description.setUseRateSelection(use);
	}

	public void setWifiModule(WiFiModule wifiModule) {
		this.description.setWifiModule(wifiModule);
	}

	/**
	 * Only restores the copy's memory capacity from the hardware.
	 */
	public void switchRTToFactoryMode() {
		this.description.setMemoryCapacity(this.hwDescription.getMemoryCapacity());
	}

	/**
	 * Copies the current editable description, not the hardware one, then re-runs initDescription
	 * on it, so each field initDescription takes from hwDescription is reset while other edits
	 * carry over.
	 */
	public void syncWithHardwareDescription() {
		this.description = this.description.copy();
		this.initDescription();
	}

	/**
	 * Calibrations are copied only when both channel arrays have the same length; an index is
	 * skipped when either channel or the hardware calibration is null, and each copied calibration
	 * is a new copy.
	 */
	public void updateCalibrationCoefficientsFromHWDescription() {
		this.description.setIsCalibrated(this.hwDescription.isCalibrated());
		L2RuskinChannel[] hwChannels = this.hwDescription.getChannels();
		if (	hwChannels != null
			&& hwChannels.length == this.description.getChannels().length) {
			for (int i = 0; i < hwChannels.length; i++) {
				if (	this.description.getChannels() != null
					&& this.description.getChannels()[i] != null
					&& hwChannels[i] != null
					&& hwChannels[i].getCalibration() != null) {
					this.description.getChannels()[i].setCalibration(hwChannels[i].getCalibration().copy());
				}
			}
		}

	}

	/**
	 * statusArray is matched to channels by index and must not be longer than the channel array,
	 * or the loop throws ArrayIndexOutOfBoundsException; a shorter array leaves the remaining
	 * channels' status unchanged.
	 */
	public void updateChannelStatus(int[] statusArray) {
		for (int i = 0; i < statusArray.length; i++) {
			this.description.getChannels()[i].setStatusBits(statusArray[i]);
		}
	}

	public void updateEndTimeForMaximBatteryUsage() {
		this.description.updateEndTimeForMaximBatteryUsage();
	}

	public void updateEndTimeForMaximumMemoryUsage() {
		this.description.updateEndTimeForMaximumMemoryUsage();
	}

	/**
	 * Only channels whose hardware sensor is a Paros frequency sensor are touched, and their
	 * calibration is taken from the hardware channel's sensor. The editable channel at the same
	 * index receives it.
	 */
	public void updateSensorsFromHwDescription() {
		L2RuskinChannel[] hchannels = this.hwDescription.getChannels();
		for (int i = 0; i < hchannels.length; i++) {
			// The sensor's calibration object is assigned as is, without the copy() used in
			// updateCalibrationCoefficientsFromHWDescription.
			if (hchannels[i].getSensor() instanceof L2FreqParosSensor) {
				this.description.getChannels()[i].setCalibration( ((L2FreqParosSensor) hchannels[i]
																								.getSensor()).getCalibration());
			}
		}
	}

	/**
	 * Copies the used capacity only while isUsedInternalSource holds; a different battery in the
	 * copy, or a hardware figure of 0, leaves the copy unchanged and logs an error.
	 */
	public void updateUsedBatteryCapacityFromHardware() {
		if (isUsedInternalSource()) {
			this.description.setUsedInternalCapacity(this.hwDescription.getUsedInternalCapacity());
			LOG.info(String.format(	"Update used battery from hardware:  %s : %.3f",
									this.hwDescription.getInternalBattery().getChemistryName(),
									this.description.getUsedInternalCapacity()));
		}
		else {
			// should not get here , the HW source changed
			LOG.error("Can't set used for this source!!  "
				+ this.description.getInternalBattery().getChemistryName());
		}
	}

	/**
	 * Copies the hardware's used internal capacity with no check that the same battery is
	 * installed, unlike updateUsedBatteryCapacityFromHardware.
	 */
	public void syncUsedBatteryCapacityFromHardware() {
		this.description.setUsedInternalCapacity(this.hwDescription.getUsedInternalCapacity());
	}

	public boolean isUVAntifoulingModuleAvailable() {
		return this.description.isUVAntifoulingModuleAvailable();
	}

	public ValveParameters getValveParameters() {
		return this.description.getValveControls();
	}

	public ModuleUVAntifouling getUVAntifoulingParameters() {
		return this.description.getUVAntifoulingModule();
	}

	public double getUVAntiFoulingJoulesPerSample() {
		return this.description.getUVAntiFoulingJoulesPerSample();
	}

	public boolean hasValve() {
		return this.getValveParameters().hasValve();
	}

	public boolean hasPauseFeature() {
		return this.description.hasPauseFeature();
	}

	public boolean requiresExternalPower() {
		return this.description.useOnlyExternalCapcityForDeploymentEstimates();
	}

	public List<L2RuskinChannel> getChannelList() {
		return this.description.getChannelsAsList();
	}

	private double getCoda3ActiveEnergyInJoules() {
		double joules = Coda3PowerValuesMap.getActiveEnergyInJoulesPerSecond(getPowerProfile(),
																				getFirmwareVersion(),
																				getPCBVersion(),
																				getLoggingSamplingPeriod());
		return joules == 0 ? 0 : joules;
	}

	public boolean isBPRzero() {
		return this.description.isBPRzero();
	}

	public boolean isPlusSize() {
		return this.description.isPlusSizeCarriage();
	}

	/**
	 * True only for medium or large form factor models that are neither plus-size nor BPR zero;
	 * either of those two alone disqualifies.
	 */
	public boolean isAppropriateFormFactorForPoweredEndCap() {

		if (	!this.isPlusSize()
			&& !this.isBPRzero()
			&& (	this.getModelType().isMediumFormFactor() || this.getModelType().isLargeFormFactor())) {
			return true;
		}

		return false;
	}

	public boolean hasInstalledPowerSource() {
		return this.description.hasInstalledPowerSource();
	}

	/**
	 * Gen4 and Gen3.5 return their engine's figure straight away; every other device first gets a
	 * per-second energy from its matching power table, which is then scaled by the sampling period
	 * below.
	 */
	public double calculateActiveJoulesRequired() {
		double joules = 0.0;
		if (description.isGen4()) {
			return AutonomyEngineGen4.calculateActiveMilliJoulesRequiredPerSecond((Gen4Description) description);
		}
		else if (description.isGen35()) {
			return AutonomyEngine3_5.calculateActiveJoulesRequiredPerSecond((Gen4Description) description,
																			((Gen4Description) description).getSelectedConfiguration(),
																			((Gen4Description) description).getGen4ModuleList());
		}
		else if (description.isCoda3T_D_TD() || description.isCodaTu() || description.isCodaChla()) {
			joules = getCoda3ActiveEnergyInJoules();
		}
		else if (description.isSolo3T_D_TD()) {
			joules = SL3WinBondPowerValues.getActiveEnergyInJoules(description.getPowerInfo());
		}
		else if (description.isQuadrante()) {
			joules = QuadrantePowerValues.getActiveEnergyInJoules(description.isPowerAlwaysOn());
		}
		else if (description.isTridente()) {
			joules = TridentePowerValues.getActiveEnergyInJoules(	description.countTridenteLowPowerChannels(),
																	description.countTridenteHighPowerChannels(),
																	description.countTridenteUltraHighPowerChannels(),
																	getFirmwareVersion(),
																	description.isPowerAlwaysOn());
		}
		else {
			// In this fallback the Gen3 per-second figure is taken only when power is always on;
			// otherwise joules stays 0.
			if (description.isPowerAlwaysOn()) {
				joules = AutonomyEngineGen3.calculateActiveJoulesRequiredPerSecond(description.getPowerInfo());
			}
		}

		// Aggregate sampling uses the measurement period, otherwise the logging period; both are
		// in milliseconds, as the comparison with 1000 and the division by 1000.0 show.
		long period = description.isAggregateSampling() ? description.getMeasurementPeriod()
														: description.getLoggingSamplingPeriod();

		if (description.isPowerAlwaysOn()) {
			// Sub-second periods divide the per-second energy across the samples in a second,
			// longer ones multiply by the seconds per sample: 2.0 J/s at 5000 ms gives 10.0, and
			// at 250 ms, if that rate yields 4 samples per second, 0.5.
			if (period < 1000) {
				return joules / SubSecondPeriod.getRate(period).getSamplesPerSecond();
			}
			else {
				return joules * (period / 1000.0);
			}
		}
		else {
			// Without always-on power the per-sample figure comes from the Gen3 engine's power
			// info, and the per-device energy worked out above is not used.
			return AutonomyEngineGen3.calculateActiveJoulesRequiredPerSample(	this.description.getPowerInfo(),
																				this.description.isPowerAlwaysOn());
		}
	}

	public int getSampleOnTime() {
		return this.description.getSampleOnTime();
	}

	/**
	 * Always uses the Gen3 engine, with no generation check, unlike calculatePowerForSleep.
	 */
	public double calculateJoulesForSleep() {
		return AutonomyEngineGen3.calculateDeepSleepJoulesRequiredPerSample(this.description.getPowerInfo());
	}

	/**
	 * Gen4 uses its own deep-sleep calculation; any description for which isGen4 is false uses the
	 * Gen3 engine's power info.
	 */
	public double calculatePowerForSleep() {
		if (description.isGen4()) {
			return AutonomyEngineGen4.calculateDeepSleepWatts((Gen4Description) description);
		}
		else {
			return AutonomyEngineGen3.calculatePowerForDeepSleep(this.description.getPowerInfo());
		}
	}

	public double getInternalVoltage() {
		return this.description.getNominalInternalVoltage();
	}

	public boolean isLegato() {
		return this.description.isLegato();
	}

	public List<String> getSupportedSerialModes() {
		return this.description.getSupportedSerialModes();
	}

	public long getDeploymentThumbprint() {
		return this.description.getDeploymentThumbprint();
	}

	public void setValveParameters(ValveParameters valveParameters) {
		this.description.setValveControls(valveParameters);

	}

	public long getMemoryPhysicalSize() {
		return this.description.getMemoryPhysicalSize();
	}

	public boolean setWifiTimeout(int timout) {
		return this.description.setWifiTimeout(timout);
	}

	public void setWifiCommandTimeout(int timout) {
		this.description.setWifiCommandTimeout(timout);
	}

	public void setGateCondition(GateCondition condition) {
		this.description.setGateCondition(condition);
	}

	public L2Description getHwDescription() {
		return hwDescription;
	}

}
