/*
 * Holds one record's timestamp, conductivity, corrected temperature, pressure and corrected
 * salinity as final doubles, built either from five direct values or by picking five entries out
 * of a value list through an index map. Equality matches timestamps exactly and compares the other
 * four fields with a NaN-aware tolerance, and toString prints all five values tab-separated.
 */
package com.jalrivio.ruskin.math;

import java.util.List;
import java.util.Objects;

/**
 * Immutable object that represents the calculated values of a dynamic correction
 */
public class DynamicCorrectionResult {
    private final double timestamp;
    private final double conductivity;
    private final double correctedTemperature;
    private final double pressure;
    private final double correctedSalinity;

    public DynamicCorrectionResult(double timestamp, double conductivity,
                                   double corrTemperature, double pressure,
                                   double corrSalinity) {
        this.timestamp = timestamp;
        this.conductivity = conductivity;
        this.correctedTemperature = corrTemperature;
        this.pressure = pressure;
        this.correctedSalinity = corrSalinity;
    }

    // Creates a new DynamicCorrectionResult from a list of values.
    DynamicCorrectionResult(List<Double> values, int[] resultChannelOrder) {
        // Each element of resultChannelOrder is an index into values, in the order timestamp,
        // conductivity, temperature, pressure, salinity; for example, the order {2,0,1,3,4} takes
        // values.get(2) as the timestamp. The array needs at least five valid indices, and a null
        // list entry throws NullPointerException when it is unboxed.
        this.timestamp = values.get(resultChannelOrder[0]);
        this.conductivity = values.get(resultChannelOrder[1]);
        this.correctedTemperature = values.get(resultChannelOrder[2]);
        this.pressure = values.get(resultChannelOrder[3]);
        this.correctedSalinity = values.get(resultChannelOrder[4]);
    }

    public double getTimestamp() {
        return timestamp;
    }

    public double getConductivity() {
        return conductivity;
    }

    public double getCorrectedTemperature() {
        return correctedTemperature;
    }

    public double getPressure() {
        return pressure;
    }

    public double getCorrectedSalinity() {
        return correctedSalinity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DynamicCorrectionResult other = (DynamicCorrectionResult) o;

        // Timestamps must be exactly equal, while each of the other fields passes when both values
        // are NaN or they differ by less than 0.00001.
        if (timestamp != other.getTimestamp()
                || !valuesAreEqual(conductivity, other.getConductivity())
                || !valuesAreEqual(correctedTemperature, other.getCorrectedTemperature())
                || !valuesAreEqual(pressure, other.getPressure())
                || !valuesAreEqual(correctedSalinity, other.getCorrectedSalinity())
                ) {
            return false;
        }

        return true;
    }

    /**
     * Checks a and b for equality, taking Double.NaN values into account
     *
     * @param a Value we are comparing
     * @param b Value we are comparing
     * @return if the values are equal
     */
    private boolean valuesAreEqual(double a, double b) {
        // Two NaNs count as equal here, which a plain == would reject. A single NaN falls through,
        // the subtraction gives NaN, and the comparison below is false.
        if (Double.isNaN(a) && Double.isNaN(b)) {
            return true;
        }
        double epsilon = 0.00001;

        // For example, 35.000001 and 35.000009 differ by 0.000008 and count as equal, but 35.0 and
        // 35.00002 do not.
        if (Math.abs(a - b) < epsilon) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, conductivity, correctedTemperature, pressure, correctedSalinity);
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order with eight decimals each, formatted in the
        // default locale.
        return String.format(String.format("%.8f\t%.8f\t%.8f\t%.8f\t%.8f",
                getTimestamp(),
                getConductivity(),
                getCorrectedTemperature(),
                getPressure(),
                getCorrectedSalinity()));
    }
}
