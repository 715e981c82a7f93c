package com.jalrivio.ruskin.data.logger2.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class L2GenericCalibrationTest {

    @Test
    void quadraticCalibrationWithoutCubicTermInvertsMeasuredValue() {
        // 1 + 2x + 3x² at x = 0.5 gives 2.75
        L2GenericCalibration calibration = new L2GenericCalibration(new double[] { 1, 2, 3, 0 });
        // 3x² + 2x − 1.75 = 0 has roots 0.5 and −7/6, and only 0.5 must be returned.
        assertEquals(0.5, calibration.computeVoltageRatioFromMeasured(2.75), 1e-12);
    }
}
