/*
 * Sets the instrument's timestamp output mode from a toggle-type button: selected gives REAL and
 * cleared gives SYNTHETIC. A null model is rejected in the constructor, so each click has a model
 * to update.
 */
package com.jalrivio.ruskin.ui.gen4.calibration.listener;

import com.jalrivio.ruskin.data.gen4.TimestampOutputMode;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class TimestampOutputSelectionListener extends SelectionAdapter {

    private final Gen4ClientModel instrument;

    public TimestampOutputSelectionListener(final Gen4ClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        final Button button = (Button) event.widget;
        this.instrument
                .setTimestampOutputMode(button.getSelection() ? TimestampOutputMode.REAL : TimestampOutputMode.SYNTHETIC);
    }
}
