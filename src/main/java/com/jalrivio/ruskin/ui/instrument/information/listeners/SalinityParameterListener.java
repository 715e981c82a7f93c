/*
 * When a parameter text box holds non-blank text, parses it as a double and sets the instrument's
 * salinity parameter, with four maximum decimal places.
 */
package com.jalrivio.ruskin.ui.instrument.information.listeners;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

public class SalinityParameterListener extends ParameterListener
{

    public SalinityParameterListener(final ClientL2Model instrument)
    {
        super(instrument, 4);
    }

    @Override
    protected void setParameter(final String salinity)
    {
        instrument.setSalinityParameter(Double.parseDouble(salinity));
    }
}
