/*
 * Each time the widget it is attached to is selected, this handler calls instrumentLost() on the
 * ClientL2Model passed to its constructor, and it keeps no other state.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class DisconnectInstrumentListener extends SelectionAdapter {
    private ClientL2Model instrument;

    public DisconnectInstrumentListener(ClientL2Model instrument) {
        this.instrument = instrument;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        instrument.instrumentLost();
    }

}
