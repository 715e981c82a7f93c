package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;

/**
 * Records the optical pH calibration generated while a foil is replaced.
 */
@FunctionalInterface
public interface FoilCalibrationRecorder {
    /**
     * Called after the corrected calibration is written, with the corrected pH channel.
     */
    void record(OpHClientModel instrument, L2RuskinChannel phChannel);
}
