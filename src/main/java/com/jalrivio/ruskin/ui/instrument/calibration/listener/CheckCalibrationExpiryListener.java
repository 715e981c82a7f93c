package com.jalrivio.ruskin.ui.instrument.calibration.listener;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * The Class CheckCalibrationExpiryListener saves the state of the calibration
 * expiry check box in the preferences.
 */
public class CheckCalibrationExpiryListener extends SelectionAdapter {

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events
     * .SelectionEvent)
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        // The cast assumes this listener is only attached to a Button; any other widget source
        // throws ClassCastException.
        final Button btn = (Button) e.widget;
        // The preference mirrors the check box's new state, so unchecking disables the expiry
        // check immediately.
        RBRPreferences.setCalibrationExpiryCheckEnabled(btn.getSelection());
    }

}
