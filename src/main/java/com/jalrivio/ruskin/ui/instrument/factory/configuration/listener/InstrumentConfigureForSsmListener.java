/*
 * Copies a button's selection state into the instrument's configure-for-SSM-connection flag each
 * time the button is selected.
 */
package com.jalrivio.ruskin.ui.instrument.factory.configuration.listener;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class InstrumentConfigureForSsmListener extends SelectionAdapter {

    private final ClientL2Model instrument;

    public InstrumentConfigureForSsmListener(final ClientL2Model instrument) {
        this.instrument = Objects.requireNonNull(instrument, "InstrumentConfigureForSsmListener.instrument must not be null");
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        final Button button = (Button) e.widget;
        // The state is read inside the selection event, so the button's new state is what gets
        // stored.
        instrument.setConfigureForSSMConnection(button.getSelection());
    }

}
