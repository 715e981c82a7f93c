package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Calibration facility page that shows the readings a reference barometer recorded in the pcal
 * reference database over a chosen time range, with their count, minimum, maximum and mean. The
 * barometer used by pressure calibrations (preferences) is selected when the page opens.
 */
public class BarometerSourceDataPage extends FormPage {

    private static final Logger LOG = Logger.getLogger(BarometerSourceDataPage.class);

    /**
     * The range shown when the page opens ends now and starts this long before.
     */
    private static final long DEFAULT_RANGE_MS = 24L * 60 * 60 * 1000;

    /**
     * Rows beyond this are left out of the table; the summary still covers every reading.
     */
    private static final int MAX_TABLE_ROWS = 5000;

    /**
     * Entry i of the source combo is sources.get(i); populateSources rebuilds both together.
     */
    private List<PcalSource> sources = new ArrayList<>();

    private Composite main;
    private Combo sourceCombo;
    private DateTime startDate, startTime;
    private DateTime endDate, endTime;
    private Button showButton;
    private Label summaryLabel;
    private Table table;

    public BarometerSourceDataPage(FormEditor editor, String id, String title) {
        super(editor, id, title);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = RBRForm.getPageForm(managedForm);
        form.setText("Barometer source data");

        main = RBRComposite.getBackground(form.getBody());

        Group sourceGroup = RBRGroup.getColumned(main, "Reference barometer", 2);
        sourceGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        new Label(sourceGroup, SWT.NONE).setText("Source:");
        sourceCombo = new Combo(sourceGroup, SWT.READ_ONLY);
        sourceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Group timeGroup = RBRGroup.getColumned(main, "Time range", 3);
        timeGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Calendar endCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        // Both calendars start from the same instant, so the default range is exactly one day;
        // e.g. opened at 10:00 it runs from 10:00 the day before.
        startCal.setTimeInMillis(endCal.getTimeInMillis() - DEFAULT_RANGE_MS);

        new Label(timeGroup, SWT.NONE).setText("Start:");
        startDate = new DateTime(timeGroup, SWT.DATE | SWT.DROP_DOWN);
        // Calendar.MONTH and the SWT DateTime month are both zero-based, so the value passes
        // through unchanged.
        startDate.setDate(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
        startTime = new DateTime(timeGroup, SWT.TIME);
        startTime.setTime(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), startCal.get(Calendar.SECOND));

        new Label(timeGroup, SWT.NONE).setText("End:");
        endDate = new DateTime(timeGroup, SWT.DATE | SWT.DROP_DOWN);
        endDate.setDate(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));
        endTime = new DateTime(timeGroup, SWT.TIME);
        endTime.setTime(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), endCal.get(Calendar.SECOND));

        showButton = new Button(main, SWT.PUSH);
        showButton.setText("Show readings");
        showButton.addSelectionListener(new ShowReadingsListener());

        summaryLabel = new Label(main, SWT.WRAP);
        summaryLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        table = new Table(main, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.heightHint = 300;
        table.setLayoutData(tableData);
        TableColumn timeColumn = new TableColumn(table, SWT.LEFT);
        // The range widgets are read in local time by getEpochMs, while this column is filled by
        // formatInstantForUTC.
        timeColumn.setText("Time (UTC)");
        timeColumn.setWidth(200);
        TableColumn pressureColumn = new TableColumn(table, SWT.RIGHT);
        pressureColumn.setText("Pressure");
        pressureColumn.setWidth(120);

        // Runs last because it writes to summaryLabel, showButton and sourceCombo, which must
        // already exist.
        populateSources();
    }

    /**
     * Fills the source combo with the reference barometers of the pcal database. The order of the
     * entries is the order of sources, since the selection index is used to look the source up.
     */
    private void populateSources() {
        // Cleared first so a failed connection leaves no stale sources behind.
        sources = new ArrayList<>();
        try {
            MensorDatabaseManager manager = MensorDatabaseManager.get();
            // Returns before the combo is filled, leaving it empty and the button disabled.
            if (!manager.isConnectionOpen()) {
                summaryLabel.setText("Cannot connect to the pcal database");
                showButton.setEnabled(false);
                return;
            }
            for (PcalSource source : manager.getSources()) {
                if (source.isReferenceBarometer()) {
                    sources.add(source);
                }
            }
        } catch (Exception e) {
            // Sources found before the failure stay in the list and are still offered below.
            LOG.error("Failed to load barometer sources", e);
            summaryLabel.setText("Failed to load barometer sources: " + e.getMessage());
        }

        int barometerId = RBRPreferences.getPcalBarometerId();
        for (int i = 0; i < sources.size(); i++) {
            PcalSource source = sources.get(i);
            sourceCombo.add(String.format("%s (ID: %d)", source.getDBName(), source.getId()));
            // When several sources share the preferred id, the last one stays selected.
            if (source.getId() == barometerId) {
                sourceCombo.select(i);
            }
        }
        // Falls back to the first barometer when the preferred one is not in the list.
        if (sourceCombo.getSelectionIndex() < 0 && !sources.isEmpty()) {
            sourceCombo.select(0);
        }
        showButton.setEnabled(!sources.isEmpty());
    }

    /**
     * Reads the selected barometer's data off the UI thread, then fills the table and summary.
     */
    private class ShowReadingsListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            int index = sourceCombo.getSelectionIndex();
            // Also refuses an index past the list, so sources.get below cannot throw.
            if (index < 0 || index >= sources.size()) {
                summaryLabel.setText("Please select a barometer");
                return;
            }
            // The widgets are read here on the UI thread; the job below must not touch them.
            final long startMs = getEpochMs(startDate, startTime);
            final long endMs = getEpochMs(endDate, endTime);
            // An empty or reversed range is refused before any query runs.
            if (startMs >= endMs) {
                summaryLabel.setText("Start time must be before end time");
                return;
            }
            final PcalSource source = sources.get(index);
            // Disabled until showReadings runs, so the button starts only one query at a time.
            showButton.setEnabled(false);
            summaryLabel.setText("Reading barometer data...");

            Job job = new Job("Read barometer data") {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    List<ReferenceData> data;
                    try {
                        data = MensorDatabaseManager.get().getData(startMs, endMs, source.getId());
                    } catch (Exception ex) {
                        LOG.error("Failed to read barometer data", ex);
                        // Null tells showReadings the query failed, while an empty list means no
                        // readings in the range.
                        data = null;
                    }
                    final List<ReferenceData> result = data;
                    // The page may have been closed while the query ran.
                    Display.getDefault().asyncExec(() -> {
                        if (main != null && !main.isDisposed()) {
                            showReadings(source, result);
                        }
                    });
                    // OK even on failure, since the error is already logged and reported on the
                    // page.
                    return Status.OK_STATUS;
                }
            };
            // A system job is hidden from the progress view; the summary label reports progress
            // instead.
            job.setSystem(true);
            job.schedule();
        }
    }

    private void showReadings(PcalSource source, List<ReferenceData> data) {
        // Re-enabled on every outcome, including a failed read.
        showButton.setEnabled(true);
        // Old rows are removed first, so a failed read leaves the table empty.
        table.removeAll();
        if (data == null) {
            summaryLabel.setText("Failed to read the barometer data");
            return;
        }
        // Every reading goes into values for the summary, but only the first MAX_TABLE_ROWS become
        // rows; e.g. 7000 readings give 5000 rows and a summary of 7000.
        double[] values = new double[data.size()];
        for (int i = 0; i < data.size(); i++) {
            ReferenceData point = data.get(i);
            values[i] = point.getValue();
            if (i < MAX_TABLE_ROWS) {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(0, TimeUtils.formatInstantForUTC(point.getTstamp()));
                item.setText(1, String.format("%.4f", point.getValue()));
            }
        }
        summaryLabel.setText(describe(source.getDBName(), values));
        // Relayout and reflow so the wrapped summary and the new rows get their size.
        main.layout(true, true);
        getManagedForm().reflow(true);
    }

    /**
     * @return a one line summary of the readings: their count and, when there are any, minimum,
     *         maximum and mean
     */
    static String describe(String sourceName, double[] values) {
        // Without this check the mean would divide by zero and min and max would stay infinite.
        if (values.length == 0) {
            return String.format("%s: no readings in this time range", sourceName);
        }
        // Infinite starting values make the first reading both minimum and maximum; e.g. {1.0,
        // 3.0} gives minimum 1.0000, maximum 3.0000, mean 2.0000.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double sum = 0;
        for (double value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
            sum += value;
        }
        // A NaN reading makes the minimum, maximum and mean all NaN.
        return String.format("%s: %d readings, minimum %.4f, maximum %.4f, mean %.4f", sourceName, values.length, min,
                max, sum / values.length);
    }

    /**
     * Reads the widgets in the local time zone, as they were set; milliseconds are cleared so the
     * result is a whole second.
     */
    private static long getEpochMs(DateTime dateWidget, DateTime timeWidget) {
        // Every field is set below, milliseconds included, so the same widget values always give
        // the same result.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, dateWidget.getYear());
        // The DateTime month is zero-based, as Calendar.MONTH expects.
        cal.set(Calendar.MONTH, dateWidget.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, dateWidget.getDay());
        cal.set(Calendar.HOUR_OF_DAY, timeWidget.getHours());
        cal.set(Calendar.MINUTE, timeWidget.getMinutes());
        cal.set(Calendar.SECOND, timeWidget.getSeconds());
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
