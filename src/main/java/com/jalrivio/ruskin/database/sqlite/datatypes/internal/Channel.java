/*
 * Represents one channel as a string-keyed property map plus an attached range, coefficient sets
 * and channel-specific structures. Getters read map entries by the keys in Property, falling back
 * to an empty string for text and "unknown" for the type, and read flags through getAsBoolean.
 * Most setters route through setProperty from PropertyMapChanger; setId and
 * setChannelSpecificStructures do not.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean encapsulating a model object's data. A model object is a channel object.
 */
public class Channel implements PropertyMapChanger {

    /**
     * Each constant is the map key for one value; a key does not always mirror its constant name
     * (MODULE_FIRMWARE_VERSION maps to "channelFirmwareVersion"), so look keys up through these
     * constants.
     */
    public static final class Property {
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
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final PropertyMap properties = new PropertyMap();
    /**
     * Both lists are owned by the channel: the copy constructor fills coefficientSets with new
     * copies, and setChannelSpecificStructures refills its list in place instead of replacing it.
     */
    private final List<ChannelCoefficientSet> coefficientSets = new ArrayList<>();
    private final List<ChannelSpecificStructure> channelSpecificStructures = new ArrayList<>();

    /**
     * Starts as an empty range, and setChannelRange always stores a fresh copy, so this field is
     * never null.
     */
    private ChannelRange channelRange = new ChannelRange();

    /**
     * Set to true by setChannelSpecificStructures; otherwise changed only through setDirty or
     * copied by the copy constructor.
     */
    private boolean dirty = false;

    public Channel() {
        // Empty
    }

    /**
     * Properties are re-put into this channel's own map, the range and each coefficient set are
     * rebuilt through their copy constructors, and the dirty flag is carried over;
     * channel-specific structures are not copied, so the new channel starts with an empty list.
     */
    public Channel(Channel channel) {
        this(channel.properties);
        this.channelRange = new ChannelRange(channel.channelRange);
        channel.coefficientSets.forEach(coefficientSet -> coefficientSets.add(new ChannelCoefficientSet(coefficientSet)));
        this.dirty = channel.dirty;
    }

    public Channel(PropertyMap properties) {
        this.properties.putAll(properties);
    }

    /**
     * Returns the live list, so changes made through it affect this channel directly without
     * marking it dirty.
     */
    public List<ChannelSpecificStructure> getChannelSpecificStructures() {
        return channelSpecificStructures;
    }

    public String getFoilBatch() {
        return properties.getOrDefault(Channel.Property.FOIL_BATCH, "");
    }

    public int getId() {
        return properties.getAsInteger(Channel.Property.ID);
    }

    public String getLabel() {
        return properties.getOrDefault(Channel.Property.LABEL, "");
    }

    public String getModuleFirmwareType() {
        return properties.getOrDefault(Channel.Property.MODULE_FIRMWARE_TYPE, "");
    }

    public String getModuleFirmwareVersion() {
        return properties.getOrDefault(Channel.Property.MODULE_FIRMWARE_VERSION, "");
    }

    @Override
    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return pcs;
    }

    public String getSensorDetails() {
        return properties.getOrDefault(Property.SENSOR_DETAILS, "");
    }

    public String getSensorSerialNumber() {
        return properties.getOrDefault(Property.SENSOR_SERIAL_NUMBER, "");
    }

    public String getType() {
        // Falls back to "unknown" rather than the empty string the other text getters use.
        return properties.getOrDefault(Channel.Property.TYPE, "unknown");
    }

    public boolean isDerived() {
        return properties.getAsBoolean(Channel.Property.DERIVED);
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    public boolean isMeasured() {
        return properties.getAsBoolean(Channel.Property.MEASURED);
    }

    public boolean isOn() {
        return properties.getAsBoolean(Channel.Property.ON);
    }

    public boolean isRecorded() {
        return properties.getAsBoolean(Channel.Property.RECORDED);
    }

    public boolean isSampled() {
        return properties.getAsBoolean(Channel.Property.SAMPLED);
    }

    public boolean isStreamed() {
        return properties.getAsBoolean(Channel.Property.STREAMED);
    }

    public boolean isVirtual() {
        return properties.getAsBoolean(Channel.Property.VIRTUAL);
    }

    public boolean isVisible() {
        return properties.getAsBoolean(Channel.Property.VISIBLE);
    }

    public void setChannelRange(ChannelRange channelRange) {
        // Stores a copy, so later changes to the caller's range object do not reach this channel;
        // a null argument fails inside the copy constructor.
        this.channelRange = new ChannelRange(channelRange);
    }

    /**
     * Replaces the contents in place and marks the channel dirty; the argument must not be the
     * list from getChannelSpecificStructures, because clear would empty it before addAll reads it.
     */
    public void setChannelSpecificStructures(List<ChannelSpecificStructure> channelSpecificStructures) {
        this.channelSpecificStructures.clear();
        this.channelSpecificStructures.addAll(channelSpecificStructures);
        dirty = true;
    }

    public void setDerived(boolean derived) {
        setProperty(Property.DERIVED, derived);
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setFoilBatch(String foilBatch) {
        setProperty(Channel.Property.FOIL_BATCH, foilBatch);
    }

    /**
     * Writes the map directly rather than through setProperty, unlike the other setters here.
     */
    public void setId(int channelID) {
        properties.put(Property.ID, channelID);
    }

    public void setLabel(String label) {
        setProperty(Property.LABEL, label);
    }

    public void setMeasured(boolean measured) {
        setProperty(Property.MEASURED, measured);
    }

    public void setModuleFirmwareType(String moduleFirmwareType) {
        setProperty(Property.MODULE_FIRMWARE_TYPE, moduleFirmwareType);
    }

    public void setModuleFirmwareVersion(String moduleFirmwareVersion) {
        setProperty(Property.MODULE_FIRMWARE_VERSION, moduleFirmwareVersion);
    }

    public void setOn(boolean on) {
        setProperty(Property.ON, on);
    }

    public void setRecorded(boolean recorded) {
        setProperty(Property.RECORDED, recorded);
    }

    public void setSampled(boolean sampled) {
        setProperty(Property.SAMPLED, sampled);
    }

    public void setSensorDetails(String sensorDetails) {
        setProperty(Channel.Property.SENSOR_DETAILS, sensorDetails);
    }

    public void setSensorSerialNumber(String sensorSerialNumber) {
        setProperty(Channel.Property.SENSOR_SERIAL_NUMBER, sensorSerialNumber);
    }

    public void setStreamed(boolean streamed) {
        setProperty(Property.STREAMED, streamed);
    }

    public void setType(String type) {
        setProperty(Property.TYPE, type);
    }

    public void setVirtual(boolean virtual) {
        setProperty(Property.VIRTUAL, virtual);
    }

    public void setVisible(boolean visible) {
        setProperty(Property.VISIBLE, visible);
    }
}
