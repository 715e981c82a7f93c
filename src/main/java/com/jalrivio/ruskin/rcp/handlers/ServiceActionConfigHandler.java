/*
 * Opens the service action list dialog with only a parent shell, the workbench's modal dialog
 * shell, and creates a new dialog each time the command runs.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.serviceaction.ServiceActionListDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * The handler for opening the service action list dialog.
 *
 */

public class ServiceActionConfigHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		new ServiceActionListDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell()).open();

		return null;
	}
}
