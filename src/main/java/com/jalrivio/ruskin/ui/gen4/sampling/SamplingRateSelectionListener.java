package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;

public class SamplingRateSelectionListener extends ScheduleSelectionListener
{
    /**
     * Creates a new selection listener attached to the specified model
     * @param instrument the model to update
     * @param label the label of the schedule to update
     */
    public SamplingRateSelectionListener(Gen4ClientModel instrument, String label)
    {
        super(instrument, label);
    }

    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        final Combo fastRates = (Combo) event.widget;
        // The combo lists only the rates offered for this schedule, so the rate is found by its name.
        getSchedule().setMeasurementPeriod((long)Arrays.stream(SubSecondPeriod.values()).filter(rate -> rate.getName().equals(fastRates.getSelectedItem())).findFirst().get().getPeriod());
        EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
    }
}
