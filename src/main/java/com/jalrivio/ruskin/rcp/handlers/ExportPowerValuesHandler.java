/*
 * Opens the power model dialog on the workbench's modal dialog shell when the command runs.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.developer.PowerModelDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

public class ExportPowerValuesHandler extends AbstractHandler {

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        try {
            new PowerModelDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell())
                    .open();
        } catch (Exception e) {
            // Wraps any failure in the exception type the command framework expects, keeping its
            // message and cause, so the error is reported rather than escaping unchecked.
            throw new ExecutionException(e.getMessage(), e);
        }

        return null;
    }

}
