package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;

/**
 * Conceptual module element interface.
 */
public interface ModelElement {

    public default void addPropertyChangeListener( Enum<?> property, PropertyChangeListener listener) {
        addPropertyChangeListener( property.name(), listener);
    }

    public default void addPropertyChangeListener( PropertyChangeListener listener) {
        this.getPropertyChangeSupport().addPropertyChangeListener( listener);
    }

    public default void addPropertyChangeListener( String property, PropertyChangeListener listener) {
        this.getPropertyChangeSupport().addPropertyChangeListener( property, listener);
    }

    /**
     * To camel case
     * 
     * @param propertyName
     * @return
     */
    public default String asName( String propertyName) {
        // Converts the given property name to camel case through StringUtils.
        return StringUtils.toCamelCase( propertyName);
    }

    /**
     * Dispose
     */
    public default void dispose() {
        // Only drops listeners; dirty state and other resources of the implementation are left as
        // they are.
        removeAllPropertyChangeListeners();
    }

    /**
     * Notify listeners, that an indexed property has been changed.
     * 
     * @param propertyName the programmatic name of the property that was changed
     * @param index the index of the property element that was changed
     * @param oldValue the old value of the property
     * @param newValue the new value of the property
     */
    public default void fireIndexedPropertyChange( String propertyName, int index, boolean oldValue, boolean newValue) {
        // The element turns dirty only when the value really changes, but the event is still
        // handed to the support object, which itself skips equal old and new values.
        if (oldValue != newValue) {
            this.setDirty( true);
        }
        this.getPropertyChangeSupport().fireIndexedPropertyChange( propertyName, index, oldValue, newValue);
    }

    public default void fireIndexedPropertyChange( String propertyName, int index, int oldValue, int newValue) {
        if (oldValue != newValue) {
            this.setDirty( true);
        }
        this.getPropertyChangeSupport().fireIndexedPropertyChange( propertyName, index, oldValue, newValue);
    }

    public default void fireIndexedPropertyChange( String propertyName, int index, Object oldValue, Object newValue) {
        // deepEquals compares arrays by content, so a replaced array with the same elements does
        // not mark the element dirty.
        if (!Objects.deepEquals( oldValue, newValue)) {
            this.setDirty( true);
        }
        this.getPropertyChangeSupport().fireIndexedPropertyChange( propertyName, index, oldValue, newValue);
    }

    /**
     * Notify listeners, that a property has been changed.
     * 
     * @param evt
     */
    public default void firePropertyChange( PropertyChangeEvent evt) {
        // This overload never sets the dirty flag, unlike the others; callers that need it must
        // call setDirty themselves.
        this.getPropertyChangeSupport().firePropertyChange( evt);
    }

    public default void firePropertyChange( String propertyName, boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            this.setDirty( true);
        }
        this.getPropertyChangeSupport().firePropertyChange( propertyName, oldValue, newValue);
    }

    public default void firePropertyChange( String propertyName, int oldValue, int newValue) {
        if (oldValue != newValue) {
            this.setDirty( true);
        }
        this.getPropertyChangeSupport().firePropertyChange( propertyName, oldValue, newValue);
    }

    /**
     * Notify listeners, that a property has been changed.
     * 
     * @param propertyName the programmatic name of the property that was changed
     * @param oldValue the old value of the property
     * @param newValue the new value of the property
     */
    public default void firePropertyChange( String propertyName, Object oldValue, Object newValue) {
        // Two nulls count as equal here and leave the flag unchanged.
        if (!Objects.deepEquals( oldValue, newValue)) {
            this.setDirty( true);
        }
        this.getPropertyChangeSupport().firePropertyChange( propertyName, oldValue, newValue);
    }

    /**
     * Get the change support object of this model element.
     * @return PropertyChangeSupport object of this model element.
     */
    public PropertyChangeSupport getPropertyChangeSupport();

    public default PropertyChangeListener[] getPropertyChangeListeners() {
        return this.getPropertyChangeSupport().getPropertyChangeListeners();
    }

    public default PropertyChangeListener[] getPropertyChangeListeners( Enum<?> property) {
        return this.getPropertyChangeSupport().getPropertyChangeListeners( property.name());
    }

    public default PropertyChangeListener[] getPropertyChangeListeners( String propertyName) {
        return this.getPropertyChangeSupport().getPropertyChangeListeners( propertyName);
    }

    /**
     * Check whether or not any change are unsaved in the settings.
     * @return true if any changes have occurred otherwise false
     */
    public abstract boolean isDirty();

    public default boolean hasListeners( String property) {
        return getPropertyChangeSupport().hasListeners( property);
    }

    /**
     * Remove all listeners property change support.
     */
    public default void removeAllPropertyChangeListeners() {
        // Iterates over a snapshot array from the support object, so removing inside the loop does
        // not disturb the iteration.
        for (PropertyChangeListener listener : this.getPropertyChangeSupport().getPropertyChangeListeners()) {
            this.removePropertyChangeListener( listener);
        }
    }

    public default void removePropertyChangeListener( PropertyChangeListener listener) {
        this.getPropertyChangeSupport().removePropertyChangeListener( listener);
    }

    public default void removePropertyChangeListener( String propertyName, PropertyChangeListener listener) {
        this.getPropertyChangeSupport().removePropertyChangeListener( propertyName, listener);
    }

    /**
     * @param dirty marked as having unsaved changes if true or clean if false.
     */
    public void setDirty( boolean dirty);
}
