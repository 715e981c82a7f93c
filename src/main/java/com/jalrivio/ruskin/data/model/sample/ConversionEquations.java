/*
 * Holds static ConversionEquation lambdas; the one shown turns salinity into conductivity. The
 * temperature it needs is the sample's reading on the channel's temperature dependency channel
 * when that channel index is positive. Otherwise it falls back to the model's fixed temperature
 * parameter. Private helpers resolve and check dependency channels, and the private constructor
 * blocks instantiation.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityConversions;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;

public final class ConversionEquations {
    
    /**
     * Turns salinity values of at least 1 into conductivity using the sample's temperature.
     * 
     */
    public static final ConversionEquation salinityToConductivityEquation = (model, channel, sample, salinity) -> {
        // Values below 1, negatives included, pass through unchanged; NaN fails this test and goes
        // on to the conversion.
        if (salinity < 1) {
            return salinity;
        }
        
        double t = ConversionEquations.getTemperature(model, channel, sample);
        // The temperature is multiplied by 1.00024 before the conversion call; the code's own note
        // marks the scaled value t68.
        return ConductivityConversions.calculate_Conductivity(salinity, t * 1.00024 /*t68*/);
    };
    
    private ConversionEquations() {
        //cannot instantiate
    }
    
    
    private static double getDependence(DatasetChartingModel model, Channel channel, Sample sample,
            SampleDependency dependence) {
        
        // The index is looked up before the check, but it is only read after
        // hasValidDependenceChannel confirms it; otherwise NaN is returned.
        Integer c = channel.getDependencies().get(dependence);
        if (!hasValidDependenceChannel(channel, dependence)) {
            return Double.NaN;
        }
        
        return sample.getReading(c);
    }
    
    private static double getTemperature(DatasetChartingModel model, Channel channel, Sample sample) {
        
        return hasValidDependenceChannel(channel, SampleDependency.TEMPERATURE)
                ? getDependence(model, channel, sample, SampleDependency.TEMPERATURE)
                 : model.getParameters().getTemperature();
    }
    
    private static boolean hasValidDependenceChannel(Channel channel, SampleDependency dependence) {
        
        Integer c = channel.getDependencies().get(dependence);
        
        // A missing mapping, or an index of zero or below, counts as having no dependency channel.
        return (c == null || c <= 0) ? false : true;
    }
}
