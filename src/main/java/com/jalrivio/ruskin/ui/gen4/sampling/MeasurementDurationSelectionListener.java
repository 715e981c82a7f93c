/*
 * Stores a picked measurement duration in the labelled schedule, truncated to whole seconds, and
 * posts an asynchronous configuration-modified event. Events from pickers that are not tagged with
 * this listener's instrument are ignored.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.events.SelectionEvent;

public class MeasurementDurationSelectionListener extends ScheduleSelectionListener {

	/**
	 * Constructor
	 * 
	 * @param pInstrument
	 * @param pLabel
	 */
	public MeasurementDurationSelectionListener(Gen4ClientModel pInstrument, String pLabel) {
		super(pInstrument, pLabel);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		CDateTime widget = (CDateTime) e.widget;
		Gen4ClientModel widgetInstrument = (Gen4ClientModel) widget.getData("instrument");
		// An untagged picker, or one tagged with an instrument whose serial ID differs, is
		// ignored, so it cannot overwrite this instrument's schedule.
		if (widgetInstrument == null || widgetInstrument.getSerialID() != instrument.getSerialID()) {
			return;
		}
		// Integer division truncates to whole seconds: 2750 ms becomes 2 and then 2000 ms.
		long duration = widget.getSelection() / 1000 * 1000;// in steps of 1 second
		getSchedule().setMeasurementDuration(duration);
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}

}
