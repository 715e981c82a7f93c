/*
 * Opens the power values dialog at a position computed from the monitor of the modal dialog shell
 * and a fixed dialog size.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.widgets.dialogs.PowerValuesDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class PowerValuesHandler extends AbstractHandler
{
	private static final int DIALOG_WIDTH = 450;
	private static final int DIALOG_HEIGHT = 400;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// Center the dialog on the monitor of the parent shell.
		Shell parentShell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
		Rectangle screenSize = parentShell.getMonitor().getBounds();
		// Example: a 1920x1080 monitor gives x = (1920 - 450) / 2 = 735 and y = (1080 - 400) / 2 =
		// 340.
		int locationX = (screenSize.width - DIALOG_WIDTH) / 2;
		int locationY = (screenSize.height - DIALOG_HEIGHT) / 2;

		// The dialog is parented to the active workbench window's shell, while its position came
		// from the modal dialog shell's monitor.
		PowerValuesDialog dialog = new PowerValuesDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell(), new Point(locationX, locationY));
		dialog.open();
		return null;
	}
}
