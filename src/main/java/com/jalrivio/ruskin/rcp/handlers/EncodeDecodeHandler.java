package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.secure.EncodeDecodeDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Brings up a dialog with fields that allow a user to enter encoded and decoded secrets. This is a
 * development and trouble shooting tool.
 *
 */
public class EncodeDecodeHandler extends AbstractHandler {


    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // Only the monitor bounds are read from this shell. The dialog's parent is fetched again
        // from the provider below.
        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
        Rectangle screenSize = shell.getMonitor().getBounds();

        int locationX, locationY;
        // Centres an 850 x 400 dialog on the shell's monitor; on a 1920 x 1080 monitor this gives
        // (535, 340). If the dialog is larger than the monitor the offset goes negative.
        locationX = (screenSize.width - 850) / 2;
        locationY = (screenSize.height - 400) / 2;

        EncodeDecodeDialog dialog = new EncodeDecodeDialog(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                new Point(locationX, locationY));
        dialog.open();

        return null;
    }
}
