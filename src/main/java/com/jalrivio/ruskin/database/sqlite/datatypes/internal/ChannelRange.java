/*
 * Holds a channel's gain range settings in a property map: a mode (NONE, MANUAL or AUTO), the
 * current gain and a comma-separated list of available gains. Gains are stored as text and parsed
 * on every read, and the mode is stored by enum name and parsed back with valueOf.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Bean encapsulating range information for a model object's data.
 */
public class ChannelRange implements PropertyMapChanger {

    public enum ChannelRangeMode {
        NONE,
        MANUAL,
        AUTO
    }

    public static final class Property {
        public static final String MODE = "channelRangeMode";
        public static final String CURRENT_GAIN = "channelRangeCurrentGain";
        public static final String AVAILABLE_GAINS = "channelRangeAvailableGains";

        private Property() {
            /* Empty private constructor since the class only has statics properties */
        }
    }

    private final static Logger LOG = Logger.getLogger(ChannelRange.class);

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final PropertyMap properties = new PropertyMap();

    private boolean dirty = false;

    public ChannelRange() {
        // Empty
    }

    /**
     * Copies the map entries and the dirty flag but not the listeners.
     */
    public ChannelRange(ChannelRange channelRange) {
        this(channelRange.properties);
        dirty = channelRange.dirty;
    }

    public ChannelRange(PropertyMap propertyMap) {
        this.properties.putAll(propertyMap);
    }

    /**
     * Parses on every call and defaults to "1.0", giving {1.0}, when unset; each piece is trimmed
     * and parsed as a float, and any that fail are logged and dropped, so "1.0, x, 4.0" yields
     * {1.0, 4.0}. An empty stored string yields an empty array after one warning. Because of the
     * float step, 0.1 comes back as 0.10000000149011612.
     */
    public double[] getAvailableGains() {
        String s = properties.getOrDefault(Property.AVAILABLE_GAINS, "1.0");
        String[] values = s.split(",");
        List<Float> gains = new ArrayList<>();

        for (String value : values) {
            try {
                float gain = Float.parseFloat(value.trim());
                gains.add(gain);
            } catch (NumberFormatException e) {
                LOG.warn(e.getMessage(), e);
            }
        }

        return gains.stream().mapToDouble(f -> f).toArray();
    }

    public float getCurrentGain() {
        return properties.getAsFloat(Property.CURRENT_GAIN);
    }

    public ChannelRange.ChannelRangeMode getMode() {
        // Defaults to "None", which upper-cases to NONE; the English locale keeps upper-casing
        // independent of the system locale, and an unrecognised stored name makes valueOf throw
        // IllegalArgumentException.
        String m = properties.getOrDefault(Property.MODE,"None");
        return ChannelRange.ChannelRangeMode.valueOf(m.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return pcs;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Joins the values with ", " in Double's string form, so {1.0, 4.0} is stored as "1.0, 4.0",
     * which getAvailableGains reads back after trimming; an empty array stores an empty string.
     */
    public void setAvailableGains(double[] gains) {
        StringBuilder builder = new StringBuilder();
        for (double gain : gains) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(gain);
        }
        setProperty(Property.AVAILABLE_GAINS, builder.toString());
    }

    public void setCurrentGain(float currentGain) {
        setProperty(Property.CURRENT_GAIN, currentGain);
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setMode(ChannelRangeMode mode) {
        setProperty(Property.MODE, mode.name());
    }
}
