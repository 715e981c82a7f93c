/*
 * Opens a new FirmwareUpdateDialog for the instrument given at construction each time the attached
 * widget is selected, parented on the workbench's modal dialog shell.
 */
package com.jalrivio.ruskin.ui.listeners;

import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.PlatformUI;

public class FirmwareUpdateListener extends SelectionAdapter {

	private final ClientL2Model instrument;

	public FirmwareUpdateListener(ClientL2Model instrument) {
		this.instrument = instrument;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		new FirmwareUpdateDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instrument).open();
	}

}
