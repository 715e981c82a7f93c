/*
 * Combo listener that hands the selected encoding text, such as ascii or binary, to the instrument
 * model and then posts an asynchronous configuration-modified event with the instrument's serial
 * ID.
 */
package com.jalrivio.ruskin.ui.gen4.outputformat;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

class EncodingSelectionListener extends SelectionAdapter {

	private final Gen4ClientModel instrument;

	public EncodingSelectionListener(Gen4ClientModel instrument) {
		this.instrument = instrument;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Combo encodingOptions = (Combo) event.widget;
		// The item text is stored as is, not the selection index.
		String encodingSelected = encodingOptions.getText();
		instrument.setEncoding(encodingSelected);
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}
}
