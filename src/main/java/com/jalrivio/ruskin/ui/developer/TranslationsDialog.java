/*
 * Developer dialog that runs two localisation jobs through L10nService, one from each group
 * button. Export asks for a folder, loads every properties set and writes the missing keys there,
 * then reports a count per language. Import asks for a translated source file and then a target
 * file, storing each chosen folder in RBRPreferences for the next run. It then merges the two and
 * shows the outcome in a nested result dialog. Both jobs run inside their button listeners on the
 * UI thread, and an IOException from either is shown in an error box rather than passed on.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.ImportResult;
import com.jalrivio.ruskin.rcp.l10n.L10nService;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog consolidating the two l10n developer actions:
 * "Export missing translations" (writes missing keys to per-language files)
 * and "Import translations" (merges a translated properties file into a target).
 */
public class TranslationsDialog extends RBRTitleAreaDialog {

    /**
     * Convenience entry point that builds the dialog on the given parent shell and opens it;
     * callers get no return code back.
     */
    public static void openDialog(Shell parent) {
        TranslationsDialog dialog = new TranslationsDialog(parent);
        dialog.open();
    }

    public TranslationsDialog(Shell parentShell) {
        // Passes the header title and message to the superclass; the window caption is set
        // separately in configureShell.
        super(parentShell, "Translations Manager", "Load in and out translations for Ruskin");
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Missing Translations Exporter");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Builds on the inherited dialog area but gives it a single-column layout, so the export
        // and import groups stack vertically with 10-pixel margins and 8 pixels between them.
        Composite container = (Composite) super.createDialogArea(parent);

        GridLayout containerLayout = new GridLayout(1, false);
        containerLayout.marginWidth = 10;
        containerLayout.marginHeight = 10;
        containerLayout.verticalSpacing = 8;
        container.setLayout(containerLayout);

        // ─── Export group ─────────────────────────────────────────────────────────
        Group exportGroup = new Group(container, SWT.NONE);
        exportGroup.setText("Export");
        GridLayout exportLayout = new GridLayout(1, false);
        exportLayout.marginWidth = 8;
        exportLayout.marginHeight = 8;
        exportGroup.setLayout(exportLayout);
        // Fills and grabs horizontal space so the group spans the dialog width, but does not grab
        // height.
        exportGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label exportInfo = new Label(exportGroup, SWT.WRAP);
        exportInfo.setText(
            "Scans all NLS property files across both bundles and generates \n" +
            "export files for keys that are missing in any non-English language."
        );
        exportInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button exportButton = new Button(exportGroup, SWT.PUSH);
        exportButton.setText("Export missing translations");
        // The button is centred in its group and pushed 6 pixels below the info text.
        GridData exportBtnData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        exportBtnData.verticalIndent = 6;
        exportButton.setLayoutData(exportBtnData);
        // The listener runs the whole export synchronously and never closes this dialog, so both
        // jobs can be run one after the other.
        exportButton.addListener(SWT.Selection, e -> exportMissingTranslations());

        // ─── Import group ─────────────────────────────────────────────────────────
        Group importGroup = new Group(container, SWT.NONE);
        importGroup.setText("Import");
        GridLayout importLayout = new GridLayout(1, false);
        importLayout.marginWidth = 8;
        importLayout.marginHeight = 8;
        importGroup.setLayout(importLayout);
        importGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label importInfo = new Label(importGroup, SWT.WRAP);
        importInfo.setText(
            "Merges a translated properties file into an existing target file. \n" +
            "New keys are inserted alphabetically; existing keys with changed values are \n" +
            "updated in place. Non-ASCII characters are automatically Unicode-escaped."
        );
        importInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button importButton = new Button(importGroup, SWT.PUSH);
        importButton.setText("Import translations");
        GridData importBtnData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        importBtnData.verticalIndent = 6;
        importButton.setLayoutData(importBtnData);
        // Same pattern as export: a click starts the two-step file selection followed by the
        // merge.
        importButton.addListener(SWT.Selection, e -> importTranslations());

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The bar has a single default button, labelled Close and mapped to CANCEL_ID, so
        // dismissing through it yields the cancel return code; all the real work is started from
        // the group buttons.
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", true);
    }

    // ─── Export logic ─────────────────────────────────────────────────────────────

    private void exportMissingTranslations() {
        // Asks for an output folder; a null result means the user cancelled, and then nothing is
        // loaded or written.
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setMessage("Select directory to save missing translation property files:");
        String dir = dialog.open();
        if (dir == null) {
            return;
        }
        try {
            // Loads every properties set first, then passes the whole map and the chosen folder to
            // the exporter, which returns one count of written keys per language.
            Map<String, Properties> allProps = L10nService.loadAllProperties();
            Map<String, Integer> exportCounts = L10nService.exportMissingTranslations(allProps, new File(dir));
            // An empty map means no language had a missing key, so an info box says so instead of
            // showing an empty list.
            if (exportCounts.isEmpty()) {
                MessageDialog.openInformation(getShell(), "Info", "No missing keys detected.");
            } else {
                StringBuilder msg = new StringBuilder("Missing translations exported:\n\n");
                // Adds one line per entry in the map's iteration order; for example {de=12, fr=3}
                // produces "de: 12 keys" and "fr: 3 keys".
                exportCounts.forEach((lang, count) -> msg.append(lang).append(": ").append(count).append(" keys\n"));
                MessageDialog.openInformation(getShell(), "Complete", msg.toString());
            }
        } catch (IOException ex) {
            // Failures from both loading and writing land here; the message goes to the user and
            // the stack trace goes to standard error.
            MessageDialog.openError(getShell(), "Error", "Failed to export: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    // ─── Import logic ─────────────────────────────────────────────────────────────

    private void importTranslations() {
        // Step 1: select source (translated) properties file
        FileDialog importDialog = new FileDialog(getShell(), SWT.OPEN);
        importDialog.setText("Select translation file to import");
        importDialog.setFilterExtensions(new String[]{"*.properties"});
        // Starts in the folder remembered from the last import, so repeated imports from the same
        // place need no navigation.
        importDialog.setFilterPath(RBRPreferences.getTranslationsImportDir());
        String importPath = importDialog.open();
        // Cancelling the first chooser ends the import before any preference is changed.
        if (importPath == null) {
            return;
        }
        File importFile = new File(importPath);
        // The source folder is stored as soon as it is chosen, so it is remembered even if the
        // target step is then cancelled.
        RBRPreferences.setTranslationsImportDir(importFile.getParent());

        // Step 2: select target properties file
        FileDialog updateDialog = new FileDialog(getShell(), SWT.OPEN);
        updateDialog.setText("Select properties file to update");
        updateDialog.setFilterExtensions(new String[]{"*.properties"});
        // The target chooser uses its own remembered folder, kept separately from the source
        // chooser's folder.
        updateDialog.setFilterPath(RBRPreferences.getTranslationsSaveDir());
        String updatePath = updateDialog.open();
        if (updatePath == null) {
            return;
        }
        File updateFile = new File(updatePath);
        // The target folder is stored before the merge runs, so it is remembered even when the
        // merge fails.
        RBRPreferences.setTranslationsSaveDir(updateFile.getParent());

        try {
            // The merge only happens once both files are chosen; the returned counts and skipped
            // keys are shown only if it succeeds.
            ImportResult result = L10nService.importTranslations(importFile, updateFile);
            showImportResult(result);
        } catch (IOException ex) {
            // On failure no result dialog opens; the user sees the IOException message and the
            // trace goes to standard error.
            MessageDialog.openError(getShell(), "Error", "Failed to import translations: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void showImportResult(ImportResult result) {
        // Anonymous JFace Dialog on this dialog's shell, opened immediately; it only displays the
        // ImportResult and has no effect on the merge.
        new Dialog(getShell()) {
            @Override
            protected Control createDialogArea(Composite parent) {
                Composite container = (Composite) super.createDialogArea(parent);
                container.setLayout(new GridLayout(1, false));

                StringBuilder summary = new StringBuilder();
                // The inserted count is always shown, even when it is zero, while the updated line
                // is added only when something was replaced; with 3 inserted and 0 updated the
                // label reads just "3 translation(s) inserted.".
                summary.append(result.getInserted()).append(" translation(s) inserted.");
                if (result.getUpdated() > 0) {
                    summary.append("\n").append(result.getUpdated())
                           .append(" translation(s) updated (value replaced).");
                }
                Label summaryLabel = new Label(container, SWT.NONE);
                summaryLabel.setText(summary.toString());
                summaryLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

                // The skipped section, made of a count label and a scrollable list, is created
                // only when some keys were skipped, so an import with no skips shows just the
                // summary.
                if (!result.getSkipped().isEmpty()) {
                    Label skippedLabel = new Label(container, SWT.NONE);
                    skippedLabel.setText(result.getSkipped().size() + " key(s) skipped (value unchanged):");
                    skippedLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

                    // SWT.SINGLE limits the selection to one key, and that key is what the
                    // double-click handler copies.
                    List keysList = new List(container, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
                    for (String key : result.getSkipped()) {
                        keysList.add(key);
                    }
                    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
                    // The 200-pixel height hint stops a long skipped list from stretching the
                    // dialog; the list scrolls instead.
                    gd.heightHint = 200;
                    keysList.setLayoutData(gd);

                    // Double-click copies the selected key to the clipboard
                    keysList.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseDoubleClick(MouseEvent e) {
                            String[] selection = keysList.getSelection();
                            // An empty selection means there is nothing to copy, so the click is
                            // ignored.
                            if (selection.length > 0) {
                                // A Clipboard holds a native resource, so a new one is created for
                                // each copy and disposed in finally, even if setContents throws.
                                Clipboard clipboard = new Clipboard(keysList.getDisplay());
                                try {
                                    // The key is offered as plain text only, through the single
                                    // TextTransfer type.
                                    clipboard.setContents(new Object[]{selection[0]}, new Transfer[]{TextTransfer.getInstance()});
                                } finally {
                                    clipboard.dispose();
                                }
                            }
                        }
                    });
                }

                return container;
            }

            @Override
            protected Point getInitialSize() {
                Point size = super.getInitialSize();
                // Keeps the computed height but widens the dialog to at least 550 pixels; for
                // example a computed 420x300 becomes 550x300.
                return new Point(Math.max(550, size.x), size.y);
            }

            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText("Import Complete");
            }

            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                // A single OK button dismisses the result view, since the merge has already
                // finished.
                createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
            }
        }.open();
    }
}
