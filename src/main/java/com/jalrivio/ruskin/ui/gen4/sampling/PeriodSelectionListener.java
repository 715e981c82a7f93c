/*
 * Stores a picked sampling period, truncated to whole seconds, in both the instrument model and
 * the labelled schedule, then posts an asynchronous configuration-modified event.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.events.SelectionEvent;

public class PeriodSelectionListener extends ScheduleSelectionListener {

	/**
	 * Constructor
	 * 
	 * @param pInstrument
	 * @param pLabel
	 */
	public PeriodSelectionListener(Gen4ClientModel pInstrument, String pLabel) {
		super(pInstrument, pLabel);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		CDateTime widget = (CDateTime) e.widget;
		// Integer division drops the milliseconds: 1999 ms becomes 1000 ms.
		long samplingPeriod = widget.getSelection() / 1000 * 1000;// in steps of 1 second
		// The model period and the schedule's sampling period are both set so they stay equal.
		instrument.setPeriod(samplingPeriod);
		getSchedule().setSamplingPeriod(samplingPeriod);
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}

}
