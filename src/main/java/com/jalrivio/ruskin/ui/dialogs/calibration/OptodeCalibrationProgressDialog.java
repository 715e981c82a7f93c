/*
 * Calibration progress dialog whose only change is the note text, which warns the user that
 * pressing OK stores and approves the calibration.
 */
package com.jalrivio.ruskin.ui.dialogs.calibration;

import com.jalrivio.ruskin.common.events.progress.ProgressTracker;
import com.jalrivio.ruskin.ui.dialogs.CalibrationProgressDialog;

public class OptodeCalibrationProgressDialog extends CalibrationProgressDialog {

    public OptodeCalibrationProgressDialog(String title, ProgressTracker tracker) {
        super(title, tracker);
    }

    @Override
    protected String getCalibrationNotes() {
        return "By pressing 'OK', you are storing and\n" +
                       "approving the calibration in both\n" +
                       "the logger and Salesforce.";
    }

}
