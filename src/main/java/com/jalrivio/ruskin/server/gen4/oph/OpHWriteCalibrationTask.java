/*
 * Writes a finished two-point calibration, plus an optional pH offset, to an OpH sensor.
 * PhysicalOpH passes the low and high R values with their temperature and salinity, runs the task,
 * and checks isSuccessful afterwards.
 */
package com.jalrivio.ruskin.server.gen4.oph;

import com.jalrivio.calibration.pyroscience.PyroScienceCalibration;

import java.io.IOException;

public class OpHWriteCalibrationTask extends OpHPassthroughTask {

    private final int lowR;
    private final int lowTemperatureMilliC;
    private final int lowSalinityMilligramsPerLitre;
    private final int highR;
    private final int highTemperatureMilliC;
    private final int highSalinityMilligramsPerLitre;
    /**
     * Boxed so that null can mean no offset is written.
     */
    private final Integer offsetMilliPh;
    private boolean successful;

    public OpHWriteCalibrationTask(PhysicalOpH instrument, int lowR, int lowTemperatureMilliC,
                                   int lowSalinityMilligramsPerLitre, int highR,
                                   int highTemperatureMilliC, int highSalinityMilligramsPerLitre,
                                   Integer offsetMilliPh) {
        super(instrument);
        this.lowR = lowR;
        this.lowTemperatureMilliC = lowTemperatureMilliC;
        this.lowSalinityMilligramsPerLitre = lowSalinityMilligramsPerLitre;
        this.highR = highR;
        this.highTemperatureMilliC = highTemperatureMilliC;
        this.highSalinityMilligramsPerLitre = highSalinityMilligramsPerLitre;
        this.offsetMilliPh = offsetMilliPh;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    protected void onCalibration(PyroScienceCalibration calibration) throws IOException {
        // The low point is written before the high point, and the offset comes last. An
        // IOException at any step skips the remaining writes and leaves successful false.
        calibration.writeLowCalibration(lowR, lowTemperatureMilliC, lowSalinityMilligramsPerLitre);
        calibration.writeHighCalibration(highR, highTemperatureMilliC, highSalinityMilligramsPerLitre);
        if (offsetMilliPh != null) {
            calibration.writeOffsetCalibration(offsetMilliPh);
        }
        // Set only after every requested write has returned, e.g. with a null offset it follows
        // the high write.
        successful = true;
    }
}
