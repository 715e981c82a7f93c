/*
 * When a parameter text box holds non-blank text, parses it as a double and passes it to the
 * instrument's specific conductivity coefficient setter, with four maximum decimal places.
 */
package com.jalrivio.ruskin.ui.instrument.information.listeners;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

public class SpecificConductivityParameterListener extends ParameterListener
{
    public SpecificConductivityParameterListener(final ClientL2Model instrument)
    {
        super(instrument, 4);
    }

    @Override
    protected void setParameter(final String specificConductivityCoefficient)
    {
        instrument.setSpecificConductivityCoefficientParameter(Double.parseDouble(specificConductivityCoefficient));
    }
}
