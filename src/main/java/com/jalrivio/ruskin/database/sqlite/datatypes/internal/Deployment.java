package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;

/**
 * Represents a deployment.
 */
public class Deployment implements PropertyMapChanger
{

    /**
     * Names of properties used with PropertyMap to store Deployment data.
     */
    public static final class Property
    {
        /**
         * These keys all begin with "channel" rather than "deployment", so they must match
         * whatever code reads and writes deployment rows under those names.
         */
        public static final String ID = "channelID";
        public static final String TYPE = "channelType";
        public static final String LABEL = "channelLabel";
        public static final String UNITS = "channelUnits";
        public static final String MODULE_FIRMWARE_TYPE = "channelModuleFirmwareType";
        public static final String MODULE_FIRMWARE_VERSION = "channelFirmwareVersion";
        public static final String MEASURED = "channelIsMeasured";
        public static final String DERIVED = "channelIsDerived";
        public static final String VIRTUAL = "channelIsVirtual";
        public static final String VISIBLE = "channelIsVisible";
        public static final String SAMPLED = "channelIsSampled";
        public static final String RECORDED = "channelIsRecorded";
        public static final String STREAMED = "channelIsStreamed";
        public static final String ON = "channelIsOn";
        public static final String SENSOR_SERIAL_NUMBER = "channelSensorSerialNumber";
        public static final String SENSOR_DETAILS = "channelSensorDetails";
        public static final String FOIL_BATCH = "channelFoilBatch";

        /**
         * Prevent instantiation of this class.
         */
        private Property()
        {
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Attributes">

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * The map holds every deployment value, including the id; no separate field exists.
     */
    private final PropertyMap properties = new PropertyMap();

    private boolean dirty = false;

    // </editor-fold>

    /**
     * Constructs an empty Deployment object.
     */
    public Deployment()
    {

    }

    /**
     * Constructs a copy of the given Deployment object.
     *
     * @param original the object to copy.
     */
    public Deployment(final Deployment original)
    {
        // The copy takes only the map entries; the dirty flag of the original is not copied, so
        // the copy starts clean.
        this(original.properties);
    }

    /**
     * Constructs a Deployment object from the given PropertyMap object.
     *
     * @param properties the map to use for initial data.
     */
    public Deployment(final PropertyMap properties)
    {
        // putAll copies entries into the new map, so adding or replacing keys later does not
        // affect the passed map.
        this.properties.putAll(properties);
    }

    /**
     * Reads the id stored under the "channelID" key; what happens when no id was ever set depends
     * on how the map converts a missing entry.
     */
    public int getId()
    {
        return this.properties.getAsInteger(Property.ID);
    }

    /**
     * Retrieves the map containing the properties for this object.
     */
    @Override
    public PropertyMap getProperties()
    {
        return properties;
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport()
    {
        return pcs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirty()
    {
        return dirty;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirty(final boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * Stores the id as an Integer under the same key read by getId.
     */
    public void setId(int id)
    {
        this.properties.put(Property.ID, id);
    }
}
