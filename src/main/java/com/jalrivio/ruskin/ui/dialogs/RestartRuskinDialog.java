package com.jalrivio.ruskin.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that Ruskin must restart, for example once an update has been installed. The
 * first button (index 0, which equals IDialogConstants.OK_ID) is the one that restarts; closing the
 * dialog any other way returns SWT.DEFAULT and leaves Ruskin running.
 */
public class RestartRuskinDialog extends MessageDialog {

	/**
	 * @param parentShell
	 *            the parent shell
	 * @param dialogTitle
	 *            the dialog title, or null if none
	 * @param dialogTitleImage
	 *            the dialog title image, or null if none
	 * @param dialogMessage
	 *            the message
	 * @param dialogImageType
	 *            one of the MessageDialog kinds, e.g. MessageDialog.INFORMATION
	 * @param dialogButtonLabels
	 *            the button labels; the first one restarts
	 * @param defaultIndex
	 *            the index of the default button
	 */
	public RestartRuskinDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
			int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
		// Labels and default index pass through unchanged; open() returns the index of the pressed
		// button, so 0 means restart.
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
				defaultIndex);
	}
}
