/*
 * Sets the instrument's storage mode from a toggle-type button: selected gives CALIBRATION and
 * cleared gives NORMAL. A null model is rejected in the constructor, not on the first click.
 */
package com.jalrivio.ruskin.ui.gen4.calibration.listener;

import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class CalibrationOutputSelectionListener extends SelectionAdapter {

    private final Gen4ClientModel instrument;

    public CalibrationOutputSelectionListener(final Gen4ClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        final Button button = (Button) event.widget;
        this.instrument.setStorageMode(button.getSelection() ? StorageMode.CALIBRATION : StorageMode.NORMAL);
    }
}
