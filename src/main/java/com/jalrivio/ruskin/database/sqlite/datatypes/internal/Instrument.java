/*
 * Describes one instrument as two kinds of state: identity, firmware and permission values live in
 * a PropertyMap, while the channel list, settings and deployment are held as separate objects
 * outside that map. Scalar setters write through setProperty from PropertyMapChanger, and getters
 * read the map back with typed accessors and a few string fallbacks. The channel, settings and
 * deployment setters store copies made with each type's copy constructor, but getChannels and
 * getInstrumentSettings return the held objects themselves. The copy constructor duplicates all of
 * this state along with the dirty flag.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the data describing an instrument.
 */
public class Instrument implements PropertyMapChanger
{

    /**
     * Names of properties used with PropertyMap to store instrument data.
     */
    public static final class Property
    {

        /**
         * These strings are the stored keys; changing one means entries saved under the old key
         * are no longer read. Permission keys all carry the "instrumentPermission" prefix.
         */
        public static final String ID = "instrumentID";
        public static final String FIRMWARE_TYPE = "instrumentFirmwareType";
        public static final String FIRMWARE_VERSION = "instrumentFirmwareVersion";
        public static final String SERIAL_NUMBER = "instrumentSerialNumber";
        public static final String MODEL = "instrumentModel";
        public static final String PART_NUMBER = "instrumentPartNumber";
        public static final String POWER_SUPPLY_PART_NUMBER = "instrumentPowerSupplyPartNumber";
        public static final String STREAM_OVER_USB = "instrumentPermissionStreamOverUSB";
        public static final String STREAM_OVER_SERIAL = "instrumentPermissionStreamOverSerial";
        public static final String STORE_BURST_AVERAGE = "instrumentPermissionStoreBurstAverage";
        public static final String STORE_ALL_BURST_MEASUREMENTS = "instrumentPermissionStoreAllBurstMeasurements";
        public static final String TIDE_ALLOWED = "instrumentPermissionTideAllowed";
        public static final String WAVE_ALLOWED = "instrumentPermissionWaveAllowed";
        public static final String FAST_CONTINUOUS_SAMPLING_ALLOWED = "instrumentPermissionFastContinuousSamplingAllowed";
        public static final String FAST_BURST_SAMPLING_ALLOWED = "instrumentPermissionFastBurstSamplingAllowed";
        public static final String FAST_WAVE_SAMPLING_ALLOWED = "instrumentPermissionFastWaveSamplingAllowed";
        public static final String FAST_AVERAGED_SAMPLING_ALLOWED = "instrumentPermissionFastAveragedSamplingAllowed";
        public static final String FAST_TIDE_SAMPLING_ALLOWED = "instrumentPermissionFastTideSamplingAllowed";
        public static final String THRESHOLDING_ALLOWED = "instrumentPermissionThresholdingAllowed";
        public static final String TWIST_ACTIVATION_ALLOWED = "instrumentPermissionTwistActivationAllowed";
        public static final String REGIMES_SAMPLING_MODE_ALLOWED = "instrumentPermissionRegimesSamplingModeAllowed";
        public static final String DIRECTION_DEPENDENT_SAMPLING_MODE_ALLOWED = "instrumentPermissionDirectionDependentSamplingModeAllowed";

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
     * Holds only the scalar values; channels, settings and deployment are kept in the fields below
     * and do not appear in the map returned by getProperties.
     */
    private final PropertyMap properties = new PropertyMap();
    /**
     * Final and refilled in place by setChannels, so a reference obtained from getChannels keeps
     * pointing at the current list afterwards.
     */
    private final List<Channel> channels = new ArrayList<>();

    /**
     * Starts as an empty object so the field is never null after construction;
     * setInstrumentSettings replaces it with a copy.
     */
    private InstrumentSettings instrumentSettings = new InstrumentSettings();
    /**
     * Starts empty and is replaced only by setDeployment, which stores a copy of its argument.
     */
    private Deployment deployment = new Deployment();

    /**
     * Carried over by the copy constructor; only setDirty changes it otherwise.
     */
    private boolean dirty = false;

    // </editor-fold>
    /**
     * Constructs an empty Instrument object.
     */
    public Instrument()
    {
    }

    /**
     * Constructs an empty Instrument object; the given header is not read.
     *
     * @param header the header part of a binary file stream.
     */
    public Instrument(final byte[] header)
    {
    }

    /**
     * Constructs a copy of the given Instrument object.
     *
     * @param original the object to copy.
     */
    public Instrument(final Instrument original)
    {
        // Copies the scalar entries into this object's own map; the object fields that follow are
        // copied one by one, since the map holds none of them.
        this(original.properties);
        this.instrumentSettings = new InstrumentSettings(original.instrumentSettings);
        this.deployment = new Deployment(original.deployment);
        // Each channel goes through the Channel copy constructor, so editing a channel in the copy
        // leaves the original's channels as they were.
        original.channels.forEach(channel -> this.channels.add(new Channel(channel)));
        // The flag is copied, but the PropertyChangeSupport is not: the copy has its own, so
        // listeners on the original do not carry over.
        this.dirty = original.dirty;
    }

    /**
     * Constructs an Instrument object from the given PropertyMap object.
     *
     * @param properties the map to use for initial data.
     */
    public Instrument(final PropertyMap properties)
    {
        this.properties.putAll(properties);
    }

    public List<Channel> getChannels()
    {
        // Returns the live list, not a copy, so adding or removing here changes the instrument
        // directly, unlike setChannels which copies each element.
        return channels;
    }

    public long getFirmwareType()
    {
        // The value is read with getAsInteger and widened to long, while setFirmwareType stores a
        // long.
        return this.properties.getAsInteger(Property.FIRMWARE_TYPE);
    }

    public int getFirmwareVersion()
    {
        return this.properties.getAsInteger(Property.FIRMWARE_VERSION);
    }

    public int getId()
    {
        return this.properties.getAsInteger(Property.ID);
    }

    public InstrumentSettings getInstrumentSettings()
    {
        // Returns the held object itself, so changes to it affect this instrument, unlike
        // setInstrumentSettings which stores a copy.
        return instrumentSettings;
    }

    public String getPartNumber()
    {
        // Gives an empty string when no part number has been stored; getPowerSupplyPartNumber
        // below does the same.
        return this.properties.getOrDefault(Property.PART_NUMBER, "");
    }

    public String getPowerSupplyPartNumber()
    {
        return this.properties.getOrDefault(Property.POWER_SUPPLY_PART_NUMBER,
                "");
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

    public String getSerialNumber()
    {
        // Gives "999999" when no serial number has been stored. setSerialNumber refuses null, so
        // that setter never stores one.
        return this.properties.getOrDefault(Property.SERIAL_NUMBER, "999999");
    }

    public boolean isDirectionDependentSamplingModeAllowed()
    {
        // Each permission getter reads its key with getAsBoolean; the result for an unset key is
        // whatever PropertyMap gives.
        return this.properties.getAsBoolean(Property.DIRECTION_DEPENDENT_SAMPLING_MODE_ALLOWED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirty()
    {
        return dirty;
    }

    public boolean isFastAveragedSamplingAllowed()
    {
        return this.properties.getAsBoolean(Property.FAST_AVERAGED_SAMPLING_ALLOWED);
    }

    public boolean isFastBurstSamplingAllowed()
    {
        return this.properties.getAsBoolean(Property.FAST_BURST_SAMPLING_ALLOWED);
    }

    public boolean isFastContinuousSamplingAllowed()
    {
        return this.properties.getAsBoolean(Property.FAST_CONTINUOUS_SAMPLING_ALLOWED);
    }

    public boolean isFastTideSamplingAllowed()
    {
        return this.properties.getAsBoolean(Property.FAST_TIDE_SAMPLING_ALLOWED);
    }

    public boolean isFastWaveSamplingAllowed()
    {
        return this.properties.getAsBoolean(Property.FAST_WAVE_SAMPLING_ALLOWED);
    }

    public boolean isRegimesSamplingModeAllowed()
    {
        return this.properties.getAsBoolean(Property.REGIMES_SAMPLING_MODE_ALLOWED);
    }

    public boolean isStoreAllBurstMeasurements()
    {
        return this.properties.getAsBoolean(Property.STORE_ALL_BURST_MEASUREMENTS);
    }

    public boolean isStoreBurstAverage()
    {
        return this.properties.getAsBoolean(Property.STORE_BURST_AVERAGE);
    }

    public boolean isStreamOverSerial()
    {
        return this.properties.getAsBoolean(Property.STREAM_OVER_SERIAL);
    }

    public boolean isStreamOverUSB()
    {
        return this.properties.getAsBoolean(Property.STREAM_OVER_USB);
    }

    public boolean isTideAllowed()
    {
        return this.properties.getAsBoolean(Property.TIDE_ALLOWED);
    }

    public boolean isTwistActivationAllowed()
    {
        return this.properties.getAsBoolean(Property.TWIST_ACTIVATION_ALLOWED);
    }

    public boolean isWaveAllowed()
    {
        return this.properties.getAsBoolean(Property.WAVE_ALLOWED);
    }

    public void setChannels(final List<Channel> channels)
    {
        // The clear runs before the copy, so passing the list returned by getChannels empties it
        // and nothing is copied back. A null argument throws only after the clear, leaving the
        // list empty.
        this.channels.clear();
        channels.forEach(channel -> this.channels.add(new Channel(channel)));
    }

    public void setDeployment(final Deployment deployment)
    {
        // A null argument throws inside the Deployment copy constructor when it reads
        // original.properties, before this field is assigned, so the current deployment stays in
        // place.
        this.deployment = new Deployment(deployment);
    }

    public void setDirectionDependentSamplingModeAllowed(final boolean allowed)
    {
        // Like the other scalar setters here, this goes through setProperty instead of putting
        // into the map directly.
        setProperty(Property.DIRECTION_DEPENDENT_SAMPLING_MODE_ALLOWED,
                allowed);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirty(final boolean dirty)
    {
        this.dirty = dirty;
    }

    public void setFastAveragedSamplingAllowed(final boolean allowed)
    {
        setProperty(Property.FAST_AVERAGED_SAMPLING_ALLOWED, allowed);
    }

    public void setFastBurstSamplingAllowed(final boolean allowed)
    {
        setProperty(Property.FAST_BURST_SAMPLING_ALLOWED, allowed);
    }

    public void setFastContinuousSamplingAllowed(final boolean allowed)
    {
        setProperty(Property.FAST_CONTINUOUS_SAMPLING_ALLOWED, allowed);
    }

    public void setFastTideSamplingAllowed(final boolean allowed)
    {
        setProperty(Property.FAST_TIDE_SAMPLING_ALLOWED, allowed);
    }

    public void setFastWaveSamplingAllowed(final boolean allowed)
    {
        setProperty(Property.FAST_WAVE_SAMPLING_ALLOWED, allowed);
    }

    public void setFirmewareVersion(final int firmewareVersion)
    {
        // Writes FIRMWARE_VERSION, the key getFirmwareVersion reads.
        setProperty(Property.FIRMWARE_VERSION, firmewareVersion);
    }

    public void setFirmwareType(final long firmwareType)
    {
        setProperty(Property.FIRMWARE_TYPE, firmwareType);
    }

    public void setId(final int id)
    {
        setProperty(Property.ID, id);
    }

    public void setInstrumentSettings(
            final InstrumentSettings instrumentSettings)
    {
        // Stores a copy, so later changes to the caller's object do not reach this instrument.
        this.instrumentSettings = new InstrumentSettings(instrumentSettings);
    }

    public void setPartNumber(final String value)
    {
        setProperty(Property.PART_NUMBER, value);
    }

    public void setPowerSupplyPartNumber(final String value)
    {
        setProperty(Property.POWER_SUPPLY_PART_NUMBER, value);
    }

    /**
     * Indicates whether the firmware allows to use the Regimes sampling mode.
     *
     * @param allowed Indicates whether the firmware allows to use the Regimes
     * sampling mode.
     */
    public void setRegimesSamplingModeAllowed(final boolean allowed)
    {
        setProperty(Property.REGIMES_SAMPLING_MODE_ALLOWED, allowed);
    }

    public void setSerialNumber(final String value)
    {
        // Throws NullPointerException before anything is stored, so a null never replaces the
        // current serial number.
        Objects.requireNonNull(value);
        setProperty(Property.SERIAL_NUMBER, value);
    }

    public void setStoreAllBurstMeasurements(final boolean allowed)
    {
        setProperty(Property.STORE_ALL_BURST_MEASUREMENTS, allowed);
    }

    public void setStoreBurstAverage(final boolean allowed)
    {
        setProperty(Property.STORE_BURST_AVERAGE, allowed);
    }

    public void setStreamOverSerial(final boolean allowed)
    {
        setProperty(Property.STREAM_OVER_SERIAL, allowed);
    }

    /**
     * set stream over USB
     */
    public void setStreamOverUSB(final boolean allowed)
    {
        setProperty(Property.STREAM_OVER_USB, allowed);
    }

    public void setTideAllowed(final boolean allowed)
    {
        setProperty(Property.TIDE_ALLOWED, allowed);
    }

    /**
     * Indicates whether the firmware allows to use the Twist Activation
     * feature.
     *
     * @param allowed Indicates whether the firmware allows to use the Twist
     * Activation feature.
     */
    public void setTwistActivationAllowed(final boolean allowed)
    {
        setProperty(Property.TWIST_ACTIVATION_ALLOWED, allowed);
    }

    public void setWaveAllowed(final boolean allowed)
    {
        setProperty(Property.WAVE_ALLOWED, allowed);
    }

}
