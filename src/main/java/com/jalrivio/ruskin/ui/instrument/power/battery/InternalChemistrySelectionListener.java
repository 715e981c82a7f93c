/*
 * Applies an internal battery chemistry choice from a combo to the instrument. If the model
 * reports the chosen Battery as its used internal source, the used battery goes back in. Otherwise
 * a new battery of that type is inserted. Either way, the update listener is refreshed and a
 * BatteryUpdatedEvent with the serial ID is posted.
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

public class InternalChemistrySelectionListener extends SelectionAdapter {

    private final ClientL2Model instrument;
    private final InstrumentUpdateListener listener;

    public InternalChemistrySelectionListener(final ClientL2Model instrument, final InstrumentUpdateListener listener) {
        // Both dependencies are required, so a null argument fails here and not at the first
        // selection event.
        this.instrument = Objects.requireNonNull(instrument);
        this.listener = Objects.requireNonNull(listener);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Combo combo = (Combo)e.widget;
        Battery selection = (Battery)combo.getData(combo.getText());
        if (instrument.isUsedInternalSource(selection)) {
            instrument.insertUsedBattery();
        }
        else {
            instrument.insertNewBattery(selection);
        }

        listener.update();
        EventManager.async(new BatteryUpdatedEvent(instrument.getSerialID()));
    }
}
