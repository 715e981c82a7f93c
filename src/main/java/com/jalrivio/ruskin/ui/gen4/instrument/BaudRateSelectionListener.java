/*
 * Pushes the baud rate chosen in a combo into the instrument model, then posts an asynchronous
 * ConfigurationModifiedEvent with that instrument's serial ID. Each change therefore writes the
 * model first and announces the change second.
 */
package com.jalrivio.ruskin.ui.gen4.instrument;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class BaudRateSelectionListener extends SelectionAdapter {
    private final Gen4ClientModel instrument;

    public BaudRateSelectionListener(Gen4ClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        Combo baudRateOptions = (Combo) event.widget;
        String rateSelected = baudRateOptions.getText();
        // The combo text must be a plain decimal integer, as produced by
        // ConnectionOptionsComposite.getBaudRates; otherwise Integer.parseInt throws
        // NumberFormatException before the model or the event is touched.
        instrument.setSerialConnectionSpeed(Integer.parseInt(rateSelected));
        EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
    }
}
