package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;

/**
 * Defines an interface for sample channels with an equation to be decoded
 */
@FunctionalInterface
public interface SampleEquation {

    /**
     * Calculate the calibrated reading for this channel provided the specified parameters
     * @param model the chart model for the dataset in question; used as a context for
     *              the dataset in question
     * @param channel the current channel being calculated
     * @param sample the sample for the reading in question
     * @return the result of the equation
     */
    double calculate(DatasetChartingModel model, Channel channel, Sample sample);

    /**
     * Applies a linear equation to the calibrated value
     * @param offset the offset to add
     * @param slope the factor applied to the value
     * @param calibratedValue the value to transform
     * @return offset + slope * calibratedValue
     */
    public static double calculate(final double offset, final double slope, final double calibratedValue){
        // For example offset 2, slope 3 and value 4 give 2 + 3 * 4 = 14.
        return offset + (slope * calibratedValue);
    }

}
