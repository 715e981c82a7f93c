package com.jalrivio.ruskin.ui.gen4.deployment;

import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

/**
 * This class is used to listen to the Gating condition selection of the Gating {@link Combo} on Deployment page
 *
 */
public class GatingConditionSelectionListener extends SelectionAdapter
{
    private final Gen4ClientModel instrument;

    /**
     * @param instrument the instrument to set the gating condition on
     */
    public GatingConditionSelectionListener(final Gen4ClientModel instrument)
    {
        this.instrument = Objects.requireNonNull(instrument, "GatingConditionSelectionListener.instrument must not be null");
    }

    @Override
    public void widgetSelected(final SelectionEvent e)
    {
        // The cast holds only while this listener is attached to an SWT Combo; any other widget
        // throws ClassCastException here.
        final Combo combo = (Combo) e.widget;
        final GateCondition condition = GateCondition.stringToMode(combo.getText());

        // If the GateCondition is not GATED we should automatically enable startNow and set the start time to now.
        if (!condition.isGated())
        {
            // Start-now is forced before the condition is stored, so a non-gated deployment never
            // keeps a stale future start time.
            instrument.setStartNow(true);
            instrument.setDeploymentStartTime(System.currentTimeMillis());
        }

        instrument.setGateCondition(condition);
    }
}
