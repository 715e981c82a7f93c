package com.jalrivio.ruskin.data.logger2.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SampleEquationsTest {

    @Test
    void depthFromSeaPressure() {
        // UNESCO 1983 check value: 10000 dbar at 30 degrees latitude is 9712.653 m.
        assertEquals(9712.653, SampleEquations.calculateDepth(10000, false, 0, 0, 30), 1e-3);
        // The simple equation divides by density and gravity.
        assertEquals(10.0 / (1.0 * 9.8), SampleEquations.calculateDepth(10, true, 1.0, 9.8, 45), 1e-12);
        // The UNESCO path must pass NaN through as NaN depth rather than throw or return a number.
        // The zero density and gravity given to it above must be ignored.
        assertTrue(Double.isNaN(SampleEquations.calculateDepth(Double.NaN, false, 1, 9.8, 45)));
    }
}
