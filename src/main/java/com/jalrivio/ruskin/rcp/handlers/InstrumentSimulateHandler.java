package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.simulator.InstrumentSimulationDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the instrument simulation dialog, parented to the workbench's modal dialog shell.
 */
public class InstrumentSimulateHandler extends AbstractHandler
{
	@Override
	public Object execute( ExecutionEvent event ) throws ExecutionException
	{
		Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
		InstrumentSimulationDialog dialog = new InstrumentSimulationDialog( shell );
		dialog.open();
		return null;
	}

}
