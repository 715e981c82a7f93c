/*
 * Holds a table of 0.05% sensors with one row per instrument rating. Each row gives the sensor
 * part it accepts, a full-scale limit in dbar and an optional atmospheric limit. find looks up a
 * row by rating and part, and callers read its limits through the getters.
 */
package com.jalrivio.ruskin.calibration.validation.pa10;

import com.jalrivio.ruskin.data.gen4.Pa10;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Verification criteria for 0.05% sensors.
 */
public enum Pa10PointZeroFivePercentRange {

    /**
     * NaN marks an unset atmospheric limit. Only the 10000 dbar row sets one, so every other row
     * reports it as empty.
     */
    DBAR_20(20, Pa10.KELLER_26_DBAR, 0.01, Double.NaN),
    DBAR_100(100, Pa10.KELLER_125_DBAR, 0.05, Double.NaN),
    DBAR_300(300, Pa10.KELLER_400_DBAR, 0.15, Double.NaN),
    DBAR_1000(1000, Pa10.KELLER_1_350_DBAR, 0.5, Double.NaN),
    DBAR_2000(2000, Pa10.KELLER_2_700_DBAR, 1, Double.NaN),
    DBAR_6000(6000, Pa10.KELLER_6_300_DBAR, 3, Double.NaN),
    DBAR_10000(10000, Pa10.KELLER_10_000_DBAR, 5, 5);

    /**
     * Accuracy of a 0.05% sensor as a fraction of full scale.
     */
    public static final double FRACTION_OF_FULL_SCALE = 0.0005;

    private final int rating;
    private final Pa10 sensor;
    private final double fullScaleLimit;
    /**
     * This field is private, so callers read it through getAtmosphericLimit, which turns NaN into
     * an empty value.
     */
    private final double atmosphericLimit;

    Pa10PointZeroFivePercentRange(int rating, Pa10 sensor, double fullScaleLimit, double atmosphericLimit) {
        this.rating = rating;
        this.sensor = sensor;
        this.fullScaleLimit = fullScaleLimit;
        this.atmosphericLimit = atmosphericLimit;
    }

    /**
     * Both the rating and the part must match. A listed rating with a different part, or a rating
     * not in the table, gives an empty result. Ratings are unique across the rows, so at most one
     * row can match.
     */
    public static Optional<Pa10PointZeroFivePercentRange> find(final int rating, final Pa10 sensor) {
        return Arrays.stream(values())
                .filter(x -> x.rating == rating && x.sensor == sensor)
                .findFirst();
    }

    public OptionalDouble getAtmosphericLimit() {
        return Double.isNaN(atmosphericLimit) ? OptionalDouble.empty() : OptionalDouble.of(atmosphericLimit);
    }

    public double getFullScaleLimit() {
        return fullScaleLimit;
    }

    public int getRating() {
        return rating;
    }

    public Pa10 getSensor() {
        return sensor;
    }
}
