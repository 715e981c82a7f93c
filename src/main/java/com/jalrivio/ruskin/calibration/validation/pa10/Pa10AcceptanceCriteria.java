/*
 * Turns a PA10 instrument's pressure rating, its sensor's own pressure rating and its optional
 * sensor part into plateau tolerances, certificate figures and a readable summary, under one of
 * two schemes. PER_RANGE gets its figures from getPerRangeLimits, which uses the range's own
 * uncertainties for the range's standard sensor and a row of the 0.05% table for any other sensor.
 * SENSOR_FULL_SCALE uses 0.01% of the sensor's pressure rating for every tolerance and for the
 * accuracy. getTolerance sends each plateau region to the atmospheric or the reference tolerance
 * of the chosen scheme.
 */
package com.jalrivio.ruskin.calibration.validation.pa10;

import com.jalrivio.ruskin.data.gen4.Pa10;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.util.Optional;

/**
 * Acceptance criteria for a PA10-logged instrument: the tolerances applied to its
 * calibration plateaus and the figures stated on its calibration certificate.
 */
public enum Pa10AcceptanceCriteria {
    /**
     * Each method here builds a new PerRangeLimits from the rating and the sensor part and ignores
     * the sensor pressure rating. Every call therefore repeats the lookup and throws the same
     * exceptions when the sensor is absent or has no table row.
     */
    PER_RANGE {
        @Override public double getReferenceTolerance(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            return getPerRangeLimits(rating, sensor).reference();
        }

        @Override public double getAtmosphericTolerance(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            return getPerRangeLimits(rating, sensor).atmospheric();
        }

        // The certificate states the instrument's rating as full scale, not the sensor's rating.
        @Override public int getCertificateFullScale(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            return rating;
        }

        @Override public double getNominalAccuracy(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            return getPerRangeLimits(rating, sensor).nominalAccuracy();
        }

        @Override public String describe(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            final PerRangeLimits limits = getPerRangeLimits(rating, sensor);
            // The note is empty for the range's standard sensor. For a 0.05% sensor it appends
            // that sensor's part number.
            return String.format("limit %.4f dbar atmospheric, %.4f dbar full scale for the %d dbar range%s", limits.atmospheric(), limits.reference(), rating, limits.sensorNote());
        }
    },
    /**
     * Only the sensor pressure rating is read, so the atmospheric, reference and nominal figures
     * are one value. For example, a 2700 dbar sensor gives 0.0001 × 2700 = 0.27 dbar for each.
     */
    SENSOR_FULL_SCALE {
        @Override public double getReferenceTolerance(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            return getSensorFullScaleTolerance(sensorPressureRating);
        }

        @Override public double getAtmosphericTolerance(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            return getSensorFullScaleTolerance(sensorPressureRating);
        }

        // Unlike PER_RANGE, the certificate states the sensor's own rating as full scale.
        @Override public int getCertificateFullScale(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            return sensorPressureRating;
        }

        @Override public double getNominalAccuracy(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            return getSensorFullScaleTolerance(sensorPressureRating);
        }

        @Override public String describe(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
            // The percentage is 0.0001 × 100 = 0.01, so a 2700 dbar sensor reads "limit 0.2700
            // dbar = 0.01% of the 2700 dbar sensor".
            return String.format("limit %.4f dbar = %.2f%% of the %d dbar sensor", getSensorFullScaleTolerance(sensorPressureRating), FRACTION_OF_FULL_SCALE * 100.0, sensorPressureRating);
        }
    };

    /** Tolerance as a fraction of the sensor's full scale (0.01% FS). */
    private static final double FRACTION_OF_FULL_SCALE = 0.0001;

    public static double getSensorFullScaleTolerance(final int sensorPressureRating) {
        // A zero or negative rating counts as no known rating. It stops the check instead of
        // producing a zero or negative tolerance.
        if (sensorPressureRating <= 0) {
            throw new IllegalStateException("No PA10 sensor pressure rating is available to derive the acceptance tolerance from");
        }
        return FRACTION_OF_FULL_SCALE * sensorPressureRating;
    }

    /**
     * Holds the atmospheric and reference tolerances and the certificate accuracy, all in dbar,
     * plus the suffix that describe appends.
     */
    private record PerRangeLimits(double atmospheric, double reference, double nominalAccuracy, String sensorNote) { }

    /**
     * The limits for an instrument's pressure range. The range's standard sensor uses the
     * range's own uncertainties; any other sensor needs an entry in the 0.05% table, whose
     * atmospheric limit falls back to the range's PA10 uncertainty when none is defined.
     */
    private static PerRangeLimits getPerRangeLimits(final int rating, final Optional<Pa10> sensorOpt) {
        final Pa10PressureRange pressureRange = Pa10PressureRange.fromRating(rating);
        // An empty sensor is an error because the standard sensor and the 0.05% sensors are told
        // apart only by their part.
        final Pa10 part = sensorOpt.orElseThrow(() -> new IllegalStateException(String.format("The PA10 sensor has no part number in Salesforce, and the verification criteria for a %d dbar instrument depend on it. Add the part number to the sensor's Salesforce record.", rating)));
        if (part == pressureRange.getSensor()) {
            // Nominal accuracy is 0.01% of the instrument rating, for example 0.1 dbar for a 1000
            // dbar instrument.
            return new PerRangeLimits(pressureRange.getPa10Uncertainty(), pressureRange.getVerificationUncertainty(), FRACTION_OF_FULL_SCALE * rating, "");
        }
        final Pa10PointZeroFivePercentRange row = Pa10PointZeroFivePercentRange.find(rating, part).orElseThrow(() -> new IllegalStateException(String.format("No PA10 verification criteria are defined for sensor %s on a %d dbar instrument", part.getConfiguredPartNumber(), rating)));
        // For a 1000 dbar instrument with the sensor in the 1000 dbar row, the reference tolerance
        // is 0.5. The atmospheric tolerance falls back to the range's PA10 uncertainty because
        // that row sets none, and the nominal accuracy is 0.0005 × 1000 = 0.5.
        return new PerRangeLimits(row.getAtmosphericLimit().orElse(pressureRange.getPa10Uncertainty()), row.getFullScaleLimit(), Pa10PointZeroFivePercentRange.FRACTION_OF_FULL_SCALE * rating, String.format(", 0.05%% sensor %s", part.getConfiguredPartNumber()));
    }

    /** Tolerance for the atmospheric plateaus. */
    public abstract double getAtmosphericTolerance(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor);

    /** Tolerance for the reference pressure plateaus. */
    public abstract double getReferenceTolerance(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor);

    /** The full-scale pressure stated on the calibration certificate. */
    public abstract int getCertificateFullScale(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor);

    /** The accuracy stated on the calibration certificate. */
    public abstract double getNominalAccuracy(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor);

    /** Readable description of the acceptance limits. */
    public abstract String describe(final int rating, final int sensorPressureRating, final Optional<Pa10> sensor);

    public double getTolerance(final RegionType type, final int rating, final int sensorPressureRating, final Optional<Pa10> sensor) {
        // Atmospheric and pipe-off regions take the atmospheric tolerance, and stable and plateau
        // regions take the reference tolerance. Any other region type is rejected with
        // IllegalArgumentException.
        return switch (type) {
            case MENSORPATM, MENSORPIPEOFF -> getAtmosphericTolerance(rating, sensorPressureRating, sensor);
            case MENSORSTABLE, PAROS_PLATEAU -> getReferenceTolerance(rating, sensorPressureRating, sensor);
            default -> throw new IllegalArgumentException("Not a PA10 calibration plateau region: " + type);
        };
    }
}
