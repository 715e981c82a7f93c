/*
 * Switches the instrument between a fresh and a used internal battery as a button's selection
 * changes; a selected button means fresh. After either change, it posts a BatteryUpdatedEvent
 * keyed by the instrument's serial ID.
 */
package com.jalrivio.ruskin.ui.instrument.power.battery;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.deployment.BatteryUpdatedEvent;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class InternalFreshBatterySelectionListener extends SelectionAdapter {

    private final ClientL2Model instrument;

    public InternalFreshBatterySelectionListener(final ClientL2Model instrument) {
        // The model is required up front, so a null argument fails at construction.
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Button button = (Button)e.widget;
        if (button.getSelection()) {
            instrument.insertFreshBattery();
        }
        else {
            instrument.insertUsedBattery();
        }

        EventManager.async(new BatteryUpdatedEvent(instrument.getSerialID()));
    }
}
