/*
 * Translates a valve device's configuration between ValveDeviceConfiguration and four JSON
 * PcbaConfiguration sections keyed by type string. parse dispatches one section to a helper, and
 * toJsonModel builds all four sections in a fixed order with the module's address. Here the
 * controller section carries two arrays, timed procedures and command/response strings. The
 * helpers that walk arrays throw IllegalArgumentException when the expected JSON node is not an
 * array.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ValveDeviceConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ValveDeviceConfigurationParser {

	public static void parse(ValveDeviceConfiguration deviceConfig, PcbaConfiguration pcbaConfig) {

		switch (pcbaConfig.getType()) {
		case "Device controller config":
			parseControllerConfig(deviceConfig, pcbaConfig.getParameters());
			break;
		case "Device translator config":
			parseTranslatorConfig(deviceConfig, pcbaConfig.getParameters());
			break;
		case "Device user config":
			parseUserConfig(deviceConfig, pcbaConfig.getParameters());
			break;
		case "Device specific config":
			parseSpecificConfig(deviceConfig, pcbaConfig.getParameters());
			break;
		}
	}

	/**
	 * Populate list of PcbaConfiguration to create json model object
	 */
	protected static List<PcbaConfiguration> toJsonModel(AbstractFEModule module) {

		// Throws ClassCastException if the module does not hold a ValveDeviceConfiguration.
		ValveDeviceConfiguration configuration = (ValveDeviceConfiguration) module.getConfiguration();
		List<PcbaConfiguration> configs = new ArrayList<>();
		configs.add(new PcbaConfiguration("Device controller config", module.getAddress(),
				configuration.toJsonNodeControllerConfiguration()));
		configs.add(new PcbaConfiguration("Device translator config", module.getAddress(),
				configuration.toJsonNodeTranslatorConfiguration()));
		configs.add(new PcbaConfiguration("Device user config", module.getAddress(),
				configuration.toJsonNodeUserConfiguration()));
		configs.add(new PcbaConfiguration("Device specific config", module.getAddress(),
				configuration.toJsonNodeSpecificConfiguration()));
		return configs;
	}

	private static void parseCommand(ValveDeviceConfiguration deviceConfig, JsonNode node) {
		// A missing "command" key yields null and fails on isArray with NullPointerException
		// before this check can report it.
		if (!node.isArray()) {
			throw new IllegalArgumentException(String.format("Unexpected JSON format, array expected: %s", node));
		}

		for (JsonNode commandNode : node) {
			// The offset is narrowed to a byte and the duration to a short, so a duration of 40000
			// wraps to -25536.
			deviceConfig.addConfigurationProcedure((byte) commandNode.get("offset").asInt(),
					(short) commandNode.get("duration").asInt());
		}
	}

	private static void parseCommandString(ValveDeviceConfiguration deviceConfig, JsonNode node) {
		if (!node.isArray()) {
			throw new IllegalArgumentException(String.format("Unexpected JSON format, array expected: %s", node));
		}

		// Each element pairs a command string with the response text expected for it.
		for (JsonNode commandString : node) {
			deviceConfig.addConfigurationCommand(commandString.get("command").asText(),
					commandString.get("response").asText());
		}
	}

	private static void parseControllerConfig(ValveDeviceConfiguration deviceConfig, JsonNode node) {
		deviceConfig.setBaud(node.get("baud").asInt());
		deviceConfig.setDeviceId((byte) node.get("deviceId").asInt());
		// The response timeout is narrowed to a short.
		deviceConfig.setResponseTimeout((short) node.get("timeout").asInt());
		parseCommand(deviceConfig, node.get("command"));
		parseCommandString(deviceConfig, node.get("commandString"));
	}

	private static void parseSpecificConfig(ValveDeviceConfiguration deviceConfig, JsonNode node) {
		deviceConfig.setFlags(node.get("flags").asInt());

		deviceConfig.setMinimumVoltageThreshold(node.get("minPowerThreshold").asInt());
		deviceConfig.setMinimumEpisodeStepSizeInMillis(node.get("minDurationResolution").asInt());
		deviceConfig.setMinimumSamplingPeriod(node.get("minSamplingPeriod").asInt());
	}

	private static void parseTranslatorConfig(ValveDeviceConfiguration deviceConfig, JsonNode node) {

		JsonNode commands = node.get("commands");
		// The check comes before the clear, so a malformed section throws and leaves the existing
		// translator commands untouched.
		if (!commands.isArray()) {
			throw new IllegalArgumentException(String.format("Unexpected JSON format, array expected: %s", node));
		}
		deviceConfig.clearTranslatorCommands();

		for (JsonNode commandNode : commands) {

			// Each translator command carries only a byte code and its text.
			deviceConfig.addTranslatorCommand((byte) commandNode.get("code").asInt(),
					commandNode.get("command").asText());
		}
	}

	private static void parseUserConfig(ValveDeviceConfiguration deviceConfig, JsonNode node) {
		deviceConfig.setPowerOffDelay(node.get("powerOffDelay").asInt());
		deviceConfig.setPowerOnDelay(node.get("powerOnDelay").asInt());
	}

	private ValveDeviceConfigurationParser() {
		// static class, do not instantiate
	}
}
