package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationStoreNewEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentParameterChangedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerFeModuleFlashingFinishedEvent;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialQuadConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger3.MultiSerialDescription;
import com.jalrivio.ruskin.data.model.database.CalibrationDao;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.instrument.dto.calibration.CalibrationDTO;
import com.jalrivio.ruskin.server.instrument.dto.channel.ChannelDTO;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;
import com.jalrivio.ruskin.server.logger3.AttitudeSelfCalibrationUtility;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.TransportControlListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {

	private final static Logger LOG = Logger.getLogger(PhysicalL2.class);

	protected final InstrumentDownloader downloader = new InstrumentDownloader();
	protected L2Description description;
	protected boolean expectResponseFromSetCommands = true;
	protected final InstrumentStreamer streamer = new InstrumentStreamer();
	protected final InstrumentLock instrumentLock = new InstrumentLock();
	protected AbstractModuleInterrogationThread moduleInterrogationThread;
	protected boolean isUpgradingFEFirmware = false;
	private AttitudeSelfCalibrationUtility utility;

	/**
	 * The serial and range fields are written before the coefficients, and the coefficients are
	 * written only if the first write succeeded. If either write fails, the channel information is
	 * read back from the logger so the cached description matches the instrument again.
	 */
	protected boolean updateBPRSensor(final L2BPRParosSensor sensor) throws InstrCommException {
		boolean allSettingsAppplied = false;

		ParosCalibration cal = sensor.getCalibration();

		final Map<String, String> serialMap = new HashMap<>();
		final Map<String, String> coeffsMap = new HashMap<>();

		serialMap.put("serial", cal.getSerial());
		serialMap.put("fullscale", cal.getPressureRange().toString());
		serialMap.put("paroscaldate", cal.getCalibrationDateString());
		serialMap.put("c1", cal.getC1().toString());
		serialMap.put("c2", cal.getC2().toString());
		serialMap.put("c3", cal.getC3().toString());
		serialMap.put("d1", cal.getD1().toString());
		serialMap.put("d2", cal.getD2().toString());

		coeffsMap.put("u0", cal.getU0().toString());
		coeffsMap.put("y1", cal.getY1().toString());
		coeffsMap.put("y2", cal.getY2().toString());
		coeffsMap.put("y3", cal.getY3().toString());
		coeffsMap.put("t1", cal.getT1().toString());
		coeffsMap.put("t2", cal.getT2().toString());
		coeffsMap.put("t3", cal.getT3().toString());
		coeffsMap.put("t4", cal.getT4().toString());
		coeffsMap.put("t5", cal.getT5().toString());

		// The bpr command is addressed by sensor index + 1.
		allSettingsAppplied = writeMapToLogger("bpr", sensor.getSensorIndex() + 1, serialMap) ? true : false;

		if (allSettingsAppplied) {
			allSettingsAppplied = writeMapToLogger("bpr", sensor.getSensorIndex() + 1, coeffsMap) ? true : false;
		}

		if (!allSettingsAppplied) {
			readChannelInformation();
		}

		return allSettingsAppplied;
	}

	/**
	 * The calibration index is 1-based: channel 1 maps to factoryChannels[0]. The cached
	 * calibration is replaced only after the logger accepted every chunk.
	 */
	@Override
	public boolean updateCalibration(final CalibrationDTO calibrationDTO) throws InstrCommException {
		boolean isSuccessful = false;
		final int channelIndex = calibrationDTO.getIndex();
		final Map<String, String> calibrationMap = calibrationDTO.toMap();

		if (writeCalibration(calibrationMap, channelIndex)) {
			final L2FactoryChannel factoryChannel = (L2FactoryChannel) description.getFactoryChannels()
					.get(channelIndex - 1);
			final IL2Calibration calibration = updateCalibrationInformation(calibrationMap, factoryChannel, channelIndex);
			factoryChannel.setCalibration(calibration);

			isSuccessful = true;
		}

		return isSuccessful;
	}

	@Override
	public boolean updateChannel(final ChannelDTO channelDTO) throws InstrCommException {
		boolean isSuccessful = false;
		final int channelIndex = channelDTO.getIndex();
		final Map<String, String> channelMap = channelDTO.toMap();

		if (writeChannelMap(channelIndex, channelMap)) {
			final L2RuskinChannel updatedChannel = generateDerivedChannel(channelMap, channelIndex,
					description.getAllModules()[channelIndex - 1]);
			description.getChannelsAsList().add(channelIndex, updatedChannel);

			isSuccessful = true;
		}

		return isSuccessful;
	}

	/**
	 * Instruments that cannot report channel status return the status bits already cached on each
	 * channel. Otherwise each channel is queried. A channel whose read or parse fails is logged
	 * and left as 0 in the result, and the loop goes on to the other channels.
	 */
	@Override
	public int[] updateChannelStatus() throws InstrCommException {
		final int[] channelStatus = new int[description.getChannels().length];

		if (!description.isCapableChannelStatus()) {
			for (int i = 0; i < description.getChannels().length; i++) {
				final L2RuskinChannel channel = description.getChannels()[i];
				channelStatus[i] = channel.getStatusBits();
			}

			return channelStatus;
		}

		for (int i = 0; i < description.getChannels().length; i++) {
			final L2RuskinChannel channel = description.getChannels()[i];
			try {
				// Logger channels are numbered from 1, so array position i is channel i + 1.
				final String rawChannelStatus = readKeyFromLogger("channel", i + 1, "status", "(.*)\r\n", false, true);
				channel.setStatusBits(Integer.parseInt(rawChannelStatus));
				channelStatus[i] = channel.getStatusBits();
			} catch (final Exception e) {
				LOG.error("FAILED TO READ CHANNEL STATUS: " + e.getMessage());
			}
		}

		return channelStatus;
	}

	
	/**
	 * Events for other instruments are ignored. Otherwise each channel's core coefficients are
	 * stored in the calibration database named by the event's file path.
	 */
	@Subscribe
	public void updateCoefficientsInDB(final CalibrationStoreNewEvent calibrationStoreNewEvent) {
		if (!getSerialID().equals(calibrationStoreNewEvent.getSerialID())) {
			return;
		}
		final ConnectionProvider calibrationConnectionProvider = new ConnectionProvider(
				calibrationStoreNewEvent.getFilePath());
		final CalibrationDao calibrationDao = new CalibrationDao(calibrationConnectionProvider);

		for (L2RuskinChannel channel : calibrationStoreNewEvent.getCalibrationChannels()) {
			calibrationDao.updateCoreCoefficients(channel.getCalibration());
		}
	}

	/**
	 * Logging is disabled before entering the bootloader. A refused BSL entry and communication
	 * errors both surface as IOException.
	 */
	@Override
	public void updateCPUFirmware(final FirmwareImage fw) throws InterruptedException, IOException {
		try {
			if (getInstrumentState().isEnabled()) {
				setLoggingEnabled(false);
			}

			final FirmwareUpdateUtility updateUtility = FirmwareUpdateUtility.getUpdateUtility(this, fw);

			final boolean writeBSLSuccess = enterBSLMode(getFirmwareVersionStringForBsl(fw),
					updateUtility.getFlashUtilityString(),
					description.getFirmwareType().getTypeInteger());

			if (!writeBSLSuccess) {
				LOG.error("Failed to enter BSL mode");
				throw new IOException("Failed to enter BSL mode");
			}

			updateUtility.flash();
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}

	protected String getFirmwareVersionStringForBsl(final FirmwareImage fw) {
		return FirmwareService.getFirmwareVersionString(fw);
	}

	/**
	 * Only FE-serial3 modules that sit at one of the multi-serial card base addresses get their
	 * 24-byte table written. The first failure stops the loop and is rethrown with the module's
	 * base address.
	 */
	private void updateFE3ConfigurationTable(final AbstractFEModule[] allModules) throws InstrCommException {
		final List<AbstractFEModule> feSerial3Modules = Arrays.stream(allModules)
				.filter(AbstractFEModule::isFeSerial3)
				.filter(module -> MultiSerialDescription.getCardBaseAddresses().contains(module.getAddress()))
				.collect(Collectors.toList());

		for (AbstractFEModule feSerial3Module : feSerial3Modules) {
			try {
				final SerialTriConfigurationTable feSerialCfgTable = (SerialTriConfigurationTable) feSerial3Module
						.getConfiguration();

				this.writeModuleConfigurationToModuleAddress(feSerialCfgTable.getBaseAddress(), 24,
						feSerial3Module.getConfigurationBytes(24));
			} catch (final InstrCommException e) {
				throw new InstrCommException(String.format("Unable to update FE-serial3 [%d] configuration table: %s",
						feSerial3Module.getBaseAddress(), e.getMessage()));
			}
		}
	}

	/**
	 * This works the same way as the FE-serial3 update, but writes a 22-byte table.
	 */
	private void updateFE4ConfigurationTable(final AbstractFEModule[] allModules) throws InstrCommException {
		final List<AbstractFEModule> feSerial4Modules = Arrays.stream(allModules)
				.filter(AbstractFEModule::isFeSerial4)
				.filter(module -> MultiSerialDescription.getCardBaseAddresses().contains(module.getAddress()))
				.collect(Collectors.toList());

		for (AbstractFEModule feSerial4Module : feSerial4Modules) {
			try {
				final SerialQuadConfigurationTable feSerialCfgTable = (SerialQuadConfigurationTable) feSerial4Module
						.getConfiguration();

				this.writeModuleConfigurationToModuleAddress(feSerialCfgTable.getBaseAddress(), 22,
						feSerial4Module.getConfigurationBytes(22));
			} catch (final InstrCommException e) {
				throw new InstrCommException(String.format("Unable to update FE-serial4 [%d] configuration table: %s",
						feSerial4Module.getBaseAddress(), e.getMessage()));
			}
		}
	}

	/**
	 * Instruments without any multi-slot serial module skip the FE-serial table writes entirely.
	 */
	protected void updateMutliSerialConfiguration(final AbstractFEModule[] allModules) throws InstrCommException {
		final boolean hasMultiStreamSensor = Arrays.stream(allModules)
				.anyMatch(AbstractFEModule::isMultiSlotSerialModule);

		if (!hasMultiStreamSensor) {
			return;
		}

		final AbstractFEModule[] feModules3 = Arrays.stream(allModules)
				.filter(AbstractFEModule::isFeSerial3).toArray(AbstractFEModule[]::new);

		final AbstractFEModule[] feModules4 = Arrays.stream(allModules)
				.filter(AbstractFEModule::isFeSerial4)
				.toArray(AbstractFEModule[]::new);

		writeFE3Tables(feModules3);
		writeFE4Tables(feModules4);
	}


	protected void updateLockKey() {
		updateLockKey(streamer.getLastNowDate());
	}

	/**
	 * The lock key is derived from the given epoch time after conversion to logger time. The
	 * no-argument form uses the streamer's last reported time.
	 */
	protected void updateLockKey(final long date) {
		instrumentLock.setLockKey(computeKey(epochToLogger(date)));
	}

	/**
	 * Logging is stopped and FE flashing is flagged before the front end is switched to 19200 baud
	 * and passthrough mode. The finally block always leaves passthrough and restores the
	 * description's FE baud, even when flashing failed.
	 */
	@Override
	public void updateModuleFirmware(final int moduleAddress, final FirmwareImage fw)
			throws InterruptedException, IOException {
		try {
			if (getInstrumentState().isEnabled()) {
				setLoggingEnabled(false);
			}

			isUpgradingFEFirmware = true;

			// The pause comes before the logger is put to sleep and the baud rate is changed.
			Thread.sleep(2000L);

			putLoggerToSleep();
			setFEBaud(19200);

			final FirmwareUpdateUtility updateUtility = FirmwareUpdateUtility
					.getUpdateUtility(this, moduleAddress, fw);

			enterFrontEndPassthroughMode();
			updateUtility.flash();
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		} finally {
			exitFrontEndPassthroughMode();

			try {
				setFEBaud(description.getFEBaud());
			} catch (final InstrCommException e) {
				LOG.error(e.getMessage(), e);
				throw new IOException(e.getMessage());
			}

			// This runs only after the baud rate has been restored, because a restore failure
			// throws before it. The module's cached firmware version is then set to the image
			// version, the flag is cleared, and listeners are told asynchronously.
			moduleInterrogationThread.updateModuleFirmwareVersion(moduleAddress, fw.getFirmwareVersion());
			isUpgradingFEFirmware = false; 
			
         	EventManager.async(new LoggerFeModuleFlashingFinishedEvent(this, this));
		}
	}

	protected void updateOffsetFromUTC(final ClockSync clockSyncType) throws InstrCommException {

		// In APMODE the system offset is divided by 3600 and stored in hours, so 19800 becomes
		// 5.5. Every other sync type stores 0. The resulting value is then written to the logger.
		switch (clockSyncType) {
			case APMODE:
				final double systemOffsetFromUTC = TimeUtils.getSystemOffsetFromUTC() / 3600d;
				description.getParameters().setOffsetFromUTC(systemOffsetFromUTC);
				break;

			default:
				description.getParameters().setOffsetFromUTC(0d);
		}

		setOffsetFromUTC();
	}

	/**
	 * Only events for this serial ID are written, as a "settings" key.
	 */
	@Subscribe
	public void updateParameter(final InstrumentParameterChangedEvent event) {
		if(!event.isInstrument(this.getSerialID())) {
			return; 
		}
		try {
			this.writeKeyToLogger("settings", event.getSettingKey(), event.getValue(),
					true, true, true);
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void updateParameters(final L2Parameters parameters) throws InstrCommException {
		setSettings(parameters);
	}

	/**
	 * Sensors without parameters count as updated, and nothing is sent for them.
	 */
	@Override
	public boolean updateSensor(final IL2Sensor sensor) throws InstrCommException {
		if (!sensor.hasParameters()) {
			return true;
		}

		return writeMapToLogger("sensor", sensor.getSensorIndex(), sensor.getParameters(), false, true);
	}

	/**
	 * Null entries are skipped. Only Paros BPR sensors are written here, and the first failure
	 * returns false, leaving the later sensors unwritten.
	 */
	@Override
	public boolean updateSensors(final IL2Sensor[] sensors) throws InstrCommException {
		for (final IL2Sensor sensor : sensors) {
			if (sensor != null) {
				if (sensor instanceof L2BPRParosSensor) {
					final L2BPRParosSensor parost = (L2BPRParosSensor) sensor;
					if (!updateBPRSensor(parost)) {
						return false;
					}
					// The channel's sensor is replaced only after the logger accepted both BPR
					// writes.
					description.getChannels()[sensor.getSensorIndex() - 1].setSensor(sensor);
				}
			}
		}

		return true;
	}

	private void updateSerialSLConfigurationTables(final AbstractFEModule[] allModules) throws InstrCommException {
		// The list is copied because entries are removed below, and the shared
		// MODULE_BASE_ADDRESSES must not change. Removing a base address means only the first
		// enabled module needing configuration at each base address gets its 10-byte table
		// written.
		final List<Integer> baseAddresses = new ArrayList<>(MultiSerialDescription.MODULE_BASE_ADDRESSES);
		for (final AbstractFEModule module : allModules) {
			if (!module.isMultiSlotSerialModule() || !module.requiresConfiguration()) {
				continue;
			}

			if (!baseAddresses.contains(module.getBaseAddress()) || module.getChannel() == null
					|| !module.getChannel().isEnabled()) {
				continue;
			}

			try {
				this.writeModuleConfigurationToModuleAddress(module.getAddress(), 10, module.getConfigurationBytes(10));
			} catch (final InstrCommException e) {
				throw new InstrCommException(String.format("Unable to update serial SL configuration table: %s",
						e.getMessage()));
			}

			// Integer.valueOf makes this remove the matching element rather than the element at
			// that index.
			baseAddresses.remove(Integer.valueOf(module.getBaseAddress()));

		}
	}

	/**
	 * The instrument record is updated only if it already exists. Salesforce errors are logged,
	 * not thrown.
	 */
	protected void updateSFDescription() {
		try {
			if (SalesforceManager.instrumentExists(description.getSerialID())) {
				final SFInstrument sfDescription = SalesforceManager.getSFDescription(description.getSerialID());
				final SFInstrument sfInstrument = new SFInstrument(description, sfDescription);

				SalesforceManager.updateInstrument(sfInstrument);
			}
		} catch (final SalesforceException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * This runs only on factory, non-developer builds. Only channels that have no calibration at
	 * all get one, taken from the matching channel index. Any failure, including unchecked ones,
	 * is logged and not propagated.
	 */
	private void uploadMissingSalesforceCalibrations() {
		if (RuntimeOptions.isDeveloper() || !RuntimeOptions.isFactory()) {
			return;
		}

		try {
			final SFInstrument sfInstrument = SalesforceManager.getSFDescription(description.getSerialID());
			for (final SFChannel sfChannel : sfInstrument.getChannels()) {
				if (!sfChannel.getCalibrations().isEmpty()) {
					continue;
				}

				for (L2RuskinChannel channel : description.getChannels()) {
					if (sfChannel.getChannelIndex() == channel.getIndex()) {
						final SFCalibration sfCalibration = channel.getCalibration().toSFCalibration();
						sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
						SalesforceManager.addCalibration(sfInstrument, sfChannel, sfCalibration);
						break;
					}
				}
			}
		} catch (final Throwable t) {
			LOG.error(t.getMessage(), t);
		}
	}

	/**
	 * Wake-up failures are swallowed on purpose, so callers never see an exception from this
	 * method.
	 */
	@Override
	public void wakeUp() {
		try {
			synchronized (getCommandHandler()) {
				getCommandHandler().wakeUp();
			}
		} catch (final Exception e) {
			// NOOP
		}
	}

	@Override
	public boolean wasDownloadCanceled() {
		return downloader.wasDownloadCanceled();
	}

	protected boolean writeCalibration(final Map<String, String> calibrationMap, final int channelIndex)
			throws InstrCommException {

		// An empty map counts as success, so callers with nothing to write need no special case.
		if (calibrationMap.isEmpty()) {
			return true;
		}

		final String dateTime = calibrationMap.get("datetime");

		// Coefficient keys are grouped by their first character, and the LinkedHashMap keeps the
		// families in the order they were first seen. For example, keys c0..c9 and x0 give the
		// groups 'c' = [c0..c9] and 'x' = [x0]. The "datetime" key is taken out here so it is
		// never treated as a coefficient family.
		final Map<Character, List<String>> coefficients = calibrationMap.keySet()
.stream()
				.filter(key -> !key.equals("datetime"))
				.collect(Collectors.groupingBy(
						key -> key.charAt(0), LinkedHashMap::new, Collectors.toList()));

		for (List<String> value : coefficients.values()) {
			// each family of coefficients is written in chunks of at most 7
			for (int start = 0; start < value.size(); start += 7) {
				final Map<String, String> coefficientMap = new LinkedHashMap<>();

				if (dateTime != null) {
					coefficientMap.put("datetime", dateTime);
				}
				final int end = Math.min(start + 7, value.size());

				value.subList(start, end).forEach(coeff -> coefficientMap.put(coeff, calibrationMap.get(coeff)));

				if (!writeMapToLogger("calibration", channelIndex, coefficientMap, true, true)) {
					return false;
				}
			}
		}

		return true;
	}

	protected boolean writeChannelDetails(final AbstractFEModule module) throws InstrCommException {
		try {
			if (module.getChannel() != null && !module.getChannel().isEnabled()) {
				return true;
			}

			final int channelIndex = module.getChannel().getIndex();
			final Map<String, String> channelDataMap = createChannelMap(module);
			return writeChannelMap(channelIndex, channelDataMap);
		} catch (final Throwable e) {
			readChannelInformation();
			throw e;
		}
	}

	/**
	 * A rejected write re-reads the channel information so the cached channels reflect the
	 * logger's state.
	 */
	protected boolean writeChannelMap(final int channelIndex, final Map<String, String> channelDataMap)
			throws InstrCommException {
		if (channelDataMap.isEmpty()) {
			return true;
		}

		if (!writeMapToLogger("channel", channelIndex, channelDataMap, false, true)) {
			readChannelInformation();
			return false;
		}

		return true;
	}

	/**
	 * The logger echoes the key in its reply, so "channelorder" is stripped and the remainder is
	 * compared case-insensitively with the requested order. This runs while logging, after the
	 * lock is removed, under the command handler's monitor.
	 */
	protected boolean writeChannelOrderToLogger(final String channelOrderInput) throws InstrCommException {

		synchronized (getCommandHandler()) {
			lockOff();
			final String channelOrderLoggerResponse = getCommandHandler()
					.writeSingleValueToLoggerWhileLogging("channelorder", channelOrderInput,
							expectResponseFromSetCommands);
			final String loggerChannelOrder = channelOrderLoggerResponse.replace("channelorder", "").trim();

			return loggerChannelOrder.equalsIgnoreCase(channelOrderInput);
		}
	}

	/**
	 * This assumes allModules[i] lines up with description.getChannels()[i]. Disabled channels are
	 * skipped. On the first rejected write, the channel information is re-read and false is
	 * returned, so the channels after it are not written.
	 */
	private boolean writeChannelStatus(final AbstractFEModule[] allModules) throws InstrCommException {
		for (int i = 0; i < allModules.length; i++) {
			if (!allModules[i].getChannel().isEnabled()) {
				continue;
			}

			final Map<String, String> statusMap = new HashMap<>();
			statusMap.put("status", allModules[i].getChannel().getFactoryLoggerStatusString());

			if (!writeMapToLogger("channel", allModules[i].getChannel().getIndex(), statusMap, false, true)) {
				readChannelInformation();
				return false;
			}

			description.getChannels()[i].setStatusBits(allModules[i].getChannel().getStatusBits());
		}

		return true;
	}

	/**
	 * Keys are formed as prefix plus position, for example "c0" and "c1". Values use English
	 * engineering format so the decimal separator does not depend on the locale. They are then
	 * written through the chunked calibration write.
	 */
	protected boolean writeCoefficients(final double[] coefficients, final long datetime, final String prefix,
			final int channelIndex) throws InstrCommException {
		final Map<String, String> coefficientMap = new LinkedHashMap<>();

		coefficientMap.put("datetime", TimeUtils.formatInstantForLogger2(datetime));
		for (int i = 0; i < coefficients.length; i++) {
			final String engineeringString = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(coefficients[i],
					Locale.ENGLISH);
			coefficientMap.put(prefix + i, engineeringString);
		}

		final boolean succeeded = writeCalibration(coefficientMap, channelIndex);
		return succeeded;
	}

	protected boolean writeCoefficients(final int[] coefficients, final long datetime, final String prefix,
			final int channelIndex) throws InstrCommException {
		final Map<String, String> coefficientMap = new LinkedHashMap<>();

		coefficientMap.put("datetime", TimeUtils.formatInstantForLogger2(datetime));
		for (int i = 0; i < coefficients.length; i++) {
			String val = coefficients[i] > 0 ? Integer.toString(coefficients[i]) : "value";
			coefficientMap.put(prefix + i, val);
		}

		final boolean succeeded = writeCalibration(coefficientMap, channelIndex);

		return succeeded;
	}

	@Override
	public void writeCommandToLogger(final String commandString) throws InstrCommException {
		writeCommandToLogger(commandString, false, false);
	}
}
