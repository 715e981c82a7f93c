/*
 * Keeps the default values used for derived channel calculations as entries in one PropertyMap,
 * keyed by the strings in Property. Each typed getter and setter reads or writes that map. Float
 * values are read with getAsFloat and have no fallback here, while the depth equation, speed of
 * sound equation and oxygen units fall back to fixed strings when unset. getProperties returns the
 * same map the accessors use, so changes made through either are seen by the other. The dirty flag
 * is separate state that only setDirty changes.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.beans.PropertyChangeSupport;

/**
 * Holds any default parameters used for calculating derived channels when the
 * user requested to calculate such channels.
 */
public class DeploymentParameters implements PropertyMapChanger
{

    /**
     * Names of properties used with PropertyMap to store DeploymentParameters
     * data.
     */
    public static final class Property
    {
        /**
         * The string values are the keys actually stored, so a constant can be renamed freely, but
         * changing a string means entries written under the old key are no longer found by the
         * getters. This key is camel case while the others in this class are upper snake case.
         */
        public static final String DEPLOYMENT_ID = "deploymentID";
        /**
         * The stored key is "OFFSET_FROM_UTC", not the constant's name, and both getUTCOffset and
         * setUTCOffset go through this constant.
         */
        public static final String UTC_OFFSET = "OFFSET_FROM_UTC";
        public static final String DEFAULT_GRAVITY = "DEFAULT_GRAVITY";
        public static final String DEFAULT_TEMPERATURE = "DEFAULT_TEMPERATURE";
        public static final String DEFAULT_PRESSURE = "DEFAULT_PRESSURE";
        public static final String DEFAULT_ATMOSPHERIC_PRESSURE = "DEFAULT_ATMOSPHERIC_PRESSURE";
        public static final String DEFAULT_HYDROSTATIC_PRESSURE = "DEFAULT_HYDROSTATIC_PRESSURE";
        public static final String DEFAULT_DENSITY = "DEFAULT_DENSITY";
        public static final String DEFAULT_SALINITY = "DEFAULT_SALINITY";
        public static final String DEFAULT_AVERAGE_SPEED_OF_SOUND = "DEFAULT_AVERAGE_SPEED_OF_SOUND";
        public static final String DEFAULT_ALTITUDE = "DEFAULT_ALTITUDE";
        public static final String DEFAULT_LATITUDE = "DEFAULT_LATITUDE";
        public static final String DEFAULT_LONGITUDE = "DEFAULT_LONGITUDE";
        public static final String SPECIFIC_CONDUCTIVITY_TEMPERATURE_COEFFICIENT = "SPECIFIC_CONDUCTIVITY_TEMPERATURE_COEFFICIENT";
        /**
         * The stored key is singular, "OXYGEN_CONCENTRATION_UNIT", unlike the constant's plural
         * name, so refer to it only through the constant.
         */
        public static final String OXYGEN_CONCENTRATION_UNITS = "OXYGEN_CONCENTRATION_UNIT";
        public static final String SPEED_OF_SOUND_EQUATION = "SPEED_OF_SOUND_EQUATION";
        public static final String DEPTH_EQUATION = "DEPTH_EQUATION";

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
     * The only store for every value in this class; getProperties hands out this same instance
     * rather than a copy.
     */
    private final PropertyMap properties = new PropertyMap();

    /**
     * Only setDirty changes this; none of the property setters in this class touch it.
     */
    private boolean dirty = false;

    // </editor-fold>

    /**
     * Constructs an empty DeploymentParameters object.
     */
    public DeploymentParameters()
    {

    }

    /**
     * Constructs a copy of the given DeploymentParameters object.
     *
     * @param original the object to copy.
     */
    public DeploymentParameters(final DeploymentParameters original)
    {
        // Entries go into this object's own map, so a later put on either object does not add a
        // key to the other. The copy starts with dirty false and its own PropertyChangeSupport, so
        // neither the flag nor any listeners carry over.
        this.properties.putAll(original.properties);
    }

    public float getDefaultAltitude()
    {
        // None of the float getters supply a fallback of their own; the result for an unset key is
        // whatever PropertyMap.getAsFloat gives.
        return this.properties.getAsFloat(Property.DEFAULT_ALTITUDE);
    }

    public float getDefaultAtmosphericPressure()
    {
        return this.properties.getAsFloat(Property.DEFAULT_ATMOSPHERIC_PRESSURE);
    }

    public float getDefaultAverageSpeedOfSound()
    {
        return this.properties.getAsFloat(Property.DEFAULT_AVERAGE_SPEED_OF_SOUND);
    }

    public float getDefaultDensity()
    {
        return this.properties.getAsFloat(Property.DEFAULT_DENSITY);
    }

    public float getDefaultGravity()
    {
        return this.properties.getAsFloat(Property.DEFAULT_GRAVITY);
    }

    public float getDefaultHydrostaticPressure()
    {
        return this.properties.getAsFloat(Property.DEFAULT_HYDROSTATIC_PRESSURE);
    }

    public float getDefaultLatitude()
    {
        return this.properties.getAsFloat(Property.DEFAULT_LATITUDE);
    }

    public float getDefaultLongitude()
    {
        return this.properties.getAsFloat(Property.DEFAULT_LONGITUDE);
    }

    public float getDefaultPressure()
    {
        return this.properties.getAsFloat(Property.DEFAULT_PRESSURE);
    }

    public float getDefaultSalinity()
    {
        return this.properties.getAsFloat(Property.DEFAULT_SALINITY);
    }

    public float getDefaultTemperature()
    {
        return this.properties.getAsFloat(Property.DEFAULT_TEMPERATURE);
    }

    public long getDeploymentId()
    {
        // Reads the key that setId writes, despite the different method names.
        return this.properties.getAsLong(Property.DEPLOYMENT_ID);
    }

    public String getDepthEquation()
    {
        // Gives "SIMPLE" when no depth equation has been stored.
        return this.properties.getOrDefault(Property.DEPTH_EQUATION, "SIMPLE");
    }

    public String getOxygenConcentrationUnits()
    {
        // Gives "mL/L" when no units have been stored.
        return this.properties.getOrDefault(Property.OXYGEN_CONCENTRATION_UNITS, "mL/L");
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
        // The setters in this class write the map directly and do not call this support object.
        return pcs;
    }

    public float getSpecificConductivityTemperatureCoefficient()
    {
        return this.properties.getAsFloat(Property.SPECIFIC_CONDUCTIVITY_TEMPERATURE_COEFFICIENT);
    }

    public String getSpeedOfSoundEquation()
    {
        // Gives "UNESCO" when no equation has been stored.
        return this.properties.getOrDefault(Property.SPEED_OF_SOUND_EQUATION, "UNESCO");
    }

    public float getUTCOffset()
    {
        return this.properties.getAsFloat(Property.UTC_OFFSET);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirty()
    {
        return dirty;
    }

    public void setDefaultAltitude(final float altitude)
    {
        this.properties.put(Property.DEFAULT_ALTITUDE, altitude);
    }

    public void setDefaultAtmosphericPressure(final float atmosphericPressure)
    {
        this.properties.put(Property.DEFAULT_ATMOSPHERIC_PRESSURE,
                atmosphericPressure);
    }

    public void setDefaultAverageSpeedOfSound(final float averageSpeedOfSound)
    {
        this.properties.put(Property.DEFAULT_AVERAGE_SPEED_OF_SOUND,
                averageSpeedOfSound);
    }

    public void setDefaultDensity(final float density)
    {
        this.properties.put(Property.DEFAULT_DENSITY, density);
    }

    public void setDefaultGravity(final float gravity)
    {
        this.properties.put(Property.DEFAULT_GRAVITY, gravity);
    }

    public void setDefaultHydrostaticPressure(final float hydrostaticPressure)
    {
        this.properties.put(Property.DEFAULT_HYDROSTATIC_PRESSURE,
                hydrostaticPressure);
    }

    public void setDefaultLatitude(final float latitude)
    {
        this.properties.put(Property.DEFAULT_LATITUDE, latitude);
    }

    public void setDefaultLongitude(final float longitude)
    {
        this.properties.put(Property.DEFAULT_LONGITUDE, longitude);
    }

    public void setDefaultPressure(final float pressure)
    {
        this.properties.put(Property.DEFAULT_PRESSURE, pressure);
    }

    public void setDefaultSalinity(final float salinity)
    {
        this.properties.put(Property.DEFAULT_SALINITY, salinity);
    }

    public void setDefaultTemperature(final float temperature)
    {
        this.properties.put(Property.DEFAULT_TEMPERATURE, temperature);
    }

    public void setDepthEquation(final float depthEquation)
    {
        // Shares the DEPTH_EQUATION key with the String overload below, so whichever overload runs
        // last decides the stored value.
        this.properties.put(Property.DEPTH_EQUATION, depthEquation);
    }

    /**
     * Stores a named depth equation, as read back by getDepthEquation.
     */
    public void setDepthEquation(final String depthEquation)
    {
        this.properties.put(Property.DEPTH_EQUATION, depthEquation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirty(final boolean dirty)
    {
        this.dirty = dirty;
    }

    public void setId(final long id)
    {
        // Writes DEPLOYMENT_ID, the value getDeploymentId reads back.
        this.properties.put(Property.DEPLOYMENT_ID, id);
    }

    public void setOxygenConcentrationUnits(final String units)
    {
        this.properties.put(Property.OXYGEN_CONCENTRATION_UNITS, units);
    }

    public void setSpecificConductivityTemperatureCoefficient(final float coefficient)
    {
        this.properties.put(Property.SPECIFIC_CONDUCTIVITY_TEMPERATURE_COEFFICIENT,
                coefficient);
    }

    public void setSpeedOfSoundEquation(final String equation)
    {
        this.properties.put(Property.SPEED_OF_SOUND_EQUATION, equation);
    }

    public void setUTCOffset(final float offset)
    {
        // Stored under "OFFSET_FROM_UTC" through the UTC_OFFSET constant.
        this.properties.put(Property.UTC_OFFSET, offset);
    }

}
