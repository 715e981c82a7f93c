/*
 * Base for this package's listeners: it holds the instrument model and a schedule label and looks
 * the schedule up by that label on each call, so it acts on whatever the model holds under that
 * label when the event fires.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import org.eclipse.swt.events.SelectionAdapter;

public class ScheduleSelectionListener extends SelectionAdapter
{
    protected final Gen4ClientModel instrument;
    protected final String scheduleLabel;

    protected ScheduleSelectionListener(Gen4ClientModel instrument, String label)
    {
        this.instrument = instrument;
        this.scheduleLabel = label;
    }

    protected SamplingSchedule getSchedule()
    {
        return instrument.getSamplingSchedule(scheduleLabel);
    }
}
