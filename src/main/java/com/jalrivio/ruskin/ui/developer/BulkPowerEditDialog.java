/*
 * Modal dialog that collects up to three optional power values to apply to a number of selected
 * items. createDialogArea builds three labelled text fields. okPressed parses each field and
 * stores null for a blank one. It closes the dialog only when every non-blank field parses as a
 * float. After OK, callers read the three getters, where null means each item keeps its existing
 * value.
 */
package com.jalrivio.ruskin.ui.developer;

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

public class BulkPowerEditDialog extends TitleAreaDialog {
    
    private Text inrushText;
    private Text idleText;
    private Text energyText;
    /**
     * Used only in the header message, to show how many items the edit will affect.
     */
    private final int itemCount;
    
    /**
     * Stays null until OK is pressed, and stays null for a blank field, so callers must check
     * these values before unboxing them.
     */
    private Float inrushEnergy;
    private Float idlePower;
    private Float energyPerSample;
    
    public BulkPowerEditDialog(final Shell parentShell, final int itemCount) {
        super(parentShell);
        this.itemCount = itemCount;
        // This is set before the shell is created, so the style takes effect. The dialog blocks
        // input to the whole application while it is open.
        this.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);
    }
    
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Bulk Edit Power Values");
        newShell.setSize(500, 300);
    }
    
    @Override
    public void create() {
        super.create();
        this.setTitle("Bulk Edit Power Values");
        // setTitle and setMessage need the title area that super.create builds, so they must come
        // after it.
        this.setMessage("Update power values for " + this.itemCount + " selected item(s). Leave fields blank to keep existing values.");
    }
    
    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);
        
        final Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Two columns, so each label sits to the left of its text field.
        container.setLayout(new GridLayout(2, false));
        
        // Inrush Energy
        final Label inrushLabel = new Label(container, SWT.NONE);
        inrushLabel.setText("Inrush Energy (mJ):");
        this.inrushText = new Text(container, SWT.BORDER);
        this.inrushText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.inrushText.setToolTipText("Leave blank to keep existing values");
        
        // Idle Power
        final Label idleLabel = new Label(container, SWT.NONE);
        idleLabel.setText("Idle Power (mW):");
        this.idleText = new Text(container, SWT.BORDER);
        this.idleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.idleText.setToolTipText("Leave blank to keep existing values");
        
        // Energy Per Sample
        final Label energyLabel = new Label(container, SWT.NONE);
        energyLabel.setText("Energy Per Sample (mJ):");
        this.energyText = new Text(container, SWT.BORDER);
        this.energyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.energyText.setToolTipText("Leave blank to keep existing values");
        
        // Info label
        final Label infoLabel = new Label(container, SWT.WRAP);
        infoLabel.setText("\nNote: Only fields with values will be updated. Empty fields will preserve the original values for each item.");
        final GridData infoData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The note spans both columns below the fields. widthHint makes SWT.WRAP break the text at
        // about 400 pixels instead of widening the dialog.
        infoData.horizontalSpan = 2;
        infoData.widthHint = 400;
        infoLabel.setLayoutData(infoData);
        
        return area;
    }
    
    @Override
    protected void okPressed() {
        try {
            // Parse inrush energy
            final String inrushStr = this.inrushText.getText().trim();
            // Parsing uses Float.parseFloat, so "1.5" gives 1.5f, while "abc" or "1,5" throws and
            // skips super.okPressed. Negative numbers are accepted.
            this.inrushEnergy = inrushStr.isEmpty() ? null : Float.parseFloat(inrushStr);
            
            // Parse idle power
            final String idleStr = this.idleText.getText().trim();
            this.idlePower = idleStr.isEmpty() ? null : Float.parseFloat(idleStr);
            
            // Parse energy per sample
            final String energyStr = this.energyText.getText().trim();
            this.energyPerSample = energyStr.isEmpty() ? null : Float.parseFloat(energyStr);
            
            // Reached only when all three fields are blank or numeric. If a later field fails, the
            // fields parsed before it keep their new values, but the dialog stays open.
            super.okPressed();
        } catch (NumberFormatException e) {
            // The dialog stays open so the user can correct the entry and press the button again.
            this.setErrorMessage("Please enter valid numeric values or leave fields blank");
        }
    }
    
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // The default button is labelled for the bulk action, but its OK_ID still routes clicks to
        // okPressed.
        this.createButton(parent, IDialogConstants.OK_ID, "Apply to All", true);
        this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
    
    // Getters
    public Float getInrushEnergy() {
        return this.inrushEnergy;
    }
    
    public Float getIdlePower() {
        return this.idlePower;
    }
    
    public Float getEnergyPerSample() {
        return this.energyPerSample;
    }
}
