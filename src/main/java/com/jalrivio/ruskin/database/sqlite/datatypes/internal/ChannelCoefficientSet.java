/*
 * Stores one coefficient set (id, calibration time, type and equation) in a property map; getters
 * read each value back by its key, with an empty-string default for text, and every setter writes
 * through setProperty.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;

/**
 * Bean encapsulating a coefficient set's data.
 */
public class ChannelCoefficientSet implements PropertyMapChanger {

    public static final class Property {
        public static final String ID = "coefficientSetID";
        public static final String CALIBRATION_TIME = "coefficientSetTime";
        public static final String TYPE = "coefficientSetType";
        public static final String EQUATION = "coefficientSetEquation";

        private Property() {
            /* Empty private constructor since the class only has statics properties */
        }
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final PropertyMap properties = new PropertyMap();

    private boolean dirty = false;

    public ChannelCoefficientSet() {
        // Empty
    }

    /**
     * Copies only the property entries; the copy gets its own change support and starts with dirty
     * false even if the source was dirty, unlike the ChannelRange copy constructor.
     */
    public ChannelCoefficientSet(ChannelCoefficientSet coefficientSet) {
        this(coefficientSet.properties);
    }

    /**
     * Puts every entry of the given map into this object's own map, so later changes to the source
     * map are not seen here.
     */
    public ChannelCoefficientSet(PropertyMap propertyMap) {
        this.properties.putAll(propertyMap);
    }

    public long getCalibrationTime() {
        return properties.getAsLong(ChannelCoefficientSet.Property.CALIBRATION_TIME);
    }

    /**
     * Returns an empty string when no equation has been stored.
     */
    public String getEquation() {
        return properties.getOrDefault(ChannelCoefficientSet.Property.EQUATION, "");
    }

    public int getId() {
        return properties.getAsInteger(ChannelCoefficientSet.Property.ID);
    }

    @Override
    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return pcs;
    }

    public String getType() {
        return properties.getOrDefault(ChannelCoefficientSet.Property.TYPE, "");
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    public void setCalibrationTime(long calibrationTime) {
        setProperty(ChannelCoefficientSet.Property.CALIBRATION_TIME, calibrationTime);
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setEquation(String equation) {
        setProperty(ChannelCoefficientSet.Property.EQUATION, equation);
    }

    /**
     * Goes through setProperty like the other setters here, whereas Channel.setId writes its map
     * directly.
     */
    public void setId(int id) {
        setProperty(ChannelCoefficientSet.Property.ID, id);
    }

    public void setType(String type) {
        setProperty(ChannelCoefficientSet.Property.TYPE, type);
    }
}
