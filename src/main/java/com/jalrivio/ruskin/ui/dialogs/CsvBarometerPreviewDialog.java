package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.data.logger2.CsvBarometerReader;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Preview dialog for CSV barometer import.
 * Shows the first few lines from the CSV file and lets the user toggle
 * header-row detection and select the pressure unit before importing.
 */
public class CsvBarometerPreviewDialog extends Dialog {

    /**
     * At most PREVIEW_LINES + 1 lines are read, so a header row plus ten data rows fit in the
     * preview.
     */
    private static final int PREVIEW_LINES = 10;

    /** Pressure unit choice including auto-detect. */
    enum PressureUnit {
        AUTO, DBAR, BAR, KPA, PSI;

        public String getLabel() {
            return switch (this) {
                case AUTO -> Messages.CsvBarometerPreviewDialog_Auto_detect;
                case DBAR -> "dbar"; //$NON-NLS-1$
                case BAR -> "bar"; //$NON-NLS-1$
                case KPA -> "kPa"; //$NON-NLS-1$
                case PSI -> "psi"; //$NON-NLS-1$
            };
        }

        @Override
        public String toString() { return getLabel(); }

        /** Converts to CsvBarometerReader.PressureUnit, or null for AUTO. */
        CsvBarometerReader.PressureUnit toCsvUnit() {
            return switch (this) {
                case DBAR -> CsvBarometerReader.PressureUnit.DBAR;
                case BAR -> CsvBarometerReader.PressureUnit.BAR;
                case KPA -> CsvBarometerReader.PressureUnit.KPA;
                case PSI -> CsvBarometerReader.PressureUnit.PSI;
                case AUTO -> null;
            };
        }
    }

    private final String filePath;
    /**
     * Also holds the formatted error message as its only line when reading fails, so the table
     * shows the error instead of staying empty.
     */
    private final List<String> rawLines = new ArrayList<>();
    private List<String[]> parsedRows = new ArrayList<>();
    private Button headerCheckbox;
    private Table previewTable;
    private Combo pressureUnitCombo;
    private Text timestampPreviewText;
    private Text pressurePreviewText;
    private boolean hasHeader;
    private PressureUnit selectedPressureUnit = PressureUnit.AUTO;

    /**
     * @param parentShell the parent shell
     * @param filePath the CSV file to preview
     */
    public CsvBarometerPreviewDialog(Shell parentShell, String filePath) {
        super(parentShell);
        this.filePath = filePath;
        setShellStyle(getShellStyle() | SWT.RESIZE);
        // Lines are loaded in the constructor, before any widget exists, so detectHeader and
        // parseRows in createDialogArea already have data to work on.
        loadPreviewLines();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.CsvBarometerPreviewDialog_Preview);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(700, 500);
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Monitor monitor = (getParentShell() != null)
                ? getParentShell().getMonitor()
                : getShell().getDisplay().getPrimaryMonitor();
        Rectangle screen = monitor.getClientArea();
        int x = screen.x + (screen.width - initialSize.x) / 2;
        int y = screen.y + (screen.height - initialSize.y) / 2;
        return new Point(x, y);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(2, false));

        // Header checkbox at top
        headerCheckbox = new Button(container, SWT.CHECK);
        headerCheckbox.setText(Messages.CsvBarometerPreviewDialog_Includes_header);
        headerCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        headerCheckbox.setSelection(hasHeader);
        headerCheckbox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                hasHeader = headerCheckbox.getSelection();
                refreshTable();
                updatePreviews();
            }
        });

        // Preview table
        previewTable = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
        previewTable.setHeaderVisible(true);
        previewTable.setLinesVisible(true);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        tableData.heightHint = 200;
        previewTable.setLayoutData(tableData);

        // Timestamp preview
        new Label(container, SWT.NONE).setText(Messages.CsvBarometerPreviewDialog_Parsed_timestamp);
        timestampPreviewText = new Text(container, SWT.READ_ONLY | SWT.BORDER);
        timestampPreviewText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Pressure unit selector
        new Label(container, SWT.NONE).setText(Messages.CsvBarometerPreviewDialog_Pressure_unit);
        pressureUnitCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (PressureUnit unit : PressureUnit.values()) {
            pressureUnitCombo.add(unit.toString());
        }
        pressureUnitCombo.select(0); // Auto-detect
        pressureUnitCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        pressureUnitCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Combo entries were added in PressureUnit.values() order, so the selection index
                // maps straight to the constant.
                selectedPressureUnit = PressureUnit.values()[pressureUnitCombo.getSelectionIndex()];
                updatePreviews();
            }
        });

        // Pressure preview
        new Label(container, SWT.NONE).setText(Messages.CsvBarometerPreviewDialog_Parsed_pressure);
        pressurePreviewText = new Text(container, SWT.READ_ONLY | SWT.BORDER);
        pressurePreviewText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Header detection runs after the widgets exist so the checkbox can show its result; the
        // setSelection call at the top only reflects the default false.
        detectHeader();
        headerCheckbox.setSelection(hasHeader);
        parseRows();
        refreshTable();
        updatePreviews();

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, Messages.CsvBarometerPreviewDialog_Import, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /** Returns whether the user indicated the file has a header row. */
    public boolean hasHeader() {
        return hasHeader;
    }

    /**
     * Returns the effective PressureUnit to use for the import.
     * If unit is AUTO, this tries to auto-detect from the header or sample values.
     *
     * @return the resolved CsvBarometerReader.PressureUnit
     */
    public CsvBarometerReader.PressureUnit getEffectivePressureUnit() {
        if (selectedPressureUnit == PressureUnit.AUTO) {
            return autoDetectPressureUnit();
        }
        return selectedPressureUnit.toCsvUnit();
    }

    /** Reads the first PREVIEW_LINES + 1 lines from the CSV file. */
    private void loadPreviewLines() {
        // Decoding is fixed to UTF-8 whatever the platform default is.
        try (BufferedReader reader = Files.newBufferedReader(Path.of(filePath), StandardCharsets.UTF_8)) {
            String line;
            int count = 0;
            // The count test comes after readLine, so one extra line is consumed before the loop
            // stops; that line is dropped and never added.
            while ((line = reader.readLine()) != null && count < PREVIEW_LINES + 1) {
                rawLines.add(line);
                count++;
            }
        } catch (IOException e) {
            rawLines.add(NLS.bind(Messages.CsvBarometerPreviewDialog_Reading_error, e.getMessage()));
        }
    }

    /** Auto-detects header row based on whether the first row starts with a number.
     * A row whose first field parses as a valid timestamp is treated as data, not a header. */
    private void detectHeader() {
        if (rawLines.isEmpty()) {
            hasHeader = false;
            return;
        }
        String[] firstFields = splitLine(rawLines.get(0));
        // split returns an empty array for a line holding only commas or tabs, so index 0 is checked.
        String firstField = firstFields.length > 0 ? firstFields[0].trim() : ""; //$NON-NLS-1$
        // If it looks numeric or is a valid timestamp, it's not a header
        try {
            Double.parseDouble(firstField);
            hasHeader = false;
        } catch (NumberFormatException e) {
            // Also check if it's a valid timestamp format
            try {
                CsvBarometerReader.parseTimestamp(firstField);
                hasHeader = false; // It's a valid timestamp, not a header
            } catch (Exception e2) {
                hasHeader = true;
            }
        }
    }

    /** Splits the raw lines into rows. */
    private void parseRows() {
        parsedRows.clear();
        for (String line : rawLines) {
            parsedRows.add(splitLine(line));
        }
    }

    /** Splits a line by comma or tab. */
    private String[] splitLine(String line) {
        // Runs of commas or tabs collapse into one separator, so empty fields vanish and later
        // values shift left: "a,,b" gives two fields. Trailing empty fields are dropped by
        // String.split.
        return line.split("[,\\t]+"); //$NON-NLS-1$
    }

    /** Rebuilds the preview table. */
    private void refreshTable() {
        previewTable.removeAll();
        // Columns are disposed one at a time from index 0 because the column array shrinks after
        // each dispose.
        while (previewTable.getColumnCount() > 0) {
            previewTable.getColumns()[0].dispose();
        }
        if (parsedRows.isEmpty()) {
            return;
        }
        // Sized to the widest row so ragged rows, including the header row, never index past the
        // last column.
        int columnCount = parsedRows.stream()
                .mapToInt(r -> r.length)
                .max().orElse(0);

        String[] headers = hasHeader ? parsedRows.get(0) : null;
        for (int c = 0; c < columnCount; c++) {
            TableColumn col = new TableColumn(previewTable, SWT.NONE);
            if (headers != null && c < headers.length) {
                col.setText(headers[c].trim());
            } else {
                if (c == 0) {
                    col.setText(Messages.CsvBarometerPreviewDialog_Timestamp);
                } else {
                    col.setText(NLS.bind(Messages.CsvBarometerPreviewDialog_Column, c + 1));
                }
            }
            col.setWidth(200);
        }

        // When hasHeader is set, row 0 becomes the column titles and is not repeated as data.
        int startRow = hasHeader ? 1 : 0;
        for (int r = startRow; r < parsedRows.size(); r++) {
            TableItem item = new TableItem(previewTable, SWT.NONE);
            String[] row = parsedRows.get(r);
            for (int c = 0; c < row.length; c++) {
                item.setText(c, row[c].trim());
            }
        }
    }

    /** Auto-detects pressure unit from header or sample values. */
    private CsvBarometerReader.PressureUnit autoDetectPressureUnit() {
        // Try header detection first
        if (hasHeader && parsedRows.size() > 0 && parsedRows.get(0).length > 1) {
            CsvBarometerReader.PressureUnit fromHeader =
                    CsvBarometerReader.PressureUnit.fromHeader(parsedRows.get(0)[1]);
            if (fromHeader != null) {
                return fromHeader;
            }
        }
        // Try sample values
        String firstPressure = getFirstDataValue(1);
        if (firstPressure != null) {
            try {
                double value = Double.parseDouble(firstPressure.trim());
                return CsvBarometerReader.PressureUnit.fromValue(value);
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return CsvBarometerReader.PressureUnit.DBAR;
    }

    /** Updates the timestamp and pressure preview fields. */
    private void updatePreviews() {
        String firstTimestamp = getFirstDataValue(0);
        String firstPressure = getFirstDataValue(1);

        if (firstTimestamp != null) {
            try {
                long millis = CsvBarometerReader.parseTimestamp(firstTimestamp.trim());
                timestampPreviewText.setText(Instant.ofEpochMilli(millis).toString());
            } catch (Exception e) {
                timestampPreviewText.setText(NLS.bind(Messages.CsvBarometerPreviewDialog_Parse_error, e.getMessage()));
            }
        } else {
            timestampPreviewText.setText("");
        }

        if (firstPressure != null) {
            try {
                double raw = Double.parseDouble(firstPressure.trim());
                // When the combo is on AUTO this detects the unit again on every refresh, so
                // toggling the header checkbox can change the detected unit.
                CsvBarometerReader.PressureUnit unit = getEffectivePressureUnit();
                double dbar = unit.toDecibar(raw);
                // Arguments run converted value, raw value, unit, in that order to match the
                // message's format placeholders.
                pressurePreviewText.setText(String.format(Messages.CsvBarometerPreviewDialog_From_unit, dbar, raw, unit));
            } catch (NumberFormatException e) {
                pressurePreviewText.setText(NLS.bind(Messages.CsvBarometerPreviewDialog_Parse_error, e.getMessage()));
            }
        } else {
            pressurePreviewText.setText("");
        }
    }

    /** Gets the value at the given column index from the first data row. */
    private String getFirstDataValue(int column) {
        int startRow = hasHeader ? 1 : 0;
        // Returns null when there is no data row, for example a file holding only a header, and
        // the preview fields are then cleared.
        if (startRow < parsedRows.size()) {
            String[] row = parsedRows.get(startRow);
            if (column < row.length) {
                return row[column];
            }
        }
        return null;
    }
}
