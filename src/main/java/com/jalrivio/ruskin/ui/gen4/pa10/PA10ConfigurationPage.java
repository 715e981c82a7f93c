/*
 * Builds a read-only form page that shows a PA10 sensor's register values as labelled fields in
 * two columns, with a button bar beneath. The register map and the validation error text are both
 * captured from the client model in the constructor, and the column builders read them when the
 * page content is created. Seven of the labels are kept in fields, so that after the write dialog
 * opened by the update button returns, updateRegisters can re-read the model's map and refresh
 * just those. When the captured error text is non-empty, the update button is disabled and an
 * error dialog is queued on the UI thread.
 */
package com.jalrivio.ruskin.ui.gen4.pa10;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.core.pa10.PA10ClientModel;
import com.jalrivio.ruskin.ui.core.pa10.ReloadRegistersListener;
import com.jalrivio.ruskin.ui.dialogs.ErrorDialog;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.util.EventListener;
import java.util.Map;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class PA10ConfigurationPage extends FormPage
{

    /**
     * Looked up once when the class loads and shared by every page instance; if the registry holds
     * no image under this key, the field is null.
     */
    private static final Image REFRESH_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/arrow_refresh.png");

    private final PA10ClientModel clientModel;
    /**
     * These are the only labels updateRegisters rewrites, and they are the same seven registers
     * PA10WriteDialog can send. They stay null until createColumn1 and createColumn2 have run.
     */
    private Label reg_0x020A, reg_0x0216, reg_0x0217, reg_0x021D, reg_0x02C2, reg_0x02C3, reg_0x03A2;
    /**
     * Read once in the constructor, so the enabled state of the update button reflects the
     * server's error at construction time only.
     */
    private String sFValidationError;
    /**
     * Maps a register address written as text, such as "0x0380", to its displayed value. It is
     * replaced by a fresh map from the model after the write dialog returns.
     */
    private Map<String, String> registers;

    /**
     * Shared with PA10WriteDialog so both show the same caption, e.g. ("0x0380", "P1 offset")
     * gives "Reg 0x0380 (P1 offset)".
     */
    protected static String getRegisterLabel(String address, String description)
    {
        return String.format("Reg %s (%s)", address, description);
    }

    /**
     * Takes the register and error snapshots before any widgets exist, because createFormContent
     * and the builders it calls read both fields.
     */
    public PA10ConfigurationPage(final FormEditor editor, final PA10ClientModel clientModel)
    {
        super(editor, "PA10", "Configuration");
        this.clientModel = clientModel;
        this.registers = clientModel.getRegisters();
        this.sFValidationError = clientModel.getServer().getSFValidationError();
        this.clientModel.createSfValidationTicket();
    }

    /**
     * Called by the forms framework when the page's content is built; it wraps the scrolled body
     * in the background composite before laying out the columns and buttons.
     */
    @Override
    protected void createFormContent(final IManagedForm managedForm)
    {
        final ScrolledForm form = RBRForm.getPageForm(managedForm);
        final Composite main = RBRComposite.getBackground(form.getBody());

        createContent(main);
    }

    /**
     * The update button opens the write dialog through UpdateRegisterListener, and the image
     * button gives the model to a ReloadRegistersListener. With a captured error, the update
     * button is disabled and the error dialog is only queued, so page construction finishes first.
     */
    private void createButtons(final Composite parent)
    {
        final Composite buttonBar = RBRComposite.getColumned(parent, 2);

        final Button updateButton = RBRButton.getPush(buttonBar, false, "Update registers", new EventListener[] { new UpdateRegisterListener() });
        if (!StringUtilities.isNullOrEmpty(sFValidationError))
        {
            updateButton.setEnabled(false);
            showErrorDialog();
        }
        RBRButton.getImage(buttonBar, false, "", "Refresh the registers for the PA10", REFRESH_IMAGE, new ReloadRegistersListener(clientModel));
    }

    /**
     * Fills the left column with identity details, specification registers and calibrated
     * registers. Only the 0x03A2 label is kept for later refresh; the depth rating derived from
     * the same register is computed once here and is not updated by updateRegisters.
     */
    private void createColumn1(final Composite parent)
    {
        final Composite column1 = RBRComposite.get(parent);

        final Group detailsGroup = RBRGroup.get(column1, "PA10 sensor details");
        RBRLabel.get(detailsGroup, "Serial number", clientModel.getSerialID());
        RBRLabel.get(detailsGroup, "Depth rating (bar)", getMaxDepth());

        final Group samplingGroup = RBRGroup.get(column1, "PA10 specifications");
        RBRLabel.get(samplingGroup, getRegisterLabel("0x0380", "P1 offset"), registers.get("0x0380"));
        RBRLabel.get(samplingGroup, getRegisterLabel("0x0382", "P1 gain"), registers.get("0x0382"));
        RBRLabel.get(samplingGroup, getRegisterLabel("0x0394", "TOB1 offset"), registers.get("0x0394"));
        RBRLabel.get(samplingGroup, getRegisterLabel("0x03A0", "min P1"), registers.get("0x03A0"));
        reg_0x03A2 = RBRLabel.get(samplingGroup, getRegisterLabel("0x03A2", "max P1"), registers.get("0x03A2"));
        RBRLabel.get(samplingGroup, getRegisterLabel("0x03AC", "min TOB1"), registers.get("0x03AC"));
        RBRLabel.get(samplingGroup, getRegisterLabel("0x03AE", "max TOB1"), registers.get("0x03AE"));

        final Group optionsGroup = RBRGroup.get(column1, "PA10 calibrated registers");
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0640", "P1 calibrated min"), registers.get("0x0640"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0642", "P1 calibrated max"), registers.get("0x0642"));
    }

    /**
     * Fills the right column with the configuration registers, keeping six of these labels in
     * fields for updateRegisters.
     */
    private void createColumn2(final Composite parent)
    {
        final Composite column2 = RBRComposite.get(parent);
        final Group optionsGroup = RBRGroup.get(column2, "Keller configurations");
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0200", "Uart"), registers.get("0x0200"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0201", "Filter_org"), registers.get("0x0201"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0202", "S/N-H"), registers.get("0x0202"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0203", "S/N-L"), registers.get("0x0203"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0204", "CFG_P"), registers.get("0x0204"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0205", "CFG_T"), registers.get("0x0205"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0206", "CFG_CH0"), registers.get("0x0206"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0207", "CNT_T"), registers.get("0x0207"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0208", "CNT_TCOMP and LP_FILT"), registers.get("0x0208"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x0209", "P-Mode"), registers.get("0x0209"));
        reg_0x020A = RBRLabel.get(optionsGroup, getRegisterLabel("0x020A", "FILT_CTRL"), registers.get("0x020A"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x020B", "DAC_CTRL"), registers.get("0x020B"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x020C", "STATUS"), registers.get("0x020C"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x020D", "DEV_ADDR"), registers.get("0x020D"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x020E", "Class:Group"), registers.get("0x020E"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x020F", "Year:Week"), registers.get("0x020F"));
        reg_0x0216 = RBRLabel.get(optionsGroup, getRegisterLabel("0x0216", "Modbus Interframe Time"), registers.get("0x0216"));
        reg_0x0217 = RBRLabel.get(optionsGroup, getRegisterLabel("0x0217", "System clock source"), registers.get("0x0217"));
        reg_0x021D = RBRLabel.get(optionsGroup, getRegisterLabel("0x021D", "Modbus Interbyte Time"), registers.get("0x021D"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x02C0", "auto sleep mode"), registers.get("0x02C0"));
        RBRLabel.get(optionsGroup, getRegisterLabel("0x02C1", "time to sleep"), registers.get("0x02C1"));
        reg_0x02C2 = RBRLabel.get(optionsGroup, getRegisterLabel("0x02C2", "wakeup settle time"), registers.get("0x02C2"));
        reg_0x02C3 = RBRLabel.get(optionsGroup, getRegisterLabel("0x02C3", "moving filter average"), registers.get("0x02C3"));
    }

    /**
     * Lays the two columns side by side in a two-column grid, then puts the button bar underneath
     * in a margin-less composite inside the same parent.
     */
    private void createContent(final Composite parent)
    {
        final Composite control = RBRComposite.get(parent);
        final Composite column = RBRComposite.getColumned(control, 2);
        createColumn1(column);
        createColumn2(column);
        final Composite buttons = RBRComposite.getWithoutMargins(control);
        createButtons(buttons);
    }

    /**
     * Returns the text between "(" and ")" in the 0x03A2 value: "A(B)" splits into "A" and "B)",
     * and dropping ")" leaves "B". The value must contain "(", otherwise indexing [1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getMaxDepth()
    {
        return registers.get("0x03A2").split("\\(")[1].replace(")", "");
    }

    /**
     * Uses asyncExec rather than opening the dialog directly, so it is shown after the current UI
     * work, here the page construction, has returned.
     */
    private void showErrorDialog()
    {
        Display.getDefault().asyncExec(() ->
        {
            final ErrorDialog dialog = new ErrorDialog("Salesforce validation failed", sFValidationError);
            dialog.open();
        });
    }

    /**
     * Pushes the current map's values into the seven kept labels; the rest of the page keeps the
     * values it was built with. This must run after createContent, since the label fields are null
     * before that.
     */
    private void updateRegisters()
    {
        // Current view values
        reg_0x020A.setText(registers.get("0x020A"));
        reg_0x0216.setText(registers.get("0x0216"));
        reg_0x0217.setText(registers.get("0x0217"));
        reg_0x021D.setText(registers.get("0x021D"));
        reg_0x02C2.setText(registers.get("0x02C2"));
        reg_0x02C3.setText(registers.get("0x02C3"));
        reg_0x03A2.setText(registers.get("0x03A2"));
    }

    /**
     * Opens PA10WriteDialog for the same model and, once open returns, reloads the map and
     * relabels the kept fields.
     */
    private class UpdateRegisterListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            final PA10WriteDialog dialog = new PA10WriteDialog(clientModel);
            dialog.open();

            // Ensure dialog is closed
            boolean isRefreshed = false;
            // The body runs at most once, and only when the dialog's shell is already null after
            // open returns, which JFace sets when the window closes. The flag ends the loop after
            // that one refresh.
            while (dialog.getShell() == null && !isRefreshed)
            {
                // Once the dialog is closed update the registers
                registers = clientModel.getRegisters();
                updateRegisters();
                isRefreshed = true;
            }
        }
    }
}
