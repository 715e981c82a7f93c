/*
 * Builds a secured offline configuration file for a development kit from a seven-digit part
 * number. The handler opens a dialog whose verify listener limits keystrokes to digits and at most
 * seven characters. Its modify listener enables Assemble only at exactly seven. On Assemble,
 * okPressed asks for a save path and looks up the configuration object for the part number through
 * ArenaManager. writeEncryptedFile then stores that object as encrypted JSON; on failure the error
 * is shown and the inputs are unlocked.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class DevelopmentKitCanActAsFileGenerationHandler extends AbstractHandler {

    public DevelopmentKitCanActAsFileGenerationHandler() {
    }

    /**
     * Title-area dialog that accepts a seven-digit part number and, on Assemble, asks for a save
     * location and writes the encrypted configuration there, locking its inputs while that work
     * runs.
     */
    private static class DevelopmentKitCanActAsFileGenerationDialog extends RBRTitleAreaDialog {

        private final static Logger LOG = Logger.getLogger(DevelopmentKitCanActAsFileGenerationDialog.class);

        private final static String TITLE = "Assemble secured offline configuration";

        private final static String ASSEMBLE_BUTTON_LABEL = "Assemble";
        private final static String INFO_ENTER_PART = "Enter a 7 digit part number for the development kit";
        private final static String ERROR_PART_TOO_SHORT = "Part number must be 7 digits";
        private final static String INFO_ASSEMBLE = "Press Assemble to generate file";

        private final static String ERROR_NOT_DIGIT = "'%s' is not a digit (0-9)";
        private final static String ERROR_MAX_SIZE_EXCEEDED = "Maximum size is 7 digits";

        private Text partNumberText;

        public DevelopmentKitCanActAsFileGenerationDialog(Shell parentShell) {
            super(parentShell,
                    TITLE,
                    INFO_ENTER_PART,
                    350, 200);
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
         */
        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, ASSEMBLE_BUTTON_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            // Assemble starts disabled; only the modify listener enables it, once the field holds
            // exactly seven characters.
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(new GridLayout(1, false));

            createOfflineConfigurationSection(area);

            return area;
        }

        private void createOfflineConfigurationSection(Composite parent) {
            // Main composite
            Composite main = new Composite(parent, SWT.NONE);
            GridLayout radCompositeGL = new GridLayout(3, false);
            main.setLayout(radCompositeGL);
            GridData radCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
            main.setLayoutData(radCompositeGD);

            Label partNumberLabel = new Label(main, SWT.NONE);
            partNumberLabel.setText("Part:");

            partNumberText = new Text(main, SWT.BORDER);
            partNumberText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            // Runs before each edit is applied. Deletions carry empty text, so the loop is skipped
            // and they pass. Each inserted character is accepted only if it is a digit and the
            // text, after the selected range is replaced, stays within seven characters. The first
            // rejected character stops the loop and shows a warning.
            partNumberText.addVerifyListener(e -> {
                for (char c : e.text.toCharArray()) {
                    boolean isDigit = Character.isDigit(c);
                    boolean isBackSpace = c == '\b';
                    int selectionSize = e.end - e.start;
                    int currentTextSize = ((Text) e.widget).getText().length();
                    // Example: with six characters and no selection, 6 - 0 + 1 = 7 is allowed.
                    // With seven characters it gives 8 > 7 and is rejected, unless one character
                    // is selected, giving 7 - 1 + 1 = 7.
                    boolean maxReached = currentTextSize - selectionSize + 1 > 7;

                    e.doit = (isDigit && !maxReached) || isBackSpace;

                    if (!isDigit && !e.doit) {
                        setMessage(String.format(ERROR_NOT_DIGIT, c), IMessageProvider.WARNING);
                        break;
                    }
                    if (maxReached) {
                        setMessage(ERROR_MAX_SIZE_EXCEEDED, IMessageProvider.WARNING);
                        break;
                    }
                }

            });

            // Runs after each accepted edit and keeps the button and header message in step with
            // the length. An empty field prompts for input, any length other than seven shows an
            // error, and exactly seven enables Assemble.
            partNumberText.addModifyListener(e -> {
                String text = ((Text) e.getSource()).getText();
                if (text.length() == 0) {
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                    setMessage(INFO_ENTER_PART);
                } else if (text.length() != 7 && text.length() > 0) {
                    setMessage(ERROR_PART_TOO_SHORT, IMessageProvider.ERROR);
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                } else {
                    setMessage(INFO_ASSEMBLE, IMessageProvider.INFORMATION);
                    getButton(IDialogConstants.OK_ID).setEnabled(true);
                }
            });
        }

        protected String getFileName() {
            // Proposes the part number as the file name, starting in the preferred factory
            // configuration directory; okPressed treats a null result as no file chosen.
            return FileUtilities.saveAsDialog(RBRFileTypeID.SCAA, partNumberText.getText(), RBRPreferences.getFactoryConfigurationFileDirectory());
        }

        @Override
        protected void okPressed() {
            try {
                final String path = getFileName();
                // No path chosen: return without closing, so the user can try again.
                if (path == null) {
                    return;
                }

                // Inputs are locked while the lookup and write run; the catch block unlocks them
                // again if any step fails.
                getButton(IDialogConstants.OK_ID).setEnabled(false);
                partNumberText.setEnabled(false);

                CanActAsFile caa = ArenaManager.getCanActAsFile(partNumberText.getText());
                // A missing lookup result becomes an exception, so it reaches the same error
                // display as any other failure.
                if (caa == null) {
                    throw new IllegalArgumentException("No caa file found for " + partNumberText.getText());
                }

                writeEncryptedFile(caa, path);

                setErrorMessage(null);
                setMessage("File written to: " + path);

                // The dialog closes only after the file has been written.
                super.okPressed();

            } catch (Exception exception) {
                LOG.error(exception.getMessage(), exception);
                setErrorMessage(exception.getMessage());
                getButton(IDialogConstants.OK_ID).setEnabled(true);
                partNumberText.setEnabled(true);
            }
        }

        /**
         * Serializes the object to pretty-printed JSON with Jackson, passes that string to
         * Security.encrypt, and writes the result as UTF-8, replacing any existing file at the
         * path. The writer is closed even on failure, and errors propagate to okPressed.
         */
        private void writeEncryptedFile(CanActAsFile caa, String path) throws Exception {
            ObjectMapper mapper = new ObjectMapper();
            String jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(caa);

            String encryptedString = Security.encrypt(jsonString);

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))) {
                writer.write(encryptedString);
            }
        }
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The dialog is parented on the workbench's modal dialog shell.
        DevelopmentKitCanActAsFileGenerationDialog dialog = new DevelopmentKitCanActAsFileGenerationDialog(
                PlatformUI.getWorkbench()
                        .getModalDialogShellProvider()
                        .getShell()
        );
        dialog.open();
        return null;
    }
}
