/*
 * Gives the OpH instrument base handler its dialog step: for the given shell and OpH client
 * models, it opens the foil configuration dialog.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.gen4.oph.FoilConfigurationDialog;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class ConfigureFoilHandler extends AbstractOpHInstrumentHandler {

	@Override
	protected void openDialog(Shell shell, List<OpHClientModel> instruments) {
	        new FoilConfigurationDialog(shell, instruments).open();
	    }
	   

}
