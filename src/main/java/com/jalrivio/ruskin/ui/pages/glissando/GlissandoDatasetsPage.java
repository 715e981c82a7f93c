package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.glissando.GlissandoDatasetWriter;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.data.io.ExistingDownload;
import com.jalrivio.ruskin.data.io.FileDownloadUtils;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.DatasetHeaderResponse;
import com.jalrivio.ruskin.server.glissando.dto.DatasetListResponse;
import com.jalrivio.ruskin.server.glissando.dto.DatasetResponse;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.ErrorDialog;
import com.jalrivio.ruskin.ui.widgets.LoadingSpinner;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the server's datasets in a checkable, sortable table and downloads or deletes the checked
 * ones. Rows are refreshed every REFRESH_INTERVAL_MS, so check marks are kept by UDI rather than
 * by row.
 */
public class GlissandoDatasetsPage {

    private static final Logger LOG = Logger.getLogger(GlissandoDatasetsPage.class);

    // Table column indices
    private static final int COL_SERIAL = 1;
    /**
     * Indices count from 1 because column 0 holds only the checkbox. They must match the order the
     * columns are added in createTable.
     */
    private static final int COL_CREATED = 2;
    private static final int COL_MODIFIED = 3;
    private static final int COL_PROFILES = 4;
    private static final int COL_SAMPLES = 5;

    // Periodic auto-refresh interval, ms
    private static final int REFRESH_INTERVAL_MS = 5000;

    /**
     * Every server call goes through this object, always from a background thread.
     */
    private final GlissandoV2 glissando;
    // The datasets backing the table rows, in the same order.
    private final List<DatasetResponse> rows = new ArrayList<>();

    // Current sort state, driven by clicking a column header.
    private int sortColumn = COL_MODIFIED;
    /**
     * SWT.DOWN makes the comparator reversed, so the newest modification comes first on open.
     */
    private int sortDirection = SWT.DOWN;
    /**
     * Set while a download or delete runs. It disables all three buttons so a second job cannot
     * start on the same selection.
     */
    private boolean downloading = false;
    /**
     * Only read and written on the UI thread. It is cleared in the asyncExec after both success
     * and failure, so a failed fetch does not block every later refresh.
     */
    private boolean refreshInFlight = false;
    /**
     * Kept so the same instance can be cancelled with timerExec(-1, ...) on dispose.
     */
    private Runnable refreshTask;

    private RBRTable table;
    private Button downloadButton;
    private Button deleteButton;
    private Button selectAllButton;
    private LoadingSpinner downloadSpinner;

    // UDIs of datasets checked for download
    private final Set<String> checkedUdis = new HashSet<>();

    public GlissandoDatasetsPage(GlissandoV2 glissando) {
        this.glissando = glissando;
    }

    /**
     * Converts an ISO timestamp for display by replacing the 'T' separator with a
     * space and dropping a trailing 'Z'.
     */
    private static String formatTimestamp(String isoTimestamp) {
        // Null or empty input shows as a blank cell. For example, "2024-01-02T03:04:05Z" becomes
        // "2024-01-02 03:04:05".
        if (StringUtilities.isNullOrEmpty(isoTimestamp)) {
            return "";
        }
        String formatted = isoTimestamp.replace('T', ' ');
        if (formatted.endsWith("Z")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted;
    }

    /** Serial number of the dataset's instrument, or empty when unknown. */
    private static String serialOf(DatasetResponse dataset) {
        // Returns "" rather than null, so the serial column always shows text and never holds a
        // null.
        return (dataset.getInstrument() != null && dataset.getInstrument().getSerial() != null)
                ? dataset.getInstrument().getSerial()
                : "";
    }

    /**
     * Populates the given parent with controls.
     */
    public void createFormContent(Composite parent) {
        createTable(parent);
        createActionRow(parent);

        // Without this, the timer would keep calling loadDatasetsAsync after the page is gone.
        parent.addDisposeListener(ev -> stopAutoRefresh());

        // One fetch now, so the table fills at once instead of after the first 5000 ms tick.
        loadDatasetsAsync();
        startAutoRefresh();
    }

    /**
     * Adds a table column whose header click sorts the table by the given column index.
     */
    private void addSortableColumn(final int columnIndex, final String text, final int width, final int style) {
        table.addColumn(text, width, style, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onColumnClicked(columnIndex);
            }
        });
    }

    /** Whether every dataset in the current list is checked for download. */
    private boolean allRowsChecked() {
        // An empty list counts as not all checked, so toggleSelectAll on an empty table would set
        // the label to Select All.
        if (rows.isEmpty()) {
            return false;
        }
        for (DatasetResponse dataset : rows) {
            // A dataset without a UDI can never be checked, so one such row keeps this false and
            // Select All never turns into Deselect All.
            if (dataset.getUdi() == null || !checkedUdis.contains(dataset.getUdi())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the given dataset to the existing local file. Any open connection to
     * the file is evicted first so it can be rewritten; the path is returned so the
     * file can be reopened.
     */
    private String appendToExisting(String path, DatasetResponse dataset) throws ApiException {
        // Runs off the UI thread. The registry removal has to happen on the UI thread and finish
        // before the writer touches the file, hence syncExec rather than asyncExec.
        if (ConnectionManager.hasConnection(path)) {
            Display.getDefault().syncExec(() -> DatasetRegistry.removeIfExists(path));
        }
        GlissandoDatasetWriter.append(glissando, path, dataset);
        return path;
    }

    /**
     * Creates the row with the Select All, Download and Delete buttons and the
     * spinner beneath the table.
     */
    private void createActionRow(Composite parent) {
        Composite actionRow = new Composite(parent, SWT.NONE);
        GridLayout actionRowLayout = new GridLayout(4, false);
        actionRowLayout.marginWidth = 0;
        actionRowLayout.marginHeight = 0;
        actionRow.setLayout(actionRowLayout);
        GridData actionRowGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        actionRowGD.horizontalSpan = 3;
        actionRow.setLayoutData(actionRowGD);

        selectAllButton = RBRButton.getPush(actionRow, false, Messages.GlissandoDatasetsPage_SELECT_ALL_BUTTON);
        selectAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleSelectAll();
            }
        });

        downloadButton = RBRButton.getPush(actionRow, false, Messages.GlissandoDatasetsPage_DOWNLOAD_BUTTON);
        downloadButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                downloadDatasetAsync();
            }
        });

        deleteButton = RBRButton.getPush(actionRow, false, Messages.GlissandoDatasetsPage_DELETE_BUTTON);
        deleteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteSelectedDatasets();
            }
        });

        downloadSpinner = new LoadingSpinner(actionRow);
        downloadSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        downloadSpinner.setVisible(false);

        updateDownloadButton();
    }

    /**
     * Creates the dataset table: a checkbox, serial, created, modified, profile
     * count and sample count.
     */
    private void createTable(Composite parent) {
        // SWT.CHECK gives each row a checkbox. Check state and row selection are separate: check
        // marks drive download and delete, while the selection is only kept across re-renders.
        table = new RBRTable(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setBackground(Colours.WHITE);
        table.setHeaderBackground(Colours.LIGHT_GRAY);
        table.setHeaderForeground(Colours.GRAY_FOREGROUND);

        GridData tableGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
        tableGD.horizontalSpan = 3;
        // Height of eleven item rows; widthHint fixes the width to the columns below.
        tableGD.heightHint = 11 * table.getItemHeight();
        table.setLayoutData(tableGD);

        table.addColumn("", 30); //$NON-NLS-1$

        addSortableColumn(COL_SERIAL, Messages.GlissandoDatasetsPage_COLUMN_SERIAL, 90, SWT.CENTER);
        addSortableColumn(COL_CREATED, Messages.GlissandoDatasetsPage_COLUMN_CREATED, 120, SWT.CENTER);
        addSortableColumn(COL_MODIFIED, Messages.GlissandoDatasetsPage_COLUMN_MODIFIED, 120, SWT.CENTER);
        addSortableColumn(COL_PROFILES, Messages.GlissandoDatasetsPage_COLUMN_PROFILES, 60, SWT.CENTER);
        addSortableColumn(COL_SAMPLES, Messages.GlissandoDatasetsPage_COLUMN_SAMPLES, 65, SWT.CENTER);

        // Sort indicator on the initial sort column
        table.setSortColumn(table.getColumn(sortColumn));
        table.setSortDirection(sortDirection);

        // Size the table to exactly fit those columns
        int columnsWidth = 0;
        for (TableColumn column : table.getColumns()) {
            columnsWidth += column.getWidth();
        }
        // The extra 25 pixels leave room beyond the column widths, such as for the vertical
        // scrollbar.
        tableGD.widthHint = columnsWidth + 25;

        // Track checkbox changes so only the checked datasets get downloaded
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A checkbox click fires with the CHECK detail; track it by dataset UDI so
                // the checked set survives the periodic table rebuilds.
                if (e.detail == SWT.CHECK && e.item instanceof TableItem) {
                    TableItem item = (TableItem) e.item;
                    DatasetResponse dataset = (DatasetResponse) item.getData();
                    if (dataset != null && dataset.getUdi() != null) {
                        if (item.getChecked()) {
                            checkedUdis.add(dataset.getUdi());
                        } else {
                            checkedUdis.remove(dataset.getUdi());
                        }
                    }
                }
                // Runs for plain row clicks too, where it only re-syncs the button state.
                updateDownloadButton();
            }
        });
    }

    /**
     * Deletes the checked datasets from the server off the UI thread, showing the
     * spinner meanwhile, then refreshes the list so removed datasets disappear.
     */
    private void deleteSelectedDatasets() {
        // Built from rows, not straight from checkedUdis, so only datasets currently listed are
        // sent.
        List<String> udiList = new ArrayList<>();
        for (DatasetResponse dataset : rows) {
            if (dataset.getUdi() != null && checkedUdis.contains(dataset.getUdi())) {
                udiList.add(dataset.getUdi());
            }
        }
        if (udiList.isEmpty()) {
            return;
        }

        // The shared downloading flag also locks out downloads while a delete runs.
        downloading = true;
        updateDownloadButton();
        downloadSpinner.setVisible(true);
        downloadSpinner.start();

        Thread thread = new Thread(() -> {
            // A failure is logged and the asyncExec still runs, so the spinner stops and the
            // buttons are restored.
            try {
                glissando.removeDatasets(udiList);
            } catch (RuntimeException e) {
                LOG.error("Failed to delete datasets: " + e.getMessage(), e); //$NON-NLS-1$
            }
            Display.getDefault().asyncExec(() -> {
                // The page may be disposed before the call returns. Touching disposed widgets
                // would throw.
                if (table == null || table.isDisposed()) {
                    return;
                }
                // updateDownloadButton is not called here; the button state is restored by
                // renderRows once the reload finishes.
                downloading = false;
                checkedUdis.removeAll(udiList);
                downloadSpinner.stop();
                downloadSpinner.setVisible(false);
                loadDatasetsAsync();
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Downloads every checked dataset off the UI thread and opens the resulting
     * files. Failures are collected so one bad dataset does not abandon the rest.
     */
    private void downloadDatasetAsync() {
        // Snapshot taken on the UI thread, so later refreshes of rows do not change what the
        // worker iterates.
        List<DatasetResponse> selected = new ArrayList<>();
        for (DatasetResponse dataset : rows) {
            if (dataset.getUdi() != null && checkedUdis.contains(dataset.getUdi())) {
                selected.add(dataset);
            }
        }
        if (selected.isEmpty()) {
            return;
        }

        downloading = true;
        downloadButton.setEnabled(false);
        downloadSpinner.setVisible(true);
        downloadSpinner.start();

        Thread thread = new Thread(() -> {
            List<String> paths = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (DatasetResponse dataset : selected) {
                try {
                    paths.add(downloadOne(dataset));
                } catch (ApiException | RuntimeException e) {
                    LOG.error("Failed to download dataset: " + e.getMessage(), e); //$NON-NLS-1$
                    // Some exceptions carry no message, so the class name stands in.
                    String message = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
                    errors.add(dataset.getDatasetLabel() + ": " + message); //$NON-NLS-1$
                }
            }

            // Errors are shown before any file opens. Files that did download still open even when
            // others failed.
            Display.getDefault().asyncExec(() -> {
                if (table == null || table.isDisposed()) {
                    return;
                }
                downloading = false;
                updateDownloadButton();
                downloadSpinner.stop();
                downloadSpinner.setVisible(false);

                if (!errors.isEmpty()) {
                    new ErrorDialog(Messages.GlissandoDatasetsPage_DOWNLOAD_ERROR_TITLE, String.join("\n", errors))
                            .open();
                }

                // Open each downloaded file.
                for (String path : paths) {
                    new LoadFileAction().openFileAsync(path, true);
                }
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Downloads one dataset by its UDI and writes it as a new file, returning its
     * path. Called off the UI thread.
     */
    private String downloadFresh(DatasetResponse dataset) throws ApiException {
        String udi = dataset.getUdi();
        DatasetHeaderResponse datasetHeader = glissando.getDatasetHeader(udi);
        byte[] samples = glissando.getDatasetSamples(udi);

        int profileCount = dataset.getProfileCount();
        List<byte[]> profiles = new ArrayList<>();
        List<byte[]> downcasts = new ArrayList<>();
        List<byte[]> upcasts = new ArrayList<>();
        // Profiles are fetched by 1-based index, from 1 to profileCount inclusive. A count of 0 or
        // less fetches none. Each profile needs three requests, so 10 profiles take 30 calls plus
        // the header and samples.
        for (int i = 1; i <= profileCount; i++) {
            profiles.add(glissando.getDatasetProfile(udi, i));
            downcasts.add(glissando.getDatasetProfileDowncast(udi, i));
            upcasts.add(glissando.getDatasetProfileUpcast(udi, i));
        }

        return GlissandoDatasetWriter.write(dataset.getDatasetLabel(), datasetHeader, samples, profiles, downcasts,
                upcasts);
    }

    /**
     * Downloads one dataset, reusing an already-downloaded file when the setting is
     * on: a file with the same sample count is reopened as is, otherwise the dataset
     * is appended to it; without an existing file a new one is written. Called off
     * the UI thread.
     */
    private String downloadOne(DatasetResponse dataset) throws ApiException {
        // Existing files are looked up by instrument serial plus a hash parsed from the UDI. The
        // serial may be null here.
        if (RBRPreferences.isAutoAppendDownload()) {
            String serial = (dataset.getInstrument() != null) ? dataset.getInstrument().getSerial() : null;
            int udiHash = GlissandoDatasetWriter.parseUdi(dataset.getUdi());
            ExistingDownload existing = FileDownloadUtils.findExistingDownloadByHash(serial, udiHash);
            if (existing != null) {
                // An equal sample count is the only test of freshness. Any difference, including
                // fewer samples on the server, leads to an append.
                if (existing.getSampleCount() == dataset.getSampleCount()) {
                    LOG.info("Dataset " + dataset.getDatasetLabel() //$NON-NLS-1$
                            + " is already downloaded and up to date; opening the existing file."); //$NON-NLS-1$
                    return existing.getPath();
                }
                LOG.info("Dataset " + dataset.getDatasetLabel() + " has new data on the server; appending."); //$NON-NLS-1$ //$NON-NLS-2$
                return appendToExisting(existing.getPath(), dataset);
            }
        }
        return downloadFresh(dataset);
    }

    /**
     * Fetches the dataset list from the server off the UI thread and populates the
     * table from the result. Reports failures as a warning rather than a modal error,
     * since this runs periodically in the background.
     */
    private void loadDatasetsAsync() {
        // Skips the refresh if a fetch is still running, so slow responses do not pile up threads
        // from the timer.
        if (refreshInFlight) {
            return;
        }
        refreshInFlight = true;
        Thread thread = new Thread(() -> {
            try {
                // Fetch into a local list off the UI thread: no shared state is touched here.
                DatasetListResponse response = glissando.getDatasets();
                List<DatasetResponse> results = response.getResults();
                // Copied into a new list, so the rows list never shares storage with the response
                // object.
                final List<DatasetResponse> loaded = (results != null) ? new ArrayList<>(results)
                        : new ArrayList<>();
                Display.getDefault().asyncExec(() -> {
                    // Cleared before the disposal check, so the flag never stays set.
                    refreshInFlight = false;
                    if (table == null || table.isDisposed()) {
                        return;
                    }
                    rows.clear();
                    rows.addAll(loaded);
                    renderRows();
                });
            } catch (ApiException | RuntimeException e) {
                LOG.warn("Failed to load datasets: " + e.getMessage(), e); //$NON-NLS-1$
                Display.getDefault().asyncExec(() -> refreshInFlight = false);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Handles a click on a column header: toggle direction or switch column, then re-render. */
    private void onColumnClicked(int columnIndex) {
        if (sortColumn == columnIndex) {
            // A second click on the same column flips the direction. A new column always starts
            // ascending.
            sortDirection = (sortDirection == SWT.UP) ? SWT.DOWN : SWT.UP;
        } else {
            sortColumn = columnIndex;
            sortDirection = SWT.UP;
        }
        table.setSortColumn(table.getColumn(sortColumn));
        table.setSortDirection(sortDirection);
        renderRows();
    }

    /**
     * Repopulates the table from {@link #rows} in the active sort order, preserving the
     * selected row.
     */
    private void renderRows() {
        if (table == null || table.isDisposed()) {
            return;
        }
        // UDI is a stable per-dataset id, so the selection survives the re-sort.
        String selectedUdi = selectedUdi();

        // Sorts the backing list itself, so rows and table items stay in the same order.
        rows.sort(rowComparator());

        // Collect the UDIs still on the server so stale check marks can be dropped.
        Set<String> presentUdis = new HashSet<>();
        table.removeAll();
        for (DatasetResponse dataset : rows) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(dataset);
            item.setText(COL_SERIAL, serialOf(dataset));
            item.setText(COL_CREATED, formatTimestamp(dataset.getCreatedAt()));
            item.setText(COL_MODIFIED, formatTimestamp(dataset.getUpdatedAt()));
            item.setText(COL_PROFILES, String.valueOf(dataset.getProfileCount()));
            item.setText(COL_SAMPLES, String.valueOf(dataset.getSampleCount()));

            String udi = dataset.getUdi();
            if (udi != null) {
                presentUdis.add(udi);
                item.setChecked(checkedUdis.contains(udi));
            }
        }
        // Forget check marks for datasets that no longer exist on the server.
        checkedUdis.retainAll(presentUdis);
        restoreSelection(selectedUdi);
        updateDownloadButton();
    }

    /**
     * Selects the row whose dataset has this UDI, if it is still listed. Otherwise nothing is
     * selected.
     */
    private void restoreSelection(String udi) {
        if (udi == null) {
            return;
        }
        TableItem[] items = table.getItems();
        for (int i = 0; i < items.length; i++) {
            DatasetResponse dataset = (DatasetResponse) items[i].getData();
            if (dataset != null && udi.equals(dataset.getUdi())) {
                table.select(i);
                return;
            }
        }
    }

    /** Comparator for the active sort column and direction. */
    private Comparator<DatasetResponse> rowComparator() {
        Comparator<DatasetResponse> comparator;
        switch (sortColumn) {
        case COL_SERIAL:
            // serialOf never returns null, so nullsLast only matters for the timestamp columns.
            comparator = Comparator.comparing(GlissandoDatasetsPage::serialOf, Comparator.nullsLast(Comparator.naturalOrder()));
            break;
        case COL_CREATED:
            // Timestamps are compared as strings, which matches time order only for ISO text in
            // the same format.
            comparator = Comparator.comparing(DatasetResponse::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder()));
            break;
        case COL_PROFILES:
            comparator = Comparator.comparingInt(DatasetResponse::getProfileCount);
            break;
        case COL_SAMPLES:
            comparator = Comparator.comparingInt(DatasetResponse::getSampleCount);
            break;
        case COL_MODIFIED:
        default:
            comparator = Comparator.comparing(DatasetResponse::getUpdatedAt, Comparator.nullsLast(Comparator.naturalOrder()));
            break;
        }
        // reversed() also flips nullsLast, so under SWT.DOWN datasets with missing timestamps sort
        // first.
        return (sortDirection == SWT.DOWN) ? comparator.reversed() : comparator;
    }

    private DatasetResponse selectedDataset() {
        if (table == null || table.isDisposed()) {
            return null;
        }
        int index = table.getSelectionIndex();
        if (index < 0) {
            return null;
        }
        return (DatasetResponse) table.getItem(index).getData();
    }

    private String selectedUdi() {
        DatasetResponse selected = selectedDataset();
        return (selected != null) ? selected.getUdi() : null;
    }

    /** Schedules a self-rescheduling periodic refresh that runs until the table is disposed. */
    private void startAutoRefresh() {
        // Each run schedules the next only after starting a load. Once the table is disposed it
        // returns and the chain ends.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (table == null || table.isDisposed()) {
                    return;
                }
                loadDatasetsAsync();
                Display.getDefault().timerExec(REFRESH_INTERVAL_MS, this);
            }
        };
        Display.getDefault().timerExec(REFRESH_INTERVAL_MS, refreshTask);
    }

    private void stopAutoRefresh() {
        if (refreshTask != null) {
            // A negative delay in timerExec cancels the pending run of this Runnable.
            Display.getDefault().timerExec(-1, refreshTask);
            refreshTask = null;
        }
    }

    /** Checks every dataset, or clears every check mark when all are already checked. */
    private void toggleSelectAll() {
        if (table == null || table.isDisposed()) {
            return;
        }
        // If every row is already checked, this clears them all. Otherwise it checks every row
        // that has a UDI.
        boolean selectAll = !allRowsChecked();
        for (TableItem item : table.getItems()) {
            DatasetResponse dataset = (DatasetResponse) item.getData();
            String udi = (dataset != null) ? dataset.getUdi() : null;
            if (udi != null) {
                item.setChecked(selectAll);
                if (selectAll) {
                    checkedUdis.add(udi);
                } else {
                    checkedUdis.remove(udi);
                }
            }
        }
        updateDownloadButton();
    }

    private void updateDownloadButton() {
        // Download and Delete share one condition: no job running and at least one dataset
        // checked.
        boolean enabled = !downloading && !checkedUdis.isEmpty();
        if (downloadButton != null && !downloadButton.isDisposed()) {
            downloadButton.setEnabled(enabled);
        }
        if (deleteButton != null && !deleteButton.isDisposed()) {
            deleteButton.setEnabled(enabled);
        }
        if (selectAllButton != null && !selectAllButton.isDisposed()) {
            selectAllButton.setEnabled(!downloading && !rows.isEmpty());
            // Once everything is checked the button offers to clear the selection instead.
            String key = allRowsChecked() ? Messages.GlissandoDatasetsPage_DESELECT_ALL_BUTTON
                    : Messages.GlissandoDatasetsPage_SELECT_ALL_BUTTON;
            selectAllButton.setText(key);
            // The two labels differ in length, so relayout.
            selectAllButton.requestLayout();
        }
    }
}
