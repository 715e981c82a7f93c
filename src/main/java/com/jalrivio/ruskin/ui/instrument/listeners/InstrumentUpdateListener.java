package com.jalrivio.ruskin.ui.instrument.listeners;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * This interface is used by listeners who want to be notified when the
 * connected instrument is updated.
 *
 */
public interface InstrumentUpdateListener extends Listener
{
    void update();

    /**
     * Any SWT event delivered to this listener causes a full update.
     */
    @Override
    default void handleEvent(final Event event)
    {
        update();
    }
}
