/*
 * Opens a foil configuration dialog for the given OpH model each time the widget is selected,
 * parented on the active shell of the current display.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

public class ConfigureFoilListener extends SelectionAdapter {
	
	private final OpHClientModel instrument; 

	public ConfigureFoilListener(OpHClientModel instrument) {
		this.instrument = instrument;
	}
	
	@Override
	      public void widgetSelected(SelectionEvent event) {
		new FoilConfigurationDialog(Display.getCurrent().getActiveShell(), instrument).open();
	}
}
