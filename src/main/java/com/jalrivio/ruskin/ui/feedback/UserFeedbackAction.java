/*
 * Opens the user feedback dialog over the workbench's modal dialog shell when the action runs.
 */
package com.jalrivio.ruskin.ui.feedback;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class UserFeedbackAction extends Action {

    /**
     * This constructor leaves the action's text unset.
     */
    public UserFeedbackAction() { }
    
	public UserFeedbackAction(IWorkbenchWindow window) {
		super(Messages.UserFeedbackAction_COMMENT_ON_RUSKIN_TITLE + "...");
	}

	@Override
	public void run() {
		UserFeedbackDialog dialog = new UserFeedbackDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
		dialog.open();
	}

}
