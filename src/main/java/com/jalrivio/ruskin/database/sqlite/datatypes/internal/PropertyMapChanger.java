package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import com.jalrivio.ruskin.database.sqlite.datatypes.ModelElement;

/**
 * Each setter writes to the map first and then fires an event whose old value is the typed
 * previous value returned by PropertyMap.
 */
public interface PropertyMapChanger extends ModelElement {

    PropertyMap getProperties();

    /**
     * Sugar-setter for setting a boolean Property and notify the PropertyChangeListeners.
     *
     * @param key   Property key.
     * @param value boolean value to set.
     */
    default void setProperty(final String key, final boolean value) {
        // If the key was missing, the event reports false as the old value.
        this.firePropertyChange(key, this.getProperties().put(key, value), value);
    }

    /**
     * Sugar-setter for setting a double Property and notify the PropertyChangeListeners.
     *
     * @param key   Property key.
     * @param value double value to set.
     */
    default void setProperty(final String key, final double value) {
        this.firePropertyChange(key, this.getProperties().put(key, value), value);
    }

    /**
     * Sugar-setter for setting an int Property and notify the PropertyChangeListeners.
     *
     * @param key   Property key.
     * @param value int value to set.
     */
    default void setProperty(final String key, final int value) {
        // PropertyMap has no int overload, so this widens to the double put, which stores 5 as
        // "5.0" and reports the old value as a double.
        this.firePropertyChange(key, this.getProperties().put(key, value), value);
    }

    /**
     * Sugar-setter for setting a long Property and notify the PropertyChangeListeners.
     *
     * @param key   Property key.
     * @param value long value to set.
     */
    default void setProperty(final String key, final long value) {
        // This also widens to the double put, so long values above 2^53 are rounded to the nearest
        // double before they are stored.
        this.firePropertyChange(key, this.getProperties().put(key, value), value);
    }

    /**
     * Sugar-setter for setting a String Property and notify the PropertyChangeListeners.
     *
     * @param key   Property key.
     * @param value String value to set.
     */
    default void setProperty(final String key, final String value) {
        // The old value is the raw previous string, or null if the key was absent.
        this.firePropertyChange(key, this.getProperties().put(key, value), value);
    }
}
