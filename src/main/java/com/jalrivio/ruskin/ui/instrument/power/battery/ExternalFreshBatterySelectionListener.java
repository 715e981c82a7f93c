/*
 * Switches the instrument between a fresh and an existing external power source as a button's
 * selection changes. When the button is selected, the battery type comes from the combo given to
 * the constructor. When it is cleared, the instrument reconnects its existing external source.
 */
package com.jalrivio.ruskin.ui.instrument.power.battery;

import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class ExternalFreshBatterySelectionListener extends SelectionAdapter {

    private final ClientL2Model instrument;
    private final Combo externalBatteryCombo;

    public ExternalFreshBatterySelectionListener(final ClientL2Model instrument, final Combo internalBatteryCombo) {
        Objects.requireNonNull(instrument);
        Objects.requireNonNull(internalBatteryCombo);

        this.instrument = instrument;
        externalBatteryCombo = internalBatteryCombo;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Button button = (Button)e.widget;
        if (button.getSelection()) {
            // The combo is read at event time, so its current choice is used. The Battery is
            // looked up under the combo's visible text as key.
            Battery selection = (Battery)externalBatteryCombo.getData(externalBatteryCombo.getText());
            instrument.connectFreshExternalSource(selection);
        }
        else {
            instrument.connectExistingExternalSource();
        }
    }
}
