/*
 * Modal dialog that lets the user pick one sensor model from a read-only combo. Each model string
 * keys its SFSensor in the combo's data. On OK the selected text is looked up to set the
 * selection. getSelection returns that sensor after OK and null if OK was never pressed.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.database.SFSensor;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SensorModelTypeDialog extends Dialog {

	List<SFSensor> options;
	SFSensor selection;
	Combo combo;

	public SensorModelTypeDialog(List<SFSensor> options) {
		// The dialog is parented to the currently active shell.
		super(Display.getDefault().getActiveShell());
		setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL);
		this.options = options;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select sensor type");
	}
	
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    	// Only an OK button is created; no Cancel button is added.
    	createButton(parent, OK, IDialogConstants.OK_LABEL, true);
    }

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		combo = new Combo (container, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (SFSensor sensor : options)
		{
			// Keyed by model string; if two sensors share a model, the later one overwrites the
			// data, so both combo entries return it.
			combo.setData(sensor.getModel(), sensor);
			combo.add(sensor.getModel());
		}
		// Preselects the first model so that OK has a choice to read.
		combo.select(0);
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 200);
	}

	public SFSensor getSelection()
	{
		return  selection;
	}

	@Override
	protected void okPressed() {
		// Resolves the chosen text back to its sensor before the dialog closes.
		selection = (SFSensor) combo.getData(combo.getText());
		super.okPressed();
	}
}
