/*
 * Runs an offset stability calibration against a known reference pH on an OpH sensor and holds the
 * outcome. PhysicalOpH constructs it with the reference, conditions, criteria and listener,
 * executes it, and then reads getResult. A null result after execution counts as failure.
 */
package com.jalrivio.ruskin.server.gen4.oph;

import com.jalrivio.calibration.pyroscience.PyroScienceCalibration;
import com.jalrivio.calibration.pyroscience.StabilityCriteria;
import com.jalrivio.calibration.pyroscience.StabilityListener;
import com.jalrivio.calibration.pyroscience.StabilityResult;

import java.io.IOException;

public class OpHCalibrateOffsetTask extends OpHPassthroughTask {

    /**
     * Forwarded to the library ahead of temperature and salinity.
     */
    private final int referenceMilliPH;
    private final int temperatureMilliC;
    private final int salinityMilligramsPerLitre;
    private final StabilityCriteria criteria;
    private final StabilityListener listener;
    /**
     * Assigned only when the library call returns, so it is null after any IOException.
     */
    private StabilityResult result;

    public OpHCalibrateOffsetTask(PhysicalOpH instrument, int referenceMilliPH,
                                  int temperatureMilliC, int salinityMilligramsPerLitre,
                                  StabilityCriteria criteria, StabilityListener listener) {
        super(instrument);
        this.referenceMilliPH = referenceMilliPH;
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
        // Argument order matters: reference first, then temperature, salinity, criteria and
        // listener.
        result = calibration.calibrateOffsetWithStability(
                referenceMilliPH, temperatureMilliC, salinityMilligramsPerLitre,
                criteria, listener);
    }
}
