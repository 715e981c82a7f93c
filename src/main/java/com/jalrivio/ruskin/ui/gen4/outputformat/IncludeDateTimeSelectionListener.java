/*
 * Check-box listener that copies the button's checked state into the instrument's date-time output
 * flag, then posts an asynchronous configuration-modified event for the instrument's serial ID.
 */
package com.jalrivio.ruskin.ui.gen4.outputformat;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class IncludeDateTimeSelectionListener extends SelectionAdapter {

	private final Gen4ClientModel instrument;

	public IncludeDateTimeSelectionListener(Gen4ClientModel instrument) {
		// A null model fails here with a NullPointerException at construction instead of on the
		// first click.
		this.instrument = Objects.requireNonNull(instrument, "IncludeDateTimeSelectionListener.instrument must not be null");
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Button button = (Button) event.widget;
		instrument.setOutputFormatHasDateTime(button.getSelection());
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}
}
