/*
 * Computes a pH offset as the point's reference pH minus the pH that the spot and calibration
 * result give for the point's own reading and temperature.
 */
package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.calibration.pyroscience.OpHCalibrationPoint;
import com.jalrivio.calibration.pyroscience.OpHCalibrationResult;
import com.jalrivio.calibration.pyroscience.OpHSpotCoefficients;
import com.jalrivio.calibration.pyroscience.OpticalPH;

/**
 * Derives the pH offset from a calibration point.
 */
public final class OpHOffsetCoefficient {
    private OpHOffsetCoefficient() {}

    public static double compute(OpHSpotCoefficients spot, OpHCalibrationResult result,
                                 OpHCalibrationPoint offset, double salinity) {
        // Any null input yields NaN rather than an exception.
        if (spot == null || result == null || offset == null) {
            return Double.NaN;
        }
        double uncorrected = OpticalPH.pH(spot, result, offset.r(), offset.temperature(), salinity, 0.0);
        // A reference of 8.10 against an uncorrected 8.02 gives 0.08.
        return offset.pH() - uncorrected;
    }
}
