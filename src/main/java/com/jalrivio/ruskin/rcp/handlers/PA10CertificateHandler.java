package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.dialogs.factory.PA10CertificateDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the PA10 certificate dialog on the modal dialog shell.
 */
public class PA10CertificateHandler extends AbstractHandler
{
    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        new PA10CertificateDialog( PlatformUI.getWorkbench().getModalDialogShellProvider().getShell() ).open();
        return null;
    }
}
