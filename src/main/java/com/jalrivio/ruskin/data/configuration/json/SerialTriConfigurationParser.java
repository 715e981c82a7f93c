/*
 * Reads and writes the JSON configuration of a triple serial front end, where a slot module lists
 * up to three slot addresses and each addressed module carries its own serial-SL sensor table.
 * parse sends "FE-Serial3 slot config" to a reader that builds a new slot table and "FE-serial3
 * sensor config" to a reader that fills the sensor table of a module already holding a
 * SerialTriConfigurationTable. Other types are ignored. toJsonModel emits the slot module's entry
 * first, then one entry for each occupied slot whose module exists in the instrument description.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialTriConfigurationParser {

	private static void parseSensorConfiguration(PcbaConfiguration config, AbstractFEModule module) {
		// Sensor configs are also accepted when they match the module's base address, not only its
		// own address.
		if (config.getAddress() != module.getAddress() &&
				config.getAddress() != module.getBaseAddress()) {
			// configuration is not addressed to this module
			return;
		}

		// The module must already hold a SerialTriConfigurationTable, which parseSlotConfiguration
		// installs, or the cast throws ClassCastException.
		SerialTriConfigurationTable confTable = (SerialTriConfigurationTable) module.getConfiguration();
		confTable.setVersion(config.getParameters().get("version").asInt());
		confTable.setSerialSLConfigurationTable(
				(SerialSLConfigurationTable) processSerialSLConfigurationTable(config.getParameters()));
	}

	private static void parseSlotConfiguration(PcbaConfiguration config, AbstractFEModule module) {

		// A new table replaces any existing one on the module, so earlier slot or sensor data is
		// not kept.
		SerialTriConfigurationTable confTable = new SerialTriConfigurationTable(module.getAddress());

		// Room for three slots: with fewer entries the rest stay 0 for numbers and null for types,
		// and the "slot" array must not exceed three entries.
		int[] slotAddresses = new int[3];
		int[] slotControlFlags = new int[3];
		String[] slotTypes = new String[3];

		// Without a "slot" key the table is still installed, with every slot at 0 and null.
		if (config.getParameters().has("slot")) {
			int index = 0;
			for (JsonNode node : config.getParameters().get("slot")) {
				slotAddresses[index] = node.get("address").asInt();
				slotControlFlags[index] = node.get("control").asInt();
				slotTypes[index] = node.get("type").asText();
				index++;
			}
		}

		confTable.setSlotAddresses(slotAddresses);
		confTable.setSlotControlFlags(slotControlFlags);
		confTable.setSlotTypes(slotTypes);
		module.setFEConfigurationTable(confTable);
	}

	private static Configuration processSerialSLConfigurationTable(JsonNode parameters) {
		SerialSLConfigurationTable conf = new SerialSLConfigurationTable();

		conf.setVersion(parameters.get("version").asInt());
		conf.setBaud(parameters.get("baudRate").asInt());
		conf.setNumberOfChannels(parameters.get("channels").asInt());
		conf.setSensorPowerUpTime(parameters.get("settlingTime").asInt());
		conf.setSensorSampleTime(parameters.get("readTime").asInt());
		conf.setSensorSamplingPeriod(parameters.get("period").asInt());

		// scaling factor
		List<Float> scaling = new ArrayList<>();
		// Scaling factors keep their JSON order, one float per array element, narrowed from
		// double.
		for (JsonNode node : parameters.get("scalingFactor")) {
			scaling.add((float) node.asDouble());
		}

		conf.setChannelScalingFactor(scaling.toArray(new Float[scaling.size()]));

		// The int value is cast to short, which keeps only its low 16 bits.
		conf.setFlags((short) parameters.get("flags").asInt());

		return conf;
	}

	protected static void parse(PcbaConfiguration config, AbstractFEModule module) {
		switch (config.getType()) {
		case "FE-Serial3 slot config":
			parseSlotConfiguration(config, module);
			break;
		case "FE-serial3 sensor config":
			parseSensorConfiguration(config, module);
			break;
		default:
			break;
		}
	}

	protected static List<PcbaConfiguration> toJsonModel(InstrumentDescription description, AbstractFEModule slotModule) {

		List<PcbaConfiguration> configs = new ArrayList<>();

		PcbaConfiguration slotNode = JsonCreatorSchema2.populateConfigurationParameters(slotModule.getAddress(),
				slotModule.getConfiguration());

		configs.add(slotNode);

		// add each module present in the slots
		Arrays.stream(((SerialTriConfigurationTable) slotModule.getConfiguration()).getSlotAddresses())
		.filter(a -> a > 0)
				.forEach(a -> {
					AbstractFEModule module = description.getModule(a);
					// A slot address with no module in the description is skipped without error.
					if (module != null) {
						PcbaConfiguration node = JsonCreatorSchema2.populateConfigurationParameters(a,
								((SerialTriConfigurationTable) module.getConfiguration()).getSerialSLConfigurationTable());
						configs.add(node);
					}
				});

		return configs;
	}
}
