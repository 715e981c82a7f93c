package com.jalrivio.ruskin.data.gen4.oph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.calibration.pyroscience.OpHCalibrationPoint;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Optical pH calibration from plateau points, and the calibrated pH of the derived coefficients.
 */
public class OpHCalibrationModelTest {

    /** topT, top, bottomT, bottom, slopeT, slope, pKaT, pKa, offset. */
    private static final double[] BASE = { 0.001, 0.0, 0.0005, 0.0, 0.001, 1.0, -0.01, 7.5, 0.0 };
    /**
     * The same two values are passed as the last two arguments to calibratedPh below, matching
     * what the derivation used.
     */
    private static final double[] CORRECTED = { 0.5, 1.5 };

    @Test
    public void derivedCoefficientsReproduceThePoints() {
        OpHCalibrationPoint low = new OpHCalibrationPoint(0.5, 6.5, 20.0, 35.0);
        OpHCalibrationPoint high = new OpHCalibrationPoint(0.9, 8.0, 15.0, 35.0);
        // The points are passed high first, so the derivation must not depend on their order.
        double[] cal = OpHCalibrationModel.deriveCoefficients(List.of(high, low), BASE, CORRECTED);

        assertEquals(9, cal.length);
        // The derived top level must lie above the bottom level.
        assertTrue(cal[1] > cal[3]);
        // With only two points, the offset stays exactly 0.
        assertEquals(0.0, cal[8], 0.0);
        // Each point must map back to its own pH at its own temperature, within 1e-9.
        assertEquals(6.5, OpHCalibrationModel.calibratedPh(cal, 0.5, 20.0, 35.0, 0.5, 1.5), 1e-9);
        assertEquals(8.0, OpHCalibrationModel.calibratedPh(cal, 0.9, 15.0, 35.0, 0.5, 1.5), 1e-9);
    }

    @Test
    public void aThirdPointSetsTheOffset() {
        OpHCalibrationPoint low = new OpHCalibrationPoint(0.5, 6.5, 20.0, 35.0);
        OpHCalibrationPoint middle = new OpHCalibrationPoint(0.7, 7.4, 20.0, 35.0);
        OpHCalibrationPoint high = new OpHCalibrationPoint(0.9, 8.0, 20.0, 35.0);
        // The third point's pH sets the offset, so the middle point is reproduced as well.
        double[] cal = OpHCalibrationModel.deriveCoefficients(List.of(low, middle, high), BASE, CORRECTED);

        assertEquals(7.4, OpHCalibrationModel.calibratedPh(cal, 0.7, 20.0, 35.0, 0.5, 1.5), 1e-9);
    }

    @Test
    public void pointsThatDoNotDetermineACalibrationGiveNothing() {
        OpHCalibrationPoint a = new OpHCalibrationPoint(0.5, 7.0, 20.0, 35.0);
        OpHCalibrationPoint b = new OpHCalibrationPoint(0.8, 7.0, 20.0, 35.0);
        // Two points with equal pH, or a single point, cannot fix a calibration; the result is an
        // empty array, not an exception.
        assertEquals(0, OpHCalibrationModel.deriveCoefficients(List.of(a, b), BASE, CORRECTED).length);
        assertEquals(0, OpHCalibrationModel.deriveCoefficients(List.of(a), BASE, CORRECTED).length);
        // A four-element array of zeros gives NaN instead of throwing.
        assertTrue(Double.isNaN(OpHCalibrationModel.calibratedPh(new double[4], 0.5, 20.0, 35.0, 0.5, 1.5)));
    }
}
