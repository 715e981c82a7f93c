package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.data.feedback.UserFeedbackDialog;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This is the action required to provide feedback
 */
@SuppressWarnings("javadoc")
public class UserFeedbackAction extends Action {
    /**
     * These static fields hold one value per JVM, not one per action, so every UserFeedbackAction
     * instance and every other caller sees the same name and password.
     */
    private static String employeeName = "";
    /**
     * This starts as an empty string, not null, so callers never see null until the setter is
     * given null.
     */
    private static String employeePassword = "";

    /**
     * returns the name of the user adding feedback
     */
    public static String getEmployeeName() {
        return employeeName;
    }

    /**
     * returns the password of the user adding feedback
     */
    public static String getEmployeePassword() {
        return employeePassword;
    }

    /**
     * sets the name of the user adding feedback to a specific message
     */
    public static void setEmployeeName(String name) {
        // This stores null or empty values without checking them.
        employeeName = name;
    }

    /**
     * sets the password of the user adding feedback to a specific message
     */
    public static void setEmployeePassword(String password) {
        employeePassword = password;
    }

    /**
     * The no-argument form leaves the action text unset.
     */
    public UserFeedbackAction() {
    }

    /**
     * This indicates the action for the useer for providing feedback
     */
    public UserFeedbackAction(IWorkbenchWindow window) {
        // The window argument is not used; only the label text is set.
        super(Messages.UserFeedbackAction_COMMENT_ON_RUSKIN_TITLE + "...");
    }

    @Override
    public void run() {
        // The dialog is parented to the workbench's modal dialog shell, not to the window that was
        // passed in.
        UserFeedbackDialog dialog = new UserFeedbackDialog(PlatformUI
                .getWorkbench().getModalDialogShellProvider().getShell());
        // Whether open() blocks depends on the dialog's own settings.
        dialog.open();
    }
}
