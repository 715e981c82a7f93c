package com.jalrivio.ruskin.data.logger2.calibration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Ruskin calibration equation.
 * <ul>
 * <li>An equation is specified by a <i>type</i>, such as 'TEMPERATURE'.</li>
 * <li>Equation types are used for specifying the inputs to a deployment.</li>
 * </ul>
 **/
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Equation {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KFactor {
        @JsonProperty(value = "prefix")
        private String prefix = "";

        @JsonProperty(value = "index")
        private int index = -1;

        public String getPrefix() {
            return prefix;
        }

        public int getIndex() {
            return index;
        }
    }

    // unknown equation.  Used to avoid null pointers or exceptions when a requested equation type is
    // not found - represent that it is not known.
    private static final Equation unknownEquation = new Equation();

    // maps from equation type to equation
    private static final Map<String, Equation> MAP = new HashMap<>();

    private static final String ATMPRESSURE = "ATMPRESSURE";
    private static final String ALTIMETER_ECHO = "ALTIMETER_ECHO";
    private static final String ALTIMETER_AVERAGE_SOUND_SPEED = "ALTIMETER_AVERAGE_SOUND_SPEED";
    private static final String BAROMETER = "BAROMETER";
    private static final String CONDUCTIVITY = "CONDUCTIVITY";
    private static final String DISSOLVED_O2 = "DISSOLVED_O2";
    private static final String DYNACORR_TEMPERATURE = "DYNACORR_TEMPERATURE";
    private static final String FOIL_AMPLITUDE = "FOIL_AMPLITUDE";
    private static final String FOILPHASE = "FOILPHASE";
    private static final String OFFSET = "OFFSET";
    private static final String OPTICAL_SIGNAL = "OPTICAL_SIGNAL";
    private static final String PH = "PH";
    private static final String PRESSURE = "PRESSURE";
    private static final String PRESSURE_FREQ = "PRESSURE_FREQ";
    private static final String REFERENCEPHASE = "REFERENCEPHASE";
    private static final String SALINITY = "SALINITY";
    private static final String SEAPRESSURE = "SEAPRESSURE";
    private static final String STATISTICS = "STATISTICS";
    private static final String TEMPERATURE = "TEMPERATURE";
    private static final String TEMPERATURE_FREQ = "TEMPERATURE_FREQ";
    private static final String KELLER_PRESSURE_SIGNAL = "KELLER_PRESSURE_SIGNAL";
    private static final String REFERENCE_VOLTAGE = "REFERENCE_VOLTAGE";
    private static final String MEASURED_VOLTAGE = "MEASURED_VOLTAGE";
    private static final String CORRECTED_RB = "CORRECTED_RB";

    static {
        // Both lists are loaded during class initialization, so every static lookup below waits
        // until they are in MAP.
        List<Equation> equations = JsonUtils.loadConfigurationJson("equation.json", new TypeReference<List<Equation>>(){});
        List<Equation> gen4Equations = JsonUtils.loadConfigurationJson("equationGen4.json", new TypeReference<List<Equation>>(){});

        // load all equations into a map
        equations.forEach(e -> MAP.put(e.getType(), e));
        // Gen4 definitions are loaded second, so a type present in both files keeps the
        // equationGen4.json entry.
        gen4Equations.forEach(e -> MAP.put(e.getType(), e));
    }

    /**
     * Get the equation that matches the specified type.
     *
     * @param type the equation
     *
     * @return the equation for the specified type, or the 'unknown' placeholder equation if not found
     */
    public static Equation get(String type) {
        // Callers never get null here; an unmatched type yields the shared placeholder, whose type
        // is "unknown" and whose arrays and maps are empty.
        return MAP.getOrDefault(type, unknownEquation);
    }

    /**
     * Returns the types of all defined equations.
     *
     * @return array of all defined equation types
     */
    public static String[] getAll() {
        return MAP.keySet().toArray(new String[MAP.keySet().size()]);
    }

    @JsonProperty(value = "type")
    private String type = "unknown";

    @JsonProperty(value = "alias")
    private String alias;

    @JsonProperty(value = "c")
    private double[] c = new double[0];

    @JsonProperty(value = "x")
    private double[] x = new double[0];

    @JsonProperty(value = "n")
    private Map<String, String[]> n = new LinkedHashMap<>();

    /**
     * Modern "a" writes the same field as legacy "c"; if a JSON entry carries both, whichever the
     * parser reads last wins.
     */
    @JsonProperty(value = "a")
    private void setA(double[] a) {
        this.c = a;
    }

    /**
     * Modern "b" shares storage with legacy "x", with the same last-one-wins rule when both
     * appear.
     */
    @JsonProperty(value = "b")
    private void setB(double[] b) {
        this.x = b;
    }

    /**
     * Modern "m" replaces the whole dependency map, not merging with any "n" entries.
     */
    @JsonProperty(value = "m")
    private void setM(Map<String, String[]> m) {
        this.n = m;
    }

    @JsonProperty(value = "primarydependency")
    private int primaryDependency = 0;

    @JsonProperty(value = "expiration")
    private Integer expiration;

    @JsonProperty(value = "requiresCalibration")
    private Boolean requiresCalibration;
    
    @JsonProperty(value = "referenceunits")
    private String[] referenceUnitOptions = new String[0];

    @JsonProperty(value = "kfactor")
    private KFactor hasKFactor = new Equation.KFactor();

    public String getAlias() {
        return alias;
    }

    /**
     * Get the index of the altitude value to use for this equation
     * (i.e. with type 'ALTIMETER_ECHO'). If altitude is not a dependency, -1 is
     * returned.
     *
     * @return the altitude dependency index, or -1
     */
    public int getAltitudeEchoOrder() {
        return getDependencyOrder(ALTIMETER_ECHO);
    }

    /**
     * Get the index of the atmospheric pressure to use for this equation (i.e.
     * with type 'ATMPRESSURE'). If atmospheric pressure is not a dependency, -1 is
     * returned.
     *
     * @return the atmospheric pressure dependency index, or -1
     */
    public int getAtmosphericPressureOrder() {
        return getDependencyOrder(ATMPRESSURE);
    }

    /**
     * Get the index of the average sound speed value to use for this equation (i.e.
     * with type 'ALTIMETER_AVERAGE_SOUND_SPEED'). If average sound speed is not a dependency,
     * -1 is returned.
     *
     * @return the average sound speed dependency index, or -1
     */
    public int getAverageSoundSpeedOrder() {
        return getDependencyOrder(ALTIMETER_AVERAGE_SOUND_SPEED);
    }

    /**
     * Get the index of the barometric pressure to use for this equation (i.e.
     * with type 'BAROMETER'). If barometric pressure is not a dependency, -1 is
     * returned.
     *
     * @return the barometric pressure dependency index, or -1
     */
    public int getBarometerOrder() {
        return getDependencyOrder(BAROMETER);
    }

    /**
     * Returns the c coefficients for the equation (one dimensional array of doubles)
     *
     * @return c coefficients for the equation
     */
    public double[] getC() {
        // A copy is returned so callers cannot alter the stored coefficients; the same applies to
        // getX and getReferenceUnitOptions.
        return Arrays.copyOf(c, c.length);
    }

    /**
     * Get the index of the conductivity value to use for this equation (i.e.
     * with type 'CONDUCTIVITY'). If conductivity is not a dependency, -1 is
     * returned.
     *
     * @return the conductivity dependency index, or -1
     */
    public int getConductivityOrder() {
        return getDependencyOrder(CONDUCTIVITY);
    }

    /**
     * Returns the calibration expiration (in days) that this equation requires, as explicitly
     * declared in equation.json. Unlike {@link #getExpiration()}, this does not collapse an absent
     * value to {@code 0}, so callers can distinguish "not declared" from "declared as 0".
     *
     * @return the declared expiration in days, or {@code null} if none was declared
     */
    public Integer getDeclaredExpiration() {
        return expiration;
    }

    /**
     * Returns the explicitly-declared requiresCalibration flag from equation.json, or
     * {@code null} when no annotation is present. Returning {@code null} (rather than a primitive
     * {@code boolean}) lets callers distinguish "not annotated" from "explicitly false".
     *
     * @return {@code Boolean.TRUE} / {@code Boolean.FALSE} when annotated, otherwise {@code null}
     */
    public Boolean getDeclaredRequiresCalibration() {
        return requiresCalibration;
    }

    /**
     * The result is the key's position in insertion order of n; e.g. with keys TEMPERATURE,
     * PRESSURE, PRESSURE gives 1.
     */
    private int getDependencyOrder(String parameter) {
        return n.isEmpty() || ! n.keySet().contains(parameter) ? -1 :
                Arrays.asList(getDependencyTypes()).indexOf(parameter);
    }

    /**
     * Returns the dependent parameters for this equation in the order of their precedence, as specified
     * in the 'n' calibration keys.
     * <ul>
     * <li>If no dependent parameters required for equation, an empty array is returned</li>
     * </ul>
     *
     * @return array of dependencies for the equation
     */
    public String[] getDependencyTypes() {
        // Key order follows n's iteration order, which getDependencyOrder relies on for its
        // indices.
        return n.keySet().toArray(new String[n.size()]);
    }

    /**
     * Get the index of the dissolved oxygen value to use for this equation
     * (i.e. with type 'DISSOLVED_O2'). If dissolved oxygen is not a dependency, -1
     * is returned.
     *
     * @return the dissolved oxygen dependency index, or -1
     */
    public int getDissolvedOxygenOrder() {
        return getDependencyOrder(DISSOLVED_O2);
    }

    /**
     * Get the index of the temperature value to use for this equation
     * (i.e. with type 'DYNACORR_TEMPERATURE'). If temperature is not a dependency, -1
     * is returned.
     *
     * @return the dynamic correction temperature dependency index, or -1
     */
    public int getDynaCorrTemperatureOrder() {
        return getDependencyOrder(DYNACORR_TEMPERATURE);
    }

    /**
     * Returns the shared static map itself, so changes made by a caller affect every lookup
     * through get and getForAlias.
     */
    public Map<String, Equation> getEquations() {
        return MAP;
    }

    /**
     * Returns the calibration expiration in days, or 0 if none was declared.
     *
     * @return the expiration in days, or 0
     */
    public int getExpiration() {
        // An absent expiration reads as 0 here; use getDeclaredExpiration to tell absent from
        // zero.
        return expiration == null ? 0 : expiration;
    }

    /**
     * Get the index of the foil amplitude value to use for this equation (i.e. with type
     * 'FOIL_AMPLITUDE'). If oxygen foil amplitude is not a dependency, -1 is
     * returned.
     *
     * @return the foil amplitude dependency index, or -1
     */
    public int getFoilAmplitudeOrder() {
        return getDependencyOrder(FOIL_AMPLITUDE);
    }

    /**
     * Get the index of the foil phase value to use for this equation (i.e. with type
     * 'FOILPHASE'). If oxygen foil phase is not a dependency, -1 is
     * returned.
     *
     * @return the foil phase dependency index, or -1
     */
    public int getFoilPhaseOrder() {
        return getDependencyOrder(FOILPHASE);
    }

    /**
     * Returns an array with one entry per dependency, each initialised to -1.
     *
     * @return the N values for the equation
     */
    public int[] getN() {
        // Length equals the dependency count; e.g. two keys in n give {-1, -1}.
        final var n = new int[getNumberOfDependencies()];

        Arrays.fill(n, -1);

        return n;
    }

    /**
     * Returns the array of supported parameters/channels in the primary dependency column
     *
     * @return primary column dependency list
     */
    public String[] getPrimaryDependencySupportedChannelList() {
        // primaryDependency is a position in n's key order, not a key name; an index at or beyond
        // n's size throws.
        final List<String> keys = new ArrayList<String>(n.keySet());
        return n.get(keys.get(primaryDependency));
    }

    /**
     * Returns the number of dependent parameters of this equation.
     *
     * @return the number of dependencies
     */
    public int getNumberOfDependencies() {
        return n.size();
    }

    /**
     * Get the index of the offset value to use for this equation (i.e. with type 'OFFSET').
     * If offset is not a dependency, -1 is returned.
     *
     * @return the offset dependency index, or -1
     */
    public int getOffsetOrder() {
        return getDependencyOrder(OFFSET);
    }

    /**
     * Get the index of the optical signal (i.e. with type 'OPTICAL_SIGNAL') value
     * to use for this equation. If optical signal is not a dependency, -1 is
     * returned.
     *
     * @return the optical signal dependency index, or -1
     */
    public int getOpticalSignalOrder() {
        return getDependencyOrder(OPTICAL_SIGNAL);
    }

    /**
     * Get the index of the pH value to use for this equation
     * (i.e. with type 'PH'). If pH is not a dependency, -1
     * is returned.
     *
     * @return the pH dependency index, or -1
     */
    public int getpHOrder() {
        return getDependencyOrder(PH);
    }

    /**
     * Get the index of the pressure frequency value to use for this equation
     * (i.e. with type 'PRESSURE_FREQ'). If pressure frequency is not a dependency, -1
     * is returned.
     *
     * @return the pressure frequency dependency index, or -1
     */
    public int getPressureFrequencyOrder() {
        return getDependencyOrder(PRESSURE_FREQ);
    }

    /**
     * Get the index of the pressure value to use for this equation
     * (i.e. with type 'PRESSURE'). If pressure is not a dependency, -1
     * is returned.
     *
     * @return the pressure dependency index, or -1
     */
    public int getPressureOrder() {
        return getDependencyOrder(PRESSURE);
    }

    /**
     * Returns the index of the primary dependency.
     *
     * @return the value specified in 'primaryDependency' JSON property.
     */
    public int getPrimaryDependency() {
        return primaryDependency;
    }

    /**
     * Get the index of the reference phase value to use for this equation
     * (i.e. with type 'REFERENCEPHASE'). If reference phase is not a dependency, -1
     * is returned.
     *
     * @return the reference phase dependency index, or -1
     */
    public int getReferencePhaseOrder() {
        return getDependencyOrder(REFERENCEPHASE);
    }

    /**
     * Get the index of the salinity value to use for this equation (i.e.
     * with type 'SALINITY'). If salinity is not a dependency, -1 is
     * returned.
     *
     * @return salinity dependency index, or -1
     */
    public int getSalinityOrder() {
        return getDependencyOrder(SALINITY);
    }

    /**
     * Get the index of the sea pressure to use for this equation (i.e.
     * with type 'SEAPRESSURE'). If sea pressure is not a dependency, -1 is
     * returned.
     *
     * @return sea pressure dependency index, or -1
     */
    public int getSeaPressureOrder() {
        return getDependencyOrder(SEAPRESSURE);
    }

    /**
     * Get the statistic keys from this equation.
     *
     * @return the keys, or empty list if this equation does not depend on STATISTICS.
     */
    public List<String> getStatisticKeys() {
        // Returns an unmodifiable list of the channel keys listed under STATISTICS.
        return n.isEmpty() || ! n.keySet().contains(STATISTICS) ? Collections.emptyList() : List.of(n.get(STATISTICS));
    }

    /**
     * Get the index of the temperature value to use for this equation
     * (i.e. with type 'TEMPERATURE'). If temperature is not a dependency, -1
     * is returned.
     *
     * @return the temperature dependency index, or -1
     */
    public int getTemperatureOrder() {
        return getDependencyOrder(TEMPERATURE);
    }

    /**
     * Get the index of the temperature frequency value to use for this equation
     * (i.e. with type 'TEMPERATURE_FREQ'). If temperature frequency is not a dependency, -1
     * is returned.
     *
     * @return the temperature frequency dependency index, or -1
     */
    public int getTemperatureFrequencyOrder() {
        return getDependencyOrder(TEMPERATURE_FREQ);
    }

    /**
     * Returns the type of the equation
     *
     * @return the type of the equation
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the channel strings that are valid for this equations dependency parameter,
     * or an empty array if none.
     *
     * @param dependencyType the dependency parameter to look up
     *
     * @return the valid channels for the specified dependency, or an empty array.
     */
    public String[] getValidChannelKeys(String dependencyType) {
        // The returned array is the one held in n when present, so writing to it alters this
        // equation.
        return n.getOrDefault(dependencyType, new String[0]);
    }

    /**
     * Returns the X-axis coefficients for the equation (one dimensional array of doubles)
     *
     * @return X-axis coefficients for the equation
     */
    public double[] getX() {
        return Arrays.copyOf(x, x.length);
    }

    /**
     *
     * @return true if this equation requires dependent channels
     */
    public boolean requiresDependentChannels() {

        if (n.size() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Get the index of the Keller pressure signal value to use for this equation
     * (i.e. with type 'KELLER_PRESSURE_SIGNAL'). If the Keller pressure signal is not a dependency, -1
     * is returned.
     *
     * @return the Keller pressure signal dependency index, or -1
     */
    public int getKellerSignalOrder() {
        return getDependencyOrder(KELLER_PRESSURE_SIGNAL);
    }

    /**
     * Get the index of the reference voltage value to use for this equation
     * (i.e. with type 'REFERENCE_VOLTAGE'). If reference voltage is not a dependency, -1
     * is returned.
     *
     * @return the reference voltage dependency index, or -1
     */
    public int getRefernceVoltageOrder() {
        return getDependencyOrder(REFERENCE_VOLTAGE);
    }

    /**
     * Get the index of the measured voltage value to use for this equation
     * (i.e. with type 'MEASURED_VOLTAGE'). If measured voltage is not a dependency, -1
     * is returned.
     *
     * @return the measured voltage dependency index, or -1
     */
    public int getMeasuredVoltageOrder() {
        return getDependencyOrder(MEASURED_VOLTAGE);
    }

    /**
     * Get the corrected resistance
     * (i.e. with type 'CORRECTED_RB'). If corrected resistance is not a dependency, -1
     * is returned.
     *
     * @return the corrected resistance dependency index, or -1
     */
    public int getCorrectedRbOrder() {
        return getDependencyOrder(CORRECTED_RB);
    }

    /**
     * Returns a list of reference unit options
     * The first one is the default value
     *
     * @return referenceunits
     */
    public List<String> getReferenceUnitOptions() {
        return Arrays.asList(Arrays.copyOf(referenceUnitOptions, referenceUnitOptions.length));
    }

    /**
     * Returns true if equation has 'kfactor' element
     */
    public boolean hasKFactor() {
        // An equation without a "kfactor" element keeps the default empty prefix, which reads as
        // no k-factor.
        return !hasKFactor.getPrefix().isEmpty();
    }

    /**
     * Returns the kfactor prefix
     */
    public String getKFactorPrefix() {
        return hasKFactor.getPrefix();
    }

    /**
     * Returns the kfactor index
     */
    public int getKFactorIndex() {
        // Defaults to -1 when no "kfactor" element was present.
        return hasKFactor.getIndex();
    }
    
    public boolean requiresTemperatureChannel() {
        // Equivalent to checking whether TEMPERATURE is a key of n.
        return Arrays.asList(this.getDependencyTypes()).stream().anyMatch(t -> t.equals(TEMPERATURE));
    }

    /**
     * Returns the equation for an equation short code.
     *
     * @param alias The equation short code
     *
     * @return The corresponding equation, if found, else null
     */
    public static Equation getForAlias(String alias) {
        // MAP is a HashMap, so if two equations share an alias the one returned is not defined by
        // order.
        final var entry = MAP.entrySet()
                .stream()
                .filter(e -> e.getValue().alias != null &&
                        e.getValue().alias.equals(alias))
                        .findFirst();

        if (entry.isPresent()) {
            return entry.get().getValue();
        }

        return null;
    }
}
