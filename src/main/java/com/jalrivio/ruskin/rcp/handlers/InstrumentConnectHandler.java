/*
 * Opens the network device connection dialog on the workbench's modal dialog shell when the
 * command runs.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.dialogs.NetworkDeviceConnectionDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

public class InstrumentConnectHandler extends AbstractHandler {

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        NetworkDeviceConnectionDialog dialog =
                new NetworkDeviceConnectionDialog(PlatformUI.getWorkbench()
                        .getModalDialogShellProvider().getShell());
        // The dialog's return code is ignored, and the handler returns null whatever the user
        // chooses.
        dialog.open();

        return null;
    }

}
