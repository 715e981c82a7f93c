/*
 * Quartz-Q variant with the L3_PLUS carriage and a fixed part number. Its addFeatures swaps in a
 * twist activation object built with false after the parent's features are applied.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.power.Carriage;

public class QuartzQPlusSimulatedDescription extends QuartzQSimulatedDescription
{
    @Override
    protected void addFeatures()
    {
        super.addFeatures();
        // Replacing the object discards the one the parent created and enabled.
        setTwistActivationInformation(new L2TwistActivationInformation(false));
    }

    @Override
    protected Carriage getCarriage()
    {
        return Carriage.L3_PLUS;
    }

    @Override
    protected String generatePartNumber()
    {
        return "BPR3-M43-H44-BEC46-INT48-OP3-SP42-ST44";
    }
}
