/*
 * Shows the outcome of a PA-10 register update as a one-button message dialog, with the pressure
 * readings listed below the message in monospaced text.
 */
package com.jalrivio.ruskin.ui.core.pa10;

import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class VerificationDialog extends MessageDialog {
    private List<String> hexReadings;

    public VerificationDialog(Shell parentShell, List<String> hexReadings, String message, boolean validationFailed) {
        // The information icon appears only when the check passed and readings exist; a failure or
        // an empty list shows the error icon.
        super(parentShell, "Register update and sensor validation", null, message, (!validationFailed && !hexReadings.isEmpty()) ? INFORMATION : ERROR, new String[] { "&Ok" }, 0);
        this.hexReadings = hexReadings;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        StringBuilder data = new StringBuilder();
        for (String value : hexReadings) {
            // Each reading goes on its own tab-indented line.
            data.append("\t\t").append(value).append("\n");
        }
        RBRLabel.getMonospacedContext(parent, data.toString(), 10);
        return parent;
    }

}
