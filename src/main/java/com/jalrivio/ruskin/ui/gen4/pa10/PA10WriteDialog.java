/*
 * Lets the user edit up to seven PA10 registers in a modal dialog and hands only the values to be
 * written to the client model. createWidgets builds the text fields, two of them only under
 * conditions on the model's current map. JFace's createButton registers the dialog's own handler,
 * which leads to okPressed, before the listener added here. So on Proceed, okPressed collects
 * entries into a new map for setRegistersToBeUpdated, and then WriteRegistersListener runs the
 * inherited write handling and closes the dialog.
 */
package com.jalrivio.ruskin.ui.gen4.pa10;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.ui.core.pa10.PA10ClientModel;
import com.jalrivio.ruskin.ui.event.listeners.NonEditableTextListener;
import com.jalrivio.ruskin.ui.instrument.configuration.listener.UpdateRegistersSelectionListener;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class PA10WriteDialog extends RBRTitleAreaDialog
{

    /**
     * Set in createButtonsForButtonBar; null before the button bar is created.
     */
    protected Button okButton;

    /**
     * Null until createWidgets runs. reg_0x0217 and reg_0x03A2 also stay null when their
     * conditions there are not met, which is why okPressed checks them.
     */
    private Text reg_0x020A, reg_0x0216, reg_0x0217, reg_0x021D, reg_0x02C2, reg_0x02C3, reg_0x03A2;

    private final PA10ClientModel model;

    /**
     * One verify listener instance is shared by the five editable hex fields.
     */
    private RegisterHexValueVerifyListener registerListner = new RegisterHexValueVerifyListener();

    /**
     * Parented to the workbench's modal dialog shell; the title, an empty message and two numbers
     * are passed on to RBRTitleAreaDialog.
     */
    public PA10WriteDialog(final PA10ClientModel model)
    {
        super(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "PA10 Configuration Manager", "", 410, 250);
        this.model = model;
    }

    /**
     * Does not call the inherited okPressed, so it neither sets the OK return code nor closes the
     * dialog; WriteRegistersListener does the closing. A field is included only when it is
     * non-empty and differs from the model's current value, e.g. 0x020A left as "0x0000" while the
     * map holds "0x0000" is skipped. If nothing changed, the map is empty but is still passed on.
     */
    @Override
    public void okPressed()
    {
        final Map<String, String> registers = new HashMap<>();
        final Map<String, String> registerMap = model.getRegisters();

        if (!StringUtilities.isNullOrEmpty(reg_0x020A.getText()) && !reg_0x020A.getText().equals(registerMap.get("0x020A")))
        {
            registers.put("0x020A", reg_0x020A.getText());
        }

        if (!StringUtilities.isNullOrEmpty(reg_0x0216.getText()) && !reg_0x0216.getText().equals(registerMap.get("0x0216")))
        {
            registers.put("0x0216", reg_0x0216.getText());
        }

        if (!StringUtilities.isNullOrEmpty(reg_0x021D.getText()) && !reg_0x021D.getText().equals(registerMap.get("0x021D")))
        {
            registers.put("0x021D", reg_0x021D.getText());
        }

        if (!StringUtilities.isNullOrEmpty(reg_0x02C2.getText()) && !reg_0x02C2.getText().equals(registerMap.get("0x02C2")))
        {
            registers.put("0x02C2", reg_0x02C2.getText());
        }

        if (!StringUtilities.isNullOrEmpty(reg_0x02C3.getText()) && !reg_0x02C3.getText().equals(registerMap.get("0x02C3")))
        {
            registers.put("0x02C3", reg_0x02C3.getText());
        }

        // 0x0217 and 0x03A2 skip the change check: whenever their fields exist, their text is
        // always sent.
        if (reg_0x0217 != null)
        {
            registers.put("0x0217", reg_0x0217.getText());
        }

        // Writes the value shown in the field, which holds only the part of 0x0642 before "(".
        if (reg_0x03A2 != null)
        {
            registers.put("0x03A2", reg_0x03A2.getText());
        }
        // Hands the map to the model; the write itself happens in the listener on the Proceed
        // button.
        model.setRegistersToBeUpdated(registers);
    }

    /**
     * Proceed is the default button and also carries WriteRegistersListener. Close uses the cancel
     * id, so it closes without reaching okPressed.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
        okButton.addSelectionListener(new WriteRegistersListener(model));
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = CompositeFactory.getComposite(parent, 1, CompositeFactory.SYSTEM_DEFAULT, 400);
        area.setLayout(new GridLayout());
        createWidgets(area);
        return area;
    }

    /**
     * Each of the five editable fields gets a fixed text argument rather than the model's current
     * value. 0x0217 appears only when its current value is not "0x0034", and 0x03A2 only when it
     * differs from 0x0642, using the part of 0x0642 before "(" (e.g. "A(B)" gives "A"). Both of
     * these conditional fields use NonEditableTextListener.
     */
    private void createWidgets(final Composite parent)
    {
        final Composite dialogArea = RBRComposite.get(parent);
        reg_0x020A = RBRText.get(dialogArea, PA10ConfigurationPage.getRegisterLabel("0x020A", "FILT_CTRL"), "0x0000", registerListner);
        reg_0x0216 = RBRText.get(dialogArea, PA10ConfigurationPage.getRegisterLabel("0x0216", "Modbus interframe time"), "0x0012", registerListner);
        reg_0x021D = RBRText.get(dialogArea, PA10ConfigurationPage.getRegisterLabel("0x021D", "Modbus interbyte time"), "0x02EE", registerListner);
        reg_0x02C2 = RBRText.get(dialogArea, PA10ConfigurationPage.getRegisterLabel("0x02C2", "Wakeup settle time"), "0x0023", registerListner);
        reg_0x02C3 = RBRText.get(dialogArea, PA10ConfigurationPage.getRegisterLabel("0x02C3", "Moving filter average"), "0x0100", registerListner);
        if (!"0x0034".equals(model.getRegisters().get("0x0217")))
        {
            reg_0x0217 = RBRText.get(dialogArea, PA10ConfigurationPage.getRegisterLabel("0x0217", "System clock source"), "0x0034", new NonEditableTextListener());
        }

        String p1Max = model.getRegisters().get("0x03A2");
        String p1CalibratedMax = model.getRegisters().get("0x0642");

        // Needs a 0x03A2 entry in the map, since equals is called on it.
        if (!p1Max.equals(p1CalibratedMax))
        {
            reg_0x03A2 = RBRText.get(dialogArea, PA10ConfigurationPage.getRegisterLabel("0x03A2", "max P1"), model.getRegisters().get("0x0642").split("\\(")[0],
                    new NonEditableTextListener());
        }
    }

    /**
     * Runs the inherited write handling for the model, then closes this dialog, which is how
     * Proceed ends up closing it.
     */
    private class WriteRegistersListener extends UpdateRegistersSelectionListener
    {
        public WriteRegistersListener(PA10ClientModel instrument)
        {
            super(instrument);
        }

        @Override
        public void widgetSelected(SelectionEvent event)
        {
            super.widgetSelected(event);
            PA10WriteDialog.this.close();
        }
    }
}
