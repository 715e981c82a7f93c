/*
 * Forwards every selection of its widget to the instrument model's shipment configuration; nothing
 * is read from the event.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class ConfigureForShipmentListener extends SelectionAdapter {

	private final ClientL2Model instrument;

	public ConfigureForShipmentListener(ClientL2Model instrument) {
		this.instrument = instrument;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		instrument.configureForShipment();
	}
}
