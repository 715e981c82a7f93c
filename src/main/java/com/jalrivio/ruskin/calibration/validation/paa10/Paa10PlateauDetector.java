/*
 * Picks the calibration plateau for one channel. It rejects datasets spanning less than 10 s, then
 * passes the full time range to the shared window detector with a 10 s window and a 1 s stride,
 * and returns its start and end bounds.
 */
package com.jalrivio.ruskin.calibration.validation.paa10;

import com.jalrivio.ruskin.calibration.validation.PressureCalibrationPlateauDetector;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

public final class Paa10PlateauDetector {

    static final long PLATEAU_DURATION_MS = 10_000L;
    static final long HUNT_STRIDE_MS = 1_000L;

    private Paa10PlateauDetector() {
    }

    public static long[] detectPlateau(RSKDataset dataset, int channelIndex) {
        long firstTime = dataset.getFirstSampleTime();
        long lastTime = dataset.getLastSampleTime();
        // The span is last minus first sample time, so a span of exactly 10 000 ms passes.
        if (lastTime - firstTime < PLATEAU_DURATION_MS) {
            throw new IllegalStateException("Dataset shorter than 10s - cannot define calibration plateau");
        }
       return PressureCalibrationPlateauDetector.detectMinStdDevWindow(
               dataset,
               channelIndex,
               firstTime,
               lastTime,
               PLATEAU_DURATION_MS,
               HUNT_STRIDE_MS
       );
    }
}
