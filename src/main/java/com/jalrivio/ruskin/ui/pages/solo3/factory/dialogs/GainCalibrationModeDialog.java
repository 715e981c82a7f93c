package com.jalrivio.ruskin.ui.pages.solo3.factory.dialogs;

import com.jalrivio.ruskin.calibration.gcal.GainCalibrationMode;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks which stages of the gain calibration to run: the gain offsets, the scalar (gain plate)
 * calibration, or both. The scalar stages are offered only when the instrument has channels that
 * take a scalar calibration.
 */
public class GainCalibrationModeDialog extends Dialog {

    private static final String TITLE = "Gain calibration";

    private final boolean scalarAvailable;

    /**
     * Null until OK is pressed, so a cancelled or closed dialog reports no mode.
     */
    private GainCalibrationMode mode;

    private Button offsetButton;
    private Button scalarButton;
    private Button bothButton;

    /**
     * @param parentShell
     *        the shell the dialog opens over
     * @param scalarAvailable
     *        true when the instrument has channels that take a scalar calibration
     */
    public GainCalibrationModeDialog(Shell parentShell, boolean scalarAvailable) {
        super(parentShell);
        this.scalarAvailable = scalarAvailable;
    }

    /**
     * @return the stages chosen, or null when the dialog was cancelled
     */
    public GainCalibrationMode getMode() {
        return mode;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(TITLE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Group group = new Group(area, SWT.NONE);
        group.setText("Calibration stages");
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The three radio buttons share one group, so SWT keeps at most one of them selected.
        bothButton = new Button(group, SWT.RADIO);
        bothButton.setText("Gain offsets and scalar");
        offsetButton = new Button(group, SWT.RADIO);
        offsetButton.setText("Gain offsets only");
        scalarButton = new Button(group, SWT.RADIO);
        scalarButton.setText("Scalar only (uses the offsets stored on the instrument)");

        // Without scalar channels only the offset stage can run.
        bothButton.setEnabled(scalarAvailable);
        scalarButton.setEnabled(scalarAvailable);
        // Exactly one radio button starts selected, and it is always an enabled one.
        if (scalarAvailable) {
            bothButton.setSelection(true);
        } else {
            offsetButton.setSelection(true);
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Start is the default button, so pressing Enter chooses it.
        createButton(parent, IDialogConstants.OK_ID, "Start", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // The selections are read before super.okPressed closes the dialog, because the radio
        // buttons are disposed once it closes.
        mode = selectedMode(offsetButton.getSelection(), scalarButton.getSelection(), scalarAvailable);
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // Clears a mode left by an earlier OK in case this dialog instance is opened again.
        mode = null;
        super.cancelPressed();
    }

    /**
     * Maps the radio selection to a mode. Scalar stages are never chosen when no scalar channel
     * exists, whatever the selection says.
     */
    static GainCalibrationMode selectedMode(boolean offsetSelected, boolean scalarSelected, boolean scalarAvailable) {
        // Offset wins whenever it is selected or scalar stages are unavailable, so (false, true,
        // false) gives OFFSET. BOTH is returned when neither offset nor scalar is selected.
        if (!scalarAvailable || offsetSelected) {
            return GainCalibrationMode.OFFSET;
        }
        if (scalarSelected) {
            return GainCalibrationMode.SCALAR;
        }
        return GainCalibrationMode.BOTH;
    }
}
