package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.configuration.json.OEMProductConfigurationDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the OEM product configuration dialog on the modal dialog shell.
 */
public class OemProductConfigurationHandler extends AbstractHandler
{
    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {

        new OEMProductConfigurationDialog( PlatformUI.getWorkbench().getModalDialogShellProvider().getShell() ).open();
        return null;
    }

}
