/*
 * Drives a physical optical instrument on top of the PhysicalSL3coda behaviour, replacing steps it
 * handles differently and turning seven inherited read steps into no-ops. Read steps fill the
 * shared description from logger replies for sampling, aggregate permission and calibrations.
 * Write steps send settings to the instrument first and copy them into the description only once
 * the write succeeds, so the description follows what the instrument accepted. Event handlers act
 * only when the event's serial ID matches this instrument and report back through the event or a
 * LoggerCommandStatusEvent. Front-end modules are found on a background
 * OpticalModuleInterrogationThread, whose module list getChannelModuleList prefers once modules
 * are configured.
 */
package com.jalrivio.ruskin.server.tridente;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.configuration.ChannelVisibilityEvent;
import com.jalrivio.ruskin.common.events.configuration.GainSwitchingEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentPermissionUpdateEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentShutdownEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCommandStatusEvent;
import com.jalrivio.ruskin.common.events.tridente.TridenteStatisticsChannelsUpgradeRequestedEvent;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.SamplingPermissions;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.StatisticsChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.feature.aggregate.TridenteStatisticsChannelsUpgradeProcess;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.solo3.PhysicalSL3coda;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PhysicalOptical extends PhysicalSL3coda {

	private static final Logger LOG = Logger.getLogger(PhysicalOptical.class);

	public PhysicalOptical(ITransport transport, Map<String, String> id) {
		super(transport, id);
	}

	@Override
	protected void clearPersonality() throws InstrCommException {
		clearEEprom();
	}

	@Override
	public void calculateDeploymentThumbprint() throws InstrCommException {
		// Stores a fixed -1 as the deployment thumbprint without any instrument traffic.
		description.setDeploymentThumbprint(-1L);
	}

	@Override
	protected IL2Sensor createSensorFromModule(AbstractFEModule module) {
		// Only attributes the module has go into the map: no sensor means no serial key, and range
		// and wavelength are added only when the module reports them. The sensor is tied to the
		// module's channel index, so module.getChannel() must not be null here.
		Map<String, String> parameters = new HashMap<>();
		if (module.getSensor() != null) {
			parameters.put("serial", module.getSensor().getSerialNumber());
		}
		if (module.hasSensorRange()) {
			parameters.put("range", String.valueOf(module.getSensorRange()));
		}
		if (module.hasSensorWavelength()) {
			parameters.put("wavelength", module.getSensorWavelength());
		}
		return new GenericSensor(parameters, module.getChannel().getIndex());
	}

	@Override
	public void setLoggingEnabled(boolean enabled) throws InstrCommException {
		// The streaming change comes after lockOff, and memory information and memory format are
		// read afterwards so the description reflects the state after the switch.
		lockOff();
		enableStreaming(enabled);
		readMemoryInformation();
		readMemoryFormatInformation();
	}

	@Override
	public List<AbstractFEModule> getChannelModuleList() {

		// The inherited list is used when no modules are configured or discovery has not started.
		// Otherwise only modules that support channels and already have a channel are returned, so
		// modules still without a channel are left out.
		if (description.getConfiguredModulesAsList().isEmpty() ||
		    moduleInterrogationThread == null) {
			return super.getChannelModuleList();
		}

		return moduleInterrogationThread
			.getFEModuleList()
			.stream()
			.filter(AbstractFEModule::supportsChannels)
			.filter(m -> Objects.nonNull(m.getChannel()))
			.collect(Collectors.toList());
	}

	@Override
	protected L2Description getDefaultDescription() {
		L2Description defaultDescription = new L2Description();
		defaultDescription.setModel(Model.RBRTRIDENTE);
		return defaultDescription;
	}

	@Override
	protected String getFirmwareVersionStringForBsl(FirmwareImage firmware) {
		String firmwareVersion = FirmwareService.getFirmwareVersionString(firmware);
		// The version sent to the bootloader is forced to "1.000" only when both the image and the
		// running firmware are older than 1.000. For example, image 0.900 on an instrument at
		// 0.950 gives "1.000", while image 0.900 on an instrument at 1.010 keeps the image's own
		// string.
		if (FirmwareService.getFirmwareVersion(firmware).isOlderThan(FirmwareVersion.of("1.000")) &&
		    getFirmwareVersion().isOlderThan(FirmwareVersion.of("1.000"))) {
			firmwareVersion = "1.000";
		}
		return firmwareVersion;
	}

	@Override
	public synchronized InstrumentState getInstrumentState() throws InstrCommException {
		// The superclass result is discarded; the lifecycle state it leaves is read instead, with
		// any polling state replaced by DISABLED and other states passed through.
		super.getInstrumentState();
		lifecycle.setState(lifecycle.getState().isPolling() ? L2State.DISABLED : lifecycle.getState());
		return lifecycle.getState();
	}

	@Subscribe
	public void handle(TridenteStatisticsChannelsUpgradeRequestedEvent event) {
		if (!event.isInstrument(getSerialID())) return;

		TridenteStatisticsChannelsUpgradeProcess.upgrade(this);
	}

	@Override
	public void handlePermissionUpdate(InstrumentPermissionUpdateEvent event) {
		if (!event.isInstrument(getSerialID())) return;

		// Only the aggregate permission is handled here; every other command goes to the inherited
		// handler.
		if (!event.getCommand().equals(L2DKey.ALLOW_AGGREGATE)) {
			super.handlePermissionUpdate(event);
			return;
		}

		try {
			// The instrument is written first; the description changes only if that write
			// succeeded.
			if (!setAggregatePermission(event.getPermission())) {
				event.setHardwareUpdated(false);
				return;
			}
			description.allowAggregateSampling(event.getPermission());
			event.setHardwareUpdated(true);
		} catch (InstrCommException e) {
			// Communication failures are logged and reported through a false hardware-updated flag
			// instead of being rethrown.
			LOG.error(String.format("Failed to update permission [%s:%b]: %s",
			                        event.getCommand(),
			                        event.getPermission(),
			                        e.getMessage()));
			event.setHardwareUpdated(false);
		}
	}

	@Override
	protected boolean isDefaultModel(String model) {
		// Case-insensitive substring match, so any model string containing the RBRTRIDENTE name
		// counts as the default model.
		return model.toLowerCase().contains(Model.RBRTRIDENTE.name().toLowerCase());
	}

	protected void readAggregateDetails() throws InstrCommException {
		try {
			// A reply means aggregate sampling is supported, and its value sets both the allowed
			// and has flags. An InstrCommCommandException instead marks the instrument as not
			// capable and leaves the other two flags as they were.
			boolean permission = readPermission("aggregate", "(.*)\r\n");
			description.allowAggregateSampling(permission);
			description.setCapableAggregateSampling(true);
			description.setHasAggregate(permission);
		} catch (InstrCommCommandException e) {
			description.setCapableAggregateSampling(false);
		}
	}

	@Override
	protected void readAverageDetails() throws InstrCommException {
		//N/A
	}

	@Override
	protected void readBurstDetails() throws InstrCommException {
		//N/A
	}

	@Override
	public void readCalibrationInformation() throws InstrCommException {
		super.readCalibrationInformation();
		// Statistics channels are linked only after calibrations are loaded, because each parent
		// index comes from a calibration's correction channel indices.
		updateStatisticsChannels();
	}

	@Override
	protected IL2Calibration[] readFactoryCalibrationInformation() throws InstrCommException {
		// The inherited array is changed in place and returned, so callers see the substituted
		// times.
		IL2Calibration[] calibrations = super.readFactoryCalibrationInformation();

		for (IL2Calibration calibration : calibrations) {
			// Valid calibration but no time, so we are replacing it with the default new time
			if (calibration.getCalibrationTime() == TimeUtils.getMinimumLoggerTime()) {
				calibration.setCalibrationTime(TimeUtils.DEFAULT_CALIBRATION_TIME_UTC);
			}
		}
		return calibrations;
	}

	@Override
	protected void readFactoryMemoryInformation() throws InstrCommException {
		//N/A
	}

	@Override
	protected void readFactoryConfiguration() throws InstrCommException {
		readAggregateDetails();
		super.readFactoryConfiguration();
	}

	public String readGainOnChannel(int channelIndex) throws InstrCommException {
		// For index 3 this sends "channel 3 gain"; the reply is returned unparsed, and
		// setGainOnChannel compares it with the requested gain.
		String command = String.format("%s %d %s", "channel", channelIndex, "gain");
		return readValueFromLogger(command);
	}

	@Override
	protected void readPausePermission() throws InstrCommException {
		//N/A
	}

	@Override
	protected L2RangingInformation readRangingInformation(int channelIndex,
	                                                      AbstractFEModule module) {
		// Every channel reports non-switching ranging; the index and module are not consulted.
		return new L2RangingInformation(L2RangingInformation.RangingMode.NON_SWITCHING);
	}

	@Override
	protected void readSamplingDetails() throws InstrCommException {
		try {
			// A missing key keeps the description's current value, except mode, which falls back
			// to CONTINUOUS.
			Map<String, String> map = readMapFromLogger("sampling", "(.*)\r\n");
			if (map.containsKey("mode")) {
				description.setSamplingMode(SamplingMode.getSampleMode(map.get("mode")));
			} else {
				description.setSamplingMode(SamplingMode.CONTINUOUS);
			}
			if (map.containsKey("period")) {
				String loggerSamplePeriod = map.get("period");
				// A non-numeric value throws NumberFormatException, which the
				// InstrCommCommandException handler below does not catch.
				description.setLoggingSamplingPeriod(Integer.parseInt(loggerSamplePeriod));
			}
			if (map.containsKey("measurementcount")) {
				String count = map.get("measurementcount");
				description.setMeasurementCount(Integer.parseInt(count));
			}
			if (map.containsKey("measurementperiod")) {
				String period = map.get("measurementperiod");
				description.setMeasurementPeriod(Integer.parseInt(period));
			}
			if (map.containsKey("userperiodlimit")) {
				String userPeriodLimit = map.get("userperiodlimit");
				description.setUserPeriodLimit(Integer.parseInt(userPeriodLimit));
				description.setHasUserPeriodLimit(true);
				// The logging period is raised to at least the user limit: a period of 250 with a
				// limit of 1000 becomes 1000, while 2000 stays 2000.
				if (description.getLoggingSamplingPeriod() < description.getUserPeriodLimit()) {
					description.setLoggingSamplingPeriod(description.getUserPeriodLimit());
				}
				// The factory limit is read only when the instrument reports a user limit.
				readFactoryPeriodLimit();
			}
			readAvailableFastPeriods();
			configureSamplingModeSpeeds();
			description.setUserPeriodLimit(description.getUserPeriodLimit());

		} catch (InstrCommCommandException e) {
			// If the sampling command is rejected, fast continuous sampling is marked as supported
			// but neither allowed nor present.
			description.setCapableFastContinuous(true);
			description.allowFastContinuous(false);
			description.setHasFastContinuous(false);
		}
	}

	@Override
	protected void readSVNVersion() throws InstrCommException {
		//N/A
	}

	@Override
	protected void readTideDetails() throws InstrCommException {
		//N/A
	}

	@Override
	protected void readWaveDetails() throws InstrCommException {
		//N/A
	}

	/**
	 * Reboot the instrument.
	 */
	@Override
	public void reboot() throws InstrCommException {
		writeCommandToLogger("reboot", true, true);
		throwAwayKey();
	}

	@Override
	public void restoreConfiguration() throws InstrCommException {
		readKeyFromLogger("config", "restore", true, true);
	}

	protected boolean setAggregatePermission(SamplingPermissions permissions) throws InstrCommException {
		// A write happens only when the permissions support aggregate sampling and the requested
		// value differs from the description. Otherwise nothing is sent and true is returned, so
		// an unchanged or unsupported request counts as success.
		if (permissions.isCapableAggregateSampling() &&
		    description.isAggregateSamplingAllowed() != permissions.isAggregateSamplingAllowed()) {
			return setAggregatePermission(permissions.isAggregateSamplingAllowed());
		}
		return true;
	}

	protected boolean setAggregatePermission(boolean allowed) throws InstrCommException {
		// When set commands are not expected to answer, a successful write cannot be checked; it
		// is logged as a warning but still returns true.
		if (writePermission("aggregate", allowed, expectResponseFromSetCommands)) {
			if (!expectResponseFromSetCommands) {
				LOG.warn("No verification that aggregate PERMISSION was set correctly yet");
			}
			return true;
		}
		LOG.warn("Aggregate PERMISSION was not set correctly");
		return false;
	}

	/**
	 * Set visibility attributes for all the channels on a specific instrument
	 *
	 * @param event
	 * 		The event representing the channel visibility ensemble.
	 * 		Must match the instrument serial number
	 *
	 */
	@Subscribe
	public boolean setAllChannelsToVisible(ChannelVisibilityEvent event) {
		if (!event.getSerialID().equals(getSerialID())) {
			return false;
		}

		// The first communication failure ends the loop with false, leaving earlier channels
		// already visible. A write that returns false only leaves that channel's flag unchanged,
		// and the loop carries on.
		for (L2RuskinChannel channel : description.getChannels()) {
			try {
				if (writeMapToLogger("channel", channel.getIndex(), Map.of("status", "visible"), false, true)) {
					channel.setStatusVisible(true);
				}
			} catch (InstrCommException e) {
				LOG.error(e.getMessage());
				return false;
			}
		}
		return true;
	}

	@Override
	public void setGain(int channelIndex, String gain) throws InstrCommException {
		writeMapToLogger("channel", channelIndex, Map.of("gain", gain), false, true);
	}

	public void setAutoGain(int channelIndex) throws InstrCommException {
		writeMapToLogger("channel", channelIndex, Map.of("gain", "auto"), false, true);
	}

	@Subscribe
	public void setGainOnChannel(GainSwitchingEvent event) {
		if (!getSerialID().equals(event.getSerialId())) return;

		int channelIndex = event.getChannelIndex();

		LoggerCommandStatusEvent statusEvent;
		try {
			if (event.isAutoGainMode()) {
				setAutoGain(channelIndex);
			} else {
				setGain(channelIndex, String.valueOf(event.getGain()));
			}

			// The gain is read back after writing. Auto mode must read "auto" and a fixed gain
			// must parse to the same float. A reply of "auto" to a fixed request makes
			// Float.parseFloat throw, and the catch below turns that into a failed status.
			String gain = readGainOnChannel(channelIndex);

			if (event.isAutoGainMode() && !gain.equals("auto")) {
				statusEvent =
						new LoggerCommandStatusEvent(this,
						                             false,
						                             String.format("Command 'channel %d gain = auto' failed. "
						                                           + "Current value: %s",
						                                           channelIndex,
						                                           gain));
			} else if (!event.isAutoGainMode() && event.getGain() != Float.parseFloat(gain)) {
				statusEvent =
						new LoggerCommandStatusEvent(this,
						                             false,
						                             String.format("Command 'channel %d gain = %.2f' failed. "
						                                           + "Current value: %s",
						                                           channelIndex,
						                                           event.getGain(),
						                                           gain));
			} else {
				statusEvent = new LoggerCommandStatusEvent(this, true);
			}

		} catch (Exception e) {
			statusEvent = new LoggerCommandStatusEvent(this,
			                                           false,
			                                           String.format("Command failed:%n%s", e.getMessage()));
		}

		// One status event is published per matching request, on success or failure.
		EventManager.sync(statusEvent);
	}

	@Override
	protected boolean setPowerConsumptionDetails(L2Description description) {
		// NA
		return true;
	}

	@Override
	protected boolean setSampling(L2Description uiDescription) throws InstrCommException {
		try {
			// Continuous details are written first, and aggregate details only if that returns
			// true, because && short-circuits. Each helper returns true without writing when the
			// chosen mode is not its own.
			initializeConnectionTime = true;
			return setContinuousDetails(uiDescription) &&
			       setAggregateDetails(uiDescription);
		} catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			return false;
		}
	}

	private boolean setContinuousDetails(L2Description uiDescription)
			throws InstrCommException,
			       RBRIllegalArgumentException {
		if (!uiDescription.getSamplingMode().isContinuousSampling()) return true;
		Map<String, String> map = new HashMap<>();
		map.put("mode", SamplingMode.CONTINUOUS.getCommand());
		map.put("period", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
		if (!writeMapToLogger("sampling", map)) {
			return false;
		}
		// The description is updated only after the instrument accepts the sampling map.
		description.setSamplingMode(SamplingMode.CONTINUOUS);
		description.setLoggingSamplingPeriod(uiDescription.getLoggingSamplingPeriod());
		return true;
	}

	private boolean setAggregateDetails(L2Description uiDescription) throws InstrCommException {
		if (!uiDescription.getSamplingMode().isAggregate()) return true;
		Map<String, String> map = new HashMap<>();
		map.put("mode", SamplingMode.AGGREGATE.getCommand());
		map.put("measurementperiod", String.valueOf(uiDescription.getMeasurementPeriod()));
		map.put("measurementcount", String.valueOf(uiDescription.getMeasurementCount()));
		// All four aggregate keys go out in one sampling write, so mode and timing reach the
		// instrument together.
		map.put("period", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
		if (!writeMapToLogger("sampling", map)) {
			return false;
		}
		description.setSamplingMode(SamplingMode.AGGREGATE);
		description.setMeasurementPeriod(uiDescription.getMeasurementPeriod());
		description.setMeasurementCount(uiDescription.getMeasurementCount());
		description.setLoggingSamplingPeriod(uiDescription.getLoggingSamplingPeriod());
		return true;
	}

	@Subscribe
	public void shutdown(InstrumentShutdownEvent event) {
		if (!getSerialID().equals(event.getSerialID())) return;
		super.shutdown();
	}

	@Override
	protected void startFrontEndDiscovery() {
		description.setHasFrontEndCommunication(true);
		// A new interrogation thread is created only when none exists or the last one has
		// finished, so a running thread is reused.
		if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
			moduleInterrogationThread =
					new OpticalModuleInterrogationThread(this,
					                                     getPort(),
					                                     getCommandHandler(),
					                                     serverLoggerModel.getFSM());
			moduleInterrogationThread.start();
		}
	}

	@Override
	public void storeConfiguration() throws InstrCommException {
		readKeyFromLogger("config", "store", true, true);
	}

	@Override
	public boolean writeFactoryDescriptionToLogger(L2Description description)
			throws RBRIllegalArgumentException,
			       InstrCommException {
		// The factory description is written through the superclass first. The aggregate
		// permission is sent only if that succeeds, and either failure returns false.
		if (!super.writeFactoryDescriptionToLogger(description) ||
		    !setAggregatePermission(description)) {
			return false;
		}
		return true;
	}

	/**
	 * Links each statistics channel to its parent, which is the first correction channel index in
	 * its calibration. Channels with no calibration, no correction indices or a parent index that
	 * matches no channel are left as they are. For example, statistics channel 5 named "mean"
	 * whose calibration lists [2, 3] gets channel 2 as parent and the key "5: mean".
	 */
	private void updateStatisticsChannels() {
		description
			.getChannelsAsList()
			.stream()
			.filter(L2RuskinChannel::isStatisticsChannel)
			.filter(StatisticsChannel.class::isInstance)
			.map(StatisticsChannel.class::cast)
			.forEach(statChannel -> {
				IL2Calibration calibration = statChannel.getCalibration();
				if (calibration == null) {
					return;
				}

				int[] correctionChannelIndicies = calibration.getCorrectionChannelIndices();
				if (correctionChannelIndicies.length == 0) {
					return;
				}

				int parentChannelIndex = correctionChannelIndicies[0];

				Optional<L2RuskinChannel> possibleParentChannel =
						description.getChannelsAsList().stream().filter(c -> c.getIndex() == parentChannelIndex)
						           .findFirst();

				if (possibleParentChannel.isPresent()) {
					statChannel.setParentChannel(possibleParentChannel.get());
					statChannel.setKey(String.format("%d: %s", statChannel.getIndex(), statChannel.getName()));
				}

			});
	}
}
