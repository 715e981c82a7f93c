/*
 * When a parameter text box holds non-blank text, parses it as a double and sets the instrument's
 * altitude parameter, with four maximum decimal places.
 */
package com.jalrivio.ruskin.ui.instrument.information.listeners;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

public class AltitudeParameterListener extends ParameterListener
{

    public AltitudeParameterListener(final ClientL2Model instrument)
    {
        super(instrument, 4);
    }

    @Override
    protected void setParameter(final String altitude)
    {
        instrument.setAltitudeParameter(Double.parseDouble(altitude));
    }
}
