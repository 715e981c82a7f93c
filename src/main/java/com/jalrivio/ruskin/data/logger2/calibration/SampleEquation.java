/*
 * Defines how one sample's value is computed for a channel; the Gen4 overload scales that result
 * by the user slope and adds the user offset.
 */
package com.jalrivio.ruskin.data.logger2.calibration;

import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;

@FunctionalInterface
public interface SampleEquation {

    public double calculate(RSKDataset dataset, L2RuskinChannel channel, IL2Calibration calibration, Sample sample);

    /**
     * Calculate value using Gen4 channel and calibration, applying the user offset and slope
     */
    public default double calculate(RSKDataset dataset, L2RuskinChannel channel, Gen4Calibration calibration, Sample sample) {
        // The cast selects the abstract overload; without it the call would resolve to this method
        // again and recurse. With offset 1, slope 2 and a base value of 10, the result is 21.
        return calibration.getUserOffset() + calibration.getUserSlope() * calculate(dataset, channel, (IL2Calibration) calibration, sample);
    }
}
