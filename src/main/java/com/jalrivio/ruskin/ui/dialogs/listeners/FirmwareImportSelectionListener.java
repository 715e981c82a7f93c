/*
 * Handles a button press that lets the user pick a firmware image file, imports it, and passes the
 * result to the firmware update dialog. widgetSelected opens a file chooser that starts in the
 * stored firmware directory and saves the browsed directory back to preferences. It then imports
 * the file through FirmwareImportHandler and hands the file name and metadata to the dialog. An
 * import failure puts an error on the dialog, resets its firmware selection combo, and disables
 * the pressed button.
 */
package com.jalrivio.ruskin.ui.dialogs.listeners;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.firmware.FirmwareImportHandler;
import com.jalrivio.ruskin.firmware.FirmwareMeta;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;

public class FirmwareImportSelectionListener extends SelectionAdapter {

    private static final List<RBRFileTypeID> IMPORT_TYPES = List.of(
            RBRFileTypeID.RBRFW,
            RBRFileTypeID.RBRFW4,
            RBRFileTypeID.BIN
    );

    /**
     * All three types are joined into one filter entry, so the chooser offers a single choice that
     * matches any of them. The labels are joined with commas for display.
     */
    private static final String[] FILE_FILTER_LABELS = new String[] {IMPORT_TYPES.stream()
            .map(RBRFileTypeID::getFilterLabel)
            .collect(Collectors.joining(", "))};

    /**
     * SWT's FileDialog separates several extension patterns within one filter entry with ';'.
     */
    private static final String[] FILE_FILTER_EXTENSIONS = new String[] {IMPORT_TYPES.stream()
            .map(RBRFileTypeID::getFilterExtension)
            .collect(Collectors.joining(";"))};
    private final FirmwareUpdateDialog dialog;

    public FirmwareImportSelectionListener(final FirmwareUpdateDialog dialog) {
        // A null dialog fails here at construction instead of on the first click.
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        // The cast requires this listener to be attached to a Button.
        Button button = (Button)event.widget;
        String firmwarePath = selectFirmwarePath(button);

        // FileDialog.open returns null when the user cancels, so no import is attempted.
        if (firmwarePath == null) {
            return;
        }

        try {
            final FirmwareMeta metadata = FirmwareImportHandler.importFile(firmwarePath);
            // A null metadata result is ignored silently, and no error is shown.
            if (metadata != null) {
                dialog.handleImportedFirmware(getFirmwareName(firmwarePath), metadata);
            }
        } catch (FirmwareException | IOException e) {
            dialog.setErrorMessage(Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FAIL_TO_IMPORT_FIRMWARE + ":" + e.getMessage());
            dialog.updateFirmwareSelectCombo(-1, null, null);
            button.setEnabled(false);
        }
    }

    /**
     * Only the file name, without its directory, is passed on to the dialog.
     */
    private String getFirmwareName(String firmwarePath) {
        File file = new File(firmwarePath);
        return file.getName();
    }

    private String selectFirmwarePath(final Button button) {
        final String path = RBRPreferences.getFirmwareImageDirectory();
        final FileDialog dlg = new FileDialog(button.getShell());
        dlg.setText(Messages.FirmwareUpdateDialog_LABEL_BUTTON_SELECT_FILE);
        dlg.setFilterNames(FILE_FILTER_LABELS);
        dlg.setFilterExtensions(FILE_FILTER_EXTENSIONS);
        dlg.setFilterPath(path);
        // The filter path is written back to preferences right after open returns, even when the
        // user cancels, so the next browse starts there.
        final String selectedPath = dlg.open();
        // remember the directory the user browsed to
        RBRPreferences.setFirmwareImagesDirectory(dlg.getFilterPath());
        return selectedPath;
    }
}
