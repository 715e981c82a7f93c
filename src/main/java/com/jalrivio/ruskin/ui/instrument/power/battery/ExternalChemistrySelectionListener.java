/*
 * Connects a fresh external source of the chosen chemistry to the instrument when the external
 * battery combo changes. It then refreshes the update listener and posts a BatteryUpdatedEvent
 * with the instrument's serial ID. The listener runs before the event is posted, so the local
 * views already show the new source.
 */
package com.jalrivio.ruskin.ui.instrument.power.battery;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.deployment.BatteryUpdatedEvent;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class ExternalChemistrySelectionListener extends SelectionAdapter {

    private final ClientL2Model instrument;
    private final InstrumentUpdateListener listener;

    public ExternalChemistrySelectionListener(final ClientL2Model instrument, final InstrumentUpdateListener listener) {
        Objects.requireNonNull(instrument);
        Objects.requireNonNull(listener);

        this.instrument = instrument;
        this.listener = listener;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Combo combo = (Combo)e.widget;
        // The combo's visible text is the key for the Battery object stored on that combo.
        Battery selection = (Battery)combo.getData(combo.getText());
        instrument.connectFreshExternalSource(selection);
        listener.update();
        EventManager.async(new BatteryUpdatedEvent(instrument.getSerialID()));
    }
}
