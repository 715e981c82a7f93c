/*
 * Opens the PA10 XML upload dialog on the workbench's modal dialog shell each time the command
 * runs; the handler keeps no state and returns null.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.dialogs.factory.PA10XmlUploadDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

public class PA10XmlUploadHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		new PA10XmlUploadDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell()).open();
		return null;
	}
}
