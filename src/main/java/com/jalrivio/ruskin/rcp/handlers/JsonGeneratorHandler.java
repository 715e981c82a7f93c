package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.dialogs.factory.JsonGeneratorDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the JSON generator dialog on the modal dialog shell.
 */
public class JsonGeneratorHandler extends AbstractHandler
{
    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        JsonGeneratorDialog dialog = new JsonGeneratorDialog( PlatformUI.getWorkbench().getModalDialogShellProvider().getShell() );
        dialog.open();
        
        return null;
    }
}
