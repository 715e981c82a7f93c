/*
 * Extends the placement prompt with a read-only drop-down of base addresses, so the user can
 * choose an address for the module. The combo's index is saved when OK or Skip is pressed, before
 * the dialog closes and disposes its widgets. Callers read it with getAddressSelectionIndex as an
 * index into the list passed to the constructor.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class MultiSerialConfigurationDialog extends FEConfigurationDialog {

    private List<Integer> moduleAddresses;
    private ModuleType moduleType;

    private Combo addressSelectionCombo;
    /**
     * Stays 0 when the window is closed from its trim, because only OK and Skip store the combo's
     * index.
     */
    private int selectedAddressIndex;

    /**
     * Create a new instance of the dialog box on the active shell.
     *
     * @param sensorPackCode
     *            is the sensor pack shown in the window title
     * @param moduleType
     *            is the type of the module to place
     * @param moduleAddresses
     *            are the base addresses offered for selection
     */
    public MultiSerialConfigurationDialog(String sensorPackCode, ModuleType moduleType,
            List<Integer> moduleAddresses) {
        super(sensorPackCode, moduleType.getTypeString());
        this.moduleAddresses = moduleAddresses;
        setModuleType(moduleType);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NULL);
        GridLayout gl = new GridLayout(2, false);
        container.setLayout(gl);

        Label addressSpaceLabel = new Label(container, SWT.NONE);
        addressSpaceLabel.setText("Address Space: ");

        addressSelectionCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Adds items in list order, so each combo index equals an index into moduleAddresses. For
        // example, [16, 32] gives "Base Address: 16" and "Base Address: 32".
        moduleAddresses.stream().forEach(address -> addressSelectionCombo.add(String.format("Base Address: %d", address)));
        // Preselects the first address, so OK without a change yields index 0.
        addressSelectionCombo.select(0);

        return area;
    }

    public int getAddressSelectionIndex() {
        return selectedAddressIndex;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }
    
    @Override
    protected void okPressed() {
        // Read before super.okPressed, which closes the dialog and disposes the combo.
        setAddressSelectionIndex(addressSelectionCombo.getSelectionIndex());
        super.okPressed();
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    private void setAddressSelectionIndex(int index){
        selectedAddressIndex = index;
    }
    
    @Override
    protected void skipPressed() {
        // Saved for the same reason as in okPressed, since skipPressed also closes the dialog.
        setAddressSelectionIndex(addressSelectionCombo.getSelectionIndex());
        super.skipPressed();
    }

}
