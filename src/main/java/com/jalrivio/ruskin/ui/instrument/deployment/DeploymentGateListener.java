/*
 * Sets the instrument's gate condition from a combo's current text: the twist-activation label
 * selects TWIST_ACTIVATION, and any other text, including an empty one, selects TIME.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class DeploymentGateListener extends SelectionAdapter {

    private final ClientL2Model instrument;

    public DeploymentGateListener(final ClientL2Model instrument) {
        this.instrument = instrument;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The listener must be attached to a plain SWT Combo, or this cast fails.
        Combo combo = (Combo) event.widget;
        String selection = combo.getText();

        // The match is against the localized label, so the combo must contain exactly that string.
        if (selection.equals(Messages.L2GatingConfigurationTabePage_TWIST_ACTIVATION_BUTTON_LABEL)) {
            instrument.setGateCondition(GateCondition.TWIST_ACTIVATION);
        } else {
            instrument.setGateCondition(GateCondition.TIME);
        }
    }

}
