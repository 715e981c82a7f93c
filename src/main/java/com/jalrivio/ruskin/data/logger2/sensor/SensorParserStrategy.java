package com.jalrivio.ruskin.data.logger2.sensor;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This class is the Strategy used to parse the channel type based on the sensor model. As a rule,
 * correction channels are non existent as there is no numerical reading to associate so referencing
 * the strings of those channels can lead to run time errors. For the case of multiple output sensors
 * (radiometers for ex), we also want the distinction to appear in the channel type.
 *
 */
public class SensorParserStrategy
{
    /**
     * Maps an exact sensor model name to the channel type used for that multi-output sensor; any
     * other model falls back to the channel's marketing key.
     */
    private static final Map<String, String> MULTI_OUTPUT_SENSORS = new HashMap<>();

    static
    {
        MULTI_OUTPUT_SENSORS.put("RBRtridente", "TRI");
        MULTI_OUTPUT_SENSORS.put("RBRquadrante", "QUAD");
    }

    /**
     * Returns an empty string for correction channels, so callers must handle "" rather than a
     * channel type string.
     */
    public static String execute(final L2RuskinChannel channel)
    {
        if (isCorrectionChannel(channel))
        {
            return "";
        }
        else
        {
            return convertMultiOutputSensors(channel);
        }
    }

    /**
     * A channel without a sensor model always keeps its marketing key, even for the multi-output
     * names.
     */
    private static String convertMultiOutputSensors(final L2RuskinChannel channel)
    {
        final String sensorModel = channel.getSensorModel();
        if (Objects.isNull(sensorModel))
        {
            return channel.getMarketingKey();
        }

        return getMultiOutputSensorOrDefault(sensorModel, channel.getMarketingKey());
    }

    private static String getMultiOutputSensorOrDefault(final String sensorModel,
        final String defaultMarketingKey)
    {
        // ODO models are matched by substring, so a model name carrying extra text still maps to
        // "ODO"; this check runs before the exact-name map lookup.
        if (sensorModel.contains("RBRcoda ODO") || sensorModel.contains("RBRcoda T.ODO"))
        {
            return "ODO";
        }
        return MULTI_OUTPUT_SENSORS.getOrDefault(sensorModel, defaultMarketingKey);
    }

    /**
     * @return true if the channel has a sensor model containing "correction".
     */
    private static boolean isCorrectionChannel(final L2RuskinChannel channel)
    {
        final String sensorModel = channel.getSensorModel();
        // A missing sensor model is treated as a normal channel rather than a correction channel.
        if (Objects.isNull(sensorModel))
        {
            return false;
        }
        return sensorModel.contains("correction");
    }

    private SensorParserStrategy()
    {

    }
}
