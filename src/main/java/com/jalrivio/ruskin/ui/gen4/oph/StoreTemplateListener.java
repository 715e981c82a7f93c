package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.JSONFileSaveDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Selection listener and handler for the JSON File Save button. Opens a file
 * save dialog prompting the user to select a location to store a JSON-formatted
 * representation of the instrument configuration.
 */
public class StoreTemplateListener extends SelectionAdapter {

	private final ClientL2Model instrument;

	public StoreTemplateListener(ClientL2Model instrument) {
		this.instrument = instrument;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// If attached to instrument, modules will be set up.
		if (!instrument.getFactoryModel().hasSetupHWModules()) {
			instrument.getFactoryModel().setupInterrogatedModules();
		}

		InstrumentDescription description = instrument.getDescription();
		// The new Shell is parented to the active shell, so the dialog opens over the current
		// window.
		Shell shell = new Shell(Display.getDefault().getActiveShell());

		JSONFileSaveDialog dialog = new JSONFileSaveDialog(shell, description,
				instrument.getFactoryModel().getDescription(), instrument.getFactoryModel().getSFDescription());
		dialog.open();
	}
}
