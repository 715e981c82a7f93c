/*
 * When a parameter text box holds non-blank text, parses it as a double and sets the instrument's
 * atmosphere parameter, with seven maximum decimal places.
 */
package com.jalrivio.ruskin.ui.instrument.information.listeners;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

public class AtmosphereParameterListener extends ParameterListener
{

    public AtmosphereParameterListener(final ClientL2Model instrument)
    {
        super(instrument, 7);
    }

    @Override
    protected void setParameter(final String atmosphere)
    {
        instrument.setAtmosphereParameter(Double.parseDouble(atmosphere));
    }
}
