/*
 * Quartz-Q tilt variant that overrides only the carriage, set to L3_PLUS, and the generated part
 * number. Modules and features come from QuartzQTiltSimulatedDescription.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.power.Carriage;

public class QuartzQPlusTiltSimulatedDescription extends QuartzQTiltSimulatedDescription
{
    @Override
    protected Carriage getCarriage()
    {
        return Carriage.L3_PLUS;
    }

    @Override
    protected String generatePartNumber()
    {
        return "BPR3-M43-H44-BEC46-INT48-OP3-SP42-ST44-STILT41";
    }
}
