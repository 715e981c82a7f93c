/*
 * Reads and writes the JSON configuration sections of a voltage front-end module. parse dispatches
 * on the section type to a factory gain, channel or slope helper and ignores any other type.
 * toJsonModel collects one ranging section for every module that shares this module's base
 * address. It then adds the module's dual-voltage and voltage-transfer sections when they are
 * present.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoltageConfigurationParser {

    protected static void parse(PcbaConfiguration pcbaConfig, AbstractFEModule module, int totalModulesOfType) {

        // A null type throws NullPointerException from the string switch; other unknown types hit
        // the default and change nothing.
        switch (pcbaConfig.getType()) {
            case "Factory gain config":
                parseFactoryGainConfigs(pcbaConfig, module);
                break;
            case "FE-v2 channel config":
                parseChannelConfigs(pcbaConfig, module, totalModulesOfType);
                break;
            case "FE-v2 slope config":
                parseSlopeConfigs(pcbaConfig, module);
                break;
            default:
                break;
        }
    }

    /**
     * Populate list of PcbaConfiguration to create json model object
     */
    protected static List<PcbaConfiguration> toJsonModel(InstrumentDescription description, AbstractFEModule module) {
        List<PcbaConfiguration> configs = new ArrayList<>();
        // Every module at the base address must hold a VoltageModuleConfiguration, and each
        // section is tagged with that module's own address.
        description.getModulesByBaseAddress(module.getBaseAddress())
                   .forEach(m -> {
                       PcbaConfiguration factoryGainConfig = JsonCreatorSchema2
                                                                                .populateConfigurationParameters(m.getAddress(),
                                                                                                                 ((VoltageModuleConfiguration) m
                                                                                                                      .getConfiguration())
                                                                                                                         .getRangingConfig());
                       configs.add(factoryGainConfig);
                   });

        // The dual-voltage configuration is optional, and a null value simply produces no channel
        // section.
        Configuration dualVoltConfig = ((VoltageModuleConfiguration) module.getConfiguration()).getDualVoltageConfig();
        if (dualVoltConfig != null) {
            PcbaConfiguration channelConfig = JsonCreatorSchema2.populateConfigurationParameters(module.getAddress(),
                                                                                                 dualVoltConfig);
            configs.add(channelConfig);
        }

        // The variable is reused for the voltage-transfer configuration, which is emitted as the
        // slope section when it is not null.
        dualVoltConfig = ((VoltageModuleConfiguration) module.getConfiguration()).getVoltageTransferConfig();
        if (dualVoltConfig != null) {
            PcbaConfiguration slopeConfig = JsonCreatorSchema2.populateConfigurationParameters(module.getAddress(),
                                                                                               dualVoltConfig);
            configs.add(slopeConfig);
        }

        return configs;
    }

    private static void parseChannelConfigs(PcbaConfiguration pcbaConfig, AbstractFEModule module, int totalModulesOfType) {

        VoltageModuleConfiguration config = (VoltageModuleConfiguration) module.getConfiguration();
        // The version is narrowed to a short.
        config.setDualVoltageVersion((short) pcbaConfig.getParameters().get("version").asInt());
        // Dual-channel is set only when exactly two modules of this type exist; a total of 1 or 3
        // gives false.
        config.setDualChannel(totalModulesOfType == 2);
    }

    private static void parseFactoryGainConfigs(PcbaConfiguration pcbaConfig, AbstractFEModule module) {

        // only the configuration addressed to this module applies
        if (module.getAddress() != pcbaConfig.getAddress()) {
            return;
        }

        // A new configuration is built rather than editing the module's current one, and it
        // replaces that one at the end.
        VoltageModuleConfiguration config = new VoltageModuleConfiguration(module.getChannel().getChannel(), module);

        JsonNode node = pcbaConfig.getParameters();
        // The mode text is turned into a RangingMode by L2RangingInformation.
        config.setRangingMode(L2RangingInformation.RangingMode.getModeFromString(node.get("mode").asText()));
        config.setDelay(node.get("delay").asInt());
        // Minimum and maximum are read as doubles and narrowed to floats.
        config.setMinimumValue((float) node.get("min").asDouble());
        config.setMaximumValue((float) node.get("max").asDouble());

        List<L2FEGainTable> gains = new ArrayList<>();
        // Gains are kept in the same order as the JSON array.
        for (JsonNode gain : node.get("gain")) {
            L2FEGainTable gainObj = new L2FEGainTable((float) gain.get("value").asDouble());
            // The control text is read as binary, so "0101" becomes 5; non-binary text throws
            // NumberFormatException.
            gainObj.setControlByte(Integer.parseInt(gain.get("control").asText(), 2));
            gainObj.setIncreaseGainThresholdPercent(gain.get("increasePercent").asInt());
            gainObj.setDecreaseGainThresholdPercent(gain.get("decreasePercent").asInt());
            gains.add(gainObj);
        }
        config.setAvailableGains(gains.toArray(new L2FEGainTable[gains.size()]));

        // Installs the new table on the module, replacing whatever ranging setup it had before.
        module.setFEConfigurationTable(config);
    }

    @SuppressWarnings ("unchecked")
    private static void parseSlopeConfigs(PcbaConfiguration pcbaConfig, AbstractFEModule module) {

        // Jackson converts the whole parameter object into a map, so nested objects become maps
        // and lists.
        Map<String, Object> parameters = new ObjectMapper().convertValue(pcbaConfig.getParameters(), Map.class);
        // The "type" key is forced to 21, overwriting any type given in the JSON, before the map
        // is applied.
        parameters.put("type", 21);
        VoltageModuleConfiguration config = (VoltageModuleConfiguration) module.getConfiguration();
        // Unlike the factory gain path, this updates the module's existing configuration in place.
        config.set(parameters);
    }

    private VoltageConfigurationParser() {
        // static class, do not instantiate
    }
}
