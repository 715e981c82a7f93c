/*
 * Stores the period chosen in a CDateTime as the labelled schedule's measurement period, cut to
 * whole seconds, then posts an asynchronous ConfigurationModifiedEvent for the instrument.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.events.SelectionEvent;

public class SamplingPeriodSelectionListener extends ScheduleSelectionListener
{
    public SamplingPeriodSelectionListener(Gen4ClientModel instrument, String label)
    {
        super(instrument, label);
    }

    /** {@inheritDoc} */
    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        final CDateTime periodTime = (CDateTime) event.widget;
        // Integer division drops the sub-second part, so a selection of 61500 is stored as 61000.
        getSchedule().setMeasurementPeriod(periodTime.getSelection() / 1000 * 1000);
        EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
    }
}
