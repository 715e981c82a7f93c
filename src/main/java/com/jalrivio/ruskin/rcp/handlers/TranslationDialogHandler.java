/*
 * Opens the translations dialog on the shell supplied by AbstractRbrHandler whenever the command
 * runs, returning no result.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.developer.TranslationsDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler for TranslationsDialog.
 */
public class TranslationDialogHandler extends AbstractRbrHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        TranslationsDialog.openDialog(getShell());
        return null;
    }

}
