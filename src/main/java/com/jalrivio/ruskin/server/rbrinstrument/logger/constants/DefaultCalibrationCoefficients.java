/*
 * Holds default calibration coefficient arrays for each channel suffix, and each constructor
 * registers its array in a static map so coeffsOfSuffix can find it by key. The _VER6 constants
 * use the suffix joined with a version switch string, so callers must look them up with that
 * combined key.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * List of default calibration coefficients
 */
public enum DefaultCalibrationCoefficients {
    TEMPERATURE(ChannelKeyEnum.TEMPERATURE.getKey(), new double[] {0.0035, -0.00025, 0.0000027, 0.000000023}),
    OPTODE_SAT(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey(), new double[]{0, 125, 0, 0}),
    OPTODE_CON(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey(), new double[]{0, 625, 0, 0}),
    OPTODE_SAT_VER6(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey() +
            Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH, new double[]{0, 85.9934592, 0, 0}),
    OPTODE_CON_VER6(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey() +
            Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH, new double[]{0, 4294.967296, 0, 0}),
    /**
     * RINKO_DO carries eight coefficients, while every other constant carries four.
     */
    RINKO_DO(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey(), new double[]{-44.8522, 148.888, -0.653942, 0.0058,
            0.0035, 0.15, 0, 1}),
    RINKO_TEMPERATURE(ChannelKeyEnum.RINKO_TEMPERATURE.getKey(), new double[] {-4.94836, 16.04944, -1.91329,
            0.4019635}),
    OTHERS("", new double[]{0, 1, 0, 0});

    private String suffix;
    private double[] coefficients;

    /**
     * A nested holder is needed because an enum constructor cannot touch the enum's own static
     * fields; this class is initialized when the first constant registers.
     */
    private static final class CoefficientsMap {
        static final Map<String, double[]> map = new HashMap<String, double[]>();
    }

    /**
     * @param suffix channel suffix
     * @return array with default calibration coefficients
     * @throws Exception if no coefficients are defined for the suffix
     */
    public static double[] coeffsOfSuffix(String suffix) throws Exception {
        // The map holds the constructor's array itself, not a copy. An unknown or null suffix
        // finds nothing and throws IllegalArgumentException.
        double[] constant = CoefficientsMap.map.get(suffix);
        if (constant == null) {
            throw new IllegalArgumentException("Undefined capabilities constant for: " + suffix);
        }
        return constant;
    }

    DefaultCalibrationCoefficients (String suffixKey, double[] initialCoefficients) {
        this.suffix = suffixKey;
        this.coefficients = initialCoefficients;
        CoefficientsMap.map.put(suffixKey, initialCoefficients);
    }

    /**
     * @return defined calibration coefficients for a given suffix
     */
    public double[] getCoefficients() {
        // Cloning keeps callers from changing the constant's own array.
        return this.coefficients.clone();
    }

    /**
     * @return channel suffix
     */
    public String getSuffix() {
        return suffix;
    }
}
