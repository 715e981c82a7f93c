/*
 * Switches the instrument's gate condition from a button's selection state. Selected means logging
 * starts without a gate and unselected means a time gate, and the supplied update listener is then
 * called.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class StartLoggingNowListener extends SelectionAdapter {
    private final ClientL2Model instrument;
    private final InstrumentUpdateListener updateListener;

    public StartLoggingNowListener(ClientL2Model instrument, InstrumentUpdateListener listener) {
        Objects.requireNonNull(instrument);
        Objects.requireNonNull(listener);

        this.instrument = instrument;
        this.updateListener = listener;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        Button b = (Button) event.widget;
        // Reads the selection after SWT has already toggled the button: selected maps to NONE and
        // unselected to TIME.
        instrument.setGateCondition(b.getSelection() ? GateCondition.NONE : GateCondition.TIME);
        // Called after the model change, so the listener sees the new gate condition.
        updateListener.update();
    }
}
