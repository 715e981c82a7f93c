/*
 * Extends the non-tilt BPR description, so its modules are the parent's default BPR and CPU lists.
 * It overrides only the carriage and the part number.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.power.Carriage;

public class QuartzBPRPlusTiltSimulatedDescription extends QuartzBPRSimulatedDescription
{
    @Override
    protected Carriage getCarriage()
    {
        return Carriage.L3_PLUS;
    }

    @Override
    protected String generatePartNumber()
    {
        return "BPR3-M43-H44-BEC46-INT48-OP3-SP43-ST44-STILT41";
    }
}
