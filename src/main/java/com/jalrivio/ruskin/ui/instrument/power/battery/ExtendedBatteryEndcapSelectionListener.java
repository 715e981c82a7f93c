/*
 * Copies a button's current selection state into the instrument model's powered end-cap setting on
 * every selection event, so selecting the button turns the setting on and clearing it turns it
 * off.
 */
package com.jalrivio.ruskin.ui.instrument.power.battery;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class ExtendedBatteryEndcapSelectionListener extends SelectionAdapter {

    private final ClientL2Model instrument;

    public ExtendedBatteryEndcapSelectionListener(final ClientL2Model instrument) {
        Objects.requireNonNull(instrument);

        this.instrument = instrument;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Button button = (Button)e.widget;
        instrument.setUsePoweredEndCap(button.getSelection());
    }
}
