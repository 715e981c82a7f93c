/*
 * Shows a modal error message with one OK button over the active shell of the current display, and
 * reports whether the user pressed OK.
 */
package com.jalrivio.ruskin.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ErrorDialog {
	
	private final String title;
	private final String message;
	
	public ErrorDialog(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public boolean open() {
		// Must run on the SWT UI thread, since Display.getCurrent() returns null on any other
		// thread.
		Shell shell = Display.getCurrent().getActiveShell();
		Image dialogTitleImage = null;
		int dialogImageType = MessageDialog.ERROR;
		String[] dialogButtonLabels = { IDialogConstants.OK_LABEL };
		int defaultButtonIndex = 1;
		MessageDialog dialog = new MessageDialog(
				shell, title, dialogTitleImage, message, dialogImageType,
				dialogButtonLabels, defaultButtonIndex);

		// open() returns the index of the pressed button, so 0 means OK; closing the window
		// another way gives false.
		if (dialog.open() == 0) {
			return true;
		}
		return false;
	}

}
