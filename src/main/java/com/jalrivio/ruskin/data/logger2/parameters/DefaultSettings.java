/*
 * Collects every default setting as a string, keyed by Setting, from the user preferences. The
 * static block runs once when the class loads, so the values are fixed then, and later preference
 * changes do not reach this map. Numbers become text with Double.toString or Integer.toString, and
 * enum choices become their names. Callers read either the whole map as a copy or one value from
 * the shared map.
 */
package com.jalrivio.ruskin.data.logger2.parameters;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.DOWeissUnits;
import com.jalrivio.ruskin.data.logger2.dataset.SoSType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Gather all the default settings from the {@link RBRPreferences}.
 */
public class DefaultSettings {

    /**
     * Filled only by the static block and never changed after it, which is what lets get(Setting)
     * hand out values straight from it.
     */
    private static final Map<Setting, String> map = new EnumMap<Setting, String>(Setting.class);
    
    static {
        
        map.put(Setting.TEMPERATURE, Double.toString(RBRPreferences.getTemperatureWhenNoSensor()));
        map.put(Setting.SALINITY, Double.toString(RBRPreferences.getSalinityWhenNoSensor()));
        map.put(Setting.DENSITY, Double.toString(RBRPreferences.getDensity()));
        map.put(Setting.ATMOSPHERE, Double.toString(RBRPreferences.getAtmosphericPressure()));
        // PRESSURE takes the same atmospheric pressure preference as ATMOSPHERE.
        map.put(Setting.PRESSURE, Double.toString(RBRPreferences.getAtmosphericPressure()));
        map.put(Setting.LATITUDE, Double.toString(RBRPreferences.getLatitude()));
        map.put(Setting.LONGITUDE, Double.toString(RBRPreferences.getLongitude()));
        // The stored index picks an enum constant by position; an index outside values() throws
        // during class loading and leaves the class unusable.
        map.put(
                Setting.SPEED_OF_SOUND_EQN_TYPE,
                SoSType.values()[RBRPreferences.getSpeedOfSoundCalculationMethodIndex()].getName());
        // The Oxyguard unit must be stored before the generic unit copies it at the end of this
        // block, otherwise the copy would be null.
        map.put(
                Setting.DISSOLVED_O2_OXYGUARD_UNIT,
                DOWeissUnits.values()[RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndex()].getName());
        map.put(
                Setting.DISSOLVED_O2_OPTODE_UNIT,
                DOWeissUnits.values()[RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndex()].getName());
        map.put(
                Setting.DISSOLVED_O2_RINKO_UNIT,
                DOWeissUnits.values()[RBRPreferences.getRinkoDissolvedOxygenConcentrationUnitsIndex()].getName());
        // The generic unit defaults to the Oxyguard unit.
        map.put(Setting.DISSOLVED_O2_GENERIC_UNIT, DefaultSettings.get(Setting.DISSOLVED_O2_OXYGUARD_UNIT));
        // A fixed value rather than one read from the preferences.
        map.put(Setting.SENSOR_POWER_ALWAYS_ON, "off");
        map.put(Setting.GRAVITY, Double.toString(RBRPreferences.getGravity()));
        map.put(Setting.CONDUCTIVITY, Double.toString(RBRPreferences.getConductivityNoSensor()));
        map.put(Setting.FETCH_POWER_OFF_DELAY, Integer.toString(RBRPreferences.getFetchPowerOffDelay()));
        map.put(Setting.POLL_POWER_OFF_DELAY, Integer.toString(RBRPreferences.getFetchPowerOffDelay()));
        map.put(Setting.INPUT_TIMEOUT, Integer.toString(RBRPreferences.getInputTimeout()));
        map.put(Setting.AVERAGE_SPEED_OF_SOUND, Double.toString(RBRPreferences.getAverageSpeedOfSound()));
        map.put(
                Setting.SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION,
                Double.toString(RBRPreferences.getSpecificConductivityTemperatureCorrectionCoefficient()));
        // The boolean flag is turned into the logger's state text by State.getState.
        map.put(
                Setting.SIMPLIFIED_DEPTH_CALCULATION_TYPE,
                State.getState(RBRPreferences.isSimpleDepthCalculationEnabled()));
        map.put(Setting.OFFSET_FROM_UTC, Double.toString(RBRPreferences.getOffsetFromUtc()));
        map.put(Setting.ALTITUDE, Double.toString(RBRPreferences.getAltitude()));
        map.put(Setting.CAST_DETECTION, State.getState(RBRPreferences.isCastDetectionEnabled()));
        map.put(
                Setting.CAST_DETECTION_CONDUCTIVITY_THRESHOLD,
                Double.toString(RBRPreferences.getCastDetectionConductivityThreshold()));
        map.put(
                Setting.CAST_DETECTION_PRESSURE_THRESHOLD,
                Double.toString(RBRPreferences.getCastDetectionPressureThreshold()));
    }
    
    /**
     * Builds a fresh EnumMap from the entries, so a caller can edit its copy without changing the
     * shared defaults.
     */
    public static Map<Setting, String> get() {
        final Map<Setting, String> mapClone = new EnumMap<Setting, String>(Setting.class);
        map.entrySet().forEach(e -> mapClone.put(e.getKey(), e.getValue()));
        return mapClone;
    }
    
    /**
     * Reads the shared map directly; a null setting gives null, since EnumMap.get accepts null
     * keys.
     */
    public static String get(final Setting setting) {
        return map.get(setting);
    }
}
