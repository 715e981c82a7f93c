package com.jalrivio.ruskin.data.calibration;

/**
 * One condition under which a calibration was made, as printed on its certificate: a parameter, its
 * value and the units of that value, for example "Bath Temperature:", 24.1 and "°C".
 */
public class CalibrationCondition {

    /**
     * Kept exactly as printed, including any trailing colon as in "Bath Temperature:".
     */
    private String parameter;
    /**
     * This defaults to 0.0 until set.
     */
    private double value;
    /**
     * Free text kept apart from the value, so the number stays usable on its own; null until set.
     */
    private String units;

    /**
     * Constructs an empty {@link CalibrationCondition}, to be filled by its setters.
     */
    public CalibrationCondition() {
    }

    /**
     * Constructs a {@link CalibrationCondition} with the given properties.
     *
     * @param parameter the name of the condition
     * @param value the value of the condition
     * @param units the units of the value
     */
    public CalibrationCondition(final String parameter, final double value, final String units) {
        // No checks are made here, so parameter and units may be null and value may be NaN.
        this.parameter = parameter;
        this.value = value;
        this.units = units;
    }

    public String getParameter() { return this.parameter; }

    public double getValue() { return this.value; }

    public String getUnits() { return this.units; }

    public void setParameter(final String parameter) { this.parameter = parameter; }

    public void setValue(final double value) { this.value = value; }

    public void setUnits(final String units) { this.units = units; }
}
