/*
 * Copies the altitude typed into a text field into the instrument model on every edit. After a
 * non-empty edit, it posts an asynchronous configuration-modified event for that instrument's
 * serial ID.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.listeners.DoubleValueListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

public class InstrumentAltitudeListener extends DoubleValueListener implements ModifyListener {

	private final Gen4ClientModel instrument;

	public InstrumentAltitudeListener(Gen4ClientModel pInstrument) {
		this.instrument = pInstrument;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		Text widget = (Text) e.widget;
		// An empty field stores 0.0 and returns before any event is posted.
		if (widget.getText().equalsIgnoreCase("")) {
			instrument.setInstrumentAltitude(0.0);
			return;
		}
		// Double.parseDouble turns text such as "12.5" into 12.5 before it is stored.
		instrument.setInstrumentAltitude(Double.parseDouble(widget.getText()));
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}

}
