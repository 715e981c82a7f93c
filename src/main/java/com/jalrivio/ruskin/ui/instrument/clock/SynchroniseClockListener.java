/*
 * Starts a clock synchronisation when the widget is selected, but only if the instrument model's
 * backwards-in-time check for the chosen sync type returns true. The work is handed to a
 * SynchroniseClockRunnable on a new named thread, which gets the same instrument, sync type and
 * update listener held by this listener.
 */
package com.jalrivio.ruskin.ui.instrument.clock;

import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Starts a clock synchronisation of the instrument on a background thread once
 * the user has confirmed any move backwards in time.
 *
 */
public class SynchroniseClockListener extends SelectionAdapter {

    private final ClientL2Model instrument;

    private final ClockSync syncType;

    private final InstrumentUpdateListener updateListener;

    public SynchroniseClockListener(final ClientL2Model instrument, final ClockSync syncType,
            final InstrumentUpdateListener updateListener) {
        // Each argument is checked up front, so a null fails here with a NullPointerException
        // rather than later on the background thread.
        Objects.requireNonNull(instrument);
        Objects.requireNonNull(syncType);
        Objects.requireNonNull(updateListener);
        this.instrument = instrument;
        this.syncType = syncType;
        this.updateListener = updateListener;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events
     * .SelectionEvent)
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        // When the check returns false, no thread is created and nothing else happens.
        if (instrument.askUserToMoveBackwardsInTime(syncType)) {
            final SynchroniseClockRunnable runner = new SynchroniseClockRunnable(instrument, syncType, updateListener);
            final Thread thread = new Thread(runner, "Synchronise Clock Thread");
            thread.start();
        }
    }

}
