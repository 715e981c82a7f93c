/*
 * Edits a sampling setup of a measurement period, a measurement count and an aggregation period
 * directly on the instrument model. The measurement period uses a check button that chooses
 * between a combo of the instrument's supported rates, for periods under 1000, and a CDateTime for
 * longer ones. Every listener writes its value straight into the model, and building the controls
 * writes to it too. `revert` therefore rebuilds the widgets from the model's current values, and
 * `updateState` enables them only while the instrument is idle.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

public class AggregateSamplingComposite implements ISamplingControl {

    private Composite composite;
    /**
     * Current measurement period widget, swapped between Combo and CDateTime;
     * `measurementPeriodParent` is the container it is rebuilt in.
     */
    private Control measurementPeriodControl;
    private Composite measurementPeriodParent;
    private final ClientL2Model instrument;

    public AggregateSamplingComposite(Composite parent, ClientL2Model instrument) {
        this.instrument = instrument;
        buildControls(parent);
    }

    @Override
    public void dispose() {
        composite.dispose();
    }

    /**
     * Rebuilds in the same parent; the accessibility check avoids using a composite that is
     * already disposed.
     */
    @Override
    public void revert() {
        if (!WidgetUtilities.isAccessible(composite)) {
            return;
        }
        Composite parent = composite.getParent();
        composite.dispose();
        buildControls(parent);
    }

    @Override
    public void updateState() {
        if (!WidgetUtilities.isAccessible(composite)) {
            return;
        }
        composite.setEnabled(instrument.isInstrumentIdle());
    }

    /**
     * Each item's text is also a data key holding its period, which lets
     * `MeasurementPeriodListener` turn the chosen text back into a number. If the model's period
     * has no matching item, `indexOf` gives -1 and nothing is selected.
     */
    private void addSamplingPeriods(Combo combo) {
        for (SubSecondPeriod period : instrument.getSupportedRates()) {
            combo.add(period.getName());
            combo.setData(period.getName(), period.getPeriod());
        }
        combo.select(combo.indexOf(SubSecondPeriod.getName((instrument.getMeasurementPeriod()))));
    }

    private void buildControls(Composite parent) {
        composite = RBRComposite.getColumned(parent, 3);
        // Measurement Period
        RBRLabel.getTitle(composite, false, Messages.MEASUREMENT_PERIOD);
        Composite measurementPeriodComposite = RBRComposite.getColumned(composite, 2);

        // The box starts checked when the period is under 1000; for example, 250 shows the combo
        // and 1000 shows the date-time field.
        RBRButton.getCheck(measurementPeriodComposite, false, Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL,
                "", instrument.getMeasurementPeriod() < 1000, new MeasurementPeriodControlListener());

        measurementPeriodParent = CompositeBuilder.getBuilder(measurementPeriodComposite).withMarginHeight(0)
                .withMarginWidth(0).build();
        createMeasurementPeriodWidget(measurementPeriodParent);

        // Measurement Count
        RBRLabel.getBlank(composite);
        RBRLabel.getTitle(composite, false, Messages.MEASUREMENT_COUNT);
        SpinnerBuilder.getBuilder(composite).withMaximum(320).withSelection((int) instrument.getMeasurementCount())
                .withSelectionListener(new MeasurementCountListener()).build();

        // Aggregation Period
        RBRLabel.getBlank(composite);
        RBRLabel.getTitle(composite, false, Messages.AGGREGATION_PERIOD);
        // The aggregation period is raised to at least 1000 (500 becomes 1000, 2000 stays) and
        // written back before the widget is built, so the model matches the display even if it is
        // never edited.
        long aggregationPeriod = (instrument.getLoggingSamplingPeriod() < 1000) ? 1000
                : instrument.getLoggingSamplingPeriod();
        instrument.setLoggingSamplingPeriod(aggregationPeriod);
        getDateTimeWidget(composite, aggregationPeriod, new SamplingPeriodSelectionListener());
    }

    private void createMeasurementPeriodWidget(Composite parent) {
        if (WidgetUtilities.isAccessible(measurementPeriodControl)) {
            measurementPeriodControl.dispose();
        }
        if (instrument.getMeasurementPeriod() < 1000) {
            measurementPeriodControl = ComboBuilder.getBuilder(parent).withSelectionListener(
                    new MeasurementPeriodListener()).build();
            addSamplingPeriods((Combo) measurementPeriodControl);
        } else {
            measurementPeriodControl = getDateTimeWidget(parent, instrument.getMeasurementPeriod(),
                    new MeasurementPeriodListener());
        }
        // Firing a selection event makes `MeasurementPeriodListener` copy the displayed value into
        // the model right after the widget is built.
        measurementPeriodControl.notifyListeners(SWT.Selection, new Event());
        measurementPeriodControl.requestLayout();
    }

    /**
     * The listener is attached before the default value is set, and the bounds of 1000 to 86400000
     * are set before it.
     */
    private CDateTime getDateTimeWidget(Composite parent, long defaultValue, SelectionListener selectionListener) {
        CDateTime cdt = new CDateTime(parent, 67108865);
        cdt.setPattern("HH:mm:ss");
        cdt.setMaximum(86400000);
        cdt.setMinimum(1000);
        cdt.addSelectionListener(selectionListener);
        cdt.setSelection(defaultValue);
        return cdt;
    }
    
    private class MeasurementPeriodControlListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            if (WidgetUtilities.isAccessible(measurementPeriodControl)) {
                measurementPeriodControl.dispose();
            }
            Button button = (Button) event.widget;
            if (button.getSelection()) {
                measurementPeriodControl = ComboBuilder.getBuilder(measurementPeriodParent).withSelectionListener(
                        new MeasurementPeriodListener()).build();
                addSamplingPeriods((Combo) measurementPeriodControl);
                // Falls back to the first rate so the forced selection event below has an item to
                // read.
                if (((Combo) measurementPeriodControl).getSelectionIndex() < 0) {
                    ((Combo) measurementPeriodControl).select(0);
                }
            } else {
                // Leaving combo mode raises a sub-1000 period to 1000 and stores it at once, e.g.
                // 250 becomes 1000.
                long measurementPeriod = (instrument.getMeasurementPeriod() < 1000) ? 1000 : instrument
                        .getMeasurementPeriod();
                measurementPeriodControl = getDateTimeWidget(measurementPeriodParent, measurementPeriod,
                        new MeasurementPeriodListener());
                instrument.setMeasurementPeriod((int) measurementPeriod);
            }
            measurementPeriodControl.notifyListeners(SWT.Selection, new Event());
            measurementPeriodControl.requestLayout();
        }
    }

    private class MeasurementPeriodListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {

            // Stays 0 if the event comes from a widget of neither type.
            int measurementPeriod = 0;

            Widget widget = event.widget;
            if (widget instanceof CDateTime) {
                measurementPeriod = (int) TimeUtils.truncateInstantToSeconds(((CDateTime) widget).getSelection());
            } else if (widget instanceof Combo) {
                Combo combo = (Combo) widget;
                // Looks up the period stored by `addSamplingPeriods` under the selected item's
                // text.
                measurementPeriod = (int) combo.getData(combo.getItem(combo.getSelectionIndex()));
            }

            instrument.setMeasurementPeriod(measurementPeriod);
        }
    }

    private class MeasurementCountListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            Spinner spinner = (Spinner) event.widget;
            // The count is stored on each selection, bounded above by the spinner's maximum of
            // 320.
            instrument.setMeasurementCount(spinner.getSelection());
        }
    }

    private class SamplingPeriodSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            CDateTime cDateTime = (CDateTime) event.widget;
            // Stores the period after passing it through `TimeUtils.truncateInstantToSeconds`, the
            // same conversion the date-time path of `MeasurementPeriodListener` uses.
            instrument.setLoggingSamplingPeriod(TimeUtils.truncateInstantToSeconds(cDateTime.getSelection()));
        }
    }
}
