/*
 * Dialog for adding a new link power description or editing an existing one. A null link means add
 * mode, which changes the shell and header text and leaves the fields empty. On OK, the identifier
 * must be non-blank and all three values must parse as non-negative floats. Only then is a new
 * LinkPowerDescription built and the dialog closed. The shown code never changes the link passed
 * in. getLinkPower returns the result, which is null after cancel or before a successful save.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.ruskin.data.gen4.LinkPowerDescription;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LinkPowerEditDialog extends TitleAreaDialog {
    /**
     * Null in add mode. It is read only to choose the titles and to pre-fill the fields.
     */
    private final LinkPowerDescription originalLink;
    private Text identifierText;
    private Text energyPerByteText;
    private Text idlePowerText;
    private Text inrushEnergyText;
    /**
     * Set only by an okPressed call that passes every check.
     */
    private LinkPowerDescription resultLink;
    
    public LinkPowerEditDialog(final Shell parentShell, final LinkPowerDescription link) {
        super(parentShell);
        this.originalLink = link;
    }
    
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(this.originalLink == null ? "Add Link Power" : "Edit Link Power");
        newShell.setSize(500, 350);
    }
    
    @Override
    public void create() {
        super.create();
        // Edit mode names the entry in the header, so an identifier "L1" gives "Edit Link Power:
        // L1".
        this.setTitle(this.originalLink == null ? "Add Link Power" : "Edit Link Power: " + this.originalLink.getIdentifier());
        this.setMessage("Enter the link power details. Values are in mJ/mW.");
    }
    
    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);
        
        final Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout(2, false));
        
        // Identifier
        final Label idLabel = new Label(container, SWT.NONE);
        idLabel.setText("Identifier:");
        this.identifierText = new Text(container, SWT.BORDER);
        this.identifierText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (this.originalLink != null) {
            this.identifierText.setText(this.originalLink.getIdentifier());
        }
        
        // Energy per byte
        final Label energyLabel = new Label(container, SWT.NONE);
        energyLabel.setText("Energy/Byte (mJ):");
        this.energyPerByteText = new Text(container, SWT.BORDER);
        this.energyPerByteText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (this.originalLink != null) {
            // Existing values are shown as text via String.valueOf and must still parse as numbers
            // when the user saves.
            this.energyPerByteText.setText(String.valueOf(this.originalLink.getEnergyPerByte()));
        }
        
        // Idle power
        final Label idleLabel = new Label(container, SWT.NONE);
        idleLabel.setText("Idle Power (mW):");
        this.idlePowerText = new Text(container, SWT.BORDER);
        this.idlePowerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (this.originalLink != null) {
            this.idlePowerText.setText(String.valueOf(this.originalLink.getIdlePower()));
        }
        
        // Inrush energy
        final Label inrushLabel = new Label(container, SWT.NONE);
        inrushLabel.setText("Inrush Energy (mJ):");
        this.inrushEnergyText = new Text(container, SWT.BORDER);
        this.inrushEnergyText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (this.originalLink != null) {
            this.inrushEnergyText.setText(String.valueOf(this.originalLink.getInrushEnergy()));
        }
        
        return area;
    }
    
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        this.createButton(parent, IDialogConstants.OK_ID, "Save", true);
        // Cancel uses the default cancel handling and leaves resultLink unset.
        this.createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }
    
    @Override
    protected void okPressed() {
        // Validate inputs
        final String identifier = this.identifierText.getText().trim();
        // The identifier is checked first, so a blank identifier is reported even when the numbers
        // are also invalid.
        if (identifier.isEmpty()) {
            this.setErrorMessage("Identifier cannot be empty.");
            return;
        }
        
        // Unlike the bulk dialog, blank fields are not allowed here. A blank or non-numeric value
        // in any of the three fields fails all of them with one message.
        float energyPerByte, idlePower, inrushEnergy;
        try {
            energyPerByte = Float.parseFloat(this.energyPerByteText.getText().trim());
            idlePower = Float.parseFloat(this.idlePowerText.getText().trim());
            inrushEnergy = Float.parseFloat(this.inrushEnergyText.getText().trim());
        } catch (NumberFormatException e) {
            this.setErrorMessage("All power values must be valid numbers.");
            return;
        }
        
        // Zero is allowed. For example, an idle power of -1 is rejected while 0 passes.
        if (energyPerByte < 0 || idlePower < 0 || inrushEnergy < 0) {
            this.setErrorMessage("Power values cannot be negative.");
            return;
        }
        
        // A new object is built instead of changing originalLink, so the caller decides whether to
        // replace the old entry.
        this.resultLink = new LinkPowerDescription(identifier, energyPerByte, idlePower, inrushEnergy);
        super.okPressed();
    }
    
    public LinkPowerDescription getLinkPower() {
        return this.resultLink;
    }
}
