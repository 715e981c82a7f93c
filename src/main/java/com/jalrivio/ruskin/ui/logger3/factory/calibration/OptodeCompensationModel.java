package com.jalrivio.ruskin.ui.logger3.factory.calibration;

import com.jalrivio.ruskin.common.events.progress.ProgressTracker;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.List;

/**
 * Prepares an instrument for optode compensation calibration by making every channel visible and
 * setting a one-hertz logging period; the base class handles reset, sampling and shutdown.
 */
public class OptodeCompensationModel extends CalibrationAutomationClientModel {

    public OptodeCompensationModel(ClientL2Model instrument, List<Integer> calibrationChannelIndicies,
                                   ProgressTracker progressTracker) {
        super(instrument, calibrationChannelIndicies, progressTracker);
    }

    @Override
    void setupInstrument() {
        getInstrument().setAllChannelsVisible();
        // The period is taken from SubSecondPeriod.ONE_HZ.
        getInstrument().setLoggingSamplingPeriod(SubSecondPeriod.ONE_HZ.getPeriod());
    }
}
