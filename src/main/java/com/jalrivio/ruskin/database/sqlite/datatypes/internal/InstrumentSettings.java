/*
 * Holds instrument settings as strings in a PropertyMap under the Property keys, so the whole set
 * can be copied from or into one map. Getters parse the stored text with getAsLong or
 * getAsInteger. Setters go through PropertyMapChanger.setProperty, which writes the map and passes
 * the old and new values to firePropertyChange. The dirty flag is separate state, changed only
 * through setDirty.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;

/**
 * Instrument settings backed by a property map.
 */
public class InstrumentSettings implements PropertyMapChanger {

    /**
     * Property keys for instrument settings.
     */
    public static final class Property {

        /**
         * PropertyMap lowercases every key, so these constants match stored keys whatever their
         * case.
         */
        public static final String OUTPUT_FORMAT = "instrumentSettingsOutputFormat";
        public static final String SERIAL_BAUD_RATE = "instrumentSettingsSerialBaudRate";
        public static final String SERIAL_MODE = "instrumentSettingsSerialMode";
        public static final String AUXILIARY_SERIAL_CONTROL_OUTPUT_HOLD_TIME = "instrumentSettingsAuxiliarySerialControlOutputHoldTime";
        public static final String AUXILIARY_SERIAL_CONTROL_OUTPUT_POLARITIES = "instrumentSettingsAuxiliarySerialControlOutputPolarities";
        public static final String AUXILIARY_SERIAL_CONTROL_OUTPUT_SETUP_TIME = "instrumentSettingsAuxiliarySerialControlOutputSetupTime";

        public static final String WIFI_COMMAND_TIMEOUT = "instrumentSettingsWifiCommandTimeout";
        public static final String WIFI_POWER_ON_TIMEOUT = "instrumentSettingsWifiPowerOnTimeout";

        public static final String FETCH_POWER_OFF_DELAY = "instrumentSettingsFetchPowerOffDelay";

        private Property() {
        }
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * The getters read this map and the setters write it; getProperties hands out this same
     * instance.
     */
    private final PropertyMap properties = new PropertyMap();
    private boolean dirty = false;

    /**
     * Constructor.
     */
    public InstrumentSettings() {
        super();
    }

    /**
     * Copy Constructor.
     *
     * @param source source model whose properties must be copied from.
     */
    public InstrumentSettings(final InstrumentSettings source) {
        // Entries are copied into this object's own new map, while the change support and dirty
        // flag start fresh; a null source throws NullPointerException.
        this(source.properties);
    }

    /**
     * Constructor.
     *
     * @param map property map containing starting properties.
     */
    public InstrumentSettings(final PropertyMap map) {
        // putAll lowercases each key, so two entries differing only in case end as one, and the
        // last one iterated wins.
        this.properties.putAll(map);
    }

    public long getAuxiliarySerialControlOutputHoldTime() {
        // An absent key reads as an empty string, which BigDecimal rejects with
        // NumberFormatException; a value with a nonzero fraction makes longValueExact throw
        // ArithmeticException.
        return this.properties.getAsLong(Property.AUXILIARY_SERIAL_CONTROL_OUTPUT_HOLD_TIME);
    }

    public long getAuxiliarySerialControlOutputPolarities() {
        return this.properties.getAsLong(Property.AUXILIARY_SERIAL_CONTROL_OUTPUT_POLARITIES);
    }

    public long getAuxiliarySerialControlOutputSetupTime() {
        return this.properties.getAsLong(Property.AUXILIARY_SERIAL_CONTROL_OUTPUT_SETUP_TIME);
    }

    public long getFetchPowerOffDelay() {
        return this.properties.getAsLong(Property.FETCH_POWER_OFF_DELAY);
    }

    public long getOutputFormat() {
        return this.properties.getAsLong(Property.OUTPUT_FORMAT);
    }

    @Override
    public PropertyMap getProperties() {
        // Returned without copying, so callers that write it directly skip change notification.
        return this.properties;
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return this.pcs;
    }

    public long getSerialBaudRate() {
        // Read with intValueExact, so a stored value outside the int range throws
        // ArithmeticException although the method returns long.
        return this.properties.getAsInteger(Property.SERIAL_BAUD_RATE);
    }

    public long getSerialMode() {
        return this.properties.getAsLong(Property.SERIAL_MODE);
    }

    public long getWifiCommandTimeout() {
        return this.properties.getAsLong(Property.WIFI_COMMAND_TIMEOUT);
    }

    public long getWifiPowerOnTimeout() {
        return this.properties.getAsLong(Property.WIFI_POWER_ON_TIMEOUT);
    }

    @Override
    public boolean isDirty() {
        return this.dirty;
    }

    public void setAuxiliarySerialControlOutputHoldTime(final long auxiliarySerialControlOutputHoldTime) {
        // The long widens to PropertyMap.put(String, double), so 9600 is stored as "9600.0", which
        // getAsLong reads back as 9600; longs beyond 2^53 can lose precision.
        this.setProperty(Property.AUXILIARY_SERIAL_CONTROL_OUTPUT_HOLD_TIME, auxiliarySerialControlOutputHoldTime);
    }

    public void setAuxiliarySerialControlOutputPolarities(final long auxiliarySerialControlOutputPolarities) {
        this.setProperty(Property.AUXILIARY_SERIAL_CONTROL_OUTPUT_POLARITIES,
            auxiliarySerialControlOutputPolarities);
    }

    public void setAuxiliarySerialControlOutputSetupTime(final long auxiliarySerialControlOutputSetupTime) {
        this.setProperty(Property.AUXILIARY_SERIAL_CONTROL_OUTPUT_SETUP_TIME, auxiliarySerialControlOutputSetupTime);
    }

    @Override
    public void setDirty(final boolean b) {
        // Only this method changes the flag; the setters in this class do not touch it themselves.
        this.dirty = b;
    }

    public void setFetchPowerOffDelay(final long fetchPowerOffDelay) {
        this.setProperty(Property.FETCH_POWER_OFF_DELAY, fetchPowerOffDelay);
    }

    public void setOutputFormat(final long outputFormat) {
        this.setProperty(Property.OUTPUT_FORMAT, outputFormat);
    }

    public void setSerialBaudRate(final long serialBaudRate) {
        this.setProperty(Property.SERIAL_BAUD_RATE, serialBaudRate);
    }

    public void setSerialMode(final long serialMode) {
        this.setProperty(Property.SERIAL_MODE, serialMode);
    }

    public void setWifiCommandTimeout(final long wifiCommandTimeout) {
        this.setProperty(Property.WIFI_COMMAND_TIMEOUT, wifiCommandTimeout);
    }

    public void setWifiPowerOnTimeout(final long wifiPowerOnTimeout) {
        this.setProperty(Property.WIFI_POWER_ON_TIMEOUT, wifiPowerOnTimeout);
    }
}
