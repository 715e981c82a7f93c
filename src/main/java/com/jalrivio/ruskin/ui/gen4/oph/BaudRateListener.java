/*
 * Handles a choice in a serial-speed combo. It reads the chosen item as an integer speed and
 * stores it on the instrument model. It then posts an asynchronous configuration-modified event
 * keyed by the instrument's serial ID.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class BaudRateListener extends SelectionAdapter {
	
	private final ClientL2Model instrument;

	public BaudRateListener(ClientL2Model instrument) {
		this.instrument = instrument;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		Combo serialSpeedCombo = (Combo) event.widget;
		// The item text must parse as an integer, so "9600" gives 9600; any other text makes
		// parseInt throw before the model is touched.
		int speed = Integer.parseInt(serialSpeedCombo.getItem(serialSpeedCombo.getSelectionIndex()));
		instrument.setSerialConnectionSpeed(speed);
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}
}
