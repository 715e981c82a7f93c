package com.jalrivio.ruskin.ui.notification;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal confirmation dialog with a continue button and a cancel button.
 * Cancel is the default button. Closing the dialog by any route other than
 * the continue button (the title-bar X, Escape, ...) means cancel.
 */
public class ConfirmationDialog {

    private final String title;
    private final String message;

    public ConfirmationDialog(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

    /**
     * Opens the dialog.
     *
     * @return <code>true</code> if the operator confirmed, <code>false</code>
     *         if the dialog was cancelled
     */
    public boolean open() {
        // Must run on the display thread, since Display.getCurrent() is null elsewhere; a null
        // active shell leaves the dialog without a parent.
        final Shell shell = Display.getCurrent().getActiveShell();
        final Image dialogTitleImage = null;
        // Cancel is passed as default index 1 so that pressing Enter without choosing cancels.
        final MessageDialog dialog = new MessageDialog(shell,
                                                       title,
                                                       dialogTitleImage,
                                                       message,
                                                       MessageDialog.CONFIRM,
                                                       new String[] { Messages.ConfirmationDialog_CONTINUE_BUTTON,
                                                                      IDialogConstants.CANCEL_LABEL },
                                                       1); // default button: cancel
        // Index 0 is the continue button; any other result, including -1 when the dialog is closed
        // without a button, counts as cancel.
        return dialog.open() == 0;
    }
}
