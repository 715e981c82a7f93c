/*
 * Runs the low-point stability calibration on an OpH sensor through a passthrough connection and
 * holds the outcome. It mirrors the high-point task step for step. PhysicalOpH runs it and then
 * checks getResult for null before returning it.
 */
package com.jalrivio.ruskin.server.gen4.oph;

import com.jalrivio.calibration.pyroscience.PyroScienceCalibration;
import com.jalrivio.calibration.pyroscience.StabilityCriteria;
import com.jalrivio.calibration.pyroscience.StabilityListener;
import com.jalrivio.calibration.pyroscience.StabilityResult;

import java.io.IOException;

public class OpHCalibrateLowTask extends OpHPassthroughTask {

    private final int temperatureMilliC;
    private final int salinityMilligramsPerLitre;
    private final StabilityCriteria criteria;
    private final StabilityListener listener;
    /**
     * Null until calibrateLowWithStability returns, and stays null if that call throws.
     */
    private StabilityResult result;

    public OpHCalibrateLowTask(PhysicalOpH instrument, int temperatureMilliC,
                               int salinityMilligramsPerLitre, StabilityCriteria criteria,
                               StabilityListener listener) {
        super(instrument);
        this.temperatureMilliC = temperatureMilliC;
        this.salinityMilligramsPerLitre = salinityMilligramsPerLitre;
        this.criteria = criteria;
        this.listener = listener;
    }

    public StabilityResult getResult() {
        return result;
    }

    @Override
    protected void onCalibration(PyroScienceCalibration calibration) throws IOException {
        // Temperature, salinity, criteria and listener are forwarded exactly as given at
        // construction.
        result = calibration.calibrateLowWithStability(
                temperatureMilliC, salinityMilligramsPerLitre, criteria, listener);
    }
}
