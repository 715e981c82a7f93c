/*
 * Applies a JSON factory template to a logger description and its matching instrument record,
 * after checking that the logger can take that template. updateDescription is the entry point: it
 * first runs the compatibility checks in isCompatible, and any mismatch throws
 * IllegalArgumentException before anything is changed. It then copies ID, sampling, permission,
 * memory, serial, channel and power settings in a fixed order. Channel handling builds one factory
 * channel per template entry, attaches it to the front-end module at the entry's address or to a
 * new derived module, and finally reorders the modules by channel index.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryRangingInformation;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FactoryDescriptionProcessor {

	/**
	 * Used only to report template firmware or hardware mismatches on a module, which are logged
	 * but do not stop processing.
	 */
	private static final Logger LOG = Logger.getLogger(FactoryDescriptionProcessor.class);

	/**
	 * Runs the ID, feature and channel checks in that order; the first failure throws
	 * IllegalArgumentException, so reaching the return always means true.
	 */
	public static boolean isCompatible(L2Description description, ConfigurationFile configurationFile) {
		JsonNode config = configurationFile.getConfiguration();
		checkIDCompatibility(description, config);
		checkFeatureCompatibility(description, config);
		checkChannelCompatibility(description, config);
		return true;
	}

	/**
	 * Sampling details are applied before permissions because updatePermissions reads the user
	 * period limit that updateSamplingDetails sets. "febaud" is read without a presence check, so
	 * the template must contain it.
	 */
	public static void updateDescription(L2Description description, SFInstrument instrument, ConfigurationFile configurationFile) {
		JsonNode config = configurationFile.getConfiguration();
		isCompatible(description, configurationFile);
		updateIDDetails(description, instrument, config);
		updateSamplingDetails(description, config);
		updatePermissions(description, config);
		updateMemoryDetails(description, config);
		updateSerialDetails(description, config);
		updateChanelDetails(description, config);
		updatePowerDetails(description, config);
		updateSalesforceDetails(instrument, config);
		description.setFEBaud(config.get("febaud").asInt());
	}

	/**
	 * Fills a factory channel from one template entry. The channel is attached to the module
	 * before setModuleConfiguration runs, so the configuration table is built with that module's
	 * channel already set.
	 */
	private static void addChannelToModule(int index, AbstractFEModule module, JsonNode config) {
		String type = config.get("type").asText();
		L2FactoryChannel factoryChannel = getFactoryChannel(type, module);
		factoryChannel.setIsEnabled(true);
		factoryChannel.setIndex(index);
		setFactoryChannelLabel(config, factoryChannel);
		setFactoryChannelParameters(config, factoryChannel, module);
		setFactoryChannelCalibration(config, factoryChannel);
		setFactoryChannelVisibility(config, factoryChannel);
		setFactoryChannelSensorType(config, factoryChannel);
		module.setChannel(factoryChannel);
		setModuleConfiguration(config, factoryChannel, module);
	}

	/**
	 * Checks only that each non-derived channel has a module at its address and, under a firmware
	 * lock, the required firmware; returns true or throws.
	 */
	private static boolean checkChannelCompatibility(L2Description description, JsonNode config) {
		JsonNode idConfig = config.get("id");
		String fwlockStr = idConfig.get("fwlock").asText();
		boolean fwlock = State.isEnabled(fwlockStr);
		JsonNode channelList = config.get("channel");
		for (JsonNode channelConfig : channelList) {
			findSuitableModuleForChannel(channelConfig, description.getConfiguredModules(), fwlock);
		}
		return true;
	}

	/**
	 * Each feature the template permits must be one the logger can do. The period check then
	 * compares periods as numbers: if the logger's factory limit is 1000 and the template asks for
	 * 500, the logger cannot go that fast and this throws.
	 */
	private static boolean checkFeatureCompatibility(L2Description description, JsonNode config) {
		checkFeaturePermission(config, "fastcontinuous", description.isCapableFastContinuous());
		checkFeaturePermission(config, "average", description.isCapableAveraging());
		checkFeaturePermission(config, "fastaverage", description.isCapableFastAverage());
		checkFeaturePermission(config, "burst", description.isCapableBursting());
		checkFeaturePermission(config, "fastburst", description.isCapableFastBurst());
		checkFeaturePermission(config, "tide", description.isCapableTide());
		checkFeaturePermission(config, "fasttide", description.isCapableFastTide());
		checkFeaturePermission(config, "wave", description.isCapableWave());
		checkFeaturePermission(config, "fastwave", description.isCapableFastWave());
		checkFeaturePermission(config, "streamusb", description.isCapableUSBStreaming());
		checkFeaturePermission(config, "streamserial", description.isCapableSerialStreaming());
		checkFeaturePermission(config, "thresholding", description.isCapableThresholding());
		checkFeaturePermission(config, "twistactivation", description.isCapableTwistActivation());
		checkFeaturePermission(config, "regimes", description.isCapableRegimes());
		JsonNode sampling = config.get("sampling");
		int userpereiodlimit = sampling.get("userperiodlimit").asInt();
		if (description.getFactoryPeriodLimit().getPeriod() > userpereiodlimit) {
			throw new IllegalArgumentException(String.format("Logger cannot sample at %s. "
					+ "It is limited to %s", SubSecondPeriod.getRate(userpereiodlimit).getName(),
					description.getFactoryPeriodLimit().getName()));
		}
		return true;
	}

	/**
	 * A feature the template leaves out counts as not permitted, so it never fails this check.
	 */
	private static void checkFeaturePermission(JsonNode config, String feature, boolean capable) {
		if (getPermission(config, feature) && capable == false) {
			throw new IllegalArgumentException(String.format("Instrument does not support the %s feature", feature));
		}
	}

	/**
	 * The firmware type must always match; the firmware version is compared only when the
	 * template's "fwlock" value is enabled.
	 */
	private static boolean checkIDCompatibility(L2Description description, JsonNode config) {
		JsonNode idConfig = config.get("id");
		if (description.getFirmwareType().getTypeInteger() != idConfig.get("fwtype").asInt()) {
			throw new IllegalArgumentException("Firmware type is incompatible");
		}
		String fwlockStr = idConfig.get("fwlock").asText();
		boolean fwlock = State.isEnabled(fwlockStr);
		if (fwlock == true) {
			// The template's firmware version must equal the reported one.
			if (!description.getFirmwareVersion().equals(FirmwareVersion.of(idConfig.get("firmware").asText()))) {
				throw new IllegalArgumentException(String.format("CPU Firmware is locked to: %s. Flash logger "
						+ "with this fw before proceeding", idConfig.get("firmware").asDouble()));
			}
		}
		return true;
	}

	/**
	 * Addresses of 240 and above, and derived channel types, need no physical module and are
	 * skipped. A channel with no "firmware" key is treated as requiring version 1.0, which matters
	 * only under a firmware lock.
	 */
	private static void findSuitableModuleForChannel(JsonNode channelConfig, AbstractFEModule[] modules, boolean fwlock) {
		int address = channelConfig.get("module").asInt();
		FirmwareVersion firmware = FirmwareVersion.of("1.0");
		if (channelConfig.has("firmware")) {
			firmware = FirmwareVersion.of(channelConfig.get("firmware").asText());
		}

		if (address < 240 && Channel.get(channelConfig.get("type").asText()).isDerived() == false) {
			for (AbstractFEModule m : modules) {
				if (m.getAddress() == address) {
					if (fwlock == true) {
						if (!m.getFirmwareVersion().equals(firmware)) {
							throw new IllegalArgumentException(String.format("FW versions are locked! Module %s "
									+ "requires fw version %s", address, firmware));
						}
					}
					return; // We have found the module!
				}
			}
			throw new IllegalArgumentException(String.format("Could not find a module at address %s", address));
		}
	}

	/**
	 * Keeps the module's existing channel, with its current settings, only when its key equals the
	 * template type; otherwise a fresh channel of that type replaces it.
	 */
	private static L2FactoryChannel getFactoryChannel(String type, AbstractFEModule module) {
		L2FactoryChannel factoryChannel = module.getChannel();
		if (factoryChannel == null || factoryChannel.getChannel().getKey().equals(type) == false) {
			// The channel is null or the channel is not what we are looking for so create
			// a new channel
			factoryChannel = new L2FactoryChannel(type);
		}
		return factoryChannel;
	}

	/**
	 * Reads the "permission" text of one feature node.
	 */
	private static boolean getPermission(JsonNode node) {
		return Permission.isEnabled(node.get("permission").asText());
	}

	/**
	 * Returns false when the feature key is absent.
	 */
	private static boolean getPermission(JsonNode node, String key) {
		Boolean allowed = false;
		if (node.has(key)) {
			allowed = getPermission(node.get(key));
		}
		return allowed;
	}

	/**
	 * Moves each enabled module to array position index - 1 by swapping, and repeats full passes
	 * until a pass makes no swap. For example, [A with index 2, B with index 1] becomes [B, A] in
	 * the first pass, and the second pass confirms the order. Meanwhile the largest latency and
	 * read time over enabled channels are collected.
	 */
	private static void orderChannels(L2Description loggerSelf) {
		boolean completed = false;
		int maxLatency = 0;
		int maxReadTime = 0;
		AbstractFEModule[] modules = loggerSelf.getConfiguredModules();
		while (!completed) {
			completed = true;
			for (int i = 0; i < modules.length; i++) {
				if (modules[i].getChannel().isEnabled()) {
					maxLatency = Math.max(maxLatency, modules[i].getChannel().getLatency());
					maxReadTime = Math.max(maxReadTime, modules[i].getChannel().getReadTime());
					int target = i + 1;
					if (target != modules[i].getChannel().getIndex()) {
						AbstractFEModule temp = modules[i];
						modules[i] = modules[modules[i].getChannel().getIndex() - 1];
						modules[temp.getChannel().getIndex() - 1] = temp;
						completed = false;
					}
				}
			}
		}
		//Save the results
		loggerSelf.setConfiguredModules(modules);
		// The slowest enabled channel sets the system latency and conversion delay.
		loggerSelf.setSystemLatency(maxLatency);
		loggerSelf.setSystemConversionDelay(maxReadTime);
	}

	/**
	 * Copies every field of the calibration node as text, so the "n0", "n1", … entries also appear
	 * in the coefficient map.
	 */
	private static Map<String, String> parseChannelCoefficients(JsonNode coefficientsNode) {
		Map<String, String> coefficients = new HashMap<>();
		Iterator<Map.Entry<String, JsonNode>> it = coefficientsNode.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> entry = it.next();
			coefficients.put(entry.getKey(), entry.getValue().asText());
		}
		return coefficients;
	}

	/**
	 * Reads "n0", "n1", … until the first missing key, so with n0, n1 and n3 present only the
	 * first two addresses are returned.
	 */
	private static int[] parseCorrectionChannelAddresses(JsonNode calibrationNode) {
		List<Integer> correctionAddresses = new ArrayList<>();
		int i = 0;
		while (calibrationNode.has("n" + i)) {
			correctionAddresses.add(calibrationNode.get("n" + (i++)).intValue());
		}
		return correctionAddresses.stream().mapToInt(integer -> integer).toArray();
	}

	/**
	 * All four keys are read without presence checks and must be present.
	 */
	private static L2ParosUserSettings parseParosUserSettings(JsonNode tableNode) {
		L2ParosUserSettings paroUserSettings = new L2ParosUserSettings();
		paroUserSettings.setCrystalSettlingTime(tableNode.get("crystalsettling").asInt());
		paroUserSettings.setSensorSettlingTime(tableNode.get("sensorsettling").asInt());
		paroUserSettings.setIntegrationTime(tableNode.get("integration").asInt());
		paroUserSettings.setMeasurementAverage(tableNode.get("measurementaverage").asInt());
		return paroUserSettings;
	}

	/**
	 * A NON_SWITCHING table is returned as built, and the ranging node is not read, so it may be
	 * absent. Otherwise delay, limits and the gain list are all required.
	 */
	private static L2FactoryRangingInformation parseRangingInformation(AbstractFEModule module, L2FactoryChannel factoryChannel, JsonNode rangingNode) {
		L2FactoryRangingInformation feConfigurationTable = new L2FactoryRangingInformation(factoryChannel.getChannel(), module);
		if (feConfigurationTable.getRangingMode().equals(L2RangingInformation.RangingMode.NON_SWITCHING)) {
			return feConfigurationTable;
		}
		feConfigurationTable.setDelay(rangingNode.get("delay").asInt());

		feConfigurationTable.setMinimumValue((float) rangingNode.get("min").asDouble());
		feConfigurationTable.setMaximumValue((float) rangingNode.get("max").asDouble());
		List<L2FEGainTable> gains = new ArrayList<>();
		for (JsonNode gainNode : rangingNode.get("gain")) {
			L2FEGainTable gainEntry = new L2FEGainTable((float) gainNode.get("value").asDouble());
			// The control value is a binary string: "101" gives a control byte of 5.
			gainEntry.setControlByte(Integer.parseInt(gainNode.get("control").asText(), 2));
			// The lower threshold feeds the increase-gain threshold and the upper threshold feeds
			// the decrease-gain threshold.
			gainEntry.setIncreaseGainThresholdValue(gainNode.get("lowergainthreshold").asInt());
			gainEntry.setDecreaseGainThresholdValue(gainNode.get("uppergainthreshold").asInt());
			gains.add(gainEntry);
		}
		feConfigurationTable.setAvailableGains(gains.toArray(new L2FEGainTable[gains.size()]));
		return feConfigurationTable;
	}

	/**
	 * Chooses the parser from the module's existing configuration type. Paros settings are written
	 * into that existing object, while a serial table is built from scratch; any other type yields
	 * null.
	 */
	private static Configuration processFEConfigurationTable(AbstractFEModule module, JsonNode tableNode) {
		if (module.getConfiguration() instanceof L2FactoryParosModuleInformation) {
			L2FactoryParosModuleInformation paros = (L2FactoryParosModuleInformation) module.getConfiguration();
			paros.setUserSettings(parseParosUserSettings(tableNode));
			return paros;
		} else if (module.getConfiguration() instanceof SerialSLConfigurationTable) {
			return processSerialSLConfigurationTable(tableNode);
		}
		return null;
	}

	private static Configuration processSerialSLConfigurationTable(JsonNode node) {
		SerialSLConfigurationTable table = new SerialSLConfigurationTable();
		table.setVersion(node.get("version").asInt());
		table.setBaud(node.get("baudrate").asInt());
		table.setNumberOfChannels(node.get("channels").asInt());
		table.setSensorPowerUpTime(node.get("poweruptime").asInt());
		table.setSensorSampleTime(node.get("sampletime").asInt());
		table.setSensorSamplingPeriod(node.get("period").asInt());
		List<Float> scalingFactor = new ArrayList<>();
		// Each scaling factor may be an object with a "value" field or a bare number.
		for (JsonNode scalingFactorNode : node.get("scalingfactor")) {
			scalingFactor.add((float) (scalingFactorNode.has("value") ? scalingFactorNode.get("value").asDouble() : scalingFactorNode.asDouble()));
		}
		table.setChannelScalingFactor(scalingFactor.toArray(new Float[scalingFactor.size()]));
		// Only the low 16 bits of "flags" are kept by the short cast.
		table.setFlags((short) node.get("flags").asInt());
		return table;
	}

	/**
	 * With a "calibration" node, the correction addresses and coefficients come from the template,
	 * and no automatic assignment is needed.
	 */
	private static void setFactoryChannelCalibration(JsonNode channelConfig, L2FactoryChannel factoryChannel) {
		if (channelConfig.has("calibration")) {
			factoryChannel.setCorrectionChannelAddress(parseCorrectionChannelAddresses(channelConfig.get("calibration")));
			factoryChannel.setCoefficients(parseChannelCoefficients(channelConfig.get("calibration")));
			factoryChannel.requiresCorrectionChannelAddressAssignment(false);
		} else {
			// We need to auto discover the correction channels even if we have no factory
			// configuration
			factoryChannel.requiresCorrectionChannelAddressAssignment(true);
		}
	}

	/**
	 * A label set by the template is locked against user edits; without one the channel's label
	 * and its editability stay as they are.
	 */
	private static void setFactoryChannelLabel(JsonNode channelConfig, L2FactoryChannel factoryChannel) {
		if (channelConfig.has("label")) {
			factoryChannel.setChannelLabel(channelConfig.get("label").asText());
			factoryChannel.setIsLabelEditable(false);
		}
	}

	/**
	 * Mismatches in firmware or hardware version are only logged here, unlike the locked check in
	 * findSuitableModuleForChannel, which throws.
	 */
	private static void setFactoryChannelParameters(JsonNode channelConfig, L2FactoryChannel factoryChannel, AbstractFEModule module) {
		//We don't care about the channel properties of derived channels
		if (factoryChannel.getChannel().isDerived() == true) {
			return;
		}

		//Set channel latency and read time
		factoryChannel.setLatency(channelConfig.get("latency").asInt());
		factoryChannel.setReadTime(channelConfig.get("readtime").asInt());

		if (channelConfig.has("firmware")) {
			// The template firmware should match the module firmware
			if (!module.getFirmwareVersion().equals(FirmwareVersion.of(channelConfig.get("firmware").asText()))) {
				LOG.error("Module " + module.getAddress() + " firmware doesn't match whats in the template");
			}
		}

		if (channelConfig.has("hardware")) {
			if (module.getHardwareVersion() != channelConfig.get("hardware").asInt()) {
				LOG.error("Module " + module.getAddress() + " hardware version doesn't match whats in the template");
			}
		}
	}

	private static void setFactoryChannelSensorType(JsonNode channelConfig, L2FactoryChannel factoryChannel) {
		if (channelConfig.has("sensortype")) {
			factoryChannel.getSensorProperty().setOption(channelConfig.get("sensortype").asText());
		}
	}

	/**
	 * "visibility" takes precedence; otherwise "status" must be present.
	 */
	private static void setFactoryChannelVisibility(JsonNode channelConfig, L2FactoryChannel factoryChannel) {
		String visibility;
		if (channelConfig.has("visibility")) {
			visibility = channelConfig.get("visibility").asText();
		} else {
			visibility = channelConfig.get("status").asText();
		}
		factoryChannel.setStatusVisible(ChannelStatus.isVisible(visibility));
	}

	/**
	 * Precedence is "bpr", then "table", then "ranging". The "bpr" branch casts the module's
	 * configuration to L2FactoryParosModuleInformation, so it applies only to modules that already
	 * hold that type.
	 */
	private static void setModuleConfiguration(JsonNode channelConfig, L2FactoryChannel factoryChannel, AbstractFEModule module) {
		if (channelConfig.has("bpr")) { // Paros bpr
			L2FactoryParosModuleInformation paros = (L2FactoryParosModuleInformation) module.getConfiguration();
			JsonNode parosConfig = channelConfig.get("bpr");
			paros.setUserSettings(parseParosUserSettings(parosConfig));
			module.setFEConfigurationTable(paros);
		} else if (channelConfig.has("table")) {
			module.setFEConfigurationTable(processFEConfigurationTable(module, channelConfig.get("table")));
		} else {
			module.setFEConfigurationTable(parseRangingInformation(module, factoryChannel, channelConfig.get("ranging")));
		}
	}

	/**
	 * The index counts every template entry from 1, including entries whose address matches no
	 * module, so it tracks the entry's position in the template. Derived entries, at address 240
	 * or above, get a new module that is appended by copying the module array. Every existing
	 * module with a matching address receives the channel.
	 */
	private static void updateChanelDetails(L2Description description, JsonNode config) {
		description.initializeModules(); // We need to initialise list
		JsonNode channelList = config.get("channel");
		int index = 1;
		for (JsonNode channelConfig : channelList) {
			int address = channelConfig.get("module").asInt();
			if (address >= 240) {
				Module derivedModule = new Module(address, ModuleType.LOGGER_DERIVED);
				addChannelToModule(index, derivedModule, channelConfig);
				ArrayList<AbstractFEModule> moduleList = new ArrayList<AbstractFEModule>(Arrays.asList(description.getConfiguredModules()));
				moduleList.add(derivedModule);
				description.setConfiguredModules(moduleList.toArray(new AbstractFEModule[moduleList.size()]));
			} else {
				for (AbstractFEModule module : description.getConfiguredModules()) {
					if (module.getAddress() == address) {
						addChannelToModule(index, module, channelConfig);
					}
				}
			}
			index++;
		}
		orderChannels(description);
	}

	/**
	 * The instrument's Maestro flag follows the resolved model. The description's firmware lock
	 * changes only when the template has "fwlock".
	 */
	private static boolean updateIDDetails(L2Description description, SFInstrument instrument, JsonNode config) {
		JsonNode idConfig = config.get("id");

		/* Model number */
		String model = idConfig.get("model").asText();
		description.setModel(Model.getModel(model));

		instrument.setIsMaestro(description.getModel().isMaestro());

		/* Firmware lock */
		if (idConfig.has("fwlock")) {
			String fwlockStr = idConfig.get("fwlock").asText();
			description.setFirmwareLock(State.isEnabled(fwlockStr));
		}

		return true;
	}

	/**
	 * The template's "memoryusersize" becomes the description's physical memory size.
	 */
	private static void updateMemoryDetails(L2Description description, JsonNode config) {
		JsonNode saveNode = config.get("meminfo");
		description.setMemoryPhysicalSize(saveNode.get("memoryusersize").asInt());
	}

	/**
	 * Base permissions come straight from the template. How the fast variants are set depends on
	 * the firmware generation.
	 */
	private static void updatePermissions(L2Description description, JsonNode config) {
		description.allowAveraging(getPermission(config, "average"));
		description.allowBursting(getPermission(config, "burst"));
		description.allowTide(getPermission(config, "tide"));
		description.allowWave(getPermission(config, "wave"));
		description.allowRegimes(getPermission(config, "regimes"));
		description.allowDirectionalSampling(getPermission(config, "ddsampling"));
		description.allowUSBStreaming(getPermission(config, "streamusb"));
		description.allowSerialStreaming(getPermission(config, "streamserial"));
		description.allowThresholding(getPermission(config, "thresholding"));
		description.allowTwistActivation(getPermission(config, "twistactivation"));
		description.allowPause(getPermission(config, "pauseresume"));
		// Large generation-3 loggers derive fast modes from the user period limit. With a limit of
		// 500, faster is true, so fast averaging is allowed whenever averaging is. With 1000, all
		// fast modes are off. Generation-3 loggers that are not large leave the fast permissions
		// untouched.
		if (description.getFirmwareType().isGeneration3Large()) {
			description.allowWifi(getPermission(config, "wifi"));
			//Override some permissions
			description.allowTwistActivation(true);
			boolean faster = description.getUserPeriodLimit() < 1000;
			description.allowFastContinuous(faster);
			description.allowFastAverage(description.isAveragingAllowed() && faster);
			description.allowFastBurst(description.isBurstingAllowed() && faster);
			description.allowFastTide(description.isTideAllowed() && faster);
			description.allowFastWave(description.isWaveAllowed() && faster);
		} else if (description.getFirmwareType().isGeneration3() == false) {
			// Fast permissions are read from the configuration
			description.allowFastContinuous(getPermission(config, "fastcontinuous"));
			description.allowFastAverage(getPermission(config, "fastaverage"));
			description.allowFastBurst(getPermission(config, "fastburst"));
			description.allowFastTide(getPermission(config, "fasttide"));
			description.allowFastWave(getPermission(config, "fastwave"));
		}
	}

	/**
	 * Without a "power" node, power supply and cell count are left unchanged.
	 */
	private static void updatePowerDetails(L2Description description, JsonNode config) {
		if (config.has("power") == false) {
			return;
		}
		JsonNode powerNode = config.get("power");
		// The newer layout nests "cellcount" inside "internal". If "internal" is absent or is not
		// an object, the try block throws, and the older flat layout below is used instead.
		try {
			JsonNode internalNode = powerNode.get("internal");
			if (internalNode.isObject() == false) {
				throw new IllegalArgumentException("Power layout has no internal object");
			}
			// The cell count defaults to 8 when the object has no "cellcount".
			final int cellCount = internalNode.has("cellcount") ? internalNode.get("cellcount").asInt() : 8; 
			description.setInternalPowerCellCount(cellCount);
		} catch (Exception e) {
			if (powerNode.has("internal") && powerNode.has("external")) {
				// In the flat layout, each "V" becomes a suffix marking the side: "12V" and "24V"
				// give "12i24e".
				String internal = powerNode.get("internal").asText().replace("V", "i");
				String external = powerNode.get("external").asText().replace("V", "e");
				description.setPowerSupply(internal + external);
			}
			// Now we have to process the cellcount
			if (powerNode.has("cellcount")) {
				int cellCount = powerNode.get("cellcount").asInt();
				description.setInternalPowerCellCount(cellCount);
			} else {
				description.setInternalPowerCellCount(8);
			}
		
		}
	}

	/**
	 * Body type and battery end cap go to the instrument record, and each is only set when
	 * present.
	 */
	private static void updateSalesforceDetails(SFInstrument instrument, JsonNode config) {
		if (config.has("body")) {
			instrument.setBodyType(config.get("body").asText());
		}
		if (config.has("bec")) {
			instrument.setBatteryEndCap(config.get("bec").asText());
		}
	}

	/**
	 * Supported rates are replaced only for generation-3 firmware whose template lists
	 * "availablefastperiods"; otherwise the existing rates stay.
	 */
	private static void updateSamplingDetails(L2Description description, JsonNode config) {
		JsonNode samplingNode = config.get("sampling");
		description.setUserPeriodLimit(samplingNode.get("userperiodlimit").asInt());
		if (description.getFirmwareType().isGeneration3() && samplingNode.has("availablefastperiods")) {
			List<SubSecondPeriod> samplingPeriods = new ArrayList<>();
			for (JsonNode samplingNodeEntry : samplingNode.get("availablefastperiods")) {
				samplingPeriods.add(SubSecondPeriod.getRate(samplingNodeEntry.asInt()));
			}
			description.setSupportedSamplingRates(samplingPeriods.toArray(new SubSecondPeriod[samplingPeriods.size()]));
			return;
		}
	}

	/**
	 * Both "baudrate" and "mode" are required.
	 */
	private static void updateSerialDetails(L2Description description, JsonNode config) {
		JsonNode serialConfig = config.get("serial");
		description.setSerialConnectionSpeed(serialConfig.get("baudrate").asInt());
		description.setSerialMode(L2SerialMode.getMode(serialConfig.get("mode").asText()));
	}

	/**
	 * All behaviour is static, so instances are not created.
	 */
	private FactoryDescriptionProcessor() {

	}

}
