package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.SensorType;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Static helpers for building and picking apart gen4 schedule labels.
 */
public class SensorUtils
{
    /**
     * Builds a gen4 schedule label from the provided sensor.
     *
     * @param sensor Sensor to be used to build the schedule label.
     *
     * @return Gen4 schedule label, or an empty string if the sensor label has no two-part form.
     */
    public static String buildScheduleLabel(Sensor sensor)
    {
        // Only a label with exactly one underscore yields a name. For example "abc_123" gives
        // "sch_abc", while "a_b_c" and "abc" give "".
        var sensorLabelParts = sensor.getLabel().split("_");
        var label = (sensorLabelParts.length == 2)
            ? String.format("sch_%s", sensorLabelParts[0])
            : "";

        if (label.isEmpty())
        {
            return "";
        }

        var scheduleName = new StringBuilder(label);
        // A coda suffix is added only when the sensor label contains "coda". The first matching
        // channel label wins, in the order tested below, so a sensor with both oxygen and par
        // channels gets "_ODO".
        if (sensor.getLabel().contains("coda"))
        {
            if (sensor.getChannelLabels().contains("oxygenconcentration"))
            {
                scheduleName.append("_ODO");
            }
            else if (sensor.getChannelLabels().contains("par"))
            {
                scheduleName.append("_PAR");
            }
            else if (sensor.getChannelLabels().contains("irradiance"))
            {
                scheduleName.append("_rad");
            }
            else if (sensor.getChannelLabels().contains("chlorophyll"))
            {
                scheduleName.append("_chl-a");
            }
            else if (sensor.getChannelLabels().contains("turbidity"))
            {
                scheduleName.append("_Tu");
            }
        }
        return scheduleName.toString();
    }

    /**
     * Discovers a serial number in a schedule label.
     *
     * @param scheduleLabel Schedule label being checked for a serial number.
     *
     * @return A discovered serial number.  An empty optional when the label cannot be parsed or
     *     the remaining part is empty or two digits.
     */
    public static Optional<String> discoveredSerialNumber(String scheduleLabel)
    {
        // A null label or one without the "sch_" prefix has no serial number.
        if ((scheduleLabel == null) || !scheduleLabel.startsWith("sch_"))
        {
            return Optional.empty();
        }

        var name = scheduleLabel.substring("sch_".length());
        // Candidate prefixes are every SensorType schedule name in enum order, then "default". The
        // first prefix that leaves an acceptable remainder wins.
        return Stream.concat(Arrays.stream(SensorType.values()).map(SensorType::getScheduleName), Stream.of("default"))
                     .map(typeName -> typeName + "_")
                     .filter(name::startsWith)
                     .map(typePrefix -> name.substring(typePrefix.length()))
                     .filter(serialNumber -> !serialNumber.isEmpty() && !serialNumber.matches("\\d{2}"))
                     .findFirst();
    }

    /**
     * Strips a discovered serial number from a schedule label.
     *
     * @param scheduleLabel Schedule label being stripped of its serial number.
     *
     * @return A string without a serial number.  An unchanged label when no serial number is
     *     discovered.
     */
    public static String withoutDiscoveredSerialNumber(String scheduleLabel)
    {
        // Removes the serial number and the underscore before it. For example "sch_default_A12"
        // becomes "sch_default".
        return discoveredSerialNumber(scheduleLabel)
            .map(serialNumber -> scheduleLabel.substring(0, scheduleLabel.length() - serialNumber.length() - 1))
            .orElse(scheduleLabel);
    }

    /**
     * Returns a sensor model's properly formatted string.
     *
     * @param sensorModel Sensor model to be checked.
     * @param isGen4Instrument	Boolean value which represent whether the sensor is used with True
     *     Gen 4 variant of the instrument.
     *
     * @return Formatted sensor model.
     */
    public static String getFormatModel(String sensorModel, boolean isGen4Instrument)
    {
        // Non-gen4 models are returned unchanged, even when null.
        if (!isGen4Instrument)
        {
            return sensorModel;
        }
        // Replaces every occurrence of "T.ODO", not only the first.
        return sensorModel.replace("T.ODO", "ODO");
    }
}
