/*
 * Writes the serial mode chosen in a combo into the instrument model, then posts an asynchronous
 * ConfigurationModifiedEvent for that instrument's serial ID. The combo items come from
 * getSerialModeOptions, while update() selects by L2SerialMode UI text, so L2SerialMode.getMode
 * has to map that displayed text back to a mode.
 */
package com.jalrivio.ruskin.ui.gen4.instrument;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class SerialModeSelectionListener extends SelectionAdapter {
    private final Gen4ClientModel instrument;

    public SerialModeSelectionListener(Gen4ClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        Combo serialModeOptions = (Combo) event.widget;
        String modeSelected = serialModeOptions.getText();
        instrument.setSerialMode(L2SerialMode.getMode(modeSelected));
        EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
    }
}
