package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYSeries;

@SuppressWarnings("deprecation")
public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {

    private class ColumnSelection extends SelectionAdapter {

        private final String columnHeader;

        private final int columnNumber;

        public ColumnSelection(final String columnHeader, final int columnNumber) {
            this.columnHeader = columnHeader;
            this.columnNumber = columnNumber;
        }

        @Override
        public void widgetSelected(final SelectionEvent e) {
            buttonCopyTable.setText(columnHeader);
            buttonCopyTable.setEnabled(true);
            // Column copy selects row 0 and moves the cursor to this column. Copy mode 3 then uses
            // columnSelectedNumber.
            dataTable.setSelection(0);
            tableCursor.setSelection(0, columnNumber);
            selctionForCopy = 3;
            DataComposite.this.columnSelectedNumber = columnNumber;

        }
    }

    private static final Logger LOG = Logger.getLogger(DataComposite.class);

    private int lastvalue = 0; // last sample selected

    private List<ReferenceData> referenceData = new ArrayList<>();

    private Label sample; // last sample number

    private Label axisLabel; // time/date axis label

    private Label time; // last sample time

    private Button stats; // statistics button

    private int nstat = 100;

    private Table dataTable; // channel values table

    private Table calibrationTable;

    private final boolean live;

    private final ColorRegistry colorRegistry = new ColorRegistry();

    private boolean statistics = false;

    private Label nstatLabel;

    private Composite waveComposite;

    private Spinner spinner;

    private int widestValueCell;

    private int widestHexCell;

    private int calibrationCoeffsSizing;

    private int calibrationCoeffsMinSizing;

    private DataComposite dataComposite;

    private boolean drawAvg = false;

    private Button buttonCopyTable;

    private TableCursor tableCursor;

    /**
     * Copy mode is read by the copy listener; 0 means nothing is selected yet.
     */
    private int selctionForCopy = 0; // 1 all rows, 2 selected rows, 3 column, 4 cell

    private TableItem[] rowSelection;

    private TableItem cellCopyRowSelection;

    private int cellCopyColumnSelection;

    private TabFolder folder;

    private Composite wavetabMainComp;

    private Integer channelIndx = null;

    private Object[][] calibrationData = new Object[calPoints][6];

    private GridData maintabgd;

    private TabItem mainTab;

    private Composite tab1MainComp;

    private TabItem calibrationTab;

    private TabItem waveTab;

    private final IDataset dataset;

    private final AbstractPlotView plot;

    private final SelectionListener folderSelectionListener = new FolderSelectionAdapter();

    private void fillMainSection() {

        tab1MainComp = new Composite(folder, SWT.NONE);
        maintabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
        maintabgd.minimumHeight = 350;
        maintabgd.minimumWidth = 200;
        tab1MainComp.setLayout(new GridLayout(2, false));
        tab1MainComp.setLayoutData(maintabgd);
        mainTab.setControl(tab1MainComp);

        Label l = new Label(tab1MainComp, SWT.NONE);
        l.setText(Messages.DataComposite_0);
        sample = new Label(tab1MainComp, SWT.RIGHT);
        sample.setText("-"); //$NON-NLS-1$
        sample.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Time or date
        axisLabel = new Label(tab1MainComp, SWT.NONE);
        axisLabel.setText(chartPanel.getChart().getXYPlot().getDomainAxis().getLabel());
        time = new Label(tab1MainComp, SWT.RIGHT);
        time.setText("-"); //$NON-NLS-1$
        GridData timeGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The time label gets a minimum width wide enough for the full timestamp format, so the
        // layout does not jump when values arrive. The GC must be disposed after measuring.
        GC tmpGC = new GC(tab1MainComp);
        timeGridData.minimumWidth = tmpGC.textExtent("HH:mm:ss.SSS, dd-MMM-yyyy").x; //$NON-NLS-1$
        tmpGC.dispose();
        time.setLayoutData(timeGridData);

        // Statistics options are only offered for non-live data; an MS310 always averages.
        if (!live || plot.isMS310()) {
            if (plot.isMS310()) {
                drawAvg = true;
                // Rounds nstat down to a multiple of 6, e.g. 100 becomes 96. For an MS310 the
                // spinner shows nstat / 6, so the chart count is always a multiple of 6.
                nstat = nstat / 6 * 6;
                statistics = drawAvg;
                getChartPanel().setNStat(nstat);
                getChartPanel().setDrawAvg(statistics);
            } else {
                final Group statsGroup = new Group(tab1MainComp, SWT.NONE);
                statsGroup.setLayout(new GridLayout(1, false));
                statsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                stats = new Button(statsGroup, SWT.CHECK);
                stats.setText(Messages.DataComposite_4);
                stats.setSelection(statistics = drawAvg);
                stats.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
                stats.addListener(SWT.Selection, (SafeSwtEventListener) (event) -> {
                    statistics = stats.getSelection();
                    drawAvg = statistics;
                    if (!statistics) {
                        getChartPanel().setNStat(0);
                    } else {
                        nstat = spinner.getSelection();
                        if (plot.isMS310()) {
                            // The MS310 spinner value is scaled by 6 into a sample count, e.g. 16
                            // becomes 96. This has to match the division at spinner setup.
                            nstat = nstat * 6;
                        }
                        getChartPanel().setNStat(nstat);
                    }
                    getChartPanel().setDrawAvg(statistics);
                    nstatLabel.setEnabled(statistics);
                    spinner.setEnabled(statistics);

                    // Columns are rebuilt before rows because setupChannels fills cells by column
                    // position.
                    setupColumns();
                    setupChannels();

                    getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
                    getChartPanel().forceRedraw();
                    // Switch tabs to force a draw of the tables
                    if (calibrationTab != null) {
                        folder.setSelection(calibrationTab);
                    } else if (waveTab != null) {
                        folder.setSelection(waveTab);
                    }
                    folder.setSelection(mainTab);
                    folder.layout();
                });
                final Composite nstatComposite = new Composite(statsGroup, SWT.NONE);
                GridLayout layout = new GridLayout(2, false);
                layout.marginHeight = 0;
                layout.marginWidth = 0;
                nstatComposite.setLayout(layout);
                nstatComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                nstatLabel = new Label(nstatComposite, SWT.NONE);
                if (plot.isMS310()) {
                    nstatLabel.setText("Time to average (s) ");
                } else {
                    nstatLabel.setText(Messages.DataComposite_5);
                }
                nstatLabel.setEnabled(statistics);
                spinner = new Spinner(nstatComposite, SWT.BORDER);
                spinner.setToolTipText(Messages.DataComposite_6);
                spinner.setMinimum(1);
                spinner.setMaximum(1000);
                if (plot.isMS310()) {
                    // Keeps nstat a whole multiple of 6 so that nstat / 6 shown in the spinner
                    // turns back into the same count.
                    nstat = (nstat / 6) * 6;
                    spinner.setSelection(nstat / 6);
                } else {
                    spinner.setSelection(nstat);
                }
                spinner.setEnabled(statistics);
                spinner.addListener(SWT.Selection, (SafeSwtEventListener) (event) -> {
                    nstat = spinner.getSelection();
                    if (plot.isMS310()) {
                        nstat = nstat * 6;
                    }
                    getChartPanel().setNStat(nstat);
                    getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
                    getChartPanel().forceRedraw();
                });
            }
        }

        // Find minimum width required for columns
        final Label sizingLabel = new Label(tab1MainComp, SWT.NONE);

        // Sample strings set the column widths. The extra 10 pixels leave room for cell padding;
        // the minimum coefficient width has no padding.
        sizingLabel.setText("-99999.9999");
        Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        widestValueCell = widestCell.x + 10;

        sizingLabel.setText("0xABCDEF");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        widestHexCell = widestCell.x + 10;

        sizingLabel.setText("-999.9999E-99");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        calibrationCoeffsSizing = widestCell.x + 10;

        sizingLabel.setText("9.9999E9");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        calibrationCoeffsMinSizing = widestCell.x;

        // The sizing label is only used for measuring and is disposed before the table is added,
        // so it takes no grid cell.
        sizingLabel.dispose();

        dataTable = new Table(tab1MainComp, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
        gd.horizontalSpan = 2;
        dataTable.setLayoutData(gd);

        tableCursor = new TableCursor(dataTable, SWT.NONE);

        setupColumns();
        setupChannels();

        dataTable.setHeaderVisible(true);
        dataTable.setLinesVisible(true);

        tableCursor.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                buttonCopyTable.setEnabled(true);
                // Column 0 ("#") selects whole rows for copying (mode 2). Any other column copies
                // a single cell (mode 4).
                if (tableCursor.getColumn() == 0) {

                    rowSelection = dataTable.getSelection();

                    if (rowSelection.length > 1) {
                        buttonCopyTable.setText(Messages.DataComposite_9);
                    } else {
                        buttonCopyTable.setText(Messages.DataComposite_10);
                    }
                    selctionForCopy = 2;
                } else {
                    buttonCopyTable.setText(Messages.DataComposite_14);
                    tableCursor.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
                    dataTable.setSelection(tableCursor.getRow());
                    cellCopyRowSelection = tableCursor.getRow();
                    cellCopyColumnSelection = tableCursor.getColumn();

                    selctionForCopy = 4;
                }

            }

        });

        buttonCopyTable = new Button(tab1MainComp, SWT.PUSH);

        GridData copyGD = new GridData();
        copyGD.widthHint = 120;
        buttonCopyTable.setLayoutData(copyGD);
        buttonCopyTable.setText(Messages.DataComposite_18);
        buttonCopyTable.setEnabled(false);
        buttonCopyTable.addSelectionListener(new CopyListener());

        // Listen for series changes to update the last channel values.
        ((XYSeries) dataset.getMeasuredChannel(0)).addChangeListener(this);

        updateValuesAtMouse(null);

        tab1MainComp.layout(true);
        layout();
        getParent().layout();
    }

    private void fillWavesSection() {
        if (dataset.hasWaveData()) {
            wavetabMainComp = new Composite(folder, SWT.NONE);
            final GridData wavetabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
            wavetabMainComp.setLayout(new GridLayout(1, false));
            wavetabMainComp.setLayoutData(wavetabgd);
            waveTab.setControl(wavetabMainComp);

            dataComposite = this;
            // A null or empty burst list shows a message instead of the wave burst composite.
            if (dataset.getBstEvents() == null || dataset.getBstEvents().size() == 0) {
                Label warningMessage = new Label(wavetabMainComp, SWT.NONE);
                warningMessage.setText(Messages.DataComposite_NO_BURSTS_MESSAGE);
            } else {
                LOG.error("Creating waves composite");
                waveComposite = new WaveBurstComposite(wavetabMainComp, SWT.NONE, getChartPanel(), lastvalue);
                GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
                gd.horizontalSpan = 2;
                waveComposite.setLayoutData(gd);
                wavetabMainComp.layout(true);
                dataComposite.layout();
            }
        }
    }

    public int getNstat() {
        return nstat;
    }

    /**
     * Excluding the folder from layout and hinting zero width lets the parent reclaim the space,
     * not just hide the folder.
     */
    public void hideDataComposite() {
        folder.setVisible(false);
        GridData folderGD = new GridData();
        folderGD.widthHint = 0;
        folderGD.exclude = true;
        folder.setLayoutData(folderGD);
        folder.layout(true);
        getParent().layout(true);
    }

    /**
     * Accepts only digits with an optional leading '-' or '.' and at most one '.'. The empty
     * string, "-" and "." all return true; exponents and '+' return false.
     */
    public boolean isDoubleNumber(final String string) {
        Integer decimalCount = 0;
        char[] chars = string.toCharArray();
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isDigit(chars[i])) {
                if (i == 0) {
                    // A leading '.' counts toward the single decimal point allowed.
                    if (chars[0] == '-' || chars[0] == '.') {
                        if (chars[0] == '.') {
                            decimalCount++;
                        }

                    } else {
                        return false;
                    }
                } else if (chars[i] == '.') {

                    if (decimalCount >= 1) {
                        return false;
                    } else {
                        decimalCount++;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isPressureCalibration() {
        // Relies on channelIndx being set; it is an Integer, so a null value fails on unboxing.
        String channel = this.dataset.getMeasuredChannel(channelIndx).getTypeKey();
        if (channel.equals(ChannelKeyEnum.PRESSURE.getKey()) || channel.equals(ChannelKeyEnum.DEPTH.getKey())) {
            return true;
        }
        return false;
    }

    public boolean isStatistics() {
        return statistics;
    }

    /**
     * Ignores events once disposed, because the preference listener can outlive the widgets.
     */
    public void preferenceChange(final IEclipsePreferences.PreferenceChangeEvent event) {
        if (isDisposed()) {
            return;
        }
        final String key = event.getKey();
        final List<String> keys = Arrays.asList(RBRPreferences.getChannelKeys());
        final int idx = keys.indexOf(key);

        if (idx >= 0) {
            final int n = dataset.getEngineeringChannelCount();
            for (int i = 0; i < n; i++) {
                TableItem[] items = dataTable.getItems();
                // Same modulo mapping as setupChannels: every row whose index maps to the changed
                // key is recoloured. Rows are indexed up to the engineering channel count, so the
                // table is assumed to hold at least that many items.
                if (i % RBRPreferences.getChannelKeys().length == idx) {
                    String colorKey = RBRPreferences.getChannelKeys()[idx];
                    Color color = colorRegistry.get(colorKey);
                    // A cached colour may already be disposed, so it is fetched again from the
                    // preferences before it is used.
                    if (color == null || color.isDisposed()) {
                        colorRegistry.put(colorKey, RBRPreferences.getColorForKey(colorKey));
                        color = colorRegistry.get(colorKey);
                    }
                    items[i].setForeground(color);
                }
            }
        }
    }

    private void resetReferenceData() {
        referenceData.clear();
    }

    public void resetTable() {
        setupColumns();
        setupChannels();
    }

    @Override
    public void seriesChanged(final SeriesChangeEvent event) {
        updateLastChannelValues();
    }

    @Override
    public void setDepthMode(Boolean depthMode) {
        // Depth mode throws the tab folder away. Leaving depth mode builds it again, adding the
        // waves and calibration tabs only for non-live data.
        if (depthMode) {
            tab1MainComp.dispose();
            folder.dispose();
        } else {
            GridLayout layout = new GridLayout(1, false);
            setLayout(layout);
            folder = new TabFolder(this, SWT.NONE);

            GridLayout folderLayout = new GridLayout();
            folder.setLayout(folderLayout);
            GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
            folder.setLayoutData(folderGD);

            folder.addSelectionListener(folderSelectionListener);
            createMainSectionTab();
            if (!live) {
                createWavesSectionTab();
                createCalibrationSectionTab();
            }
            getParent().layout();
        }
    }

    public void setNstat(final int nstat) {
        this.nstat = nstat;
    }

    /**
     * Fills slot 3 with the mean of reference values whose time, shifted by the local zone offset,
     * falls in [avgStartTime, avgEndTime]. It returns without writing when the list is empty or no
     * value lies past avgEndTime.
     */
    private void setReferenceData(final long avgStartTime, final long avgEndTime, final Object[] calibrationData) {
        if (referenceData.isEmpty()) {
            return;
        }

        long offsetInMillis = TimeUtils.getTimeZoneOffsetInMillis();
        List<Double> selection = new ArrayList<>();
        for (ReferenceData d : referenceData) {
            long time = d.getTstamp() - offsetInMillis;
            if (time < avgStartTime) {
                continue;
            }

            if (time > avgEndTime) {

                // When no sample falls in the window, the first value after it is used, so the
                // mean is never taken over an empty list.
                if (selection.isEmpty()) {
                    selection.add(d.getValue());
                }

                Statistics statsResult = new Statistics(selection);
                calibrationData[3] = statsResult.getMean();
                return;
            }
            selection.add(d.getValue());
        }
    }

    public void setStatistics(final boolean statistics) {
        this.statistics = statistics;
    }

    private void setupCalibrationTableColumns() {

        // dispose previous columns
        for (TableColumn column : calibrationTable.getColumns()) {
            column.dispose();
        }

        int columnIndex = 0;

        TableColumn newColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        newColumn.setText(Messages.DataComposite_36); // avg
        newColumn.setWidth(widestValueCell);
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, columnIndex));

        newColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        columnIndex++;
        newColumn.setText(Messages.DataComposite_38); // std
        newColumn.setWidth(calibrationCoeffsSizing);
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, columnIndex));

        newColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        columnIndex++;
        newColumn.setText(Messages.DataComposite_REAL_AVG_LABEL); // real avg
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, columnIndex));
        newColumn.setWidth(widestValueCell);

        newColumn = new TableColumn(calibrationTable, SWT.RIGHT); // residual col
        columnIndex++;
        newColumn.setText(Messages.DataComposite_RESIDUAL_LABEL); // residual
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, columnIndex));
        newColumn.setWidth(widestValueCell);

        calibrationTable.setHeaderVisible(true);
        calibrationTable.setLinesVisible(true);

        // Sends a synthetic FocusOut to this composite's listeners once the columns are rebuilt.
        notifyListeners(SWT.FocusOut, new Event());

    }

    private void setupChannels() {
        // dispose any previous channels
        for (TableItem item : dataTable.getItems()) {
            item.dispose();
        }

        // add new rows with channel information
        final List<IRuskinChannel> allChannels =
            chartPanel.isRawChannels() ? dataset.getAllRawChannels() : dataset.getAllEngineeringChannels();

        for (IRuskinChannel channel : allChannels) {
            TableItem item = new TableItem(dataTable, SWT.NONE);
            item.setText(0, String.valueOf(allChannels.indexOf(channel) + 1));
            // Count of columns after "#" that start as "-": always Value, plus Live when live,
            // plus avg and std when statistics is on. For example, live with statistics gives 1 +
            // 1 + 2 = 4 dashed columns, so units go in column 5.
            int dashedColumns = 1;

            if (live) {
                dashedColumns++;
            }
            if (statistics) {
                dashedColumns = dashedColumns + 2; // avg and std
            }

            // Raw mode writes no units; the extra dash fills the Hex or other last column in place
            // of units, so the dash loop covers it too.
            if (chartPanel.isRawChannels()) {
                dashedColumns++;
            } else {
                // Units go in the column right after the dashed ones, matching the column order
                // built by setupColumns. Both methods must agree on that order or text lands under
                // the wrong header.
                if (plot.isMS310() && channel.getTypeKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {
                    item.setText(dashedColumns + 1, "no units");
                } else {
                    item.setText(dashedColumns + 1, channel.getUnits());
                }

            }

            for (int i = 1; i < dashedColumns + 1; i++) {
                item.setText(i, "-"); //$NON-NLS-1$
            }
            // Colours cycle through the preference channel keys by row index. With 8 keys, for
            // example, row 10 (index 9) reuses the colour of key 1.
            String key =
                RBRPreferences.getChannelKeys()[allChannels.indexOf(channel) % RBRPreferences.getChannelKeys().length];
            Color color = colorRegistry.get(key);
            if (color == null || color.isDisposed()) {
                colorRegistry.put(key, RBRPreferences.getColorForKey(key));
                color = colorRegistry.get(key);
            }
            item.setForeground(color);
        }
    }

    private void setupColumns() {
        // dispose of all existing columns
        for (TableColumn column : dataTable.getColumns()) {
            column.dispose();
        }

        int columnIndex = 0;

        TableColumn newColumn = new TableColumn(dataTable, SWT.RIGHT);
        newColumn.setText("#"); //$NON-NLS-1$
        newColumn.setWidth(22);
        newColumn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                buttonCopyTable.setText(Messages.DataComposite_28);
                buttonCopyTable.setEnabled(true);
                // Clicking the "#" header selects every row for copy mode 1.
                dataTable.setSelection(dataTable.getItems());
                selctionForCopy = 1;

            }

        });

        newColumn = new TableColumn(dataTable, SWT.RIGHT);
        columnIndex++;
        newColumn.setText(Messages.DataComposite_32); // Value
        newColumn.setWidth(widestValueCell);
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_33, columnIndex));

        // only show a live column for live data
        if (live) {
            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_34); // Live
            newColumn.setWidth(widestValueCell);
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_35, columnIndex));

        }

        if (statistics) {
            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_36); // avg
            newColumn.setWidth(widestValueCell);
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, columnIndex));

            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_38); // std
            newColumn.setWidth(calibrationCoeffsSizing);
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, columnIndex));

        }
        // Hex appears only for raw channels without statistics, and Units only for engineering
        // channels. Raw mode with statistics adds no last column, but setupChannels still dashes
        // one extra column.
        if (chartPanel.isRawChannels() && !statistics) {
            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_40); // Hex
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, columnIndex));
            newColumn.setWidth(widestHexCell);
        } else if (!chartPanel.isRawChannels()) {
            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_42); // Units
            newColumn.setWidth(60);
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_43, columnIndex));

        }

        notifyListeners(SWT.FocusOut, new Event());

    }

}
