/*
 * Parses a calibration reference CSV file, treats its first row as column names, and asks the user
 * to pick which columns hold time and value. The constructor does the parsing and then blocks on
 * the selection dialog, so the column indices are settled once construction returns. They remain
 * -1 if the file is empty or the dialog is not confirmed with OK. Callers then iterate getRecords
 * and convert each row's time cell with getTime.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class CalibrationReferenceCSVFile {

    private static final String ERROR_MESSAGE_TIME = Messages.CalibrationReferenceCSVFile_ERROR_MESSAGE_TIME_FORMAT;

    private final Path path;
    private int timeColumnIndex = -1;
    private int valueColumnIndex = -1;
    private Iterable<CSVRecord> records;
    private CSVFormat csvFormat;

    public CalibrationReferenceCSVFile(Path path, double offsetFromUTC) throws IOException {
        this.path = path;
        initialize();
    }

    public Iterable<CSVRecord> getRecords() {
        return records;
    }

    /**
     * Converts the time cell of one record to the long returned by TimeUtils. A malformed cell is
     * rethrown as an unchecked exception that joins the parser message with a localized hint about
     * the expected format.
     */
    public long getTime(final CSVRecord record) {
        try {
            return TimeUtils.parseInstantFromCalibrationCSV(
                    record.get(getTimeColumn()));
        } catch (DateTimeParseException e) {
            String errorMessage = String.format("%s: %s", e.getMessage(),
                    ERROR_MESSAGE_TIME);
            throw new RuntimeException(errorMessage);
        }
    }

    public int getTimeColumn() {
        return timeColumnIndex;
    }

    public int getValueColumn() {
        return valueColumnIndex;
    }

    /**
     * Initialize and parse the CSV file.
     *
     * @throws IOException when unable to read file.
     */
    private void initialize() throws IOException {
        // ISO-8859-1 maps every byte to a character, so reading does not fail on bytes invalid in
        // other charsets.
        Reader in = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1);
        csvFormat = CSVFormat.DEFAULT.withIgnoreEmptyLines();
        records = csvFormat.parse(in);

        // The header and the dialog are only set up when the file has at least one non-empty row.
        if (records.iterator().hasNext()) {
            initializeHeaderColumnNames(records.iterator().next());
        }
    }

    /**
     * Read the first row of the CSV file, use its values as column names and show the column selection dialog.
     *
     * @param record first row of the CSV file
     */
    private void initializeHeaderColumnNames(final CSVRecord record) throws IOException {
        // Copies every cell of the first row, in order, to serve as a column name.
        List<String> values = new ArrayList<>();
        for (int columnIndex = 0; columnIndex < record.size(); columnIndex++) {
            values.add(record.get(columnIndex));
        }
        csvFormat =
                csvFormat.withHeader(values.toArray(new String[values.size()]));
        populateColumnNames();
    }

    /**
     * Blocking dialog on SWT thread allowing user to select the time and value columns of the CSV file.
     */
    private void populateColumnNames() {
        // syncExec runs the dialog on the UI thread and blocks the calling thread until it closes.
        // The indices are copied back only when the user presses OK.
        Display.getDefault().syncExec(() -> {
            Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            CalibrationReferenceCSVColumnSelectionDialog d = new CalibrationReferenceCSVColumnSelectionDialog(parentShell,
                Arrays.asList(csvFormat.getHeader()));

            if (d.open() == Window.OK) {
                timeColumnIndex = d.getTimeColumnIndex();
                valueColumnIndex = d.getValueColumnIndex();
            }
        });
    }
}
