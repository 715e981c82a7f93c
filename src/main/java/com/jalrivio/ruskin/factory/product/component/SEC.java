package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.data.factory.generation3.EquationCoefficients;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SEC {
    public static final String PREFIX = "SEC";

    @JsonProperty("family")
    private String family; // the instrument family

    @JsonProperty("description")
    private String description; // the SEC description

    @JsonProperty("key")
    private String key; // the SEC key

    @JsonProperty("maestro")
    private boolean isMaestro = false;

    @JsonProperty("duet")
    private boolean isDuet = false;

    /**
     * Stays an empty list when the JSON has no default calibrations, so creatCoeffMap adds
     * nothing.
     */
    @JsonProperty("defaultcalibration")
    private List<DefaultCalibration> defaultcalibration = Collections.emptyList();

    /**
     * Filled only by creatCoeffMap, which SECs calls while loading; instances made any other way
     * keep this map empty.
     */
    private Map<String, EquationCoefficients> coefficientsMap = new HashMap<>();

    /**
     * Get the default calibrations specified for this object.
     *
     *@return default calibration
     */
    public List<DefaultCalibration> getCoefficients() {
        return defaultcalibration;
    }

    public Map<String, EquationCoefficients> getCoefficientsMap() {
        return coefficientsMap;
    }

    /**
     * Get description of the sensor end cap
     *
     * @return sec description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get instrument family this sensor end cap belongs to
     *
     * @return family
     */
    public String getFamily() {
        return family;
    }

    /**
     * Get SEC key
     *
     * @return code (and the configuration architecture reference)
     */
    public String getKey() {
        return key;
    }

    /**
     * Determine if this is a duet sensor end cap
     *
     * @return true when this is a duet sensor end cap
     */
    public boolean isDuet() {
        return isDuet;
    }

    /**
     * Determine if this is a maestro sensor end cap
     *
     * @return true when this is a maestro sensor end cap
     */
    public boolean isMaestro() {
        return isMaestro;
    }

    /**
     * Builds one coefficient set per calibration type; a repeated type replaces the earlier entry.
     * It must run after JSON loading has filled defaultcalibration.
     */
    protected void creatCoeffMap() {
        defaultcalibration.forEach(it -> coefficientsMap.put(it.getType(),
                new EquationCoefficients(it.getC(), it.getX(), it.getN())));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Default Coefficients Definition
    // ---------------------------------------------------------------------------------------------------------------

    // An object representing the default coefficients for an equation.

    private static class DefaultCalibration {

        @JsonProperty
        private String type;

        @JsonProperty
        private List<Double> c = new ArrayList<>();

        @JsonProperty
        private List<Double> x = new ArrayList<>();

        @JsonProperty
        private List<Integer> n = new ArrayList<>();

        /** @return the c */
        public List<Double> getC() {
            return c;
        }

        /** @return the n */
        public List<Integer> getN() {
            return n;
        }

        /** @return the type */
        public String getType() {
            return type;
        }

        /** @return the x */
        public List<Double> getX() {
            return x;
        }
    }
}
