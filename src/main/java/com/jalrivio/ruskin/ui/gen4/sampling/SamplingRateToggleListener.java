/*
 * Swaps the control under a parent composite whenever the fast-sampling check box changes. A
 * checked box shows a combo of supported sub-second rates, and a cleared box shows a period
 * picker. Each is wired to a listener that writes the labelled schedule. Both builders also write
 * the schedule's measurement period so that it matches the value the new control shows. The parent
 * is then laid out again and a ConfigurationModifiedEvent is posted.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SamplingRateToggleListener extends ScheduleSelectionListener
{
    /**
     * Every child of this composite is disposed on each toggle, so it must hold only the control
     * made here.
     */
    private final Composite samplingWidgetParent;

    public SamplingRateToggleListener(Composite parent, Gen4ClientModel instrument, String scheduleLabel)
    {
        super(instrument, scheduleLabel);
        samplingWidgetParent = parent;
    }

    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        final Button fastSampling = (Button) event.widget;
        // Disposing first leaves exactly one control, rate or period, in the parent.
        WidgetUtilities.disposeChildren(samplingWidgetParent);

        if (fastSampling.getSelection())
        {
            createRateControl(samplingWidgetParent);
        }
        else
        {
            createPeriodControl(samplingWidgetParent);
        }

        samplingWidgetParent.requestLayout();
        EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
    }

    private void createPeriodControl(final Composite parent)
    {
        final CDateTime period = new CDateTime(parent, 67108865);
        period.setPattern("HH:mm:ss");
        period.setNullText("--:--:--");
        // Bounds keep the picker between one second and 86,400,000 ms (24 h).
        period.setMinimum(1000);
        period.setMaximum(24 * 60 * 60 * 1000); // Maximum period of 24h
        period.addSelectionListener(new SamplingPeriodSelectionListener(instrument, scheduleLabel));
        long samplingPeriod = getSchedule().getMeasurementPeriod();
        // A period below one second, such as 250 left by rate mode, is raised to 1000 in both the
        // picker and the schedule, so the two agree.
        if(samplingPeriod < 1000)
        {
            period.setSelection(1000);
            getSchedule().setMeasurementPeriod(1000L);
        }
        else
        {
            period.setSelection(samplingPeriod);
        }
    }

    private void createRateControl(final Composite composite)
    {
        SubSecondPeriod[] rates = getSupportedPeriods();
        Combo rateControl = ComboBuilder.getBuilder(composite)
                .withHorizontalAlignment(SWT.FILL)
                .withItems(Arrays.stream(rates).map(SubSecondPeriod::getName).toArray(value -> new String[value]))
                .withSelectionIndex(0)
                .withStyle(SWT.READ_ONLY | SWT.DROP_DOWN)
                .withVerticalAlignment(SWT.FILL)
                .withGrabExcessHorizontalSpace(true)
                .withSelectionListener(new SamplingRateSelectionListener(instrument, scheduleLabel)).build();

        long samplingPeriod = getSchedule().getMeasurementPeriod();
        // Finds the rate whose period equals the current one; with no match, for example after a
        // 60000 period, the first rate is used.
        int index = IntStream.range(0, rates.length).filter(i -> rates[i].getPeriod() == samplingPeriod)
        .findFirst().orElse(0);

        rateControl.select(index);
        // Writes the chosen rate back, so the schedule always holds a period the combo lists.
        getSchedule().setMeasurementPeriod((long)rates[index].getPeriod());
    }

    private SubSecondPeriod[] getSupportedPeriods()
    {
        // Generation 3.5 instruments use their supported rates unfiltered
        if (instrument.isGeneration3_5())
        {
            // The one-rate fallback below applies only to other generations.
            return instrument.getSupportedRates(getSchedule().getMode());
        }

        // Keeps only rates whose period is at least the shortest sampling period the description
        // allows for this schedule.
        SubSecondPeriod[] rates = Arrays.stream(instrument.getSupportedRates(getSchedule().getMode()))
        .filter(rate -> rate.getPeriod() >= instrument.getDescription().getShortestSamplingPeriod(getSchedule())).toArray(value -> new SubSecondPeriod[value]);

        if (rates.length == 0)
        {
            // We must always provide at least one rate to the rate control; fall back to 1Hz.
            rates = new SubSecondPeriod[1];
            // An empty filtered list would leave the combo nothing to select, so 1 Hz is offered
            // alone.
            rates[0] = SubSecondPeriod.ONE_HZ;
        }

        return rates;
    }
}
