/*
 * Builds an SWT panel that lets the user set an instrument model's sampling either as a
 * whole-second period in a time-pattern control or as a sub-second rate in a read-only dropdown,
 * with only one of the two controls built at a time inside a holder composite. The constructor
 * builds the radio pair and the holder, then populate picks the control from the model's current
 * period and its fast-sampling flag. The radio listeners swap controls by exchanging the model's
 * current and previous periods, disposing the old control and building the other one. The period
 * and combo listeners write the chosen value back to the model and tell the setup page to refresh
 * its period and resource estimates. The panel listens to the model and re-runs updateState on the
 * UI thread to lock the controls while the instrument is busy; dispose unregisters it and sets a
 * flag so queued updates do nothing.
 */
package com.jalrivio.ruskin.ui.solo2.pages;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Locale;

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

/**
 * Acts as the setup page's sampling control and as a property listener on the model;
 * samplingControl holds whichever control was built most recently, and most methods test or cast
 * it by type to decide which mode is active.
 */
public class Solo2SimplifiedContinuousSamplingComposite implements
        ISamplingControl, IPropertyChangeListener {
    private final static Logger LOG = Logger.getLogger(Solo2SimplifiedContinuousSamplingComposite.class);

    private static final String PERIOD_RADIO_LABEL = Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL;
    private static final String RATE_RADIO_LABEL = Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL;

    /**
     * Pattern given to the period control so it shows hours, minutes and seconds.
     */
    private final String simpletimeformat = "hh:mm:ss";
    protected ClientL2Model instrument;
    private final IResourcePage setupPage;
    private final Integer style;
    protected Composite parent;
    private Composite mainComposite;
    private Composite periodComp;
    private Composite typeSelectionComposite;
    protected Button samplingPeriodSelectionButton;
    protected Button samplingRateSelectionButton;
    /**
     * Either a CDateTime in period mode or a Combo in rate mode; it lives in periodComp and is
     * replaced, not reused, when the mode changes.
     */
    protected Control samplingControl;
    /**
     * The four listeners are created once and attached to each new control or button, so a rebuilt
     * control gets the same listener instance.
     */
    private final SamplingPeriodSelectionListener samplingPeriodSelectionListener = new SamplingPeriodSelectionListener();
    private final SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
    private final PeriodChangeListener periodChangeListener = new PeriodChangeListener();
    private final SubSecondComboListener subSecondComboListener = new SubSecondComboListener();
    /**
     * Set by dispose; updateState checks it so UI updates already queued by propertyChange stop
     * touching widgets.
     */
    protected boolean isDisposed = false;




    /**
     * Controls are built before the panel registers with the model, so populate has already set
     * samplingControl before any model event can lead to updateState.
     */
    public Solo2SimplifiedContinuousSamplingComposite(final Composite parent,
            final int style,
            final ClientL2Model instrument,
            final IResourcePage setupPage)
    {
        this.parent = parent;
        this.style = style;
        this.instrument = instrument;
        this.setupPage = setupPage;
        buildControls();
        instrument.addPropertyChangeListener(this);
    }

    /**
     * Lays out a three-column main grid with the two radio buttons in their own two-column
     * composite, followed by the holder composite for the active control.
     */
    private void buildControls() {
        mainComposite = new Composite(parent, style);
        final GridLayout mainCompositeGL = new GridLayout();
        mainCompositeGL.numColumns = 3;
        mainCompositeGL.makeColumnsEqualWidth = false;
        mainCompositeGL.marginHeight = 0;
        mainCompositeGL.marginWidth = 0;
        mainComposite.setLayout(mainCompositeGL);
        final GridData mainCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        mainComposite.setLayoutData(mainCompositeGD);
        mainComposite.setBackground(null);
        typeSelectionComposite = new Composite(mainComposite, style);
        final GridLayout typeSelectionCompositeGL = new GridLayout();
        typeSelectionCompositeGL.numColumns = 2;
        typeSelectionCompositeGL.makeColumnsEqualWidth = false;
        typeSelectionCompositeGL.marginHeight = 0;
        typeSelectionCompositeGL.marginRight = 0;
        typeSelectionCompositeGL.marginLeft = 0;
        typeSelectionComposite.setLayout(typeSelectionCompositeGL);
        final GridData typeSelectionCompositeGD = new GridData(SWT.FILL, SWT.CENTER, true, true);
        typeSelectionComposite.setLayoutData(typeSelectionCompositeGD);
        typeSelectionComposite.setBackground(null);
        samplingPeriodSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
        // The period radio starts selected and the rate radio starts disabled; populate then sets
        // both to match the control it builds.
        samplingPeriodSelectionButton.setSelection(true);
        samplingPeriodSelectionButton.setText(PERIOD_RADIO_LABEL);
        samplingPeriodSelectionButton.addSelectionListener(samplingPeriodSelectionListener);

        samplingRateSelectionButton = new Button(typeSelectionComposite, SWT.RADIO);
        samplingRateSelectionButton.setText(RATE_RADIO_LABEL);
        samplingRateSelectionButton.addSelectionListener(samplingRateSelectionListener);
        samplingRateSelectionButton.setEnabled(false);
        /* For logging period selection */
        periodComp = new Composite(mainComposite, style);
        final GridLayout periodCompGL = new GridLayout();
        periodCompGL.numColumns = 1;
        periodCompGL.makeColumnsEqualWidth = false;
        periodCompGL.marginWidth = 0;
        periodCompGL.marginHeight = 2;
        periodComp.setLayout(periodCompGL);
        final GridData periodCompGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        // MAC OS X demands a wider box.
        periodCompGD.minimumWidth = isMacOs() ? 93 : 68;
        periodComp.setLayoutData(periodCompGD);
        periodComp.setBackground(null);
        // Must run after periodComp exists, since both control builders create their widget inside
        // it.
        populate();
    }

    /**
     * Periods are in milliseconds; any value under 1000 is raised to 1000 and pushed to the model
     * and setup page, so this control never shows a sub-second value. For example, a model period
     * of 250 becomes 1000.
     */
    private void createPeriodControl()
    {
        final CDateTime samplingPeriodControl = new CDateTime(periodComp,
                67108865);
        samplingPeriodControl.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, true));

        samplingPeriodControl.setPattern(simpletimeformat);

        /* set selection based on solo supported time configuration (subsecond or 1 sec minimum) */
        long loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();
        if (loggingSamplingPeriod < 1000)
        {
            samplingPeriodControl.setSelection(1000);
            instrument.setLoggingSamplingPeriod(1000);
            setupPage.updatedSamplingPeriod();
        }
        else
            /* set the control to display actual solo sampling period */
        {
            samplingPeriodControl.setSelection(instrument.getLoggingSamplingPeriod());
        }
        samplingPeriodControl.addSelectionListener(periodChangeListener);
        // Stored so the listeners, updateState and the swap logic can find and cast the live
        // control.
        samplingControl = samplingPeriodControl;
    }

    /**
     * Fills the combo with rate names and selects the entry for the model's current period; when
     * the period is 1000 or more it selects the first entry and sets the model to the first of the
     * model's supported rates, even when the combo was filled from the solo rate list.
     */
    private void createRateControl()
    {
        Combo subSecondSamplingCombo = new Combo(periodComp, SWT.DROP_DOWN
                | SWT.READ_ONLY);
        subSecondSamplingCombo.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, true));
        /* use solo sampling time for subsSecond supported rates selection */
        if ((!instrument.hasTides() || instrument.hasWaves()))
        {
            for (SubSecondPeriod period : instrument.getSupportedRates())
            {
                subSecondSamplingCombo.add(period.getName());
            }
        }
        else
        {
            switch (instrument.getSamplingMode())
            {
                case CONTINUOUS:
                    for (SubSecondPeriod period : SubSecondPeriod.getSoloRates())
                    {
                        subSecondSamplingCombo.add(period.getName());
                    }
                    break;
                default:
                    for (SubSecondPeriod period : instrument.getSupportedRates())
                    {
                        subSecondSamplingCombo.add(period.getName());
                    }
                    break;
            }
        }
        long loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();
        /* select the entry matching the current sub-second period, or reset to the first rate */
        if (loggingSamplingPeriod < 1000)
        {
            SubSecondPeriod period = SubSecondPeriod.getRate(instrument.getLoggingSamplingPeriod());
            // The current period is looked up in the combo only when it is no faster than the last
            // listed rate. A faster period falls back to the last entry. The last entry's rate is
            // found by its name; an empty combo would give index -1 and throw.
            if (period.getPeriod() >= findRate(subSecondSamplingCombo.getItem(subSecondSamplingCombo.getItemCount() - 1)).getPeriod())
            {
                for (int i = 0; i < subSecondSamplingCombo.getItemCount(); i++)
                {
                    String text = subSecondSamplingCombo.getItem(i);
                    // Items are matched by name; if no item has the period's name, the loop ends
                    // with nothing selected.
                    if (period.getName().equals(text))
                    {
                        subSecondSamplingCombo.select(i);
                        break;
                    }
                }
            }
            else
            {
                // Unlike updateRateWidget, this fallback selects the last entry without changing
                // the model period.
                subSecondSamplingCombo.select(subSecondSamplingCombo.getItemCount() - 1);
            }
        }
        else
        {
            subSecondSamplingCombo.select(0);
            // A period of one second or more has no matching rate, so the model is moved to the
            // first supported rate and the page is told about it.
            instrument.setLoggingSamplingPeriod(instrument.getSupportedRates()[0].getPeriod());
            setupPage.updatedSamplingPeriod();
        }
        subSecondSamplingCombo.addSelectionListener(subSecondComboListener);
        samplingControl = subSecondSamplingCombo;
    }


    /**
     * Unregisters from the model before tearing down widgets, then marks the panel disposed so
     * updates posted earlier return at once.
     */
    @Override
    public void dispose() {
        instrument.removePropertyChangeListener(this);
        isDisposed = true;
        disposeControls(mainComposite);
    }


    /**
     * Disposes children before their parent, depth first; a null or already disposed control
     * returns at once, so revert can pass a control that has already been torn down.
     */
    private void disposeControls(final Control control) {
        if ((control == null) || control.isDisposed()) {
            return;
        }

        if (control instanceof Composite) {
            for (final Control child : ((Composite)control).getChildren()) {
                disposeControls(child);
            }
        }

        control.dispose();
    }


    public Composite getMainComposite() {
        return mainComposite;
    }


    /**
     * Looks in the model's supported rates first, then in the solo rate list, because the combo
     * can be filled from either; returns null when no name matches, and every caller calls
     * getPeriod on the result directly.
     */
    private SubSecondPeriod findRate(final String name) {
        for (SubSecondPeriod period : instrument.getSupportedRates()) {
            if (period.getName().equals(name)) {
                return period;
            }
        }
        for (SubSecondPeriod period : SubSecondPeriod.getSoloRates()) {
            if (period.getName().equals(name)) {
                return period;
            }
        }
        return null;
    }


    private boolean isMacOs() {
        // The os.name value is lower-cased in the root locale so the comparison does not depend on
        // the user's locale.
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).equals("mac os x");
    }


    /**
     * For example, a period of 500 with fast sampling builds the rate control; 500 without fast
     * sampling builds the period control, which raises the model to 1000.
     */
    private void populate() {
        /* only one control is shown at a time: the period control or the sub-second rate control */
        long loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();
        if (loggingSamplingPeriod < 1000 && instrument.hasFastSampling())
        {
            /* sub-second sampling: show the rate control */
            createRateControl();
            samplingPeriodSelectionButton.setSelection(false);
            samplingRateSelectionButton.setSelection(true);
        }
        else
        /* one second or longer: show the period control */
        {
            createPeriodControl();
            samplingPeriodSelectionButton.setSelection(true);
            samplingRateSelectionButton.setSelection(false);
            // The rate radio is enabled only when the instrument supports fast sampling.
            samplingRateSelectionButton.setEnabled(instrument.hasFastSampling());
        }
        // Runs last so the instrument's busy state can override the enablement just set.
        updateState();
    }


    /**
     * The event itself is not inspected; any model change posts a full updateState to the default
     * display's UI thread, so it runs there whichever thread fired the event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

        Display.getDefault().asyncExec(() -> updateState());
    }


    /**
     * Discards the current control and rebuilds it from the model's current values, then re-lays
     * out so the new widget gets its size.
     */
    @Override
    public void revert() {
        this.disposeControls(samplingControl);
        this.populate();
        this.updateLayouts();
    }


    /**
     * Updates and lays out from the holder outward to the parent so a newly created control is
     * sized before its containers settle.
     */
    private void updateLayouts() {
        periodComp.update();
        periodComp.layout();
        mainComposite.update();
        mainComposite.layout();
        parent.update();
        parent.layout();
    }


    /**
     * Does nothing unless the rate combo is the live control; it refills the combo with the same
     * list rules as createRateControl and reselects the current period.
     */
    public void updateRateWidget()
    {
        if (samplingControl instanceof Combo)
        {
            ((Combo)samplingControl).removeAll();
            if ((!instrument.hasTides() || instrument.hasWaves()))
            {
                for (SubSecondPeriod period : instrument.getSupportedRates())
                {
                    ((Combo)samplingControl).add(period.getName());
                }
            }
            else
            {
                switch (instrument.getSamplingMode())
                {
                    case CONTINUOUS:

                        for (SubSecondPeriod period : SubSecondPeriod.getSoloRates())
                        {
                            ((Combo)samplingControl).add(period.getName());
                        }
                        break;
                    default:
                        for (SubSecondPeriod period : instrument.getSupportedRates())
                        {
                            ((Combo)samplingControl).add(period.getName());
                        }
                        break;
                }
            }

            long loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();
            if (loggingSamplingPeriod < 1000)
            {
                SubSecondPeriod period = SubSecondPeriod.getRate(instrument.getLoggingSamplingPeriod());
                if (period.getPeriod() >= findRate(((Combo)samplingControl).getItem(((Combo)samplingControl).getItemCount() - 1)).getPeriod())
                {
                    for (int i = 0; i < ((Combo)samplingControl).getItemCount(); i++)
                    {
                        String text = ((Combo)samplingControl).getItem(i);
                        if (period.getName().equals(text))
                        {
                            ((Combo)samplingControl).select(i);
                            break;
                        }
                    }
                }
                else
                {
                    ((Combo)samplingControl).select(((Combo)samplingControl).getItemCount() - 1);
                    // The last entry's rate is found by name and written to the model, so a period
                    // faster than anything listed is moved to the fastest listed rate; the page is
                    // not notified in this branch.
                    instrument.setLoggingSamplingPeriod(findRate(((Combo)samplingControl).getItem(((Combo)samplingControl).getSelectionIndex())).getPeriod());

                }
            }
            else
            {
                ((Combo)samplingControl).select(0);
                // As in createRateControl, a period of one second or more resets the model to the
                // first supported rate.
                instrument.setLoggingSamplingPeriod(instrument.getSupportedRates()[0].getPeriod());
                setupPage.updatedSamplingPeriod();
            }
        }
    }


    /**
     * Enables the radios and the live control only while the instrument is not logging, writing
     * parameters, erasing or downloading; the rate radio also needs fast sampling. An
     * RBRInstrumentException from these queries is logged and leaves enablement unchanged.
     */
    @Override
    public void updateState() {

        // Nothing to update once disposed.
        if (isDisposed || parent.isDisposed()) {
            return;
        }
        try {
            if ((!instrument.isLoggingEnabled()) && (!instrument.isWritingParameters()) && (!instrument.getInstrumentState().isErasing()) && (!instrument.isDownloading())) {

                // Each widget is checked for disposal because a queued update can run after a
                // control swap or revert has torn it down.
                if (!samplingPeriodSelectionButton.isDisposed())
                    samplingPeriodSelectionButton.setEnabled(true);
                /* For solo only one control is shown */
                if (!samplingRateSelectionButton.isDisposed())
                    samplingRateSelectionButton.setEnabled(instrument.hasFastSampling());
                if (!samplingControl.isDisposed()) {
                    samplingControl.setEnabled(true);

                }
            } else {
                if (!samplingPeriodSelectionButton.isDisposed())
                    samplingPeriodSelectionButton.setEnabled(false);
                if (!samplingRateSelectionButton.isDisposed())
                    samplingRateSelectionButton.setEnabled(false);
                if (!samplingControl.isDisposed()) {

                    samplingControl.setEnabled(false);

                }
            }
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Writes the selected rate to the model and refreshes the page's period and resource
     * estimates.
     */
    private class SubSecondComboListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent ev) {
            // The selected rate is found by the name of the selected item, so it matches whichever
            // rate list filled the combo.
            instrument.setLoggingSamplingPeriod(findRate(((Combo)samplingControl).getItem(((Combo)samplingControl).getSelectionIndex())).getPeriod());
            setupPage.updatedSamplingPeriod();
            setupPage.updateResourceEstimates();
        }
    }

    /**
     * SWT fires selection on a radio both when it is selected and when it is cleared, so the
     * getSelection check ignores the clearing event.
     */
    private class SamplingRateSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            if (samplingRateSelectionButton.getSelection())
            {
                // The swap happens only when the period control is live; the current and previous
                // periods are exchanged so switching back restores the earlier value. For example,
                // current 5000 and previous 250 leave the model at 250 and previous at 5000, and
                // createRateControl then selects the 250 entry.
                if (samplingControl != null && samplingControl instanceof CDateTime)
                {
                    /* Store control state */
                    long currentPeriod = instrument.getLoggingSamplingPeriod();
                    long previousPeriod = instrument.getPreviousSamplingPeriod();
                    /* swap in the previous period before building the rate control */
                    instrument.setLoggingSamplingPeriod(previousPeriod);
                    setupPage.updatedSamplingPeriod();
                    instrument.setPreviousSamplingPeriod(currentPeriod);
                    disposeControls(samplingControl);
                    createRateControl();
                    updateLayouts();
                }

                // Resource estimates are refreshed even when no swap was needed.
                setupPage.updateResourceEstimates();
            }
        }
    }

    private class SamplingPeriodSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // Mirror of the rate listener: it acts only on the selection event, not on the event
            // for the radio being cleared.
            if (samplingPeriodSelectionButton.getSelection())
            {
                if (samplingControl != null && samplingControl instanceof Combo)
                {
                    /* Store control state */
                    long currentPeriod = instrument.getLoggingSamplingPeriod();
                    /* use previous period value to generate time control */
                    long previousPeriod = instrument.getPreviousSamplingPeriod();
                    // For example, current 250 and previous 5000 leave the model at 5000 and
                    // previous at 250; if the previous period were under 1000, createPeriodControl
                    // would raise it to 1000.
                    instrument.setLoggingSamplingPeriod(previousPeriod);
                    setupPage.updatedSamplingPeriod();
                    instrument.setPreviousSamplingPeriod(currentPeriod);
                    disposeControls(samplingControl);
                    createPeriodControl();
                    updateLayouts();
                }
                setupPage.updateResourceEstimates();
            }
        }
    }

    /**
     * Reads the period control's value, truncates it to whole seconds, writes it to the model and
     * refreshes the page, with model notifications suppressed until the end.
     */
    private class PeriodChangeListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent ev) {
            instrument.suppressNotifications(true);
            long samplingperiod = ((CDateTime)samplingControl).getSelection();
            // Integer division drops the milliseconds, so 12345 becomes 12000.
            samplingperiod = (samplingperiod / 1000) * 1000;
            instrument.setLoggingSamplingPeriod(samplingperiod);
            setupPage.updatedSamplingPeriod();
            setupPage.updateResourceEstimates();
            instrument.suppressNotifications(false);
        }
    }
}
