/*
 * Builds the sampling-speed editor for a logger. It shows either a period field of one second or
 * more, or a drop-down of the instrument's supported sub-second rates, and a check box switches
 * between the two. Each selection writes straight into the shared ClientL2Model. Toggling the
 * check box swaps the model's current and previous periods, so each kind of control gets back the
 * value it last held. The class also listens to the model and re-evaluates enablement on the UI
 * thread, and samplingControl always refers to whichever of the two controls is live.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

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
 * Sampling controls that allow a sampling period less than 1s
 * and provide a checkbox for specifying rate.
 *
 */
public class ContinuousSamplingComposite implements ISamplingControl, IPropertyChangeListener
{
    private static final Logger LOG = Logger.getLogger(ContinuousSamplingComposite.class);

    private final static String RATE_RADIO_LABEL = Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL;
    private static final String SPEED_LABEL = Messages.ContinuousSamplingComposite_SPEED_LABEL;

    private final ClientL2Model instrument;
    private final Integer style;
    private final Composite parent;

    private Composite mainComposite;
    private Composite periodComp;

    private Button samplingRateSelectionButton;

    /**
     * Holds either a CDateTime (period mode) or a Combo (rate mode); the toggle listener checks
     * its type to decide whether a rebuild is needed, and revert disposes it.
     */
    private Control samplingControl;

    /**
     * Set by dispose so updateState calls already queued through asyncExec do nothing once the
     * widgets are gone.
     */
    private boolean isDisposed = false;

    private final SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
    private final PeriodChangeListener periodChangeListener = new PeriodChangeListener();
    private final SubSecondComboListener subSecondComboListener = new SubSecondComboListener();

    private class PeriodChangeListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {
            // Clamps to the one-second floor, so a 500 ms entry is written to the model as 1000.
            final long samplingperiod = Math.max(((CDateTime) ev.widget).getSelection(), 1000L);
            instrument.setLoggingSamplingPeriod(samplingperiod);
        }
    }

    private class SamplingRateSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // The model's flag is written on every click, even when the control type below is
            // already correct and nothing is rebuilt.
            instrument.setUseRateSelection(samplingRateSelectionButton.getSelection());

            /*
             * When the control type is toggled, the instrument's current and previous
             * sampling periods are swapped before the old control is disposed and the
             * new one is built.
             */
            if (samplingRateSelectionButton.getSelection())
            {
                // Rebuilds only when the live control is the other kind, so a repeated event with
                // the same check state leaves the widgets alone.
                if (samplingControl instanceof CDateTime)
                {
                    // Swaps before building so the new control reads its own earlier value. For
                    // example, current 2000 and previous 250 become current 250 and previous 2000,
                    // and the combo then selects the 250 entry if it is supported.
                    updateInstrumentSamplingPeriod();
                    disposeControls(samplingControl);
                    createRateControl();
                    updateLayouts();
                }
            }
            else
            {
                if (samplingControl instanceof Combo)
                {
                    updateInstrumentSamplingPeriod();
                    disposeControls(samplingControl);
                    createPeriodControl();
                    updateLayouts();
                }
            }
        }

        private void updateInstrumentSamplingPeriod()
        {
            final long currentPeriod = instrument.getLoggingSamplingPeriod();
            final long previousPeriod = instrument.getPreviousSamplingPeriod();
            instrument.setLoggingSamplingPeriod(previousPeriod);
            instrument.setPreviousSamplingPeriod(currentPeriod);
        }
    }

    private class SubSecondComboListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent ev)
        {
            // The combo index maps directly into getSupportedRates(), because createRateControl
            // adds the names in that array's order.
            instrument.setLoggingSamplingPeriod(instrument.getSupportedRates()[((Combo) samplingControl)
                    .getSelectionIndex()].getPeriod());
        }
    }

    public ContinuousSamplingComposite(Composite parent, int style, ClientL2Model instrument)
    {
        this.parent = parent;
        this.style = style;

        this.instrument = instrument;
        // The widgets exist before the model listener is registered, so an early property change
        // cannot reach updateState with null fields.
        buildControls();
        instrument.addPropertyChangeListener(this);
    }

    private void buildControls()
    {
        mainComposite = (Composite) ((CompositeBuilder) ((CompositeBuilder) CompositeBuilder.getBuilder(parent))
                .withStyle(style)).withGL(new GridLayout(3, false)).withMarginHeight(0).withMarginWidth(0)
                .withGD(new GridData(SWT.FILL, SWT.TOP, false, false)).build();

        LabelBuilder.getBuilder(mainComposite).withText(String.format("%s:", SPEED_LABEL)).build(); //$NON-NLS-1$

        // Holds the sampling rate checkbox
        Composite typeSelectionComposite = (Composite) ((CompositeBuilder) (((CompositeBuilder) CompositeBuilder
                .getBuilder(mainComposite).withStyle(style)).withGL(new GridLayout(2, false))
                        .withMarginHeight(0).withMarginWidth(0)).withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))).withBackground(null)
                                .build();

        samplingRateSelectionButton = CheckButtonBuilder.getBuilder(typeSelectionComposite).withText(RATE_RADIO_LABEL)
                .withSelectionListener(samplingRateSelectionListener).withEnabled(instrument.hasFastSampling())
                .withSelection(instrument.isUseRateSelection()).build();

        periodComp = ((CompositeBuilder) ((CompositeBuilder) CompositeBuilder.getBuilder(mainComposite).withStyle(style))
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))).withGL(new GridLayout(1, false))
                        .withMarginHeight(0).withMarginWidth(0).withHorizontalSpacing(1).build();

        populate();
    }

    private boolean canEnableWidgets() throws RBRFatalException
    {

        // Because && binds tighter than ||, the first term means "logging enabled while not
        // streaming"; any one of the other conditions also disables the widgets.
        final boolean disable = !instrument.getInstrumentState().isStreaming() && instrument.isLoggingEnabled()
                || instrument.isWritingParameters()
                || instrument.getInstrumentState().isErasing() || instrument.isDownloading()
                || instrument.isSamplingRateLocked();

        return !disable;

    }

    private void createPeriodControl()
    {
        final CDateTime samplingPeriodControl = new CDateTime(periodComp, 67108865);

        final GridData periodCompGD = new GridData(SWT.LEFT, SWT.CENTER, false, true);
        // Uses the same 22-pixel height as the rate combo, so switching modes keeps the row the
        // same height.
        periodCompGD.minimumHeight = 22;
        samplingPeriodControl.setLayoutData(periodCompGD);

        // 1000L is the lowest sampling rate that is not a sub-second
        final long loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();

        // The field's minimum is 1000, so a sub-second value left over from rate mode is raised in
        // the model too. For example, 250 becomes 1000 before it is shown.
        if (loggingSamplingPeriod < 1000L)
        {
            instrument.setLoggingSamplingPeriod(1000L);
        }
        samplingPeriodControl.setSelection(instrument.getLoggingSamplingPeriod());
        samplingPeriodControl.initializeTextToSeconds();
        samplingPeriodControl.setMinimum(1000L);

        samplingPeriodControl.addSelectionListener(periodChangeListener);
        // Recorded so the toggle listener, the combo listener and revert act on this control.
        samplingControl = samplingPeriodControl;
        periodComp.layout();
    }

    private void createRateControl()
    {
        final Combo subSecondSamplingCombo = ComboBuilder.getBuilder(periodComp).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withMinimumHeight(22).withHeightHint(22).build();

        for (SubSecondPeriod period : instrument.getSupportedRates())
        {
            subSecondSamplingCombo.add(period.getName());
        }

        // If the model's period name is not among the combo items, indexOf returns -1 and Math.max
        // falls back to the first entry. The model is then overwritten with the selected entry's
        // period, so the model and the combo always agree.
        final SubSecondPeriod period = SubSecondPeriod.getRate(instrument.getLoggingSamplingPeriod());
        final int selection = Math.max(0, subSecondSamplingCombo.indexOf(period.getName()));
        subSecondSamplingCombo.select(selection);
        instrument.setLoggingSamplingPeriod(instrument.getSupportedRates()[selection].getPeriod());
        subSecondSamplingCombo.addSelectionListener(subSecondComboListener);

        samplingControl = subSecondSamplingCombo;
        periodComp.layout();
    }

    @Override
    public void dispose()
    {
        // The listener is removed first so no new updates are queued; isDisposed covers those
        // already posted.
        instrument.removePropertyChangeListener(this);
        isDisposed = true;
        disposeControls(mainComposite);
    }

    /**
     * Disposes depth-first, children before their parent; null or already disposed controls are
     * skipped.
     */
    private void disposeControls(Control control)
    {
        if (control != null && control.isDisposed() == false)
        {
            if (control instanceof Composite)
            {
                for (Control child : ((Composite) control).getChildren())
                {
                    disposeControls(child);
                }
            }
            control.dispose();
        }
    }

    /**
     * Recursively applies the same state to the whole tree, including the check box, which
     * updateState may narrow afterwards.
     */
    private void enableControls(Control control, boolean enabled)
    {
        if (control != null && control.isDisposed() == false)
        {
            if (control instanceof Composite)
            {
                for (Control child : ((Composite) control).getChildren())
                {
                    enableControls(child, enabled);
                }
            }
            control.setEnabled(enabled);
        }
    }

    public Composite getMainComposite()
    {
        return mainComposite;
    }

    private void populate()
    {
        /*
         * Choose the control to display:
         *  (1) If the sampling rate has been locked, always display the rate control.
         *  (2) If the hardware supports fast sampling and the period is sub-second, or
         *  (3) rate selection is chosen and the period is at most 1s, use the rate control.
         *  (4) Otherwise use the period control.
         */
        final long loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();
        // A period of exactly 1000 ms uses the rate control only when rate selection is on. With
        // fast sampling alone, 1000 gets the period field, while 999 gets the combo.
        if (instrument.isSamplingRateLocked() ||
                (loggingSamplingPeriod < 1000L && instrument.hasFastSampling()) ||
                (loggingSamplingPeriod <= 1000l && instrument.isUseRateSelection()))
        {
            createRateControl();
            // The check box follows the control actually chosen, which can differ from
            // isUseRateSelection, for example when the rate is locked.
            samplingRateSelectionButton.setSelection(true);
        }
        else
        {
            createPeriodControl();
            samplingRateSelectionButton.setSelection(false);
        }
        // Applies the current enable rules to the freshly built control.
        updateState();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event)
    {
        // Posted through asyncExec so the widget calls run on the display thread, whichever thread
        // fires the model event.
        Display.getDefault().asyncExec(this::updateState);
    }

    @Override
    public void revert()
    {
        // Only the sampling control is rebuilt; the check box stays and is re-synced by populate
        // from the model's current values.
        disposeControls(samplingControl);
        populate();
        updateLayouts();
    }

    private void updateLayouts()
    {
        // Lays out this composite first, then its parent, and requestLayout asks the ancestors to
        // resize around the new control.
        mainComposite.update();
        mainComposite.layout();
        parent.update();
        parent.layout();
        parent.requestLayout();
    }

    @Override
    public void updateState()
    {
        // Don't do anything if the display is disposed
        if (!Display.getDefault().isDisposed() && !isDisposed && !parent.isDisposed())
        {
            try
            {
                final boolean enable = canEnableWidgets();
                enableControls(mainComposite, enable);

                // When the widgets are enabled, the check box is narrowed to fast-sampling
                // hardware; when they are disabled, everything stays disabled.
                if (enable)
                {
                    // Enable the Rate checkbox if the instrument hasFastSampling
                    if (!samplingRateSelectionButton.isDisposed())
                    {
                        samplingRateSelectionButton.setEnabled(instrument.hasFastSampling());
                    }
                }
            }
            catch (RBRInstrumentException e)
            {
                // The state query failed; the error is only logged, the widgets keep their
                // previous enabled state, and layout still runs.
                LOG.error(e.getMessage());
            }

            parent.layout();
            // Also lays out the grandparent, so the parent must itself have a parent.
            parent.getParent().layout();
        }
    }
}
