/*
 * Asks how to handle a download for the given file, showing the file name on its own indented line
 * between two messages. The three buttons map to distinct ids so the caller can branch on the
 * result: Append to OK_ID, Download to YES_ID and Cancel to CANCEL_ID.
 */
package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AppendDownloadDialog
extends RBRDialog {
	private static final String TITLE = Messages.AppendDownloadDialog_TITLE;
	private String filename;

	public AppendDownloadDialog(String filename) {
		super(TITLE);

		this.filename = filename;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = CompositeBuilder.getBuilder(parent).build();

		Composite infoArea = CompositeBuilder.getBuilder(composite).build();
		// The file name follows a line break and three spaces so that it stands out under the
		// first message.
		LabelBuilder.getBuilder(infoArea).withText(Messages.AppendDownloadDialog_TEXT1 + "\n   " + filename).build(); //$NON-NLS-1$
		LabelBuilder.getBuilder(infoArea).withText(Messages.AppendDownloadDialog_TEXT2).build();

		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Append is the default button; the other two are not.
		createButton(parent, IDialogConstants.OK_ID, Messages.AppendDownloadDialog_BUTTON_APPEND, true);
		createButton(parent, IDialogConstants.YES_ID, Messages.AppendDownloadDialog_BUTTON_DOWNLOAD, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

}
