/*
 * Shows a placement prompt on the active shell, with the sensor pack in the title and OK and Skip
 * buttons. Callers tell the outcome apart by return code: OK is 0, SKIP is 5 from the Skip button,
 * and CLOSE is 12 when the window is closed from its trim. Subclasses add controls below the
 * prompt. They can override skipPressed and okPressed to capture widget state before the dialog
 * closes.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class FEConfigurationDialog extends Dialog {

    private String moduleTypeString;
    private String sensorPackCode;

    /**
     * OK equals JFace's IDialogConstants.OK_ID, which the inherited okPressed sets as the return
     * code.
     */
    public static final int OK = 0;
    public static final int SKIP = 5;
    public static final int CLOSE = 12;

    /**
     * Create a new instance of the dialog box on the active shell.
     *
     * @param sensorPackCode
     *            is the sensor pack shown in the window title
     * @param moduleTypeString
     *            is the type of the module to place
     */
    public FEConfigurationDialog(String sensorPackCode, String moduleTypeString) {
        super(Display.getDefault().getActiveShell());
        // Replaces the inherited shell style with dialog trim plus resizing.
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
        this.sensorPackCode = sensorPackCode;
        this.moduleTypeString = moduleTypeString;
    }

    @Override
    public void create() {
        super.create();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // create the button bar
        parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A spacer that grabs width sits in an extra leading column, which pushes the buttons to
        // the right. Only the spacer's column is added by hand, because createButton adds a column
        // for each button.
        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridLayout layout = (GridLayout) parent.getLayout();
        // extra column for the spacer
        layout.numColumns += 1;
        layout.makeColumnsEqualWidth = false;

        createButton(parent, IDialogConstants.OK_ID, "OK", true);

        // Skip uses id 5; its listener calls skipPressed, which sets SKIP and closes the dialog.
        Button skipButton = createButton(parent, SKIP, "Skip", false);
        skipButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                skipPressed();
            }
        });
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite area = (Composite) super.createDialogArea(parent);

        // Shell title, for example "Sensor Pack: " followed by the code passed to the constructor.
        getShell().setText(String.format("Sensor Pack: %s", sensorPackCode));

        Composite container = new Composite(area, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        container.setLayout(gl);

        Label promptLabel = new Label(container, SWT.NONE);
        promptLabel.setText("Where would you like to put this?");
        promptLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        return area;
    }

    public String getModuleTypeString() {
        return moduleTypeString;
    }

    /**
     * Closing from the window trim returns CLOSE rather than the inherited cancel code, so callers
     * can tell it apart from Skip.
     */
    @Override
    protected void handleShellCloseEvent() {
        super.setReturnCode(CLOSE);
        super.close();
    }

    protected void skipPressed() {
        super.setReturnCode(SKIP);
        super.close();
    }

}
