/*
 * Warns that the file named by the download properties' append-to-file setting already exists, and
 * lets the user pick one of three outcomes through the dialog's return code: open it (OK, the
 * default), download (YES) or cancel. The dialog area is two stacked labels, and the first one
 * puts the file on its own indented line under the first message.
 */
package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OpenExistingFileDialog extends RBRDialog {

    private static final String TITLE = Messages.OpenExistingFile_DIALOG_TITLE;
    /**
     * Read only when the dialog area is built, so its append-to-file value must already be set
     * when the dialog opens.
     */
    private DownloadProperties properties;

    public OpenExistingFileDialog(DownloadProperties properties) {
        super(TITLE);
        this.properties = properties;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = CompositeBuilder.getBuilder(parent).build();
        Composite infoArea = CompositeBuilder.getBuilder(composite).build();
        LabelBuilder.getBuilder(infoArea)
                    .withText(Messages.OpenExistingFile_DIALOG_TEXT1 + "\n   " +
                                      properties.getAppendToFile().getFile())
                    .build();
        LabelBuilder.getBuilder(infoArea).withText(Messages.OpenExistingFile_DIALOG_TEXT2).build();
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OPEN_LABEL, true);
        // The download choice reuses the YES id, so callers can tell it apart from Open by the
        // return code.
        createButton(parent, IDialogConstants.YES_ID, Messages.AppendDownloadDialog_BUTTON_DOWNLOAD, false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }


}
