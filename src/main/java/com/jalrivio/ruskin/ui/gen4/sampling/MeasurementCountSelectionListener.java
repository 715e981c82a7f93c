/*
 * Takes a newly selected burst measurement count from either a Combo or a Spinner. It writes the
 * count into both the instrument model and the labelled schedule, then posts an asynchronous
 * configuration-modified event.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.logger2.SamplingOptions;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Spinner;

public class MeasurementCountSelectionListener extends ScheduleSelectionListener {

	/**
	 * Constructor
	 * 
	 * @param pInstrument
	 * @param pLabel
	 */
	public MeasurementCountSelectionListener(Gen4ClientModel pInstrument, String pLabel) {
		super(pInstrument, pLabel);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The 1 is only an initial value; both branches overwrite it.
		long measurementCount = 1L;
		if (e.widget instanceof Combo) {
			Combo widget = (Combo) e.widget;
			// For a Combo, the selected item text is the key into the burst-length options map,
			// whose value is an Integer count.
			measurementCount = ((Integer) SamplingOptions.getBurstLengthOptions().get(widget.getSelectedItem())).intValue();
		} else {
			// Any source that is not a Combo is cast to Spinner, so this listener must only be
			// attached to one of those two widget types.
			Spinner widget = (Spinner) e.widget;
			measurementCount = widget.getSelection();
		}
		// The instrument's bursting count and the schedule's measurement count are both set so
		// they stay equal.
		instrument.setBurstingCount(measurementCount);
		getSchedule().setMeasurementCount(measurementCount);
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}

}
