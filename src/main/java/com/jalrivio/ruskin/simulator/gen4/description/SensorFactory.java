/*
 * Builds a simulated Sensor from a sensor pack and the instrument's channels. getSensor takes the
 * pack's primary and then secondary channel keys for the given firmware, matches each key to a
 * channel, and names the sensor from the pack's component key. Only names containing "RBR" get a
 * random serial number.
 */
package com.jalrivio.ruskin.simulator.gen4.description;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.math.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SensorFactory {

    public static Sensor getSensor(SensorPack sp, List<L2RuskinChannel> channels, FirmwareType firmwareType, FirmwareVersion firmwareVersion) {
        SensorPack.Channels sensorPackChannels = sp.getChannels(firmwareType.getTypeInteger(), firmwareVersion);
        List<String> visibleChannelKeys = new ArrayList<>(sensorPackChannels.getPrimaryChannels());
        visibleChannelKeys.addAll(sensorPackChannels.getSecondaryChannels());
        // Keys with no matching channel are dropped, so the sensor's channels and labels follow
        // the primary-then-secondary order of the keys that matched.
        List<L2RuskinChannel> sensorChannels = visibleChannelKeys.stream().map(s -> getChannelbyTypeKey(s, channels)).filter(Objects::nonNull).collect(Collectors.toList());

        String pn = sp.getSensorProductNumber();
        String labelPrefix = deriveLabel(sp.getComponentKey(), sensorChannels);
        String sn = labelPrefix.contains("RBR") ? generateSensorSerialNumber() : "";

        // Example: component "T" with a temperature channel gives prefix "Temperature" and no
        // serial, so the label is "Temperature_00". Component "TRI" gives "RBRtridente_" followed
        // by the random serial.
        String label = !sn.isEmpty() ? String.format("%s_%s", labelPrefix, sn) : String.format("%s_00", labelPrefix);
        Sensor sensor = new Sensor(label, sn, pn, sensorChannels.stream().map(c -> c.getLabel()).collect(Collectors.toList()));
        sensor.updateType(sensorChannels);
        return sensor;
    }

    /**
     * TRI and QUAD have fixed names. T, D, C and C.T are named by their channels, with pressure
     * checked before temperature and temperature before conductivity, so a C.T pack that also has
     * a pressure channel is named "Pressure". Any other key yields "RBRcoda".
     */
    private static String deriveLabel(String componentKey, List<L2RuskinChannel> sensorChannels) {
        String label = switch (componentKey) {
            case "TRI" -> "RBRtridente";
            case "QUAD" -> "RBRquadrante";
            default -> "";
        };
        if (!StringUtilities.isNullOrEmpty(label)) {
            return label;
        }

        if (List.of("T", "D", "C", "C.T").contains(componentKey)) {
            if (sensorChannels.stream().anyMatch(c -> c.isPressureChannel())) {
                return "Pressure";
            } else if (sensorChannels.stream().anyMatch(c -> c.isTemperatureChannel())) {
                return "Temperature";
            } else if (sensorChannels.stream().anyMatch(c -> c.isConductivityChannel())) {
                return "Conductivity";
            } else {
                return "unknown";
            }
        }
        return "RBRcoda";
    }

    private static String generateSensorSerialNumber() {
        return MathUtils.getRandomDeveloperSerialNumber();
    }

    /**
     * Returns the first channel whose type key matches exactly, or null when none does.
     */
    private static L2RuskinChannel getChannelbyTypeKey(String key, List<L2RuskinChannel> channels) {
        return channels.stream().filter(c -> c.getTypeKey().equals(key)).findFirst().orElse(null);
    }
}
