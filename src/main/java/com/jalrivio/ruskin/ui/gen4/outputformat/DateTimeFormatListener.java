/*
 * Check-button listener that switches the instrument's output date-time format between
 * milliseconds and standard to match the button's checked state, then posts an asynchronous
 * configuration-modified event.
 */
package com.jalrivio.ruskin.ui.gen4.outputformat;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.data.gen4.DateTimeFormat;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class DateTimeFormatListener extends SelectionAdapter {

	private final Gen4ClientModel instrument;

	public DateTimeFormatListener(Gen4ClientModel instrument) {
		// A null model fails here with a NullPointerException at construction rather than on the
		// first click.
		this.instrument = Objects.requireNonNull(instrument, "DateTimeFormatListener.instrument must not be null");
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Button button = (Button) event.widget;
		instrument.setOutputFormatDateTimeFormat(
				button.getSelection() ? DateTimeFormat.MILLISECONDS : DateTimeFormat.STANDARD);
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}
}
