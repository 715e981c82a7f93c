/*
 * Check-box listener that copies the button's checked state into the instrument's CRC output flag,
 * then posts an asynchronous configuration-modified event for the instrument's serial ID.
 */
package com.jalrivio.ruskin.ui.gen4.outputformat;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class IncludeCrcSelectionListener extends SelectionAdapter {

	private final Gen4ClientModel instrument;

	public IncludeCrcSelectionListener(Gen4ClientModel instrument) {
		this.instrument = instrument;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Button button = (Button) event.widget;
		// The selection is read after the click, so true means the box is now checked.
		instrument.setOutputFormatHasCrc(button.getSelection());
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}
}
