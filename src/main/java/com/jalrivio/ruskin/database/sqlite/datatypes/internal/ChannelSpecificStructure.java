package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;

/**
 * Represents a specific structure of a concatenated structure for a specific channel.
 */
public class ChannelSpecificStructure implements PropertyMapChanger
{

    // <editor-fold defaultstate="collapsed" desc="Attributes">

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * The map is created here and only ever filled by putAll or put, so every constructor starts
     * from an empty map before copying values in.
     */
    private final PropertyMap properties = new PropertyMap();

    /**
     * A new object starts clean; only the copy constructor carries the flag over from its source.
     */
    private boolean dirty = false;

    // </editor-fold>

    /**
     * Constructs an empty ChannelSpecificStructure object.
     */
    public ChannelSpecificStructure()
    {
    }

    /**
     * Constructs a copy of the given ChannelSpecificStructure object.
     *
     * @param original the object to copy.
     */
    public ChannelSpecificStructure(final ChannelSpecificStructure original)
    {
        // Copies the entries into this object's own map, so later puts on the copy do not add keys
        // to the original's map.
        this(original.properties);
        // The dirty flag is copied as well, so a copy of an unsaved structure is still reported as
        // unsaved.
        this.dirty = original.dirty;
    }

    /**
     * Constructs a ChannelSpecificStructure object from the given PropertyMap object.
     *
     * @param properties the map to use for initial data.
     */
    public ChannelSpecificStructure(final PropertyMap properties)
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
     * Listeners registered here stay with this object; the copy constructors build a new support
     * object, so a copy has no listeners.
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
