/*
 * Keeps application settings in a property map whose only named key holds the version string, and
 * provides the change support and dirty flag that PropertyMapChanger requires.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;

/**
 * Bean encapsulating a ruskin application settings model object's data.
 */
public class AppSettings implements PropertyMapChanger {

    public static final class Property {
        public static final String RUSKIN_VERSION = "ruskinVersion";

        private Property() {
            /* Empty private constructor since the class only has statics properties */
        }
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final PropertyMap properties = new PropertyMap();

    private boolean dirty = false;

    public AppSettings() {
        // Empty
    }

    /**
     * Copies the other object's map entries into this object's own map; the dirty flag and
     * listeners are not carried over.
     */
    public AppSettings(AppSettings appSettings) {
        this(appSettings.properties);
    }

    public AppSettings(PropertyMap properties) {
        this.properties.putAll(properties);
    }

    @Override
    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return pcs;
    }

    public String getRuskinVersion() {
        // Returns "2.0.0" when no version entry is present.
        return properties.getOrDefault(Property.RUSKIN_VERSION, "2.0.0");
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Stores the given string under the RUSKIN_VERSION key, the entry getRuskinVersion reads,
     * writing the map directly instead of through setProperty.
     */
    public void setId(String id) {
        properties.put(Property.RUSKIN_VERSION, id);
    }
}
