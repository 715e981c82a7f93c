/*
 * Opens a firmware update dialog for the instrument on each selection, parented on the shell given
 * by the workbench's modal dialog shell provider.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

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
		new FirmwareUpdateDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				instrument).open();
	}
}
