/*
 * Lets the user stamp a PDF from a modal dialog that collects three paths: document, stamp and
 * signature. The stamp and signature fields come prefilled from factory preferences. All three
 * Browse buttons share one listener that fills the matching field and re-checks whether Proceed
 * may be enabled. On Proceed, okPressed asks for a destination in the source folder, calls
 * PdfStamper.addSeal with the three paths, closes the dialog and opens the result. The handler's
 * execute only builds the dialog on the workbench's modal shell and opens it.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.pdf.PdfStamper;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.File;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class StampDocumentHandler extends AbstractHandler {

    private static class StampDocumentDialog extends RBRTitleAreaDialog {
        private static final String DEFAULT_ENTRY_TEXT = "Browse...";
        private static final String TITLE = "Stamper";
        private static final String MESSAGE = "Stamps each page of a pdf document with an image in the bottom right hand corner";
        private static final Logger LOG = Logger.getLogger(StampDocumentDialog.class);

        private class BrowseButtonListener extends SelectionAdapter {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The document field is the fallback target; the source widget decides which field
                // receives the chosen path.
                Text textControl = documentLocation;

                if (e.widget == stampLocationButton) {
                    textControl = stampLocation;
                } else if (e.widget == signatureLocationButton) {
                    textControl = signatureLocation;
                }

                String path = textControl.getText();
                // An empty field starts the file dialog in the user's home directory; otherwise
                // the field's current text is used as the starting filter path.
                if (path == null || path.isEmpty()) {
                    path = System.getProperty("user.home");
                }
                RSKFileDialog dialog = new RSKFileDialog(getShell(), SWT.OPEN);

                // Set the text
                dialog.setText(Messages.LoadFileAction_DIALOG_TEXT);

                dialog.setFilterPath(path);
                // The same *.pdf filter applies to all three fields.
                dialog.setFilterExtensions(new String[] {"*.pdf"});
                path = dialog.open();
                // open() returns null on cancel, so the field keeps its old text.
                if (path != null) {
                    textControl.setText(path);
                }
                // Enable the OK button only when both the document and stamp files exist.
                updateButtons();
            }

            /**
             * Enablement is only re-evaluated after a Browse selection, and the signature path
             * takes no part in it.
             */
            private void updateButtons() {
                File documentFile = new File(documentLocation.getText());
                File stampFile = new File(stampLocation.getText());

                okButton.setEnabled((documentFile.exists() && stampFile.exists()));
            }
        }

        private Text stampLocation;
        private Text documentLocation;
        private Text signatureLocation;
        private Button stampLocationButton;
        private Button documentLocationButton;
        private Button signatureLocationButton;
        private Button okButton;

        /**
         * One instance serves all three Browse buttons.
         */
        private final BrowseButtonListener browseButtonListener = new BrowseButtonListener();

        /**
         * Default constructor
         *
         * @param parentShell
         *            Shell of caller
         */
        public StampDocumentDialog(Shell parentShell) {
            super(parentShell, TITLE, MESSAGE, 500, 270 /*height*/);
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // create Proceed and Close buttons
            okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
            // Starts disabled; only BrowseButtonListener.updateButtons turns it on.
            okButton.setEnabled(false);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);

            area.setLayout(new GridLayout(1, true));

            createWidgets(area);
            return area;
        }

        private void createWidgets(Composite parent) {
            Composite mainComposite = new Composite(parent, SWT.NONE);
            // Three columns make each row a label, a text field and a Browse button, so the
            // creation order below fixes the layout.
            mainComposite.setLayout(new GridLayout(3, false));
            mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            // Document Location
            new Label(mainComposite, SWT.NONE).setText("Document:");
            documentLocation = new Text(mainComposite, SWT.BORDER);
            documentLocation.setText("");
            documentLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            documentLocationButton = new Button(mainComposite, SWT.PUSH);
            documentLocationButton.setText(DEFAULT_ENTRY_TEXT);
            documentLocationButton.addSelectionListener(browseButtonListener);

            // Stamp Location
            new Label(mainComposite, SWT.NONE).setText("Stamp:");
            stampLocation = new Text(mainComposite, SWT.BORDER);
            // Because this is prefilled, browsing to the document alone can enable Proceed if the
            // preferred stamp file exists.
            stampLocation.setText(RBRPreferences.getFactoryStampFile());
            stampLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            stampLocationButton = new Button(mainComposite, SWT.PUSH);
            stampLocationButton.setText(DEFAULT_ENTRY_TEXT);
            stampLocationButton.addSelectionListener(browseButtonListener);

            // Factory Signature
            new Label(mainComposite, SWT.NONE).setText("Signature:");
            signatureLocation = new Text(mainComposite, SWT.BORDER);
            signatureLocation.setText(RBRPreferences.getFactorySignatureFile());
            signatureLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            signatureLocationButton = new Button(mainComposite, SWT.PUSH);
            signatureLocationButton.setText(DEFAULT_ENTRY_TEXT);
            signatureLocationButton.addSelectionListener(browseButtonListener);
            mainComposite.pack();
        }

        @Override
        public void okPressed() {
            String source = documentLocation.getText();
            // Normalizing first means the parent and name come from the cleaned path; a bare name
            // such as "a.pdf" has no parent, and an empty field yields no parent either, so both
            // reach the warning branch.
            Path sourcePath = Paths.get(source).normalize();
            Path sourceFolder = sourcePath.getParent();
            Path sourceFile = sourcePath.getFileName();
            String destination = null;
            if ((sourceFolder != null) && (sourceFile != null)) {
                // The suggested name is the source name after FileUtilities.stripExtension plus
                // "_stamped.pdf", offered in the source folder; for example, /docs/report.pdf
                // would suggest report_stamped.pdf in /docs if the extension is stripped to
                // "report".
                destination = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF,
                        FileUtilities.stripExtension(sourceFile.toString()) + "_stamped.pdf",
                        sourceFolder.toString());
                if (destination != null) {
                    try {
                        PdfStamper.addSeal(source, stampLocation.getText(), signatureLocation.getText(), destination);
                    } catch (UncheckedIOException e) {
                        UserNotification.error("Unable to stamp document", e.getCause());
                        return;
                    }
                }
                // The dialog is closed before the output is opened; errors from opening the PDF
                // are only logged, not shown to the user.
                super.close();
                try {
                    FileUtilities.openPDF(destination);
                } catch (PartInitException | MalformedURLException e) {
                    LOG.error(e.getMessage(), e);
                }
            } else {
                UserNotification.warnWithConfirmation(
                            "Operation Cancelled",
                            String.format("Unable to stamp document. Path %s has no elements and failed to export.", source));
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent
     * )
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The workbench's modal dialog shell parents the dialog; the handler returns null because
        // the command produces no result.
        StampDocumentDialog dialog = new StampDocumentDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
        dialog.open();
        return null;
    }
}
