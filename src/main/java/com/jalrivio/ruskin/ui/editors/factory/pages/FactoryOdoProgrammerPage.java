package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateProgressEvent;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateStatusEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.firmware.FirmwareImportHandler;
import com.jalrivio.ruskin.firmware.FirmwareMeta;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.instrument.firmware.DSLiteFirmwareFlashUtility;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;
import com.jalrivio.ruskin.ui.core.Colours;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Factory page for flashing firmware onto an ODO board over JTAG.
 *
 * <p>The flash itself is driven by {@link DSLiteFirmwareFlashUtility}, which
 * relies on TI's {@code DSLite} tool. Ruskin does not bundle that tool: the
 * operator installs Code Composer Studio 12.8.x and points Ruskin at its
 * install folder via the "Locate DSLite…" button; the located path is stored
 * in Ruskin's preferences. Until it has been located, the status line shows a
 * setup message ({@link #STATUS_SETUP}).
 *
 * <p>The page offers a firmware picker (listing only ODO firmware known to
 * {@link FirmwareService}), a status line and an <b>Upload</b> button.
 *
 * @see DSLiteFirmwareFlashUtility
 */
public class FactoryOdoProgrammerPage extends FormPage {

    private static final Logger LOG = Logger.getLogger(FactoryOdoProgrammerPage.class);

    private static final Color WHITE = Colours.WHITE;
    private static final Color STATUS_OK = Colours.GREEN_MESSAGE;
    private static final Color STATUS_FAIL = Colours.RED_MESSAGE;
    /** Setup still required — orange. */
    private static final Color STATUS_SETUP = Colours.ORANGE_MESSAGE;
    private static final Color STATUS_NORMAL = Colours.BLACK_MESSAGE;

    private static final String DSLITE_READY = "Ready to flash over JTAG (DSLite found).";
    private static final String DSLITE_NOT_CONFIGURED =
            "Setup required: install TI Code Composer Studio 12.8.x, then click \u201cLocate DSLite\u2026\u201d and pick its install folder.";
    private static final String NO_FIRMWARE = "No firmware selected.";
    private static final String NO_ODO_FIRMWARE = "No ODO firmware available in the firmware service.";

    /**
     * The file types the import dialog accepts, derived from
     * {@link RBRFileTypeID}.
     */
    private static final List<RBRFileTypeID> IMPORT_TYPES =
            List.of(RBRFileTypeID.RBRFW, RBRFileTypeID.RBRFW4, RBRFileTypeID.BIN);

    /** The import dialog's filter name: the type labels, comma-separated. */
    private static final String[] IMPORT_FILTER_NAMES =
            { IMPORT_TYPES.stream().map(RBRFileTypeID::getFilterLabel).collect(Collectors.joining(", ")) };

    /** The import dialog's extension filter — one SWT filter, the extensions {@code ;}-separated. */
    private static final String[] IMPORT_FILTER_EXTENSIONS =
            { IMPORT_TYPES.stream().map(RBRFileTypeID::getFilterExtension).collect(Collectors.joining(";")) };

    private Display display;

    private Composite parent;
    private Label statusLabel;
    private Group firmwareGroup;
    private Combo firmwareCombo;
    private Label fwLabel;
    private Button importButton;
    private Composite actionRow;
    private Button uploadButton;
    private Button dslitePathButton;
    private ProgressBar progressBar;
    private Label dslitePathLabel;

    /** Metas backing the combo, index-aligned with its items. */
    private final List<FirmwareMeta> firmwareMetas = new ArrayList<>();

    private EventManager eventManager;

    /** True while an upload thread is running — drives progress/status events. */
    private volatile boolean flashing;
    /** Final message from the most recent upload, shown as the status headline. */
    private String outcomeMessage;
    private boolean outcomeSuccess;

    /** The firmware currently selected for upload, or {@code null} if none can be loaded. */
    private FirmwareImage firmwareImage;

    /**
     * Creates the firmware programmer page.
     *
     * @param editor the factory editor hosting this page
     * @param id     the page id
     * @param title  the tab title
     */
    public FactoryOdoProgrammerPage(FormEditor editor, String id, String title) {
        super(editor, id, title);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        // Kept so the worker thread can post its result back to the UI thread.
        display = PlatformUI.getWorkbench().getDisplay();
        Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));
        body.setBackground(WHITE);

        parent = new Composite(body, SWT.NONE);
        parent.setLayout(new GridLayout(1, false));
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        parent.setBackground(WHITE);

        statusLabel = new Label(parent, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        statusLabel.setBackground(WHITE);

        createFirmwareGroup(parent);

        // The action row (Upload + the DSLite picker + progress bar) sits below
        // the firmware picker; its width is pinned to that picker's computed
        // width in relayout().
        actionRow = new Composite(parent, SWT.NONE);
        GridLayout actionLayout = new GridLayout(3, false);
        actionLayout.marginWidth = 0;
        actionLayout.marginHeight = 0;
        actionRow.setLayout(actionLayout);
        actionRow.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        actionRow.setBackground(WHITE);

        uploadButton = new Button(actionRow, SWT.PUSH);
        uploadButton.setText("Upload");
        uploadButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        uploadButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                upload();
            }
        });

        // Ruskin does not bundle the TI DSLite flash tool, so the operator points
        // it at their own CCS 12.8.x install folder here — Ruskin finds DSLite
        // inside it.
        dslitePathButton = new Button(actionRow, SWT.PUSH);
        dslitePathButton.setText("Locate DSLite\u2026");
        dslitePathButton.setToolTipText("Ruskin does not include DSLite. Pick your TI Code Composer Studio "
                + "12.8.x install folder (e.g. /Applications/ti/ccs1281) \u2014 Ruskin finds DSLite inside it. "
                + "(UniFlash\u2019s DSLite does not work with the XDS200 on macOS.)");
        dslitePathButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        dslitePathButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                chooseDslitePath();
            }
        });

        progressBar = new ProgressBar(actionRow, SWT.SMOOTH);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        progressBar.setVisible(false);

        // Shows where DSLite was found (or that none was located).
        dslitePathLabel = new Label(parent, SWT.NONE);
        dslitePathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        dslitePathLabel.setBackground(WHITE);

        eventManager = new EventManager(this);
        populateFirmwareCombo();
        updateStatusDisplay();
        relayout();
    }

    /**
     * Builds the "Firmware" selector group: a combo listing the ODO firmware
     * found by {@link FirmwareService}, a short description of the selection
     * below it, and the import button below that — all inside one
     * {@link Group} frame.
     */
    private void createFirmwareGroup(Composite parentComposite) {
        firmwareGroup = new Group(parentComposite, SWT.NONE);
        firmwareGroup.setText("Firmware");
        firmwareGroup.setLayout(new GridLayout(2, false));
        firmwareGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

        Label fwTypeLabel = new Label(firmwareGroup, SWT.NONE);
        fwTypeLabel.setText("Firmware:");

        firmwareCombo = new Combo(firmwareGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        firmwareCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        firmwareCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onFirmwareSelected();
            }
        });

        fwLabel = new Label(firmwareGroup, SWT.NONE);
        fwLabel.setText(NO_FIRMWARE);
        GridData fwLabelGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        fwLabelGD.horizontalSpan = 2;
        fwLabel.setLayoutData(fwLabelGD);

        importButton = new Button(firmwareGroup, SWT.PUSH);
        importButton.setText(Messages.FirmwareUpdateDialog_IMPORTING);
        GridData importGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        importGD.horizontalSpan = 2;
        importButton.setLayoutData(importGD);
        importButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                importFirmware();
            }
        });
    }

    /**
     * Refills the firmware combo from {@link FirmwareService}, keeping only ODO
     * firmware, applies the widest item's width so no entry is cut off, and
     * selects the latest firmware.
     */
    private void populateFirmwareCombo() {
        firmwareMetas.clear();
        firmwareCombo.removeAll();
        for (String name : FirmwareService.getInstalledFirmwareNames()) {
            FirmwareMeta meta = FirmwareService.getFirmwareMetaByName(name);
            // Only ODO firmware is kept; metas the service cannot resolve (null) are dropped, so
            // combo indices stay aligned with firmwareMetas.
            if (meta != null && FirmwareType.SENSOR_ODO.equals(meta.getFwType())) {
                firmwareMetas.add(meta);
            }
        }
        for (FirmwareMeta meta : firmwareMetas) {
            firmwareCombo.add(describeMeta(meta));
        }
        applyComboWidth(firmwareCombo);

        int latest = indexOfLatestFirmware();
        if (latest >= 0) {
            firmwareCombo.select(latest);
            onFirmwareSelected();
        }
    }

    /**
     * @return the index of the ODO firmware with the highest version, or
     *         {@code 0} when no version is known so at least the first entry
     *         is still selected, or {@code -1} when the list is empty.
     */
    private int indexOfLatestFirmware() {
        int best = -1;
        FirmwareVersion bestVersion = null;
        for (int i = 0; i < firmwareMetas.size(); ++i) {
            FirmwareVersion version = firmwareMetas.get(i).getVersion();
            // A later entry replaces the best only when strictly newer, so with equal versions the
            // first one listed wins.
            if (version != null && (bestVersion == null || version.compareTo(bestVersion) > 0)) {
                bestVersion = version;
                best = i;
            }
        }
        // With entries present but no versions, falls back to index 0 so the first entry is still
        // selected; e.g. three unversioned metas give 0, an empty list gives -1.
        if (best < 0 && !firmwareMetas.isEmpty()) {
            best = 0;
        }
        return best;
    }

    /** Loads the image backing the newly selected combo entry. */
    private void onFirmwareSelected() {
        int idx = firmwareCombo.getSelectionIndex();
        // Also covers -1 when nothing is selected; firmwareMetas and the combo items are
        // index-aligned, so a valid index maps directly to its meta.
        if (idx < 0 || idx >= firmwareMetas.size()) {
            return;
        }
        FirmwareMeta meta = firmwareMetas.get(idx);
        FirmwareImage image = null;
        try {
            image = FirmwareService.getFirmwareImageByName(meta.getName());
        } catch (Exception ex) {
            LOG.error("Unable to load firmware " + meta.getName() + ": " + ex.getMessage(), ex);
        }
        // An image without a description is treated as unloadable, the same as a load exception.
        if (image != null && image.getDescription() != null) {
            firmwareImage = image;
        } else {
            firmwareImage = null;
            MessageDialog.openError(parent.getShell(), "Error",
                    "Unable to load firmware image: " + meta.getName());
        }
        updateStatusDisplay();
    }

    /**
     * Opens the platform file dialog for a firmware file, imports it via
     * {@link FirmwareImportHandler}, and selects the resulting firmware in the
     * combo (only when it is ODO firmware — otherwise it is reported as
     * imported but not listed here). The start directory is remembered via
     * the {@link RBRPreferences} firmware-images directory.
     */
    private void importFirmware() {
        FileDialog dlg = new FileDialog(parent.getShell(), SWT.OPEN);
        dlg.setText(Messages.FirmwareUpdateDialog_LABEL_BUTTON_SELECT_FILE);
        dlg.setFilterNames(IMPORT_FILTER_NAMES);
        dlg.setFilterExtensions(IMPORT_FILTER_EXTENSIONS);

        String dir = RBRPreferences.getFirmwareImageDirectory();
        if (dir != null) {
            dlg.setFilterPath(dir);
        }
        String path = dlg.open();
        if (path == null) {
            return;
        }
        // The dialog's final directory is saved so the next import opens where this one ended.
        RBRPreferences.setFirmwareImagesDirectory(dlg.getFilterPath());

        try {
            FirmwareMeta meta = FirmwareImportHandler.importFile(path);
            if (meta != null) {
                onFirmwareImported(meta);
            }
        } catch (FirmwareException | IOException ex) {
            LOG.error("Failed to import firmware: " + ex.getMessage(), ex);
            MessageDialog.openError(parent.getShell(), "Import failed",
                    Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FAIL_TO_IMPORT_FIRMWARE
                            + ": " + ex.getMessage());
        }
    }

    /**
     * Refreshes the combo after a successful import and selects the new firmware
     * when it is ODO firmware. Non-ODO imports are not listed on this ODO-only
     * page, so they are explained rather than shown selected.
     */
    private void onFirmwareImported(FirmwareMeta meta) {
        // The combo is rebuilt first so the new entry exists before it is looked up by name.
        populateFirmwareCombo();
        if (FirmwareType.SENSOR_ODO.equals(meta.getFwType())) {
            selectFirmwareByName(meta.getName());
        } else {
            relayout();
            MessageDialog.openInformation(parent.getShell(), "Firmware imported",
                    meta.getName() + " was imported, but it is not ODO firmware so it is not shown here.");
        }
    }

    /** Selects the combo entry backing the firmware with the given name, if present. */
    private void selectFirmwareByName(String name) {
        for (int i = 0; i < firmwareMetas.size(); ++i) {
            if (firmwareMetas.get(i).getName().equals(name)) {
                firmwareCombo.select(i);
                onFirmwareSelected();
                return;
            }
        }
    }

    /** One-line human description of a meta for a combo entry. */
    private static String describeMeta(FirmwareMeta meta) {
        FirmwareVersion version = meta.getVersion();
        if (version != null) {
            return String.format("%s  (v%s)", meta.getName(), version);
        }
        return meta.getName();
    }

    /** Widens {@code combo} to its widest item plus room for the drop-down arrow. */
    private static void applyComboWidth(Combo combo) {
        // The width is applied through GridData, so any other layout data leaves the combo
        // untouched.
        if (!(combo.getLayoutData() instanceof GridData)) {
            return;
        }
        GridData gd = (GridData) combo.getLayoutData();
        int max = 0;
        // The GC holds a native resource, so it is disposed in finally even if measuring fails.
        GC gc = new GC(combo);
        try {
            gc.setFont(combo.getFont());
            for (String item : combo.getItems()) {
                max = Math.max(max, gc.textExtent(item).x);
            }
        } finally {
            gc.dispose();
        }
        // Adds 40 pixels for the drop-down arrow and padding; e.g. a widest item of 180 px gives a
        // widthHint of 220.
        gd.widthHint = max + 40;
    }

    /**
     * Recomputes the page's live layout, pinning the action row's width to the
     * firmware picker's computed width.
     */
    private void relayout() {
        if (parent == null || parent.isDisposed()) {
            return;
        }
        if (actionRow != null && !actionRow.isDisposed()
                && actionRow.getLayoutData() instanceof GridData) {
            // Span the same width as the firmware picker.
            ((GridData) actionRow.getLayoutData()).widthHint = firmwareGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        }
        parent.layout(true, true);
    }

    /**
     * Opens a directory picker so the operator can point Ruskin at their own TI
     * Code Composer Studio 12.8.x install folder. The choice is validated —
     * Ruskin looks for the {@code DSLite} flash tool inside it and records that
     * path in the preferences.
     */
    private void chooseDslitePath() {
        DirectoryDialog dlg = new DirectoryDialog(parent.getShell());
        dlg.setText("Select your Code Composer Studio install folder");
        dlg.setMessage("Pick your CCS 12.8.x install folder (e.g. /Applications/ti/ccs1281). "
                + "Ruskin will find DSLite inside it.");
        String current = RBRPreferences.getDslitePath();
        File currentFile = (current == null || current.isBlank()) ? null : new File(current);
        // Starts in the folder above the stored DSLite path when one is set, otherwise in the
        // default TI install folder.
        dlg.setFilterPath(currentFile != null && currentFile.getParentFile() != null
                ? currentFile.getParentFile().getAbsolutePath()
                : "/Applications/ti");
        String dir = dlg.open();
        if (dir == null) {
            return;
        }
        // A null result means no DSLite under the chosen folder; nothing is stored in that case.
        File dslite = DSLiteFirmwareFlashUtility.findDsliteIn(new File(dir));
        if (dslite == null) {
            MessageDialog.openError(parent.getShell(), "DSLite not found",
                    "No DSLite was found under:\n" + dir + "\n\nPick your Code Composer Studio install "
                    + "folder — the one that contains ccs/ccs_base/DebugServer/bin/DSLite (e.g. /Applications/ti/ccs1281).");
            return;
        }
        RBRPreferences.setDslitePath(dslite.getAbsolutePath());
        // Clearing the previous outcome lets the status line show the ready or setup message
        // again.
        outcomeMessage = null;
        updateStatusDisplay();
    }

    /**
     * Starts the JTAG flash of the selected firmware on a worker thread and
     * disables the controls until it settles.
     */
    private void upload() {
        // Guards against a double click starting a second flash while one is running; flashing is
        // only reset in finishUpload.
        if (firmwareImage == null || flashing) {
            return;
        }
        // Set before updateStatusDisplay so the controls are disabled and progress/status events
        // are accepted from here on.
        flashing = true;
        outcomeMessage = null;
        statusLabel.setForeground(STATUS_NORMAL);
        progressBar.setSelection(0);
        progressBar.setVisible(true);
        updateStatusDisplay();
        final FirmwareImage image = firmwareImage;

        // The worker captures this local rather than reading the field, so a combo change during
        // the flash cannot swap the image mid-upload.
        Thread worker = new Thread(() -> {
            String message;
            boolean success = false;
            try {
                FirmwareUpdateUtility updateUtility = FirmwareUpdateUtility.getJtagUpdateUtility(image);
                updateUtility.flash();
                success = true;
                message = "Firmware " + describe(image) + " uploaded successfully.";
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that catching InterruptedException clears, so the
                // thread's interrupted state is not lost.
                Thread.currentThread().interrupt();
                message = ex.getMessage();
                LOG.error("ODO board flash interrupted: " + message, ex);
            } catch (Exception ex) {
                message = ex.getMessage();
                LOG.error("ODO board flash failed: " + message, ex);
            }
            final boolean ok = success;
            final String result = message;
            // SWT widgets may only be touched on the UI thread, so the outcome is handed back
            // through asyncExec instead of updating labels here.
            display.asyncExec(() -> finishUpload(ok, result));
        }, "odo-programmer-flash");
        // Daemon so a flash still running does not keep the application alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    /** Reports the outcome of an upload on the UI thread and re-enables the controls. */
    private void finishUpload(boolean success, String message) {
        // Cleared before the disposal check so the flag never stays set if the page closed during
        // the flash.
        flashing = false;
        // The page may have been closed while the worker ran; touching disposed widgets would
        // throw.
        if (parent == null || parent.isDisposed()) {
            return;
        }
        progressBar.setVisible(false);
        outcomeSuccess = success;
        if (success) {
            outcomeMessage = "\u2713 " + (message == null ? "Firmware uploaded successfully." : message);
        } else {
            outcomeMessage = "\u2717 Upload FAILED — " + (message == null ? "unknown error" : message);
        }
        updateStatusDisplay();
        if (success) {
            MessageDialog.openInformation(parent.getShell(), "Success", message);
        } else {
            MessageDialog.openError(parent.getShell(), "Error",
                    message == null ? "Firmware upload failed." : message);
        }
    }

    /** Refreshes the status line, the firmware summary, the tooling hint and the controls. */
    private void updateStatusDisplay() {
        if (parent == null || parent.isDisposed()) {
            return;
        }
        // The DSLite path is shown on the label below the action row (not in
        // the status line); it always reflects the live preference.
        if (dslitePathLabel != null && !dslitePathLabel.isDisposed()) {
            String p = RBRPreferences.getDslitePath();
            dslitePathLabel.setText("DSLite: " + ((p == null || p.isBlank()) ? "(not set — click “Locate DSLite…”)" : p));
        }
        boolean dsliteReady = isDsliteConfigured();

        // While a flash runs the status line is updated by status events, so
        // the text/relayout below is skipped.
        if (!flashing) {
            if (outcomeMessage != null) {
                statusLabel.setText(outcomeMessage);
                statusLabel.setForeground(outcomeSuccess ? STATUS_OK : STATUS_FAIL);
            } else if (dsliteReady) {
                statusLabel.setText(DSLITE_READY);
                statusLabel.setForeground(STATUS_NORMAL);
            } else {
                // Quote the action in the message itself so the UI hints at what to do.
                statusLabel.setText(DSLITE_NOT_CONFIGURED);
                statusLabel.setForeground(STATUS_SETUP);
            }
            // Re-lay out the label's parent so the new text's size is applied.
            if (statusLabel.getParent() != null) {
                statusLabel.getParent().layout();
            }
        }

        if (firmwareImage != null) {
            fwLabel.setText(describe(firmwareImage));
        } else if (firmwareMetas.isEmpty()) {
            fwLabel.setText(NO_ODO_FIRMWARE);
        } else {
            fwLabel.setText(NO_FIRMWARE);
        }

        // Upload requires DSLite located (Ruskin ships no tooling).
        uploadButton.setEnabled(!flashing && dsliteReady && firmwareImage != null);
        firmwareCombo.setEnabled(!flashing && firmwareCombo.getItemCount() > 0);
        importButton.setEnabled(!flashing);
        if (dslitePathButton != null) {
            dslitePathButton.setEnabled(!flashing);
        }
        firmwareGroup.setEnabled(!flashing);
    }

    /** @return whether the required TI tooling has been located (Ruskin ships none). */
    private static boolean isDsliteConfigured() {
        return DSLiteFirmwareFlashUtility.isToolingConfigured();
    }

    /** Short human description of a selected firmware image: its type and version. */
    private static String describe(FirmwareImage image) {
        String type = image.getFirmwareType();
        FirmwareVersion version = image.getFirmwareVersion();
        StringBuilder sb = new StringBuilder();
        if (type != null && !type.isEmpty()) {
            sb.append(type);
        }
        if (version != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(version);
        }
        // Falls back to a generic text when neither type nor version is known, so the label is
        // never empty.
        return sb.length() == 0 ? "Firmware selected." : sb.toString();
    }

    /**
     * Mirrors flash percentage events onto the progress bar while a flash is
     * running.
     *
     * @param event the progress event
     */
    @Subscribe
    public void handleFirmwareUpdateProgressEvent(FirmwareUpdateProgressEvent event) {
        // Events arriving outside a flash, or after the page's widgets are gone, are ignored.
        if (!flashing || progressBar == null || progressBar.isDisposed()) {
            return;
        }
        progressBar.setSelection(event.getProgress());
    }

    /**
     * Mirrors flash status strings verbatim onto the status line while a flash
     * is running.
     *
     * @param event the status event
     */
    @Subscribe
    public void handleFirmwareUpdateStatusEvent(FirmwareUpdateStatusEvent event) {
        if (flashing && statusLabel != null && !statusLabel.isDisposed()) {
            statusLabel.setText(event.getStatus());
        }
    }

    @Override
    public void dispose() {
        if (eventManager != null) {
            // Nulled after dispose so a repeated dispose call does not dispose it twice.
            eventManager.dispose();
            eventManager = null;
        }
        super.dispose();
    }

}
