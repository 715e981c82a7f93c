/*
 * Holds data parameters as boxed values, each with a default, plus a separate map of string
 * settings. Setting a typed field never touches the map, and changing the map never touches a
 * typed field. Two instances are equal only when every typed field and the whole settings map
 * match. hashCode hashes the same fifteen values, so any field added to one of the two methods
 * must be added to the other.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * For Data parameters.
 */
public class Parameters {

    /**
     * Each typed field starts at a fixed default, so a new instance can be used without calling
     * any setter; because the fields are boxed, a setter may also store null, which equals and
     * hashCode both accept.
     */
    private Double gravity = 0.980665;
    private Double temperature = 25.0;
    /**
     * pressure and atmosphere start with the same default, so a fresh instance holds equal values
     * for both.
     */
    private Double pressure = 10.132501;
    private Double conductivity = 42.914;
    private Double salinity = 0.0;
    private Double atmosphere = 10.132501;
    private Double density = 1.0;
    private Boolean simpleDepth = true;
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private String oxygenConcentrationUnit = "µmol/L";
    private String speedOfSoundType = "UNESCO";
    private Double specificConductivityCoefficient = 0.0191;
    private Double offsetFromUTC = 0.0;

    /**
     * final means the map object is never replaced, only its contents change; equals compares it
     * entry by entry.
     */
    private final Map<String, String> settings = new HashMap<>();

    public Parameters() {

    }

    /**
     * Copies the entries into this object's own map, so later changes to the caller's map are not
     * seen here; a null argument makes putAll throw.
     */
    public Parameters( Map<String, String> settings) {
        this.settings.clear();
        this.settings.putAll( settings);
    }

    /**
     * @return the atmosphere
     */
    public Double getAtmosphere() {
        return atmosphere;
    }

    /**
     * @return the conductivity
     */
    public Double getConductivity() {
        return conductivity;
    }

    /**
     * @return the density
     */
    public Double getDensity() {
        return density;
    }

    public Double getGravity() {
        return gravity;
    }

    /**
     * @return the latitude
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * @return the longitude
     */
    public Double getLongitude() {
        return longitude;
    }

    public Double getOffsetFromUTC() {
        return offsetFromUTC;
    }

    public String getOxygenConcentrationUnit() {
        return oxygenConcentrationUnit;
    }

    /**
     * @return the pressure
     */
    public Double getPressure() {
        return pressure;
    }

    /**
     * @return the salinity
     */
    public Double getSalinity() {
        return salinity;
    }

    /**
     * Returns the live map, not a copy: putting or removing entries through it changes this
     * object's state, its equality and its hash code.
     */
    public Map<String, String> getSettings() {
        return settings;
    }

    public Boolean getSimpleDepth() {
        return simpleDepth;
    }

    public Double getSpecificConductivityCoefficient() {
        return specificConductivityCoefficient;
    }

    public String getSpeedOfSoundType() {
        return speedOfSoundType;
    }

    /**
     * @return the temperature
     */
    public Double getTemperature() {
        return temperature;
    }

    /**
     * @param atmosphere the atmosphere to set
     */
    public void setAtmosphere( Double atmosphere) {
        this.atmosphere = atmosphere;
    }

    /**
     * @param conductivity the conductivity to set
     */
    public void setConductivity( Double conductivity) {
        this.conductivity = conductivity;
    }

    /**
     * @param density the density to set
     */
    public void setDensity( Double density) {
        this.density = density;
    }

    /**
     * @param gravity the gravity to set
     */
    public void setGravity( Double gravity) {
        this.gravity = gravity;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude( Double latitude) {
        this.latitude = latitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude( Double longitude) {
        this.longitude = longitude;
    }

    public void setOffsetFromUTC( Double offsetFromUTC) {
        this.offsetFromUTC = offsetFromUTC;
    }

    public void setOxygenConcentrationUnit( String oxygenConcentrationUnit) {
        this.oxygenConcentrationUnit = oxygenConcentrationUnit;
    }

    /**
     * @param pressure the pressure to set
     */
    public void setPressure( Double pressure) {
        this.pressure = pressure;
    }

    /**
     * @param salinity the salinity to set
     */
    public void setSalinity( Double salinity) {
        this.salinity = salinity;
    }

    public void setSimpleDepth( Boolean simpleDepth) {
        this.simpleDepth = simpleDepth;
    }

    /**
     * @param specificConductivityCoefficient the specificConductivityCoefficient to set
     */
    public void setSpecificConductivityCoefficient( Double specificConductivityCoefficient) {
        this.specificConductivityCoefficient = specificConductivityCoefficient;
    }

    /**
     * @param speedOfSoundType the speedOfSoundType to set
     */
    public void setSpeedOfSoundType( String speedOfSoundType) {
        this.speedOfSoundType = speedOfSoundType;
    }

    /**
     * @param temperature the temperature to set
     */
    public void setTemperature( Double temperature) {
        this.temperature = temperature;
    }

    /**
     * Objects.hash accepts null values; because settings is included, changing the map after this
     * object is stored in a hash set or used as a map key changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash( atmosphere, conductivity, density, gravity, latitude, longitude, offsetFromUTC, oxygenConcentrationUnit, pressure, salinity, settings, simpleDepth, specificConductivityCoefficient, speedOfSoundType, temperature);
    }

    @Override
    public boolean equals( Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain Parameters, even with the same values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Parameters other = (Parameters) obj;
        // Objects.equals compares the boxed Doubles with Double.equals, so two NaN values count as
        // equal while 0.0 and -0.0 do not; two nulls also match.
        if (Objects.equals( atmosphere, other.atmosphere) &&
            Objects.equals( conductivity, other.conductivity) &&
            Objects.equals( density, other.density) &&
            Objects.equals( gravity, other.gravity) &&
            Objects.equals( latitude, other.latitude) &&
            Objects.equals( longitude, other.longitude) &&
            Objects.equals( offsetFromUTC, other.offsetFromUTC) &&
            Objects.equals( oxygenConcentrationUnit, other.oxygenConcentrationUnit) &&
            Objects.equals( pressure, other.pressure) &&
            Objects.equals( salinity, other.salinity) &&
            Objects.equals( settings, other.settings) &&
            Objects.equals( simpleDepth, other.simpleDepth) &&
            Objects.equals( specificConductivityCoefficient, other.specificConductivityCoefficient) &&
            Objects.equals( speedOfSoundType, other.speedOfSoundType) &&
            Objects.equals( temperature, other.temperature)) {
            return true;
        } else {
            return false;
        }
    }
}
