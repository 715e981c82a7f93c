/*
 * Opens the user feedback dialog with the workbench's modal dialog shell as its parent, then
 * returns null as the command result.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.feedback.UserFeedbackDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
* Opens the user feedback dialog
*/
public class CommentOnRuskinHandler extends AbstractHandler {
    
   
    /**
     * @see IHandler#execute(ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        new UserFeedbackDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell()).open(); 
        return null;
    }

}
