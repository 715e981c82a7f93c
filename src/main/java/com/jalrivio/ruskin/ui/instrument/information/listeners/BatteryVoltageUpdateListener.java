/*
 * On a widget selection, asks the instrument model to refresh its power information and then calls
 * the update listener. Both collaborators are checked for null at construction, which fails
 * straight away rather than on the first click. If the refresh throws an RBRInstrumentException,
 * only its message is logged and the update listener is not called, because the exception skips
 * the rest of the try block.
 */
package com.jalrivio.ruskin.ui.instrument.information.listeners;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class BatteryVoltageUpdateListener extends SelectionAdapter
{
    private static final Logger LOG = Logger.getLogger(BatteryVoltageUpdateListener.class);

    private final ClientL2Model instrument;
    private final InstrumentUpdateListener updateListener;

    public BatteryVoltageUpdateListener(final ClientL2Model instrument,
                                        final InstrumentUpdateListener listener)
    {
        this.instrument = Objects.requireNonNull(instrument, "BatteryVoltageUpdateListener.instrument cannot be null");
        updateListener = Objects.requireNonNull(listener, "BatteryVoltageUpdateListener.listener cannot be null");
    }

    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        try
        {
            instrument.updatePowerInformation();
            updateListener.update();
        }
        catch (final RBRInstrumentException e)
        {
            LOG.error("Failed to read voltage: " + e.getMessage());
        }
    }
}
