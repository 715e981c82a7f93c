/*
 * Turns the instrument's Wi-Fi setting on or off from the selected combo text, then posts an
 * asynchronous ConfigurationModifiedEvent for that instrument's serial ID.
 */
package com.jalrivio.ruskin.ui.gen4.instrument;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class WifiSelectionListener extends SelectionAdapter {

    private final Gen4ClientModel instrument;

    public WifiSelectionListener(Gen4ClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        Combo wifiOptions = (Combo) event.widget;
        String stateSelected = wifiOptions.getText();
        // Any text other than "On", ignoring case, disables Wi-Fi; the combo built in
        // ConnectionOptionsComposite offers only "On" and "Off".
        instrument.enableWifi(stateSelected.equalsIgnoreCase("On"));
        EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
    }
}
