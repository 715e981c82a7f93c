/*
 * Base sensor that keeps a position index, an optional label and a string-to-string parameter map,
 * with the serial number stored in that map under the "serial" key. Equality and hash code use
 * only the index and the parameter map, so two sensors with different labels can still be equal.
 * Cloning gives the copy its own parameter map, so later edits to one sensor do not show in the
 * other.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractL2Sensor implements IL2Sensor {
    private final int index;
    private String label;
    Map<String, String> parameters;

    AbstractL2Sensor(Map<String, String> parameters, int index) {
        this.index = index;
        this.parameters = parameters;
    }

    AbstractL2Sensor(Map<String, String> parameters, int index, String label) {
        this.index = index;
        this.label = label;
        this.parameters = parameters;
    }

    /**
     * The label stays null here, and the new map starts with a single "serial" entry.
     */
    AbstractL2Sensor(String serial, int index) {
        this.parameters = new HashMap<>();
        this.parameters.put("serial", serial);
        this.index = index;
    }

    public Object clone() {
        AbstractL2Sensor sensor = null;
        try {
            sensor = (AbstractL2Sensor) super.clone();
            // Object.clone copies the map reference, so without this the clone and the original
            // would share one map.
            sensor.setParameters(new HashMap<>(parameters));
        } catch (CloneNotSupportedException e) {
            // If Object.clone refuses, the caller gets null rather than an exception.
            return null;
        }
        return sensor;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so different subclasses are never equal even with the
        // same index and parameters.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractL2Sensor other = (AbstractL2Sensor) obj;
        if (index != other.index) {
            return false;
        }
        if (parameters == null) {
            if (other.parameters != null) {
                return false;
            }
        } else if (!parameters.equals(other.parameters)) {
            return false;
        }
        return true;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public int getSensorIndex() {
        return index;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getSerial() {
        // Returns null when no "serial" key exists; hasSerialParameter tells that case apart from
        // a stored null value.
        return parameters.get("serial");
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Uses the same fields as equals, so equal sensors get equal hashes.
        result = 31 * result + index;
        result = 31 * result + ((parameters == null) ? 0 : parameters.hashCode());
        return result;
    }

    @Override
    public boolean hasSerialParameter() {
        return parameters.containsKey("serial");
    }

    @Override
    public boolean hasParameters() {
        return !parameters.isEmpty();
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void setSerial(String serial) {
        // Adds the key if it is absent, otherwise replaces its value.
        parameters.put("serial", serial);
    }

    @Override
    public void updateParameter(String parameter, String value) {
        // Only keys already present change, and missing keys are never added; computeIfPresent
        // removes the entry when value is null.
        parameters.computeIfPresent(parameter, (key, oldValue) -> value);
    }
}
