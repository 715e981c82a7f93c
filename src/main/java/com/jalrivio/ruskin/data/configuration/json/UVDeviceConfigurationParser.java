/*
 * Translates a UV device's configuration between UVDeviceConfiguration and four JSON
 * PcbaConfiguration sections, told apart by a type string. parse reads one section at a time and
 * dispatches on that string to a helper that copies fields into the device configuration.
 * toJsonModel goes the other way and emits all four sections in a fixed order, each tagged with
 * the module's address. Both directions use the same four literal type strings, so a section is
 * only read back if its string matches exactly.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceTranslatorCommand;

import java.util.ArrayList;
import java.util.List;

public class UVDeviceConfigurationParser {

    public static void parse(UVDeviceConfiguration deviceConfig, PcbaConfiguration pcbaConfig) {

        // A type that matches none of the four strings leaves the configuration unchanged; a null
        // type throws NullPointerException from the string switch.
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

    private static void parseCommand(UVDeviceConfiguration deviceConfig, JsonNode node) {
        // Each value is narrowed to a byte, so 200 becomes -56; a missing key makes get return
        // null and asInt throw NullPointerException.
        deviceConfig.setLedDisableCommand((byte) node.get("disableLed").asInt());
        deviceConfig.setLedEnableCommand((byte) node.get("enableLed").asInt());
        deviceConfig.setLedStatusReportCommand((byte) node.get("ledStatus").asInt());
        deviceConfig.setLedDutyCycleReportCommand((byte) node.get("dutyCycle").asInt());
        deviceConfig.setIncreaseLedBrightnessCommand((byte) node.get("brightnessIncrease").asInt());
        deviceConfig.setDecreaseLedBrightnessCommand((byte) node.get("brightnessDecrease").asInt());
    }

    private static void parseControllerConfig(UVDeviceConfiguration deviceConfig, JsonNode node) {
        // The baud rate stays a full int, while the device id is narrowed to a byte.
        deviceConfig.setBaud(node.get("baud").asInt());
        deviceConfig.setDeviceId((byte) node.get("deviceId").asInt());
        // The nested "report", "command" and "value" objects are each handed to their own helper.
        parseReport(deviceConfig, node.get("report"));
        parseCommand(deviceConfig, node.get("command"));
        parseValue(deviceConfig, node.get("value"));
    }

    private static void parseReport(UVDeviceConfiguration deviceConfig, JsonNode node) {
        deviceConfig.setLedsOffStatusReportCommand((byte) node.get("ledOff").asInt());
        deviceConfig.setLedsOnStatusReportCommand((byte) node.get("ledOn").asInt());
    }

    private static void parseSpecificConfig(UVDeviceConfiguration deviceConfig, JsonNode node) {
        // The flags and three minimum limits are stored as plain ints without range checks.
        deviceConfig.setFlags(node.get("flags").asInt());

        deviceConfig.setMinimumVoltageThreshold(node.get("minPowerThreshold").asInt());
        deviceConfig.setMinimumEpisodeStepSizeInMillis(node.get("minDurationResolution").asInt());
        deviceConfig.setMinimumSamplingPeriod(node.get("minSamplingPeriod").asInt());
    }

    private static void parseTranslatorConfig(UVDeviceConfiguration deviceConfig, JsonNode node) {

        // Clearing first makes a repeated parse replace the translator list rather than append to
        // it.
        deviceConfig.clearTranslatorCommands();

        JsonNode commands = node.get("commands");
        // If "commands" is not an array, nothing is added and the list stays empty after the clear
        // above.
        if (commands.isArray()) {
            for (JsonNode commandNode : commands) {

                // Each element supplies a code and an index, both narrowed to bytes, plus the
                // command text.
                UVDeviceTranslatorCommand command = new UVDeviceTranslatorCommand((byte) commandNode.get("code").asInt(),
                                                                                  (byte) commandNode.get("index").asInt(),
                                                                                  commandNode.get("command").asText());
                deviceConfig.addTranslatorCommand(command);
            }
        }

    }

    private static void parseUserConfig(UVDeviceConfiguration deviceConfig, JsonNode node) {
        // Both delays are stored as ints, read from the user config section.
        deviceConfig.setPowerOffDelay(node.get("powerOffDelay").asInt());
        deviceConfig.setPowerOnDelay(node.get("powerOnDelay").asInt());
    }

    private static void parseValue(UVDeviceConfiguration deviceConfig, JsonNode node) {

        // The PWM value and the two brightness step sizes are all narrowed to bytes.
        deviceConfig.setLedPulseWidthModulation((byte) node.get("pwm").asInt());
        deviceConfig.setDecreaseLedBrightnessStepSize((byte) node.get("brightnessDecreaseStep").asInt());
        deviceConfig.setIncreaseLedBrightnessStepSize((byte) node.get("brightnessIncreaseStep").asInt());

    }

    /**
     * Populate list of PcbaConfiguration to create json model object
     */
    protected static List<PcbaConfiguration> toJsonModel(AbstractFEModule module) {

        // The module's configuration must be a UVDeviceConfiguration, otherwise this cast throws
        // ClassCastException.
        UVDeviceConfiguration configuration = (UVDeviceConfiguration) module.getConfiguration();
        List<PcbaConfiguration> configs = new ArrayList<>();
        // Sections are produced in the order controller, translator, user, specific, all sharing
        // the module's address.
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

    private UVDeviceConfigurationParser() {
        // static class, do not instantiate
    }
}
