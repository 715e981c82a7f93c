/*
 * Builds a side panel that turns the plateaus of a temperature-calibration dataset into a table of
 * markers and fits cubic calibration coefficients from them. Markers come either from the
 * dataset's stored calibration or from plateau detection. Each marker averages a window of nstat
 * logger samples and the bath samples that match it in time. Each change to the markers (a check
 * box toggle, a cursor move on the chart or a new window size) passes through refresh, which
 * redraws the chart points, refits the coefficients, computes residuals and colours them. Save
 * writes the enabled markers and the calibration to the local database, then may push the
 * coefficients to a connected logger and reports each step in the feedback label.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.tcal.L2TCalRuskinDataset;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.tcal.TcalPlateau;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.side.L2AbstractSideComposite;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.utils.DataSetUtils;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.views.tcal.TCalCalibrationPointProvider;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SWTUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.pages.tcal.TCalSalesforceUtils;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.widgets.MenuItemFactory;
import com.jalrivio.ruskin.ui.widgets.RuskinClipboard;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * A composite showing the temperature calibration markers of a dataset in a table, together with the resulting
 * calibration coefficients.
 * 
 */
public class L2TCalStaticDataComposite extends L2AbstractSideComposite {
    private static final Logger LOG = Logger.getLogger(L2TCalStaticDataComposite.class);

    /*
     * Table listing the calibration markers
     */
    private final ArrayList<TcalMarker> tableData = new ArrayList<>();
    /**
     * Number of samples in each marker's averaging window. The default is replaced by the plot's
     * sample size when the statistics section is built, and later by the spinner.
     */
    private Integer nstat = 100;
    private Table calibrationTable;
    private TableViewer calibrationTableViewer;
    private Label calnstatLabel;
    private Spinner calSpinner;
    /**
     * Column width in pixels for every table column, measured in setupWidgetSizing, which must run
     * before the columns are created.
     */
    private int widestValueCell;
    /**
     * Minimum width of each coefficient field, also measured in setupWidgetSizing before the
     * fields are created.
     */
    private int calibrationCoeffsMinSizing;

    /*
     * Calibration coefficient fields
     */
    private final Text[] newCals = new Text[4];
    /**
     * Layout data for the four coefficient fields; four is the coefficient count of a cubic fit,
     * calibrationOrder 3 plus the constant term.
     */
    private final GridData[] newCalsGD = new GridData[4];
    /**
     * Polynomial order passed to the coefficient generator; calculateResiduals reads exactly
     * coefficients 0 to 3, and there are four fields, so both assume this value.
     */
    private final Integer calibrationOrder = 3;
    private final L2TCalRuskinDataset dataset;
    private final L2AbstractPlotView plot;
    private Clipboard calibrationCoeffsClipboard;
    // Additional calibration coefficient widgets
    private Group newCalComp;
    private Button calibrationSave;
    private Button generatePoints;
    /**
     * Blank text that gives the read-only coefficient fields a width before any fit fills them.
     */
    private final String emptyPlaceholder = "               ";

    /*
     * L2TCal menu
     */

    private final Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
    private static final String CONTEXT_MENU_ITEM_COPY_TABLE = Messages.DataComposite_28;
    private Button storeInLogger;
    private Label feedbackMessage;

    /**
     * Create a new L2TCalStaticDataComposite and associated controls
     * 
     * @param parent
     * @param style
     * @param chartPanel
     * @param plotview
     */
    public L2TCalStaticDataComposite(Composite parent, int style,
            L2RuskinChartPanel chartPanel, L2AbstractPlotView plotview) {
        super(parent, SWT.BORDER);
        setChartPanel(chartPanel);

        // The cast requires the chart panel to hold an L2TCalRuskinDataset; any other dataset type
        // throws ClassCastException here.
        dataset = (L2TCalRuskinDataset) chartPanel.getRuskinDataset();
        plot = plotview;

        // Widgets must exist before markers are loaded, since findPlateaus and fillCalibrationData
        // fill the table and, through refresh, the coefficient fields, residual colours and Save
        // button.
        createMainSection();
        parent.layout();
        // A dataset without a stored calibration gets a fresh one bound to its immersion, and
        // plateau detection supplies its markers. Otherwise the stored markers are shown and Save
        // is disabled after the refit, overriding whatever state checkResidualValidity set.
        if (dataset.getCalibration() == null) {
            TcalCalibration calibration = new TcalCalibration();
            calibration.setImmersion(dataset.getImmersion());
            dataset.setCalibration(calibration);
            findPlateaus();
        }
        else {
            fillCalibrationData();
            calibrationSave.setEnabled(false);
        }
    }

    /**
     * If the store in logger box is ticked, the new coefficients are set on the matching channel of the registered
     * instrument.
     * 
     * @param tcalCalibration <p>
     *            used to update existing calibration for the HW Channel.
     * @return whether the calibration was stored in the logger
     */
    private boolean addCalibrationToLogger(TcalCalibration tcalCalibration) {
        // Nothing is sent when the check box is cleared; the caller treats false as not stored.
        if (!storeInLogger.getSelection()) {
            return false;
        }

        TcalImmersion immersion = tcalCalibration.getImmersion();

        InstrumentRegistry instrumentregistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton()
            .getRegistry();
        // The registry key is the logger model, a space and the serial zero-padded to six digits,
        // so serial 1234 on model X becomes "X 001234". A logger not registered under that key
        // ends the attempt with false and no feedback text.
        String serialNumber = String.format("%06d", immersion.getLoggerSerialNumber());
        ICalibrationModel instrument = (ICalibrationModel) instrumentregistry
            .getInstrument(immersion.getLoggerModel() + " " + serialNumber);

        if (instrument == null) {
            return false;
        }

        // Channel indexes in the immersion are 1-based, so index 1 picks hardware channel 0. The
        // existing channel calibration is copied, and only its time and core coefficients are
        // replaced before the copy is written back.
        IL2Calibration calibration = instrument.getHWInstrumentChannels()[immersion.getChannelIndex() - 1]
            .getCalibration()
            .copy();
        calibration.setCalibrationTime(tcalCalibration.getTstamp());
        calibration.setCoreCoefficients(tcalCalibration.getCoefficients().clone());

        // Each outcome appends to the feedback label rather than replacing it, so the text reads
        // as a chain after the database step. An RBRInstrumentException is logged and falls
        // through to the same failure text as a false return.
        try {
            if (instrument.setCalibrationCoefficients(new IL2Calibration[] { calibration })) {
                feedbackMessage.setText(feedbackMessage.getText() + " Stored in Logger - ");
                return true;
            }
            else {
                feedbackMessage.setText(feedbackMessage.getText() + " Failed logger storage - ");
                return false;
            }
        }
        catch (RBRInstrumentException e) {
            LOG.error(e.getMessage(), e);
        }

        feedbackMessage.setText(feedbackMessage.getText() + " Failed logger storage - ");

        return false;
    }

    /**
     * A new pop-up menu with a single copy item is built on every mouse press and set as the
     * table's menu.
     */
    private void addCopyMenu(Table table) {
        table.addListener(SWT.MouseDown, (SafeSwtEventListener) event -> {
            final Shell shell = Display.getCurrent().getActiveShell();
            Menu menu = new Menu(shell, SWT.POP_UP);
            MenuItemFactory.addMenuItemToMenu(menu, CONTEXT_MENU_ITEM_COPY_TABLE, new CopyCalibrationListener(), true);
            calibrationTable.setMenu(menu);
        });
    }

    /**
     * Converts the primitive fit result into the Double[] the calibration stores.
     */
    private Double[] boxed(double[] value) {
        return Arrays.stream(value).boxed().toArray(Double[]::new);
    }

    protected void calculateCoefficients() {
        double[] realTemp = null;
        double[] rawTemp = null;
        double[] coefficients = null;

        // Only enabled markers whose logger and reference averages are both finite are fitted; a
        // marker whose bath window could not be found carries NaN and is skipped here.
        ArrayList<Double> raw = new ArrayList<>();
        ArrayList<Double> real = new ArrayList<>();

        for (TcalMarker marker : tableData) {
            if (marker.isEnabled()
                && Double.isFinite(marker.getLoggerAverage())
                && Double.isFinite(marker.getSprtAverage())) {
                raw.add(marker.getLoggerAverage());
                real.add(marker.getSprtAverage());
            }
        }

        // A cubic fit has four unknowns, so at least four points are required. With fewer, Save is
        // disabled and the message is shown. Coefficients stays null, so the method returns before
        // touching the fields or residuals, and the previous values stay on screen.
        if (raw.size() >= 4) {
            realTemp = real.stream().mapToDouble(d -> d).toArray();
            rawTemp = raw.stream().mapToDouble(d -> d).toArray();

            coefficients = GenerateCalibrationCoefficients.calculateCoefficients(rawTemp, realTemp, true,
                                                                                 calibrationOrder);
        }
        else {
            calibrationSave.setEnabled(false);
            feedbackMessage.setText("A minimum of 4 points are needed for calibration");
        }

        // A null result from the generator likewise leaves the earlier display unchanged.
        if (coefficients == null) {
            return;
        }

        dataset.getCalibration().setCoefficients(boxed(coefficients));

        // Each of the four fields shows one coefficient in engineering notation; a field past the
        // end of a shorter result shows zero instead of keeping stale text.
        for (int i = 0; i < newCals.length; i++) {
            if (i < coefficients.length) {
                newCals[i].setText(StandardDeviation.formatEngineeringNotation(coefficients[i]));
                newCals[i].setToolTipText("");
            }
            else {
                newCals[i].setText(StandardDeviation.formatEngineeringNotation(0.0));
                newCals[i].setToolTipText("");
            }
        }

        layout(true);
        newCalComp.layout(true);

        // Residuals must be computed before validity is checked, since checkResidualValidity
        // colours cells from the residual each marker holds; the viewer refresh then redraws the
        // new values.
        calculateResiduals();
        checkResidualValidity();

        calibrationTableViewer.refresh(true);
    }

    private void calculateResiduals() {
        double[] coefficients = dataset.getCalibration().getCoefficients();

        // With fewer than four coefficients no residual can be formed, so enabled markers get NaN,
        // which checkResidualValidity counts as an error that blocks saving.
        if (coefficients.length < 4) {
            LOG.error("Expected 4 coefficients. Got: " + Arrays.toString(coefficients));
            for (TcalMarker marker : tableData) {
                if (marker.isEnabled()) {
                    marker.setResidual(Double.NaN);
                }
            }

            return;
        }

        // Each enabled marker's logger average x is converted with t = 1 / (c0 + c1 L + c2 L^2 +
        // c3 L^3) - 273.15, where L = ln(1/x - 1), turning a Kelvin result into Celsius. The
        // residual is t minus the reference average. For x = 0.5, L = ln(1) = 0 and t = 1/c0 -
        // 273.15. Disabled markers get NaN.
        for (TcalMarker marker : tableData) {
            if (marker.isEnabled()) {
                Double currentCalibration = Math.log(1 / marker.getLoggerAverage() - 1);
                currentCalibration = 1 / (coefficients[0]
                                          + coefficients[1] * currentCalibration
                                          + coefficients[2] * currentCalibration * currentCalibration
                                          + coefficients[3] * currentCalibration * currentCalibration * currentCalibration)
                                     - 273.15;
                marker.setResidual(currentCalibration - marker.getSprtAverage());
            }
            else {
                marker.setResidual(Double.NaN);
            }
        }
    }

    /**
     * Colours the residual cell of each checked row green, orange or red depending on its size.
     * 
     * Saving is only enabled when no checked row has a missing or unacceptable residual.
     */
    private void checkResidualValidity() {
        // The acceptance threshold comes from the first channel only.
        final double threshold = dataset.getChannel(0).getResidualAcceptanceThreshold();
        boolean error = false;

        for (TableItem item : calibrationTable.getItems()) {
            TcalMarker marker = (TcalMarker) item.getData();

            // Column 4 is the residual column. Unchecked rows and NaN residuals copy the
            // background of column 3, so no colour is shown; only a NaN on a checked row counts as
            // an error.
            if (!item.getChecked()) {
                item.setBackground(4, item.getBackground(3));
                continue;
            }

            double absoluteResidual = Math.abs(marker.getResidual());

            if (Double.isNaN(absoluteResidual)) {
                item.setBackground(4, item.getBackground(3));
                error = true;
                continue;
            }
            else if (threshold > 0.002 && absoluteResidual < threshold) {
                item.setBackground(4, Colours.GREEN);
                continue;
            }
            else {
                if (absoluteResidual <= 0.0005) {
                    // Green
                    item.setBackground(4, Colours.GREEN);
                }
                else if (absoluteResidual > 0.0005 && absoluteResidual <= 0.002) {
                    // Orange
                    item.setBackground(4, Colours.ORANGE);
                }
                else {
                    // Red
                    item.setBackground(4, Colours.RED);
                    error = true;
                }
            }
        }
        // Save is enabled only when no checked row was red or NaN; on success the feedback text is
        // cleared, which also removes the minimum-points message.
        calibrationSave.setEnabled(!error);

        if (!error) {
            feedbackMessage.setText("");
        }
    }

    /**
     * This creates the "Find plateaux" and "Save" buttons, the "Store in logger" check box and the feedback label.
     */
    private void createButtonSection() {
        // A single column holding the Find plateaux button, a two-column row with Save and the
        // logger check box, and the feedback label beneath.
        Composite buttonsComp = new Composite(this, SWT.NONE);
        GridData buttonsCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        GridLayout buttonsCompGL = new GridLayout(1, false);
        buttonsCompGL.verticalSpacing = 0;
        buttonsCompGL.marginHeight = 0;
        buttonsCompGL.marginWidth = 0;
        buttonsComp.setLayout(buttonsCompGL);
        buttonsComp.setLayoutData(buttonsCompGD);

        generatePoints = new Button(buttonsComp, SWT.PUSH);
        generatePoints.setText("Find plateaux");
        generatePoints.addSelectionListener(new TCalGeneratePointsListener());

        Composite buttonsComp2 = new Composite(buttonsComp, SWT.NONE);
        GridData buttonsComp2GD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        GridLayout buttonsComp2GL = new GridLayout(2, false);
        buttonsComp2GL.verticalSpacing = 0;
        buttonsComp2GL.marginHeight = 0;
        buttonsComp2GL.marginWidth = 0;
        buttonsComp2.setLayout(buttonsComp2GL);
        buttonsComp2.setLayoutData(buttonsComp2GD);

        calibrationSave = new Button(buttonsComp2, SWT.PUSH);
        GridData certificateGD = new GridData();
        calibrationSave.setLayoutData(certificateGD);
        calibrationSave.setText("Save");
        calibrationSave.addSelectionListener(new CalibrationSaveListener());

        storeInLogger = new Button(buttonsComp2, SWT.CHECK);
        storeInLogger.setText("Store calibration in logger");
        // Storing in the logger starts ticked, so Save sends coefficients to the instrument unless
        // the user clears it.
        storeInLogger.setSelection(true);

        feedbackMessage = new Label(buttonsComp, SWT.NONE);
        GridData feedbackMessageGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        feedbackMessage.setLayoutData(feedbackMessageGD);
        feedbackMessage.setText("");
    }

    /**
     * This creates the Steinhart-Hart coefficients fields
     */
    private void createCoefficientsSection() {
        // Four read-only text fields in one row; their minimum width relies on
        // calibrationCoeffsMinSizing having been measured already.
        newCalComp = new Group(this, SWT.NONE);
        GridData newCalCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        GridLayout newCalGL = new GridLayout(4, false);
        newCalGL.horizontalSpacing = 1;
        newCalGL.marginLeft = 0;
        newCalGL.marginRight = 0;
        newCalComp.setLayout(newCalGL);
        newCalComp.setLayoutData(newCalCompGD);

        for (int j = 0; j < 4; j++) {
            newCals[j] = new Text(newCalComp, SWT.BORDER);
            newCalsGD[j] = new GridData();
            newCalsGD[j].minimumWidth = calibrationCoeffsMinSizing;
            newCals[j].setLayoutData(newCalsGD[j]);
            newCals[j].setText(emptyPlaceholder);
            newCals[j].setEditable(false);
            newCals[j].setEnabled(true);
            newCals[j].setToolTipText("Newly calculated calibration coefficients");
        }

        layout(true);
        newCalComp.layout(true);
    }

    /**
     * This creates the main body of the calibration window.
     */
    private void createMainSection() {
        // Sections are created in display order. setupWidgetSizing runs first because the table
        // columns and coefficient fields read the widths it measures.
        GridData thisGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        thisGD.minimumHeight = 350;
        thisGD.minimumWidth = 300;
        setLayout(new GridLayout(1, false));
        setLayoutData(thisGD);

        setupWidgetSizing(); // to set the dynamically adjusting table cell size

        createStatisticsSection();

        createTableSection();

        createButtonSection();

        createCoefficientsSection();

        layout(true);
        newCalComp.layout(true);

        // The clipboard is created once, on the table's display.
        if (calibrationCoeffsClipboard == null) {
            calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
        }

        // No row starts selected, so cursor updates do nothing until the user selects a row. Save
        // stays disabled until a fit passes checkResidualValidity.
        calibrationTable.setSelection(-1);
        layout(true);
        calibrationSave.setEnabled(false);
    }

    /**
     * This sets up the "Statistics" section of the calibration window. These apply to all data tables.
     */
    private void createStatisticsSection() {
        // Composite for statistics calculations
        Composite caltabStatsComp = new Composite(this, SWT.NONE);
        // Four-column row holding the window-size label and spinner plus the residual criteria
        // label.
        GridData caltabstatsgd = new GridData(SWT.FILL, SWT.FILL, false, false);
        caltabStatsComp.setLayout(new GridLayout(4, false));
        caltabStatsComp.setLayoutData(caltabstatsgd);

        // nstat takes the plot's sample size here, and the spinner and chart panel use the same
        // value.
        nstat = plot.getStdSampleSize();
        calnstatLabel = new Label(caltabStatsComp, SWT.NONE);
        calnstatLabel.setText(Messages.DataComposite_5);
        calnstatLabel.setEnabled(true);
        calSpinner = new Spinner(caltabStatsComp, SWT.BORDER);
        calSpinner.setToolTipText(Messages.DataComposite_6);
        // The spinner allows windows of 2 to 1000 samples and starts at the plot's sample size.
        calSpinner.setMinimum(2);
        calSpinner.setMaximum(1000);
        calSpinner.setSelection(nstat);
        calSpinner.setEnabled(true);
        calSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);

        // The chart panel is put into calibration mode with the same window size, so its averages
        // match the table.
        getChartPanel().setSTDSampleSize(nstat);
        getChartPanel().setDrawAvg(true);
        getChartPanel().setNStat(nstat);
        getChartPanel().setisCalibration(true);

        // The residual criteria label shows the first channel's acceptance threshold with as many
        // decimals as MathUtils reports for it.
        double value = dataset.getChannel(0).getResidualAcceptanceThreshold();
        int decimalPlaces = MathUtils.getDecimalPlaces(value);

        new Label(caltabStatsComp, SWT.NONE).setText(String.format("Residual criteria: %." + decimalPlaces + "f", value));
    }

    private void createTableSection() {
        // Table setup
        calibrationTable = new Table(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.CHECK);
        GridData tablegd = new GridData(SWT.FILL, SWT.FILL, true, true);
        calibrationTable.setLayoutData(tablegd);

        // Calibration table listener
        calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
            // Only check box toggles are handled: the toggled row is selected, its marker's
            // enabled flag follows the check state, and refresh refits with the new point set.
            if (event.detail == SWT.CHECK) {
                TableItem tableItem = (TableItem) event.item;
                calibrationTable.select(calibrationTable.indexOf(tableItem));
                calibrationTable.setSelection(calibrationTable.indexOf(tableItem));

                TcalMarker data = (TcalMarker) event.item.getData();
                data.setEnabled(tableItem.getChecked());

                refresh();
            }
        });

        // Set up the table viewer for this table.
        calibrationTableViewer = new TableViewer(calibrationTable);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        calibrationTableViewer.getTable().setLayoutData(gd);
        setupCalibrationTableColumns();
        TCalCalibrationPointProvider calibrationPointProvider = new TCalCalibrationPointProvider();
        calibrationTableViewer.setContentProvider(calibrationPointProvider);
        calibrationTableViewer.setLabelProvider(calibrationPointProvider);
        // The viewer gets a snapshot array of tableData, so later changes to the list reach the
        // table only through another setInput, as fillCalibrationData and findPlateaus do.
        calibrationTableViewer.setInput(tableData.toArray(new TcalMarker[tableData.size()]));

        // Check states are synced from each marker's enabled flag after the input is set, since
        // the viewer creates the rows.
        for (TableItem item : calibrationTable.getItems()) {
            TcalMarker marker = (TcalMarker) item.getData();
            item.setChecked(marker.isEnabled());
        }

        calibrationTableViewer.refresh(true);

        // Show the selected marker on the plot when a row is clicked
        calibrationTable.addListener(SWT.MouseUp, new TCalTableEditorClickListener());

        // Add right click callback menu
        addCopyMenu(calibrationTable);
    }

    @Override
    public void displayChanged(DisplayChangeEvent event) {
        if (isDisposed()) {
            return;
        }

        // Only CURSOR events are handled; the position is read from the event type's value and
        // drives the update of the selected marker.
        switch (event.getType()) {
            case CURSOR:
                Integer value = (Integer) event.getType().getValue();
                updateValuesAtMouse(value);
                break;
            default:
                break;
        }
    }

    private void fillCalibrationData() {
        // The list is cleared even when there is nothing to load, so an absent or empty
        // calibration leaves an empty list in memory without resetting the viewer.
        tableData.clear();

        TcalCalibration calibration = dataset.getCalibration();

        if (calibration == null || calibration.getMarkers().size() == 0) {
            return;
        }

        // Every stored marker is re-enabled on load, so a disabled state from before is not kept.
        for (TcalMarker marker : calibration.getMarkers()) {
            marker.setEnabled(true);
            tableData.add(marker);
        }

        calibrationTableViewer.setInput(tableData.toArray(new TcalMarker[tableData.size()]));

        for (TableItem item : calibrationTable.getItems()) {
            TcalMarker marker = (TcalMarker) item.getData();
            item.setChecked(marker.isEnabled());
        }

        refresh();
    }

    private void findPlateaus() {
        // Plateau detection replaces all current markers; each new marker is tagged with the
        // dataset's immersion and enabled.
        List<TcalMarker> markers = TcalPlateau.findPlateau(dataset);
        tableData.clear();

        for (TcalMarker marker : markers) {
            marker.setImmersionID(dataset.getImmersion().getId());
            marker.setEnabled(true);
            tableData.add(marker);
        }

        calibrationTableViewer.setInput(tableData.toArray(new TcalMarker[tableData.size()]));

        for (TableItem item : calibrationTable.getItems()) {
            TcalMarker marker = (TcalMarker) item.getData();
            item.setChecked(marker.isEnabled());
        }

        // The same list becomes the calibration's markers, so the table rows and the calibration
        // share marker objects, and edits through either show in both.
        dataset.getCalibration().setMarkers(markers);

        refresh();
    }

    private int findSampleIndex(long time, IRuskinChannel channel) {
        // First sample within 10 s of the time that is not farther from it than the next sample
        for (int x = 0; x < channel.getItemCount(); x++) {
            if (Math.abs(channel.getX(x).longValue() - time) <= 10000L
                && (x + 1 >= channel.getItemCount()
                    || Math.abs(channel.getX(x + 1).longValue() - time) >= Math.abs(channel.getX(x).longValue() - time))) {
                return x;
            }
        }

        return -1;
    }

    private List<Double> getChannelValues(int index, int size, IRuskinChannel channel) {
        List<Double> selection = new ArrayList<>();
        // Reads size consecutive values starting at index; any null value makes the whole result
        // null rather than a shorter list.
        for (int x = 0; x < size; x++) {
            Number value = channel.getY(index + x);
            if (value == null) {
                return null;
            }
            selection.add(value.doubleValue());
        }
        return selection;
    }

    private Integer getSampleIndex(Double screenPos, XYDataset xyDataset) {
        // The domain axis lies on the left edge in channel plot mode and on the bottom otherwise.
        // The screen position is converted to an axis value within the chart's data area, and the
        // nearest sample index in the dataset is returned.
        RectangleEdge edge = getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
        ValueAxis axis = getChartPanel().getChart().getXYPlot().getDomainAxis();
        Rectangle2D area = SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea());
        double value = axis.java2DToValue(screenPos, area, edge);

        return DataSetUtils.findNearestSampleValue(xyDataset, value);
    }

    /**
     * This method refreshes the calibration points on the graph, sets the new calibration coefficients and refreshes the
     * residuals
     */
    private void refresh() {
        // Add the points to the plot, get the new coefficients and calculate the residuals
        List<Integer> calPointsList = new ArrayList<>();
        // Walks the table rows in order; only enabled markers' sample indexes are sent to the
        // chart as calibration points before the refit.
        for (TableItem item : calibrationTable.getItems()) {
            TcalMarker marker = (TcalMarker) item.getData();
            if (marker.isEnabled()) {
                calPointsList.add(marker.getIndex());
            }
        }
        getChartPanel().setCalibrationPoints(calPointsList.toArray(new Integer[calPointsList.size()]));
        getChartPanel().forceRedraw();

        // calculateCoefficients also recomputes residuals, colours and the Save state, so every
        // marker change funnels through here.
        calculateCoefficients();
    }

    /**
     * Depth mode has no effect on this panel.
     */
    @Override
    public void setDepthMode(Boolean depthMode) {
    }

    protected void setupCalibrationTableColumns() {
        // Remove any existing columns
        for (TableColumn column : calibrationTable.getColumns()) {
            column.dispose();
        }

        // Add new columns
        TableColumn avgColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        avgColumn.setText(Messages.DataComposite_36); // Avg
        avgColumn.setWidth(widestValueCell);

        TableColumn stdColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        stdColumn.setText(Messages.DataComposite_38); // Std
        stdColumn.setWidth(widestValueCell);

        TableColumn realColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        realColumn.setText(Messages.DataComposite_REAL_AVG_LABEL);
        realColumn.setWidth(widestValueCell);

        TableColumn realSTDColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        realSTDColumn.setText(Messages.DataComposite_REAL_STD_LABEL);
        realSTDColumn.setWidth(widestValueCell);

        TableColumn residualColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        residualColumn.setText(Messages.DataComposite_RESIDUAL_LABEL);
        residualColumn.setWidth(widestValueCell);

        // Show header and grid lines
        calibrationTable.setHeaderVisible(true);
        calibrationTable.setLinesVisible(true);

        // A FocusOut event is sent to this composite's own listeners after the columns change.
        notifyListeners(SWT.FocusOut, new Event());
    }

    /**
     * This sets up the calibration window fields to dynamically size the containing table rows.
     */
    private void setupWidgetSizing() {
        // Setup temporary label to get the dimensions of a table label cell and the Cal. Coefficients fields.
        Label sizingLabel = new Label(this, SWT.NONE);

        // A temporary label measures sample strings in the current font; the value cell width is
        // the width of -99999.9999 plus 10 pixels.
        sizingLabel.setText("-99999.9999");
        Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        widestValueCell = widestCell.x + 10; // increase outcome by an adjustable factor

        sizingLabel.setText("0xABCDEF");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        sizingLabel.setText("-999.9999E-99");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // Only the last measurement, of 9.9999E9, is kept as the coefficient field width. The
        // temporary label is then disposed so it does not stay in the layout.
        sizingLabel.setText("9.9999E9");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        calibrationCoeffsMinSizing = widestCell.x;

        sizingLabel.dispose();
    }

    private TcalMarker updateMarkerDetails(TcalMarker marker, int loggerSampleIndex) {
        // The first visible channel is taken as the logger under test and the second as the bath
        // reference, so both must be visible in that order.
        IRuskinChannel dutChannel = chartPanel.getVisibleChannels().get(0);
        IRuskinChannel bathChannel = chartPanel.getVisibleChannels().get(1);

        // The logger window is the nstat samples ending just before loggerSampleIndex. With index
        // 500 and nstat 100, values 400 to 499 are averaged, while the window times come from
        // samples 400 and 500.
        int dutStartIndex = loggerSampleIndex - nstat;
        int dutEndIndex = loggerSampleIndex;
        int dutSampleSize = nstat;

        long dutStartTime = dutChannel.getX(dutStartIndex).longValue();
        long dutEndTime = dutChannel.getX(dutEndIndex).longValue();

        // The bath window is found by time, matching the logger window's start and end times to
        // the nearest bath samples, because the two channels need not share sample indexes; its
        // size is the index difference.
        int bathStartIndex = findSampleIndex(dutStartTime, bathChannel);
        int bathEndIndex = findSampleIndex(dutEndTime, bathChannel);
        int bathSampleSize = bathEndIndex - bathStartIndex;

        double[] dutStatistics = StandardDeviation.calculateAVGandSTD(getChannelValues(dutStartIndex, dutSampleSize, dutChannel));
        // If either bath end cannot be matched, no bath statistics are computed and the reference
        // average and RMS become NaN, which calculateCoefficients later skips.
        double[] bathStatistics = (bathStartIndex == -1 || bathEndIndex == -1) ? null
            : StandardDeviation.calculateAVGandSTD(getChannelValues(bathStartIndex, bathSampleSize, bathChannel));

        LOG.debug(String.format("******** Updated marker details for Immersion: %d ********", dataset.getImmersion()
            .getId()));
        LOG.debug(String.format("Updated marker time: %d (%s) to %d (%s)",
                                marker.getStartTime(),
                                TimeUtils.formatInstantForUTC(marker.getStartTime()),
                                dutStartTime,
                                TimeUtils.formatInstantForUTC(dutStartTime)));
        LOG.debug("********************************************************");

        // The marker moves to the new sample index and start time; duration is the window span
        // divided by 1000, giving seconds from millisecond times.
        marker.setIndex(loggerSampleIndex);
        marker.setStartTime(dutStartTime);
        marker.setDuration((dutEndTime - dutStartTime) / 1000L);
        marker.setLoggerAverage(dutStatistics[0]);
        marker.setLoggerRMS(dutStatistics[1]);

        if (bathStartIndex == -1 || bathEndIndex == -1) {
            marker.setSprtAverage(Double.NaN);
            marker.setSprtRMS(Double.NaN);
        }
        else {
            marker.setSprtAverage(bathStatistics[0]);
            marker.setSprtRMS(bathStatistics[1]);
        }

        return marker;
    }

    private void updateNstat() {
        // The new window size is pushed to the chart panel, which is redrawn. Every enabled marker
        // is then recomputed at its current index before a single refit; disabled markers keep
        // their old statistics.
        LOG.info(String.format("Updated Statistics size from %d to %d", nstat, calSpinner.getSelection()));
        nstat = calSpinner.getSelection();
        getChartPanel().setSTDSampleSize(Integer.parseInt(calSpinner.getText()));
        getChartPanel().setNStat(nstat);
        getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
        getChartPanel().forceRedraw();

        for (TcalMarker marker : tableData) {
            if (marker.isEnabled()) {
                updateMarkerDetails(marker, marker.getIndex());
            }
        }
        refresh();
    }

    public void updateTCalValuesAtSample(Double screenPos, int tableIndex) {
        // Nothing happens when there is no table, no selected row, or no dataset on the plot.
        if (calibrationTable == null || tableIndex < 0) {
            return;
        }

        XYPlot plot = chartPanel.getChart().getXYPlot();

        if (plot.getDatasetCount() < 1) {
            return;
        }

        TableItem tableRow = calibrationTable.getItem(tableIndex);
        TcalMarker marker = (TcalMarker) tableRow.getData();

        // The screen position maps to a sample of the plot's first dataset; a negative index ends
        // the update.
        int loggerSampleIndex = getSampleIndex(screenPos, plot.getDataset(0));

        if (loggerSampleIndex < 0) {
            return;
        }

        // The selected row's marker is updated in place, so the table and the dataset's
        // calibration both see the new values before refresh refits.
        marker = updateMarkerDetails(marker, loggerSampleIndex);

        refresh();
    }

    public void updateTCalValuesAtSample(Integer screenPos, int tableIndex) {
        // A null position is treated as screen position 0.
        Double value = screenPos == null ? 0.0 : screenPos.doubleValue();
        updateTCalValuesAtSample(value, tableIndex);
    }

    @Override
    public void updateValuesAtMouse(Integer mousePos) {
        // With no selection the index stays -1 and the update returns at once, so moving the
        // cursor changes a marker only while a row is selected.
        int selectionIndex = -1;

        if (calibrationTable != null) {
            selectionIndex = calibrationTable.getSelectionIndex();
        }

        updateTCalValuesAtSample(mousePos, selectionIndex);
    }

    private class TCalTableEditorClickListener implements SafeSwtEventListener {

        @Override
        public void handler(Event event) {
            // The selection index is used directly on tableData, which relies on table rows being
            // in tableData order. Only an enabled marker moves the chart's vertical trace line to
            // its sample.
            if (calibrationTable.getSelectionIndex() >= 0) {
                TcalMarker marker = tableData.get(calibrationTable.getSelectionIndex());

                if (marker.isEnabled()) {
                    chartPanel.setVerticalTraceLineItem(marker.getIndex());
                    chartPanel.forceRedraw();
                }
            }
        }
    }

    private class TCalGeneratePointsListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Re-running plateau detection discards the current markers and any edits made to
            // them.
            findPlateaus();
        }
    }

    /**
     * This implements a listener to copy the checked rows of the calibration table to the clipboard.
     */
    private class CopyCalibrationListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Builds tab-separated text: a header line, then one line per checked row, with each
            // value to 16 decimals followed by a tab.
            String data = String.format("%s\t%s\t%s\t%s\t%s%n", "Avg", "Std", "Real Avg", "Real Std", "Residual");
            for (TableItem item : calibrationTable.getItems()) {
                if (item.getChecked()) {
                    TcalMarker marker = (TcalMarker) item.getData();

                    data += String.format("%.16f\t", marker.getLoggerAverage());
                    data += String.format("%.16f\t", marker.getLoggerRMS());
                    data += String.format("%.16f\t", marker.getSprtAverage());
                    data += String.format("%.16f\t", marker.getSprtRMS());
                    data += String.format("%.16f\t", marker.getResidual());

                    data += "\n";
                }
            }
            RuskinClipboard.setContents(data);
        }
    }

    /**
     * A listener for whenever a user selects a size of calibration window "Nstat".
     */
    private class CalibrationSizeSelectionListener implements SafeSwtEventListener {

        @Override
        public void handler(Event event) {
            // Any spinner selection recomputes the markers at the new window size.
            updateNstat();
        }
    }

    /**
     * This saves the current calibration and its enabled markers in the local database, then optionally stores it in
     * the logger and adds it to Salesforce.
     */
    private class CalibrationSaveListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Save calibration
            LOG.info("********************************************************");
            LOG.info(String.format("Storing calibration for Immersion %d", dataset.getImmersion().getId()));
            feedbackMessage.setText("Storing calibration.....");
            // Save is disabled at once and is enabled again only by a later refit that passes
            // checkResidualValidity.
            calibrationSave.setEnabled(false);
            L2DatabaseWriter db = new L2DatabaseWriter();
            // The timestamp is the current time truncated to whole seconds, e.g. 12345 ms becomes
            // 12000.
            dataset.getCalibration().setTstamp((System.currentTimeMillis() / 1000) * 1000);

            List<TcalMarker> markers = new ArrayList<>();
            // Each enabled marker is written with the immersion id, read back by its new id and
            // compared by start time; a mismatch is logged and shown to the user, but saving goes
            // on. Disabled markers are not written.
            for (TcalMarker marker : dataset.getCalibration().getMarkers()) {
                if (!marker.isEnabled()) {
                    continue;
                }

                marker.setImmersionID(dataset.getImmersion().getId());
                int id = db.createMarker(marker);
                TcalMarker storedMarker = db.getMarker(id);

                marker.setId(id);
                markers.add(marker); // Update marker ids

                if (marker.getStartTime() == storedMarker.getStartTime()) {
                    LOG.info(String.format("Marker %d: Write: %d, Read: %d",
                                           marker.getId(),
                                           marker.getStartTime(),
                                           storedMarker.getStartTime()));
                }
                else {
                    LOG.error(String.format("ERROR ---- Marker %d: Write: %d, Read: %d",
                                            marker.getId(),
                                            marker.getStartTime(),
                                            storedMarker.getStartTime()));
                    UserNotification.error("Calibration marker time error",
                                           String.format("The time of marker %d has been shifted.", storedMarker.getId()));
                }

                LOG.info("^^^^^^^^^^^^^^^^^^^^^^^^");
            }
            // The calibration's marker list is replaced by only the written markers, which now
            // carry database ids, while the table still holds the disabled ones too.
            dataset.getCalibration().setMarkers(markers);
            Integer calID = db.createCalibration(dataset.getCalibration());

            // A null id from the database stops here, so nothing is sent to the logger or the
            // final helper.
            if (calID == null) {
                feedbackMessage.setText(feedbackMessage.getText() + " Failed to store in DB - ");
                return;
            }

            dataset.getCalibration().setID(calID);

            feedbackMessage.setText(feedbackMessage.getText() + " Stored in DB - ");
            LOG.info("New calibration created: " + calID);

            LOG.info("********************************************************");

            // The logger outcome is passed to the final helper, and the text it returns is
            // appended to the feedback label.
            boolean storedInLogger = addCalibrationToLogger(dataset.getCalibration());
            feedbackMessage.setText(feedbackMessage.getText()
                                    + TCalSalesforceUtils.addCalibrationToSalesforce(dataset.getCalibration(),
                                                                                     storedInLogger));
        }
    }
}
