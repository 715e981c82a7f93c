package com.jalrivio.ruskin.ui.model.gen4;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.logger.LoggerCommandStatusEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwareUpdateEvent;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.core.logger.InstrumentWarningHandler;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Client-side model for a generation-4 instrument. Reads of configuration and capabilities are
 * delegated to uiModel, while live data, time and state come from hardwareModel, which exists only
 * after initialise().
 */
public class Gen4ClientModel extends ClientL2Model implements Gen4FactoryConfiguration {

	private static final Logger LOG = Logger.getLogger(Gen4ClientModel.class);



	public L2SerialMode getSerialMode() {

		return uiModel.getSerialMode();
	}


	public String[] getSerialModeOptions() {

		if (!hasSerialMode()) {
			// Without serial-mode support, the only option offered is RS232, so callers always get
			// at least one entry.
			return new String[] { L2SerialMode.RS232.getUIText() };
		}
		return getSupportedSerialModes().toArray(String[]::new);
	}


	public String getServiceName() {

		return serviceName;
	}


	public long getSimulationSamplingPeriod() {

		return this.uiModel.getSimulationSamplingPeriod();
	}


	public SleepStatus getSleepStatus() {

		LOG.info("NOT IMPLEMENTED");
		return null;
	}


	public boolean getStartNow() {

		return this.uiModel.getStartNow();
	}


	public Sample[] getStreamedData(long latestTime) {

		return hardwareModel.getStreamedData(latestTime);
	}


	// Estimates the streaming data rate from the sampling period of the current mode
	private int getStreamingBytesPerSecond() {

		// This is a rough estimate: bytes for one sample of the streamable channels times samples
		// per second. For example, 24 bytes at a 250 ms period gives 24 * 4 = 96 bytes/s.
		int bytesPerSample = getOutputFormat().getExpectedSampleLength(getStreamingChannels());

		double samplesPerSecond;
		switch (getSamplingMode()) {
			case WAVES:
			case AVERAGING:
			case CONTINUOUS:
				long loggingSamplingPeriod = getLoggingSamplingPeriod();
				// The sampling period is in milliseconds, so 1000 / period gives samples per
				// second. A zero period would yield infinity here, not an exception, because the
				// division is done in double.
				samplesPerSecond = (double) 1000 / loggingSamplingPeriod;
				break;

			case BURST:
			case FAST_BURST:
				long burstingSamplingPeriod = getBurstingInterval();
				samplesPerSecond = (double) 1000 / burstingSamplingPeriod;
				break;

			case REGIME:
				// The fastest regime sets the peak rate. With no regimes, the rate falls back to
				// 1000 ms, which is one sample per second.
				double samplingPeriod = getRegimesInformation().getRegimes()
				                             .stream()
				                             .mapToDouble(r -> r.getSamplingPeriod().longValue())
				                             .min()
				                             .orElse(1000.0);
				samplesPerSecond = (double) 1000 / samplingPeriod;
				break;

			case DIRECTIONAL:
				long dirPeriod = getDirectionalSamplingInformation().getFastPeriod().longValue();
				samplesPerSecond = (double) 1000 / dirPeriod;
				break;

			case TIDES:
			case WRAPPED:
			case FAST_WAVES:
			case RANGING_AVG:
			case THRESHOLD_SAMPLING:
			default:
				// These modes, and any unlisted ones, are counted as one sample per second.
				samplesPerSecond = 1;
		}

		// The result is rounded up so that a fractional rate such as 0.5 bytes/s still counts as
		// 1.
		return (int) Math.ceil(bytesPerSample * samplesPerSecond);

	}


	public L2RuskinChannel[] getStreamingChannels() {

		ArrayList<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();

		for (L2RuskinChannel channel : hardwareModel.getChannels()) {
			if (channel.canStream()) {
				channels.add(channel);
			}
		}

		return channels.toArray(new L2RuskinChannel[channels.size()]);
	}


	public Battery[] getSupportedInternalSourceOptions() {

		return uiModel.getSupportedInternalSourceOptions();
	}


	public Battery[] getSupportedExternalSourceOptions() {

		return uiModel.getSupportedExternalSourceOptions();
	}


	public L2DataFormat[] getSupportedDataFormats() {

		return uiModel.getSupportedDataFormats();
	}


	public L2OutputFormat[] getSupportedOutputFormats() {

		return uiModel.getSupportedOutputFormats();
	}


	/**
	 * With reverse set, the rates are returned in the opposite order from getSupportedRates().
	 */
	public SubSecondPeriod[] getSupportedRates(boolean reverse) {

		if (!reverse) {
			return getSupportedRates();
		}

		//Results need to be reversed
		SubSecondPeriod[] rates = getSupportedRates().clone();

		// Arrays.asList is a view backed by the array, so reversing the list reorders the cloned
		// array.
		Collections.reverse(Arrays.asList(rates));
		return rates;
	}


	public int[] getSupportedSerialConnectionRates() {

		int[] bauds = uiModel.getSupportedSerialConnectionRates();
		int[] filtered = bauds;

		// Coda Chla and Coda Tu instruments never offer 1200 or 2400 baud.
		if (getDescription().isCodaChla() || getDescription().isCodaTu()) {
			filtered = Arrays.stream(bauds).filter(r -> r != 1200 && r != 2400).toArray();
		}

		// Rates come back highest first, whether or not any were filtered out.
		return BaudUtility.sortDescending(filtered);
	}


	public List<Integer> getSupportedSerialConnectionRatesList() {

		return Arrays.stream(getSupportedSerialConnectionRates()).boxed().collect(Collectors.toList());
	}


	public List<String> getSupportedSerialModes() {

		return uiModel.getSupportedSerialModes();
	}


	public int getSVNVersion() {

		return uiModel.getSVNVersion();
	}


	public int getSystemLatency() {

		return uiModel.getLatency();
	}


	public L2ThresholdingInformation getThresholdingInformation() {

		return uiModel.getThresholdingInformation();
	}


	public long getTime() throws RBRErrorException {

		return hardwareModel.getTime();
	}


	/**
	 * If reading the time from the instrument throws RBRInstrumentException, this falls back to
	 * the host clock, so callers always get a time.
	 */
	public long getTimeOrCurrent() {

		try {
			return getTime();
		} catch (RBRInstrumentException e) {
			LOG.error(String.format("Failed to get time from instrument: %s. Using local time instead.", e.getMessage()));
			return System.currentTimeMillis();
		}

	}


	public L2TwistActivationInformation getTwistActivationInformation() {

		return uiModel.getTwistActivationInformation();
	}


	public double getUploadProgress() {

		return uploadProgress;
	}


	public int getUploadTimeRemaining() {

		return uploadTimeRemaining;
	}


	public double getUsedInternalBatteryCapacity() {

		return uiModel.getUsedInternalBatteryCapacity();
	}


	public double getUsedExternalCapacity() {

		return uiModel.getUsedExternalCapacity();
	}


	public int getUserPeriodLimit() {

		return uiModel.getUserPeriodLimit();
	}


	public L2RuskinChannel[] getVoltageChannels() {

		return getChannelList().stream()
		                       .filter(c -> c.isVoltageChannel())
		                       .toArray(L2RuskinChannel[]::new);
	}


	public boolean hasAtmosphereParameter() {

		return getParameters().hasAtmosphere();
	}


	@Subscribe
	public void handle(LoggerCommandStatusEvent event) throws Exception {

		// The event is ignored unless it is for this instrument's serial ID.
		if (!event.isInstrument(getSerialID())) {
			return;
		}

		if (!event.isSuccessStatus()) {
			UserNotification.error("Logger command failed", event.getStatusMessage());
		}
	}


	public boolean hasAggregateSampling() {

		return uiModel.hasAggregateSampling();
	}


	public boolean hasAveraging() {

		return uiModel.hasAveraging();
	}


	public boolean hasCalibrationChange() {

		return getChannelList().stream().anyMatch(L2RuskinChannel::hasCalibrationChanged);
	}


	public boolean hasAverageSoundSpeedParameter() {

		return getParameters().hasAverageSoundSpeed();
	}


	public boolean hasConductivityParameter() {

		return getParameters().hasConductivity();
	}


	public boolean hasDensityParameter() {

		return getParameters().hasDensity();
	}


	public boolean hasPressureParameter() {

		return getParameters().hasPressure();
	}


	public boolean hasRemainingPowerCapacity() {

		return uiModel.hasRemainingPowerCapacity();
	}


	public boolean hasQuartzPressureChannels() {

		return getChannelList().stream().anyMatch(c -> c.isBPRChannel() || c.isFREQChannel());
	}


	public boolean hasStateChanged() {

		try {
			// A state counts as changed when no state is known yet or the hardware now reports a
			// different one. Identity comparison is used here.
			if (lastKnowState != null && lastKnowState == hardwareModel.getInstrumentState()) {
				return false;
			}

			return true;

		} catch (RBRInstrumentException e) {
			LOG.error("Failed to get instrument state: " + e.getMessage());
			// If the state cannot be read, this reports "unchanged" rather than triggering a
			// refresh.
			return false;
		}

	}


	public boolean requiresBPRChannelConfiguraiton() {

		return Arrays.asList(getChannels()).stream().anyMatch(c -> c.getSensor() instanceof L2BPRParosSensor);
	}


	public boolean hasBursting() {

		return uiModel.hasBursting();
	}


	public boolean hasConfirmation() {

		return uiModel.hasConfirmation();
	}


	public boolean hasExternalPower() {

		return uiModel.hasExternalPower();
	}


	public boolean hasFastAveraging() {

		return uiModel.hasFastAveraging();
	}


	public boolean hasFastBursting() {

		return uiModel.hasFastBursting();
	}


	public boolean hasFastContinuous() {

		return uiModel.hasFastContinuous();
	}


	public boolean hasFastTides() {

		return uiModel.hasFastTides();
	}


	public boolean hasFastWaves() {

		return uiModel.hasFastWaves();
	}


	public boolean hasFreshBattery() {

		// A battery is fresh only when its used capacity is exactly zero.
		if (getUsedInternalBatteryCapacity() == 0) {
			return true;
		}

		return false;
	}


	public boolean hasInternalPower() {

		return uiModel.hasInternalPower();
	}


	public boolean hasOutputFormat() {

		return uiModel.hasOutputFormat();
	}


	public boolean hasPrompt() {

		return uiModel.hasPrompt();
	}


	public boolean isCommandPromptEnabled() {

		return uiModel.isPromptEnabled();
	}


	public boolean isConnectedViaRS232() {

		return uiModel.isConnectedViaRS232();
	}


	public boolean isConnectedViaUSB() {

		return uiModel.isConnectedViaUSB();
	}


	public boolean isGeneration4() {

		// With no hardwareModel, meaning before initialise(), this reports false rather than
		// querying the firmware type.
		if (hardwareModel != null && getFirmwareType().isGeneration4()) {
			return true;
		}

		return false;
	}


	private boolean isSupportSchema3() {

		if (hardwareModel != null && getFirmwareType().isSupportSchema3()) {
			return true;
		}

		return false;
	}


	public boolean hasRangingChannels() {

		if ((getRangingChannels().length) > 0) {
			return true;
		}

		return false;

	}


	public boolean hasRegulatorPower() {

		return uiModel.hasRegulatorPower();
	}


	public boolean hasRemainingBatteryCapacityCapability() {

		return uiModel.hasRemainingBatteryCapacityCapability();
	}


	public boolean hasSalinityParameter() {

		return getParameters().hasSalinity();
	}


	public boolean hasSensorChange() {

		// This uses allMatch, so it is true only when every channel reports a sensor change, and
		// also when the channel list is empty.
		return getChannelList().stream().allMatch(L2RuskinChannel::hasSensorChanged);
	}


	public boolean hasSerial() {

		return uiModel.hasSerial();
	}


	public boolean hasSerialMode() {

		return uiModel.hasSerialMode();
	}


	public boolean hasSerialStreaming() {

		return uiModel.hasSerialStreaming();
	}


	public boolean hasSpecificConductivityParameter() {

		return getParameters().hasSpecificConductivityCoefficient();
	}


	public boolean hasTemperatureParameter() {

		return getParameters().hasTemperature();
	}


	public boolean hasUSBStreaming() {

		return uiModel.hasUSBStreaming();
	}


	public boolean hasVoltageChannels() {

		if ((getVoltageChannels().length) > 0) {
			return true;
		}

		return false;
	}


	public boolean hasWifi() {

		return uiModel.hasWifi();
	}


	public int getWifiCommandTimeout() {

		return uiModel.getWifiCommandTimeout();
	}


	public int getWifiActivityTimeout() {

		return uiModel.getWifiActivityTimeout();
	}

	@Override
	public void initialise() throws RBRFatalException, RBRWarningException, MalformedURLException {

		// The hardware model must be created before any method that delegates to hardwareModel is
		// called.
		this.hardwareModel = new Gen4HardwareModel(server, initialMap);
		iwh = new InstrumentWarningHandler();
		iwh.addInstrumentWarningListener(this);
	}

	@Override
	public boolean isAnInstrument() {

		return true;
	}

	@Override
	protected void updateSFInstrumentRecord() {

		// The Salesforce update runs as a background system job so the UI thread is not blocked.
		// Failures are logged, and the job still reports OK.
		Job job = new Job("Update instrument record in SF") {

			SFInstrument sfInstrument;
			boolean      updateInstrument = false;

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				try {
					// Wait for module detection before proceeding
					waitForModuleDetectionToComplete();
					// The round trip through Integer.valueOf normalises the serial ID, for example
					// by dropping leading zeros, and throws if the ID is not numeric.
					sfInstrument = SalesforceManager.getSFDescription(String.valueOf(Integer.valueOf(getSerialID())));
					// Update the instrument record with all firmware information
					updateInstrumentRecord();
				} catch (SalesforceException e) {
					LOG.error(e.getMessage(), e);
				}
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}

			private void waitForModuleDetectionToComplete() {

				// Polls once per second until interrogation ends. An interrupt restores the flag
				// and keeps polling, and each later sleep then throws again at once, so the loop
				// keeps spinning until interrogation ends.
				while (getFactoryModel().isInterrogatingFEModules()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}

			private boolean updateCPUFirmwareRecord(String instrumentCPUFirmwareVersion, String sfCPUFirmwareVersion) {

				return !instrumentCPUFirmwareVersion.equals(sfCPUFirmwareVersion);
			}

			private void updateInstrumentRecord() throws SalesforceException {

				// Nothing is written when there is no matching Salesforce record, or when running
				// in developer mode.
				if (sfInstrument == null || sfInstrument.getId() == null || RuntimeOptions.isDeveloper()) {
					return;
				}

				if (updateCPUFirmwareRecord(getFirmwareString(), sfInstrument.getFirmwareVersion())) {
					updateInstrument = true;
					// On a CPU firmware mismatch, both type and version are overwritten with the
					// instrument's values and the upgrade is logged.
					sfInstrument.setFirmwareType(getFirmwareType().getTypeInteger());
					sfInstrument.setFirmwareVersion(getFirmwareString());
					logCPUFirmwareUpdateEvent();
				}

				updatePCBAFirmwareRecords();

				// The CPU type is filled in only when the record has none. An existing value is
				// never overwritten.
				if (sfInstrument.getCPUType() == null && !uiModel.getCPUVersion()
				                                                 .isBlank()) {
					updateInstrument = true;
					sfInstrument.setCPUType(uiModel.getCPUVersion());
				}

				// The record is written only if at least one field changed in this job, across the
				// CPU, PCBA or CPU-type checks.
				if (updateInstrument) {
					SalesforceManager.updateInstrumentFirmwareRecords(sfInstrument);
				}
			}

			private void logCPUFirmwareUpdateEvent() {

				String oldFirmwareVersionString = RBRPreferences.getFirmwareVersion(getSerialID());

				// The previous version is taken from local preferences first, and from the
				// Salesforce record when preferences have none.
				if (oldFirmwareVersionString == null || oldFirmwareVersionString.isEmpty()) {
					oldFirmwareVersionString = sfInstrument.getFirmwareVersion();
				}

				// Preferences are updated to the new version before logging, so the next run
				// compares against it.
				RBRPreferences.setFirmwareVersion(getSerialID(), getFirmwareString());
				logFirmwareUpgradeInInstrumentLogs(oldFirmwareVersionString, getFirmwareString());

				// Usage events are not recorded for developer or factory runs.
				if (!RuntimeOptions.isDeveloper() && !RuntimeOptions.isFactory()) {
					FirmwareUpdateEvent updateEvent = new FirmwareUpdateEvent(getSerialID(), System.currentTimeMillis(),
							FirmwareVersion.of(oldFirmwareVersionString), getFirmwareVersion());
					DatabaseManager.getSingleton().writeEventToDatabase(updateEvent);
				}

			}

			private void updatePCBAFirmwareRecords() {

				updateConfiguredModuleList();
				for (SFPCBA pcba : sfInstrument.getSubassemlies()) {
					// PCBA records with an address below 1, or marked junked, are skipped.
					if (pcba.getAddress() < 1 || pcba.isJunked()) {
						continue;
					}

					for (AbstractFEModule module : getFactoryModel().getConfiguredModules()) {
						// PCBA record must have a module match the hardware
						if (module.getBaseAddress() == pcba.getAddress()) {
							// PCBA record must have the same firmware version
							if (!module.getFirmwareVersionString().equals(pcba.getFirmwareVersion())) {
								pcba.setFirmwareVersion(module.getFirmwareVersionString());
								updateInstrument = true;
							}

							// PCBA must have the same firmware type
							String moduleFirmwareType = module.isCPUModule() ? String.valueOf(getFirmwareType().getTypeInteger()) : module.getFirmwareTypeString();
							if (!moduleFirmwareType.equals(pcba.getFirmwareType())) {
								pcba.setFirmwareType(moduleFirmwareType);
								updateInstrument = true;
							}
							// Only the first module with a matching base address is compared
							// against each PCBA.
							break;
						}
					}

				}
			}

			private void logFirmwareUpgradeInInstrumentLogs(String oldFw, String newFw) {

				try {
					int headerLength = 80;
					String header = "  UPDATED INSTRUMENT FIRMWARE  ";
					int i = 0;
					// The header is centred in 80 columns. The header is 30 characters, so there
					// are 40 - 15 = 25 leading '=' and the rest fill up to column 80.
					int leading = headerLength / 2 - header.length() / 2;

					StringBuilder builder = new StringBuilder(4096);
					builder.append(System.lineSeparator());
					for (; i < leading; i++) {
						builder.append("=");
					}
					builder.append(header);
					for (i += header.length(); i < headerLength; i++) {
						builder.append("=");
					}
					builder.append(System.lineSeparator());
					builder.append("RUSKIN:");
					builder.append(System.lineSeparator());
					builder.append("\t").append("VERSION: ").append(System.getProperty("Ruskin.fullversion"));
					builder.append(System.lineSeparator());
					builder.append("LOGGER:");
					builder.append(System.lineSeparator());
					builder.append("\t").append(" MODEL: ").append(getModel()).append(System.lineSeparator());
					builder.append("\t").append("SERIAL: ").append(getSerialID()).append(System.lineSeparator());
					builder.append("\t").append(" OLDFW: ").append(oldFw).append(System.lineSeparator());
					builder.append("\t").append(" NEWFW: ").append(newFw).append(System.lineSeparator());
					builder.append(System.lineSeparator());
					for (i = 0; i < headerLength; i++) {
						builder.append("-");
					}

					Log4JLogger.getInstrumentLogger().info(builder.toString());

				} catch (Exception e) {
					LOG.error(e.getMessage());
				}

			}

		};
		// As a system job it is hidden from the user's progress views.
		job.setSystem(true);
		job.schedule();
	}

	@Override
	public void insertNewBattery(Battery battery) {

		// Inserting a battery of the chemistry already installed does nothing, and no listeners
		// are notified.
		if (uiModel.getInstalledBatteryChemistry().equals(battery.getChemistryName())) {
			return;
		}

		uiModel.insertNewBattery(battery);
		InstrumentPower hardwarePower = hardwareModel.getDescription().getPowerInternal();
		// Used capacity is taken from the hardware only when the instrument already reports this
		// chemistry, case-insensitively.
		if (hardwarePower != null && hardwarePower.getBatteryType().equalsIgnoreCase(battery.getChemistryName())) {
			uiModel.updateUsedBatteryCapacityFromHardware();
		}
		notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	@Override
	public void insertUsedBattery() {

		uiModel.updateUsedBatteryCapacityFromHardware();
	}

}
