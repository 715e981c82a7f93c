/*
 * When a parameter text box holds non-blank text, parses it as a double and sets the conductivity
 * parameter, using the base listener's default decimal limit.
 */
package com.jalrivio.ruskin.ui.instrument.information.listeners;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

public class ConductivityParameterListener extends ParameterListener
{

    public ConductivityParameterListener(final ClientL2Model instrument)
    {
        super(instrument);
    }

    @Override
    protected void setParameter(final String conductivity)
    {
        instrument.setConductivityParameter(Double.parseDouble(conductivity));
    }
}
