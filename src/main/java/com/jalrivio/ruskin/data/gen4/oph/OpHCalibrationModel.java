package com.jalrivio.ruskin.data.gen4.oph;

import com.jalrivio.calibration.pyroscience.OpHCalibrationPoint;
import com.jalrivio.calibration.pyroscience.OpHCalibrationResult;
import com.jalrivio.calibration.pyroscience.OpHSpotCoefficients;
import com.jalrivio.calibration.pyroscience.OpticalPH;
import com.jalrivio.calibration.pyroscience.StabilityCriteria;
import com.jalrivio.ruskin.calibration.oph.OpHOffsetCoefficient;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Shared model for optical pH (OpH) channel calibration.
 *
 * <p>Provides the optical noise threshold, optical-signal selection, calibrated pH and coefficient
 * derivation, delegating the computations to the calibration-free {@code pyroscience} core.
 */
public final class OpHCalibrationModel {

    /** Conversion from optical counts to the foil's R signal. */
    public static final double OPTICAL_COUNTS_PER_R = 1e6;
    private static final Logger LOG = Logger.getLogger(OpHCalibrationModel.class);

    private OpHCalibrationModel() {
    }

    /**
     * Compute the calibrated pH from the calibration coefficients by delegating to the calibration-free
     * {@link OpticalPH} core.
     *
     * @return the calibrated pH, or {@link Double#NaN} if the coefficients are incomplete
     */
    public static double calibratedPh(final double[] cal, final double opticalAverage,
        final double temperatureAverage, final double salinity, final double phIs1, final double phIs2) {
        // Both derived and calibrated pH index up to cal[8], so a shorter array yields NaN instead
        // of an index error.
        if (!hasCoreCoefficients(cal)) {
            return Double.NaN;
        }
        // cal[1] is the top and cal[3] the bottom of the foil result; cal[8] is the offset
        // coefficient passed through.
        return OpticalPH.pH(spotOf(cal, phIs1, phIs2), new OpHCalibrationResult(cal[1], cal[3]),
            opticalAverage, temperatureAverage, salinity, cal[8]);
    }

    /**
     * Derive the corrected foil coefficients from the captured plateau points and the current
     * coefficients, or {@code new double[0]} when the points do not determine a calibration (fewer than two
     * points, all at the same pH, incomplete coefficients, or a calibration that cannot be derived).
     */
    public static double[] deriveCoefficients(final List<OpHCalibrationPoint> points, final double[] baseCal,
        final double[] correctedCal) {
        // Two points are the minimum: the calibration needs distinct low and high pH points.
        if ((points == null) || (points.size() < 2) || !hasCoreCoefficients(baseCal)) {
            return new double[0];
        }
        OpHCalibrationPoint low = null;
        OpHCalibrationPoint high = null;
        for (final OpHCalibrationPoint point : points) {
            // Ties keep the earliest point, because the comparisons are strict.
            if ((low == null) || (point.pH() < low.pH())) {
                low = point;
            }
            if ((high == null) || (point.pH() > high.pH())) {
                high = point;
            }
        }
        // With every point at one pH, low and high can be the same point; no slope can be derived.
        if (low.pH() >= high.pH()) {
            return new double[0];
        }

        // The third point is the first in list order that is neither extreme; further points are
        // ignored.
        OpHCalibrationPoint third = null;
        for (final OpHCalibrationPoint point : points) {
            // Identity comparison, so a distinct point with the same pH as low or high still
            // counts as a third point.
            if ((point != low) && (point != high)) {
                third = point;
                break;
            }
        }

        // Missing corrected entries default to 0.0 for pHis1 and pHis2.
        final double phIs1 = (correctedCal != null) && (correctedCal.length > 0) ? correctedCal[0] : 0.0;
        final double phIs2 = (correctedCal != null) && (correctedCal.length > 1) ? correctedCal[1] : 0.0;
        final OpHSpotCoefficients spot = spotOf(baseCal, phIs1, phIs2);

        final OpHCalibrationResult result;
        try {
            // Failures from the core are reported as an empty result rather than propagated.
            result = OpticalPH.calibrate(spot, low, high);
        } catch (final IllegalArgumentException | NullPointerException exception) {
            LOG.warn("OpH calibration could not be derived: " + exception.getMessage());
            return new double[0];
        }

        // The clone keeps baseCal unchanged; only entries 1, 3 and 8 are replaced.
        final double[] cal = baseCal.clone();
        cal[1] = result.top();
        cal[3] = result.bottom();
        if (third == null) {
            // No third point: keep the base offset coefficient.
            cal[8] = baseCal[8];
        } else {
            final double dc = OpHOffsetCoefficient.compute(spot, result, third, third.salinity());
            // A non-finite offset keeps the base coefficient.
            cal[8] = Double.isFinite(dc)? dc : baseCal[8];
        }
        return cal;
    }

    /**
     * Maximum accepted optical noise, in R units, converted from the calibration-free
     * {@link StabilityCriteria} optical-count threshold.
     */
    public static double noiseMaxRSigma() {
        // Counts to R units, for example a threshold of 500 counts gives 500 / 1e6 = 0.0005 R.
        return StabilityCriteria.defaults().noiseMaxCounts() / OPTICAL_COUNTS_PER_R;
    }

    /**
     * Correction-channel index of the optical signal, looked up via the calibration's optical signal order.
     * Returns {@code -1} when there are no correction indices or the order is out of range.
     */
    public static int opticalSignalCorrectionIndex(final IL2Calibration calibration) {
        final int[] indices = calibration.getCorrectionChannelIndices();
        final int order = calibration.getOpticalSignalOrder();
        // Guards both a null index array and an order outside it.
        if ((indices != null) && (order >= 0) && (order < indices.length)) {
            return indices[order];
        }
        return -1;
    }

    private static boolean hasCoreCoefficients(final double[] cal) {
        // Length above 8 guarantees indices 0 to 8 used by spotOf, the result and the offset.
        return (cal != null) && (cal.length > 8);
    }

    /**
     * Project the foil coefficients onto a calibration-free spot-parameter set.
     */
    private static OpHSpotCoefficients spotOf(final double[] cal, final double phIs1, final double phIs2) {
        // The argument order is a fixed mapping from foil array slots to spot parameters;
        // reordering silently changes results.
        return new OpHSpotCoefficients(cal[7], cal[5], cal[0], cal[2], cal[4], cal[6], phIs1, phIs2);
    }
}
