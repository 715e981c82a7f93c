package com.jalrivio.ruskin.ui.gen4.deployment;

import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;

import java.util.EventListener;
import java.util.Objects;

import org.eclipse.swt.widgets.Composite;

/**
 * This class holds the the Gating option selections for the Gen4 deployment start and stop conditions
 */
public class GatingOptions
{
    private Combo options;

    private final Gen4ClientModel instrument;

    /**
     * @param parent being the parent Composite to place the control in
     * @param instrument the Gen4ClientModel instrument
     */
    public GatingOptions(final Composite parent, final Gen4ClientModel instrument)
    {
        this.instrument = Objects.requireNonNull(instrument, "Instrument cannot be null");
        create(Objects.requireNonNull(parent, "Parent Composite cannot be null"));
    }

    /**
     * update the gating option combo and start now toggle
     */
    public void update()
    {
        // Options can only be changed while the instrument is not enabled.
        options.setEnabled(!instrument.isEnabled());

        final GateCondition gateCondition = instrument.getDeploymentGateCondition();
        // Returning early when the combo already shows the model's condition avoids re-selecting
        // and re-forcing start-now on every refresh.
        if (gateCondition.equals(GateCondition.stringToMode(options.getSelectedItem())))
        {
            return;
        }
        // If the instrument's gate condition is not gated we select TIME and set startNow to true.
        if (!gateCondition.isGated())
        {
            // Any non-gated condition is shown as TIME, and start-now is kept on to match the
            // listener's rule for non-gated selections.
            options.select(GateCondition.TIME);
            instrument.setStartNow(true);
        }
        else
        {
            options.select(gateCondition);
        }
    }

    /**
     * @param parent - parent composite
     */
    private void create(final Composite parent)
    {
        createGatingOptions(parent);

        // The first update syncs the new combo with the model's current gate condition and enabled
        // state.
        update();
    }

    private void createGatingOptions(final Composite parent)
    {
        // The combo items come from the instrument's gating options, so selected text must
        // round-trip through GateCondition.stringToMode.
        options = RBRCombo.get(parent,
                false,
                Messages.ConfigurationPage_GATE_LABEL,
                instrument.getGatingOptions().toArray(String[]::new),
                new EventListener[]
                {
                        new GatingConditionSelectionListener(instrument),
                });
    }
}
