/*
 * Keeps a name-keyed registry of sensors loaded from sensor.json and resolves type strings against
 * it. Lookup tries an exact name first, then searches each sensor's option names, and finally
 * falls back to a shared placeholder sensor. The static block fills the map and creates that
 * placeholder. Properties missing from the JSON keep their field defaults.
 */
package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.sensors.PowerValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Sensor {

    // -----------------------------------------------------------------------------------------------------------------
    // The class implements a Sensor instance factory.
    // -----------------------------------------------------------------------------------------------------------------

    private static final Map<String, Sensor> map = new HashMap<>();
    private static Sensor unknown;

    /**
     * Get a sensor instance by type
     *
     * @param sensorType The SensorInterface type
     *
     * @return The sensor associated with the given type, or the unknown sensor when it's undefined
     */
    public static Sensor get(final String sensorType) {
        // getFromOptions runs on every call, even when the name is in the map, because Java
        // evaluates the default argument before getOrDefault is entered; a name hit still wins
        // over an option match.
        return map.getOrDefault(sensorType, getFromOptions(sensorType));
    }

    public static Sensor getFromOptions(final String name) {
        // HashMap iteration order is unspecified, so when two sensors list the same option either
        // one may be returned.
        for (Sensor sensor: map.values()) {
            if (sensor.getOptions().contains(name)) {
                return sensor;
            }
        }
        // The placeholder has name "unknown", type "other" and empty lists and map; it is never
        // put in the map, so every miss shares this one instance.
        return unknown;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Static init
    // -----------------------------------------------------------------------------------------------------------------

    static {
        // Entries are keyed by name, so a later sensor with a duplicate name replaces the earlier
        // one.
        final List<Sensor> sensors = JsonUtils.loadConfigurationJson(
                "sensor.json", new TypeReference<List<Sensor>>() {});

        // Add each configured sensor to the map
        sensors.forEach(s -> map.put(s.getName(), s));

        // Finally, create the "unknown" sensor used as fallback
        unknown = new Sensor();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------------------------------------------------------

    // Instances come only from the configuration loader and the static init
    private Sensor() {}

    @JsonProperty("name")
    private String name = "unknown";

    @JsonProperty("options")
    private List<String> options = new ArrayList<>();

    @JsonProperty("configuration")
    private Map<String, Object> configuration = new HashMap<>();

    @JsonProperty("type")
    private String type = "other";

    /**
     * Stays false when the configuration omits the property.
     */
    @JsonProperty("requires12voltrail")
    private boolean requires12voltrail = false;

    @JsonProperty("power")
    private List<PowerValues> powerValues = new ArrayList<>();

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public String getName() {
        return name;
    }

    public List<String> getOptions() {
        return options;
    }

    public List<PowerValues> getPowerValues() {
        return powerValues;
    }

    public String getType() {
        return type;
    }

    /**
     * Accepts a type string that equals this sensor's name or appears among its options; null is
     * always rejected, and any other string fails both checks and returns false.
     */
    public boolean isValidOption(final String sensorType) {

        if (sensorType == null) {
            return false;

        } else if (!name.equals(sensorType) && !options.contains(sensorType)) {
            return false;
        }
        return true;
    }

    public boolean requires12VoltRail() {
        return requires12voltrail;
    }
}
