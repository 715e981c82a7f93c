package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.dialogs.MlmProgrammerDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Opens the MLM programmer dialog returned by MlmProgrammerDialog.getDialog.
 */
public class MlmProgrammingHandler extends AbstractHandler
{
    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        MlmProgrammerDialog dialog = MlmProgrammerDialog.getDialog();
        dialog.open();
        
        return null;
    }
}
