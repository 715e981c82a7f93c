/*
 * Builds an SWT form for editing burst sampling on the instrument model: how fast samples are
 * taken within a burst, how many samples a burst holds, and how long the gap between bursts is. A
 * preference makes populate() build one of two forms. The advanced form uses date-time pickers, a
 * spinner, and a check button that swaps the speed picker for a sub-second rate combo. The simple
 * form uses read-only combos backed by label-to-value maps. Each widget's listener writes straight
 * into the ClientL2Model, and building a form also rewrites model values the widgets cannot show.
 * Model property changes queue updateState, which enables or disables the whole form from the
 * instrument's state.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SamplingOptions;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;

/**
 * Registered with the instrument as a property listener in the constructor and removed again in
 * dispose().
 */
public class BurstSamplingComposite implements ISamplingControl, IPropertyChangeListener
{
    
    private static final Logger LOG = Logger.getLogger(BurstSamplingComposite.class);

    private static final String RATE_RADIO_LABEL = Messages.WaveSamplingComposite_RATE_RADIO_LABEL;
    private static final String SPEED_LABEL = Messages.ContinuousSamplingComposite_SPEED_LABEL;
    private static final String DURATION_LABEL = Messages.BurstSamplingComposite_DURATION_LABEL;
    private static final String INTERVAL_LABEL = Messages.BurstSamplingComposite_INTERVAL_LABEL;

    /**
     * Laid out again in updateLayouts whenever controls are rebuilt or swapped, so the enclosing
     * page reflows.
     */
    private final Composite parent;

    protected Composite mainComposite;
    protected final ClientL2Model instrument;
    private final int style;

    /**
     * Set in dispose() so that an updateState already queued through asyncExec returns early
     * instead of touching disposed widgets.
     */
    protected boolean isDisposed = false;

    /**
     * The composite that holds whichever form populate() built; revert() disposes only this and
     * rebuilds it inside mainComposite.
     */
    private Control burstControlContainer;

    /**
     * Each of these holds either an advanced widget (CDateTime or Spinner) or a Combo, and the
     * listeners test the runtime type to decide how to read the value.
     */
    private Control measurementSpeedControl;
    private Control burstLengthControl;
    private Control burstMeasurementPeriodControl;

    /**
     * Created only by the advanced form, so both stay null in the simple form; updateState and
     * updateLayouts check for null and for disposal before using them.
     */
    private Button samplingRateSelectionButton;
    private Composite samplingPeriodComposite;

    /**
     * Single listener instances are reused across rebuilds; each one reads the current control
     * field when fired, so a rebuilt widget needs no new listener.
     */
    private final PeriodChangeListener periodChangeListener = new PeriodChangeListener();
    private final BurstLengthListener burstLengthListener = new BurstLengthListener();
    private final MeasurementPeriodListener burstMeasurementPeriodListener = new MeasurementPeriodListener();

    private final SubSecondComboListener subSecondComboListener = new SubSecondComboListener();
    private final SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();

    /**
     * Maps a combo label to a period value, and insertion order is the combo's item order;
     * populateSamplingSpeedMap refills it on every simple build, while durationMap and intervalMap
     * are replaced with fresh maps from SamplingOptions.
     */
    private final Map<String, Integer> samplingSpeedMap = new LinkedHashMap<String, Integer>();
    private Map<String, Integer> durationMap = new LinkedHashMap<String, Integer>();
    private Map<String, Integer> intervalMap = new LinkedHashMap<String, Integer>();

    /**
     * Class Constructor.
     * @param parent parent composite
     * @param style widget styles
     * @param instrument Ruskin model
     */
    public BurstSamplingComposite(final Composite parent, final int style, final ClientL2Model instrument)
    {
        // Fields are assigned before buildControls because the builders read parent and style.
        this.parent = parent;
        this.style = style;
        this.instrument = instrument;
        buildControls();

        // The model listener is added only after the widgets exist.
        instrument.addPropertyChangeListener(this);
    }

    /**
     * Build the UI components
     */
    private void buildControls()
    {
        // Two-column grid with no margins; populate() adds the burst container into it.
        mainComposite =
            CompositeBuilder
                .<CompositeBuilder> getBuilder(parent)
                .withStyle(style)
                .withGL(new GridLayout(2, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .withGD(new GridData(SWT.FILL, SWT.TOP, false, false))
                .build();

        populate();
    }

    /**
     * Create the burst sampling mode control.
     */
    protected void createAdvancedControls()
    {

        // Label-and-control grid with two columns, so each label must be followed directly by its
        // control to land on the same row.
        final Composite burstComposite =
            CompositeBuilder
                .getBuilder(mainComposite)
                .withGL(new GridLayout(2, false))
                .withStyle(style)
                .withGD(new GridData(SWT.FILL, SWT.TOP, false, false))
                .withMarginHeight(2)
                .withMarginHeight(0)
                .build();

        burstControlContainer = burstComposite;

        LabelBuilder.getBuilder(burstComposite).withText(String.format("%s:", SPEED_LABEL)).build();

        final Composite typeSelectionComposite =
            CompositeBuilder
                .<CompositeBuilder> getBuilder(burstComposite)
                .withStyle(style)
                .withGL(new GridLayout(2, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
                .build();

        // Enabled only for instruments with fast bursting; its checked state decides which speed
        // control sits inside samplingPeriodComposite.
        samplingRateSelectionButton =
            CheckButtonBuilder
                .<CheckButtonBuilder> getBuilder(typeSelectionComposite)
                .withText(RATE_RADIO_LABEL)
                .withSelectionListener(samplingRateSelectionListener)
                .withEnabled(instrument.hasFastBursting())
                .build();

        // Holds exactly one speed control at a time; toggling the check button disposes the
        // current one and creates the other here.
        samplingPeriodComposite =
            CompositeBuilder
                .<CompositeBuilder> getBuilder(typeSelectionComposite)
                .withStyle(style)
                .withGL(new GridLayout(1, false))
                .withHorizontalSpacing(1)
                .withMarginHeight(0)
                .withMarginWidth(0)
                .build();

        // The && binds tighter than ||, so the rate combo is used either for a period under 1000
        // ms on a fast-bursting instrument, or for a period of at most 1000 ms when the model
        // flags rate selection. Example: 500 ms with fast bursting gives the combo, and 2000 ms
        // always gives the picker.
        if (instrument.getLoggingSamplingPeriod() < 1000 && isFast()
            || instrument.getLoggingSamplingPeriod() <= 1000 && instrument.isUseRateSelection())
        {
            createRateControl();
            samplingRateSelectionButton.setSelection(true);
        }
        else
        {
            createPeriodControl();
            samplingRateSelectionButton.setSelection(false);
        }

        // The rows are added in the order speed, duration, interval, because the two-column grid
        // fills left to right.
        createBurstLength(burstComposite);

        LabelBuilder.getBuilder(burstComposite).withText(String.format("%s:", INTERVAL_LABEL)).build();
        createBurstMeasurementPeriodControl(burstComposite);
    }

    /**
     * Create control for the length of a burst in samples.
     * @param parent parent composite
     */
    protected void createBurstLength(final Composite parent)
    {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", DURATION_LABEL)).build();

        // The spinner allows 2 to 65535 samples, and the model's burst count is cast to int to
        // preselect it.
        final Spinner burstLengthSpinner =
            SpinnerBuilder
                .<SpinnerBuilder> getBuilder(parent)
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withMaximum(65535)
                .withMinimum(2)
                .withSelection((int)instrument.getBurstingCount())
                .withSelectionListener(burstLengthListener)
                .build();

        burstLengthControl = burstLengthSpinner;
    }

    /**
     * Create control for the period between bursts.
     * @param parent parent composite
     */
    private void createBurstMeasurementPeriodControl(final Composite parent)
    {
        // The picker's selection is handled as a millisecond duration both here and in
        // MeasurementPeriodListener.
        final CDateTime burstMeasurementPeriod = new CDateTime(parent, 67108865);
        burstMeasurementPeriod.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        //
        // Ensure the burst interval is at least one second.
        //
        final long tidalMeasurementPeriod = instrument.getBurstingInterval();

        // An interval under one second is written back to the model as 1000 ms, so the picker and
        // the model agree; for example, 400 ms becomes 1000 ms.
        if (tidalMeasurementPeriod < 1000L)
        {
            burstMeasurementPeriod.setSelection(1000L);
            instrument.setBurstingInterval(1000L);
        }
        else
        {
            burstMeasurementPeriod.setSelection(tidalMeasurementPeriod);
        }

        burstMeasurementPeriod.addSelectionListener(burstMeasurementPeriodListener);

        burstMeasurementPeriodControl = burstMeasurementPeriod;
    }

    /**
     * Create the period control.
     */
    private void createPeriodControl()
    {
        final CDateTime samplingPeriodControl =
            new CDateTime(samplingPeriodComposite, 67108865);

        // The fixed 22-pixel height matches the rate combo's minimum height, so swapping the two
        // controls keeps the row the same size.
        final GridData periodCompGD = new GridData(SWT.LEFT, SWT.CENTER, false, true);
        periodCompGD.minimumHeight = 22;
        periodCompGD.heightHint = 22;
        samplingPeriodControl.setLayoutData(periodCompGD);

        //
        // Periods below one second are raised to one second.
        //
        final long measurementPeriod = instrument.getLoggingSamplingPeriod();

        // For example, a 250 ms period left over from rate mode becomes 1000 ms in the model as
        // well as in the picker.
        if (measurementPeriod < 1000L)
        {
            samplingPeriodControl.setSelection(1000L);
            instrument.setLoggingSamplingPeriod(1000L);
        }
        else
        {
            samplingPeriodControl.setSelection(measurementPeriod);
        }

        samplingPeriodControl.addSelectionListener(periodChangeListener);

        measurementSpeedControl = samplingPeriodControl;
    }

    /**
     * Create sub second rate control.
     */
    private void createRateControl()
    {
        // Names are listed in getSupportedRates() order, so a combo index equals an index into
        // that array, which the else branch below and SubSecondComboListener rely on.
        final String[] supportedPeriodsStrings =
            Arrays
                .stream(instrument.getSupportedRates())
                .map(p -> p.getName())
                .collect(Collectors.toList())
                .toArray(i -> new String[i]);

        final Combo subSecondSamplingCombo =
            ComboBuilder
                .getBuilder(samplingPeriodComposite)
                .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withMinimumHeight(22)
                .withMinimumWidth(22)
                .withItems(supportedPeriodsStrings)
                .withSelectionListener(subSecondComboListener)
                .build();

        measurementSpeedControl = subSecondSamplingCombo;

        //
        // Keep a sub-second period that is already set; otherwise fall back
        // to the first supported rate.
        //
        final long measurementPeriod = instrument.getLoggingSamplingPeriod();

        // A sub-second period is shown by finding its SubSecondPeriod name in the combo. Otherwise
        // the first supported rate is selected and written to the model; for example, 2000 ms is
        // replaced by the period of rates[0].
        if (measurementPeriod < 1000L)
        {
            final SubSecondPeriod period = SubSecondPeriod.getRate(measurementPeriod);
            subSecondSamplingCombo.select(subSecondSamplingCombo.indexOf(period.getName()));
        }
        else
        {
            subSecondSamplingCombo.select(0);
            instrument.setLoggingSamplingPeriod(instrument.getSupportedRates()[subSecondSamplingCombo
                .getSelectionIndex()].getPeriod());
        }
    }

    /**
     * Create the burst sampling mode control.
     */
    protected void createSimpleControls()
    {

        final Composite burstComposite =
            CompositeBuilder
                .<CompositeBuilder> getBuilder(mainComposite)
                .withStyle(style)
                .withGL(new GridLayout(2, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .withGD(new GridData(SWT.FILL, SWT.TOP, false, false))
                .build();

        burstControlContainer = burstComposite;

        // The current period and interval are read first so the combos can be preselected to match
        // them.
        final long samplingPeriod =
            instrument.getLoggingSamplingPeriod();

        instrument.getBurstingCount();

        final long interval =
            instrument.getBurstingInterval();
        
        // Must run before the speed combo is built, because the combo's items come from
        // samplingSpeedMap's keys.
        populateSamplingSpeedMap();

        LabelBuilder.getBuilder(burstComposite).withText(String.format("%s:", SPEED_LABEL)).build();

        final Combo measurementPeriodCombo =
            ComboBuilder
                .<ComboBuilder> getBuilder(burstComposite)
                .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
                .withItems(samplingSpeedMap.keySet().toArray(new String[samplingSpeedMap.keySet().size()]))
                .withSelectionListener(periodChangeListener)
                .build();
            
        // Integer values are unboxed and compared numerically with the long period. The loop has
        // no break, so if several labels share the value, the last one wins.
        for (final Entry<String, Integer> entry : samplingSpeedMap.entrySet())
        {
            if (entry.getValue() == samplingPeriod)
            {
                measurementPeriodCombo.setText(entry.getKey());
            }
        }

        // A combo item is selected only if a label matched; with no match, the first map entry is
        // shown and its value replaces the model's period.
        if (measurementPeriodCombo.getSelectionIndex() == -1)
        {
            // The measurement period doesn't match any of the preset options, so fall back to the first one.

            final Entry<String, Integer> entry = samplingSpeedMap.entrySet().iterator().next();
            measurementPeriodCombo.setText(entry.getKey());
            instrument.setLoggingSamplingPeriod(entry.getValue());
        }

        //
        //  Duration
        //
        createSimplifiedBurstLength(burstComposite);

        //
        //  Interval
        //
        this.intervalMap = SamplingOptions.getIntervalOptions();

        LabelBuilder.getBuilder(burstComposite).withText(String.format("%s:", INTERVAL_LABEL)).build();

        final Combo burstMeasurmentPeriodCombo =
            ComboBuilder
                .getBuilder(burstComposite)
                .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
                .withItems(this.intervalMap.keySet().toArray(new String[this.intervalMap.keySet().size()]))
                .withSelectionListener(burstMeasurementPeriodListener)
                .build();

        // Same matching as for speed: the interval is compared by value, and the last matching
        // label wins.
        for (final Entry<String, Integer> entry : this.intervalMap.entrySet())
        {
            if (entry.getValue() == interval)
            {
                burstMeasurmentPeriodCombo.setText(entry.getKey());
            }
        }

        // With no match, index 0 is selected and the interval for its label is written to the
        // model.
        if (burstMeasurmentPeriodCombo.getSelectionIndex() == -1)
        {
            // The burst interval doesn't match any of the preset options, so fall back to the first one.
            burstMeasurmentPeriodCombo.select(0);
            this.instrument.setBurstingInterval(this.intervalMap.get(burstMeasurmentPeriodCombo.getText()));
        }

        // Assigned at the end so the listeners read the combos built here.
        measurementSpeedControl = measurementPeriodCombo;
        burstMeasurementPeriodControl = burstMeasurmentPeriodCombo;
    }

    /**
     * Create simplified burst length control.
     */
    protected void createSimplifiedBurstLength(final Composite parent)
    {
        // The map is replaced with fresh preset options on every build of the simple form.
        this.durationMap = SamplingOptions.getBurstLengthOptions();

        LabelBuilder.getBuilder(parent).withText(String.format("%s:", DURATION_LABEL)).build();

        final Combo burstLengthCombo =
            ComboBuilder
                .getBuilder(parent)
                .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
                .withItems(this.durationMap.keySet().toArray(new String[this.durationMap.keySet().size()]))
                .withSelectionListener(burstLengthListener)
                .build();

        // Unlike the other loops, this one stops at the first label whose count equals the model's
        // burst count.
        for (final Entry<String, Integer> entry : this.durationMap.entrySet())
        {
            if (entry.getValue() == this.instrument.getBurstingCount())
            {
                burstLengthCombo.setText(entry.getKey());
                break;
            }
        }

        // The test covers both no match (-1) and a match on the first entry; either way the first
        // preset is selected and its count is written to the model.
        if (burstLengthCombo.getSelectionIndex() <= 0)
        {
            burstLengthCombo.select(0);
            this.instrument.setBurstingCount(this.durationMap.get(burstLengthCombo.getText()));
        }
       
        burstLengthControl = burstLengthCombo;
    }

    @Override
    public void dispose()
    {
        // The flag is set before the listener is removed, so updates already queued see it and
        // skip their work.
        isDisposed = true;
        instrument.removePropertyChangeListener(this);
        disposeControls(mainComposite);
    }

    /**
     * Dispose all controls if not already disposed
     * @param control control to dispose.
     */
    private void disposeControls(final Control control)
    {
        // Walks depth-first, disposing children before their parent; a null or already disposed
        // control stops that branch.
        if (control == null || control.isDisposed())
        {
            return;
        }

        if (control instanceof Composite)
        {
            for (final Control child : ((Composite)control).getChildren())
            {
                disposeControls(child);
            }
        }

        control.dispose();
    }

    /**
     * Check if instrument support fast bursting.
     * @return true if instrument supports fast bursting.
     */
    protected boolean isFast()
    {
        return instrument.hasFastBursting();
    }

    /**
     * Populate form
     */
    protected void populate()
    {
        // The preference picks which form to build into a new burst container. updateState then
        // applies the enable state and reflows the layouts.
        if (RBRPreferences.isAdvancedSamplingControlsEnabled())
        {
            createAdvancedControls();
        }
        else
        {
            createSimpleControls();
        }

        updateState();
    }

    /**
     * Populate the sampling speed map, including data from the option data.
     */
    private void populateSamplingSpeedMap()
    {
        // Cleared first so repeated builds hold no stale labels. Rates faster than ONE_HZ come
        // first, then the preset speeds. In a LinkedHashMap, putAll with a label already present
        // replaces its value but keeps its position.
        samplingSpeedMap.clear();

        for (final SubSecondPeriod rate : instrument.getSupportedRates(true))
        {
            if (rate.getPeriod() < SubSecondPeriod.ONE_HZ.getPeriod())
            {
                samplingSpeedMap.put(rate.getName(), rate.getPeriod());
            }
        }

        samplingSpeedMap.putAll(SamplingOptions.getSamplingSpeedOptions());

    }

    @Override
    public void propertyChange(final PropertyChangeEvent arg0)
    {
        // asyncExec queues updateState on the SWT UI thread and returns at once, so the update may
        // run after dispose(); that is why updateState checks isDisposed.
        Display.getDefault().asyncExec(() -> {
            updateState();
        });
    }

    @Override
    public void revert()
    {
        // Only the burst container is discarded. populate() rebuilds it from the model's current
        // values, and updateLayouts reflows the page.
        disposeControls(burstControlContainer);
        populate();
        updateLayouts();
    }

    /**
     * Update the layouts of the advanced controls.
     */
    private void updateAdvancedLayouts()
    {
        // The composite is updated and laid out again after a speed control is swapped, then so is
        // its container.
        samplingPeriodComposite.update();
        samplingPeriodComposite.layout();
        burstControlContainer.update();
        ((Composite)burstControlContainer).layout();
    }

    /**
     * Update the layouts of all the controls and their respective parents.
     */
    private void updateLayouts()
    {
        // Only when the advanced form exists and has not been disposed by a rebuild.
        if (samplingPeriodComposite != null && !samplingPeriodComposite.isDisposed())
        {
            updateAdvancedLayouts();
        }
        mainComposite.update();
        mainComposite.layout();

        parent.update();
        parent.layout();
        // requestLayout also flags the ancestors, so the enclosing page resizes to the new
        // controls.
        parent.requestLayout();
    }

    /**
     * Enable or disable the controls according to the instrument state.
     */
    @Override
    public void updateState()
    {
        if (isDisposed)
        {
            return;
        }

        try
        {
            // The form is disabled while the instrument is logging, writing parameters, erasing or
            // downloading. If a query throws RBRInstrumentException, the error is logged, the
            // enable state is left as it was, and the layouts are still updated.
            final boolean disable =
                instrument.isLoggingEnabled() || instrument.isWritingParameters()
                    || instrument.getInstrumentState().isErasing() || instrument.isDownloading();
            enableControls(mainComposite, !disable);
            
            // enableControls has just enabled every child, including the check button, so the
            // button is reset to whether the instrument supports fast bursting.
            if ((!disable) && samplingRateSelectionButton != null && !samplingRateSelectionButton.isDisposed())
            {
                samplingRateSelectionButton.setEnabled(isFast());
            }
        }
        catch (final RBRInstrumentException e)
        {
            LOG.error(e.getMessage());
        }
        
        updateLayouts();
    }

    /**
     * Disable or enable controls
     * @param control control to enable/disable
     * @param enabled controls enabled state
     */
    private void enableControls(final Control control, final boolean enabled)
    {
        // Walks depth-first, like disposeControls, setting children before their parent; a null or
        // disposed control is skipped.
        if (control == null || control.isDisposed())
        {
            return;
        }

        if (control instanceof Composite)
        {
            for (final Control child : ((Composite)control).getChildren())
            {
                enableControls(child, enabled);
            }
        }

        control.setEnabled(enabled);
    }

    /**
     * Default adapter that handles the selection of the burst length control type.
     */
    private class BurstLengthListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent e)
        {
            // A spinner gives the count directly, while a combo's label is looked up in
            // durationMap to get the count.
            if (burstLengthControl instanceof Spinner)
            {
                instrument.setBurstingCount(((Spinner)burstLengthControl).getSelection());
            }
            else
            {
                final String selection = ((Combo)burstLengthControl).getItem(((Combo)burstLengthControl).getSelectionIndex());
                instrument.setBurstingCount(BurstSamplingComposite.this.durationMap.get(selection));
            }
        }
    }

    /**
     * Default adapter that handles the selection of the burst interval control type.
     */
    private class MeasurementPeriodListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent ev)
        {
            if (burstMeasurementPeriodControl instanceof CDateTime)
            {
                // Integer division drops the sub-second part, so 2750 ms is stored as 2000 ms.
                final long burstInterval =
                    (((CDateTime)burstMeasurementPeriodControl).getSelection() / 1000) * 1000;
                instrument.setBurstingInterval(burstInterval);
            }
            else
            {
                final String selection = ((Combo)burstMeasurementPeriodControl).getItem(((Combo)burstMeasurementPeriodControl).getSelectionIndex());
                instrument.setBurstingInterval(intervalMap.get(selection));
            }
        }
    }

    /**
     * Default adapter that handles the selection of measurement period.
     */
    private class PeriodChangeListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent ev)
        {
            if (measurementSpeedControl instanceof CDateTime)
            {
                // The same truncation applies to whole seconds; for example, 1999 ms becomes 1000
                // ms.
                final long samplingperiod = (((CDateTime)measurementSpeedControl).getSelection() / 1000) * 1000;

                instrument.setLoggingSamplingPeriod(samplingperiod);
            }
            else
            {
                // In the simple form, the selected label is mapped through samplingSpeedMap to a
                // period.
                final String selection = ((Combo)measurementSpeedControl).getItem(((Combo)measurementSpeedControl).getSelectionIndex());
                instrument.setLoggingSamplingPeriod(samplingSpeedMap.get(selection));
            }
        }
    }

    /**
     * Default adapter that handles the selection of the sampling speed mode.
     */
    private class SamplingRateSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent e)
        {
            // The controls are swapped only when the current one is of the other kind. The current
            // and previous periods are exchanged so toggling back restores the earlier value.
            // Example: current 2000, previous 250; checking sets the model to 250 and previous to
            // 2000, and unchecking restores 2000.
            if (samplingRateSelectionButton.getSelection())
            {
                if (measurementSpeedControl instanceof CDateTime)
                {
                    final long currentPeriod = instrument.getLoggingSamplingPeriod();
                    final long previousPeriod = instrument.getPreviousSamplingPeriod();

                    instrument.setLoggingSamplingPeriod(previousPeriod);
                    instrument.setPreviousSamplingPeriod(currentPeriod);

                    disposeControls(measurementSpeedControl);
                    createRateControl();
                    updateLayouts();
                }
            }
            else
            {
                if (measurementSpeedControl instanceof Combo)
                {
                    final long currentPeriod = instrument.getLoggingSamplingPeriod();
                    final long previousPeriod = instrument.getPreviousSamplingPeriod();

                    instrument.setLoggingSamplingPeriod(previousPeriod);
                    instrument.setPreviousSamplingPeriod(currentPeriod);

                    // The old control is disposed before the new one is created, so
                    // samplingPeriodComposite keeps a single child.
                    disposeControls(measurementSpeedControl);

                    createPeriodControl();
                    updateLayouts();
                }
            }
        }
    }

    /**
     * Default adapter that handles the selection of measurement period.
     */
    private class SubSecondComboListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent ev)
        {
            // The combo index maps straight into getSupportedRates(), because createRateControl
            // built the items in that same order.
            instrument
                .setLoggingSamplingPeriod(instrument.getSupportedRates()[((Combo)measurementSpeedControl).getSelectionIndex()]
                    .getPeriod());
        }
    }
}
