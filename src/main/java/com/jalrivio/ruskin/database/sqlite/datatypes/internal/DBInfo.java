package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;

/**
 * Represents information about the database schema.
 */
public class DBInfo implements PropertyMapChanger
{

    /**
     * Names of properties used with PropertyMap to store DBInfo data.
     */
    public static final class Property
    {
        /**
         * These strings are the keys read and written in the property map, so renaming one changes
         * which stored entry is used.
         */
        public static final String VERSION = "dbInfoVersion";
        public static final String TYPE = "dbInfoType";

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
     * Only this map is copied between DBInfo objects; the property change support is never shared.
     */
    private final PropertyMap properties = new PropertyMap();

    private boolean dirty = false;

    // </editor-fold>

    /**
     * Constructs an empty DBInfo object.
     */
    public DBInfo()
    {
    }

    /**
     * Constructs a copy of the given DBInfo object.
     *
     * @param original the object to copy.
     */
    public DBInfo(final DBInfo original)
    {
        // Unlike some sibling types, the copy does not take the dirty flag, so a copied DBInfo
        // always starts clean.
        this(original.properties);
    }

    /**
     * Constructs a DBInfo object from the given PropertyMap object.
     *
     * @param properties the map to use for initial data.
     */
    public DBInfo(final PropertyMap properties)
    {
        this.properties.putAll(properties);
    }

    /**
     * Retrieves the map containing the properties for this object.
     */
    @Override
    public PropertyMap getProperties()
    {
        return properties;
    }

    /**
     * Each object has its own support instance; listeners are not carried into copies.
     */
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
}
