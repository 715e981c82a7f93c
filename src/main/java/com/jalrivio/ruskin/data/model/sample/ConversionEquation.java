package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;

/** The definition of a calibration engineering equation.
 * 
 */
@FunctionalInterface
public interface ConversionEquation {
    
    
    /** Performs a calculation on the passed parameter and returns the result.
     * 
     * @param model the model with access to calibration sources and parameters
     * @param channel the target channel for conversion
     * @param sample the raw sample to perform the calculation on
     * @param x the value to convert
     * @return the converted value
     */
   public double convert(DatasetChartingModel model, Channel channel, Sample sample, double x);

}
