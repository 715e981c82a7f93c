/*
 * Builds the JSON configuration for one data-acquisition front-end module and lists its child
 * modules as slots. toJsonModel picks the child configuration id from the type of the module's
 * configuration table. It keeps every physical module whose configuration carries that id. It then
 * gets base parameters from JsonCreatorSchema2 and replaces them with a copy that has a "slot"
 * array added.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class DataAcquisitionConfigurationParser {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	
	protected static List<PcbaConfiguration> toJsonModel(InstrumentDescription description, AbstractFEModule model) {
		// 27 is used for the optical table type and 25 otherwise; the filter below matches on this
		// id.
		final int id = model.getConfiguration() instanceof OpticalDataAcquisitionConfigurationTable ? 27 : 25;
		List<AbstractFEModule> childrenModules = description.getPhysicalModules().stream().filter(module -> module.getConfiguration().getId() == id).collect(Collectors.toList());
		PcbaConfiguration pcbaConfiguration = JsonCreatorSchema2.populateConfigurationParameters(model.getAddress(), model.getConfiguration());
		JsonNode newParameters = addModuleSlotsToParameters(description, childrenModules, pcbaConfiguration.getParameters());
		pcbaConfiguration.setParameters(newParameters);
		
		// The result is an unmodifiable single-element list.
		return List.of(pcbaConfiguration);
	}
	
	private static JsonNode addModuleSlotsToParameters(InstrumentDescription description, List<AbstractFEModule> modules, JsonNode parameters) {
		// The cast requires the parameters to be a JSON object. The deep copy leaves the original
		// node unchanged.
		ObjectNode objectNode = (ObjectNode) parameters.deepCopy();
		// putArray replaces any existing "slot" field, so slots never accumulate across calls.
		ArrayNode slots = objectNode.putArray("slot");
		modules.forEach(module -> {
			ObjectNode slotNode = MAPPER.createObjectNode();
			
			slotNode.put("address", module.getAddress());
			slotNode.put("type", module.getTypeString());
			// The channel list is stored as a single string from Arrays.toString, for example "[1,
			// 2]", not as a JSON array.
			slotNode.put("channelList", Arrays.toString(JsonCreatorSchema2.populatePcbaChannels(module.getAddress(), description)));
			
			slots.add(slotNode);
		});
		
		return objectNode;
	}
}
