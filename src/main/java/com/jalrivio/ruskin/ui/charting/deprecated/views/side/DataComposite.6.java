package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.Interval;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.utils.DataSetUtils;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SWTUtils;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Side composite showing the channel values, statistics and calibration
 * tables at the current chart cursor position.
 */
public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {


    // LOGGER
    private static final Logger LOG = Logger.getLogger(DataComposite.class);


    private static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

    private int lastvalue = 0;

    private Label sample;
    private Label time;

    private int nstat = 100;
    private int calnstat = nstat;

    private Table calibrationTable;
    private TableViewer calibrationTableViewer;

    private Table pcalATMpressureCalibrationTable;
    private TableViewer pcalATMpressureCalibrationTableViewer;

    private final boolean live;

    private boolean statistics = false;

    private Spinner calSpinner;
    private TableCursor tableCursor;

    private String[] avrCopy;
    private String[] valCopy;
    private String[] hexCopy;
    private String[] stdCopy;

    private Integer channelIndx = null;
    private Integer calPoints = 12;
    private Object[][] calibrationData = new Object[calPoints][6];
    private final Object[][] pcalATMpressureCalibrationData = new Object[1][6];
    private Combo calibrationOrderCombo;
    private Integer calibrationOrder = 0;
    private List<Integer> calPointsList = new ArrayList<Integer>();
    private boolean calibrationSelected = false;
    private int index;

    private Button singlePointCalibration;
    private boolean isSinglePointCalibration = false;
    private final IDataset dataset;
    private TableEditor editor;
    private Button mensorReferenceButton;
    private Combo pcalMensorCombo;
    private Button manualReferenceButton;
    private Button highPressureRefereceButton;
    private boolean highPressureSelected = false;
    private final Color[] tableBackgroundColours = new Color[calPoints];

    /**
     * Listener class for when reference bottom combo switch is flipped.
     */
    private class ReferenceCalibrationListener extends SelectionAdapter {

        /**
         * @param e
         *            SelectionEvent delivered by SWT
         */
        @Override
        public void widgetSelected(SelectionEvent e) {

            // The combo is only usable while the reference button it belongs to is selected.
            pcalMensorCombo.setEnabled(mensorReferenceButton.getSelection());

            // Choosing manual entry clears the reference data. It also resets the flag, so the
            // next switch to high pressure collects the data again.
            if (manualReferenceButton.getSelection()) {
                resetReferenceData();
                highPressureSelected = false;
            } else if (!mensorReferenceButton.getSelection() && highPressureRefereceButton.getSelection()) {
                // Reference data is collected only on the change into high-pressure mode.
                // Selecting the same option again does not collect it a second time.
                if (!highPressureSelected) {
                    collectHighPressureReferenceData();
                }
                highPressureSelected = true;
            }
        }
    }

    /**
     * Listener class for when user click the raw channel toggle button.
     */
    private class RawChannelToggleSelectionAdapter extends SelectionAdapter {
        /**
         * @param e
         *            SelectionEvent delivered by SWT
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            toggleRawChannels();
        }
    }

    /**
     * Listener class for when mouse click is detected over in the Pcal at
     * ATMpressure table
     */
    private class PcalCalibrationTableEditorClickListener implements SafeSwtEventListener {
        /**
         * @param event
         *            Event delivered by SWT
         */
        @Override
        public void handler(Event event) {

            Rectangle clientArea = calibrationTable.getClientArea();
            final Point pt = new Point(event.x, event.y);

            // The search starts from the first visible row. It stops at the first row that misses
            // the click point and is also outside the client area, because later rows cannot be
            // visible. The client area is taken from calibrationTable, not this table.
            index = pcalATMpressureCalibrationTable.getTopIndex();
            if (pcalATMpressureCalibrationTable.getSelectionIndex() >= 0) {
                if (pcalATMpressureCalibrationData[pcalATMpressureCalibrationTable.getSelectionIndex()][0] != null) {
                    chartPanel.setVerticalTraceLineItem(
                            (Integer) pcalATMpressureCalibrationData[pcalATMpressureCalibrationTable
                                    .getSelectionIndex()][0]);
                    chartPanel.forceRedraw();
                }
                while (index < pcalATMpressureCalibrationTable.getItemCount()) {
                    boolean visible = false;
                    final TableItem item = pcalATMpressureCalibrationTable.getItem(index);
                    // only the reference value column is editable
                    Rectangle rect = item.getBounds(pcalATMpressureCalibrationTable.getColumnCount() - 2);
                    if (rect.contains(pt)) {
                        if (item.getChecked()) {
                            final int column = pcalATMpressureCalibrationTable.getColumnCount() - 2;

                            final Text text = new Text(pcalATMpressureCalibrationTable, SWT.NONE);
                            SafeSwtEventListener textListener = e -> {
                                    switch (e.type) {
                                        case SWT.FocusOut :
                                            item.setText(column, text.getText());
                                            // An empty or non-numeric entry clears the reference
                                            // value to null instead of keeping the old number. The
                                            // cell text still shows what was typed.
                                            if (!text.getText().equals("")
                                                    && isDoubleNumber(text.getText())) {
                                                // The lambda reads the field index when the edit
                                                // ends, not when it starts. A later click that
                                                // changes index would redirect where the value is
                                                // stored.
                                                pcalATMpressureCalibrationData[index][3] = Double
                                                        .parseDouble(text.getText());
                                            } else {
                                                pcalATMpressureCalibrationData[index][3] = null;
                                            }
                                            text.dispose();
                                            calculateCoefficients();
                                            pcalATMpressureCalibrationTableViewer.refresh();
                                            break;
                                        case SWT.Traverse :
                                            switch (e.detail) {
                                                case SWT.TRAVERSE_ESCAPE :
                                                    text.dispose();
                                                    calculateCoefficients();
                                                    pcalATMpressureCalibrationTableViewer.refresh();
                                                    // Stopping the traversal keeps Escape and Return
                                                    // from also closing the dialog or moving focus once
                                                    // the edit has been handled.
                                                    e.doit = false;
                                                    break;
                                                case SWT.TRAVERSE_RETURN :
                                                    item.setText(column, text.getText());
                                                    if (!text.getText().equals("")
                                                            && isDoubleNumber(text.getText())) {
                                                        pcalATMpressureCalibrationData[index][3] = Double
                                                                .parseDouble(text.getText());
                                                    } else {
                                                        pcalATMpressureCalibrationData[index][3] = null;
                                                    }
                                                    text.dispose();
                                                    calculateCoefficients();
                                                    pcalATMpressureCalibrationTableViewer.refresh();
                                                    e.doit = false;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            break;
                                        default :
                                            break;
                                    }
                            };
                            text.addListener(SWT.FocusOut, textListener);
                            text.addListener(SWT.Traverse, textListener);
                            editor.setEditor(text, item, column);
                            text.setText(item.getText(column));
                            text.selectAll();
                            text.setFocus();
                        }
                        return;
                    }
                    if (!visible && rect.intersects(clientArea)) {
                        visible = true;
                    }
                    if (!visible)
                        return;
                    index++;
                }
            }

            return;
        }

    }

    /**
     * Listener class for when single point calibration check box is selected.
     */
    private class OnePointCalibrationListener extends SelectionAdapter {
        /**
         * @param event
         *            SelectionEvent delivered by SWT
         */
        @Override
        public void widgetSelected(SelectionEvent event) {

            if (singlePointCalibration.getSelection()) {

                // Single-point mode keeps only row 0. Its point list is rebuilt from the data
                // stored on that row, and its reference columns 3 and 4 are cleared.
                calPointsList = new ArrayList<Integer>();

                calibrationOrderCombo.setEnabled(false);
                calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
                // The combo shows its first item while the order is fixed at 1. These two are
                // assumed to mean the same thing.
                calibrationOrder = 1;
                isSinglePointCalibration = true;

                calibrationTable.getItem(0).setGrayed(false);
                calibrationTable.getItem(0).setChecked(true);
                getChartPanel().setCalibrationPoints(null);

                tableBackgroundColours[0] = null;
                Object[] objects = (Object[]) calibrationTable.getItem(0).getData();
                if (objects[0] != null) {
                    calPointsList.add((Integer) objects[0]);
                }

                calibrationData[0][3] = null;
                calibrationData[0][4] = null;

                // The other rows are cleared, unchecked and grayed. Their saved background colours
                // are also reset, so leaving single-point mode will not restore them.
                for (int i = 1; i < calibrationTable.getItemCount(); i++) {

                    tableBackgroundColours[i] = null;
                    calibrationTable.getItem(i).setChecked(false);
                    calibrationTable.getItem(i).setGrayed(true);
                    calibrationTable.getItem(i).setBackground(GRAY);
                    calibrationData[i][0] = null;
                    calibrationData[i][1] = null;
                    calibrationData[i][2] = null;
                    calibrationData[i][3] = null;
                    calibrationData[i][4] = null;
                    calibrationData[i][5] = null;

                }
                calibrationTableViewer.refresh();

                Integer[] points = new Integer[calPointsList.size()];
                for (int i = 0; i < points.length; i++) {
                    points[i] = calPointsList.get(i);
                }
                calibrationTable.setSelection(0);
                getChartPanel().setCalibrationPoints(points);

                // setSelection(0) just above makes the selection index 0 here, so this reads row
                // 0's point.
                if (calibrationData[calibrationTable.getSelectionIndex()][0] != null) {
                    chartPanel
                        .setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);
                    chartPanel.forceRedraw();
                }
                getChartPanel().forceRedraw();

            } else {
                calibrationOrderCombo.setEnabled(true);
                isSinglePointCalibration = false;
                // Leaving single-point mode clears rows 1 and up again. Only row 0 keeps its
                // point, after which the coefficients are recalculated.
                for (int i = 1; i < calibrationTable.getItemCount(); i++) {

                    calibrationTable.getItem(i).setGrayed(false);
                    calibrationTable.getItem(i).setBackground(tableBackgroundColours[i]);
                    calibrationTable.getItem(i).setChecked(false);
                    calibrationData[i][0] = null;
                    calibrationData[i][1] = null;
                    calibrationData[i][2] = null;
                    calibrationData[i][3] = null;
                    calibrationData[i][4] = null;
                    calibrationData[i][5] = null;
                }
                calibrationTableViewer.refresh();
                calculateCoefficients();
            }
            setUserFeedback();

        }
    }

    /**
     * Updates the STD and Avg in case the user change the N stat by SpinnerBox
     */
    private void updateNstat() {
        // The spinner value drives both the live statistics window (nstat) and the calibration
        // window (calnstat), so the two always change together.
        calnstat = calSpinner.getSelection();
        nstat = calnstat;
        getChartPanel().setSTDSampleSize(Integer.parseInt(calSpinner.getText()));
        getChartPanel().setNStat(calnstat);
        // The chart panel is told about the cursor and redrawn after the new sample size is set,
        // so its own statistics use the new window.
        getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
        getChartPanel().forceRedraw();
        getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
        getChartPanel().forceRedraw();
        int m = 0;
        try {

            for (m = 0; m < calPoints; m++) {

                double avg = 0;
                double std = 0;

                Integer sampleIndex = (Integer) calibrationData[m][0];
                if (sampleIndex != null) {

                    IRuskinChannel channel;
                    if (chartPanel.isRawChannels()) {
                        channel = dataset.getRawChannel(channelIndx);
                    } else {
                        channel = dataset.getMeasuredChannel(channelIndx);
                    }

                    // Returns from the whole method rather than skipping this row. This happens
                    // when a calibration point sits closer than calnstat samples to the start, for
                    // example a point at index 40 with calnstat 100. Later rows are then left with
                    // stale avg and std, and the table is not refreshed.
                    if (sampleIndex < calnstat) {
                        return;
                    }

                    List<Double> selection = new ArrayList<Double>();
                    // The window runs backwards from the point and includes it. With sampleIndex
                    // 250 and calnstat 100, it covers samples 250 down to 151.
                    for (int j = 0; j < calnstat; j++) {
                        // A null or NaN sample inside the window also returns from the whole
                        // method. The rows already recomputed keep their new values, but the
                        // viewer refresh at the end is skipped.
                        if ((channel.getY(sampleIndex - j) == null) || channel.getY(sampleIndex - j).equals(Double.NaN)) {
                            return;
                        } else {
                            selection.add((Double) channel.getY(sampleIndex - j));
                        }
                    }

                    double[] results = StandardDeviation.calculateAVGandSTD(selection);
                    avg = results[0];
                    std = results[1];

                    calibrationData[m][0] = sampleIndex;
                    calibrationData[m][1] = avg;
                    calibrationData[m][2] = std;
                }
            }
        } catch (Exception e) {
            LOG.error("***************** " + e.getMessage());
        }

        if ((calibrationTableViewer != null) && (!calibrationTable.isDisposed())) {
            calibrationTableViewer.refresh();
        }
    }

    /**
     * Updates the displayed values at the sample nearest to the given mouse
     * position, or at the last position when none is given.
     */
    @Override
    public void updateValuesAtMouse(final Integer mousePos) {

        int x;
        // A null position repeats the last mouse position or sample, so a refresh without a mouse
        // event redraws the same place.
        if (mousePos == null) {
            x = lastvalue;
        } else {
            x = mousePos.intValue();
            lastvalue = mousePos.intValue();
        }

        // In channel plot mode the domain axis runs along the left edge, so the pixel is converted
        // against LEFT instead of BOTTOM.
        RectangleEdge edge = getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
        ValueAxis axis = getChartPanel().getChart().getXYPlot().getDomainAxis();
        Rectangle2D area = SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea());
        final double v = axis.java2DToValue(x, area, edge);
        final int item = DataSetUtils.findNearestSampleValue(chartPanel.getChart().getXYPlot(), v);

        updateValuesAtSample(item);
    }

    /**
     * Updates the displayed values, hex values and statistics at the given
     * sample.
     */
    public void updateValuesAtSample(final int sampleIndex) {

        lastvalue = sampleIndex;

        // Raw channels are shown with seven decimals and engineering channels with four. The copy
        // strings always use seven decimals and the English locale, so the decimal separator is
        // always '.'.
        final String valueFormat = chartPanel.isRawChannels() ? "%.7f" : "%.4f";
        final XYPlot plot = chartPanel.getChart().getXYPlot();
        if (plot.getDatasetCount() < 1) {
            return;
        }
        XYDataset dset = plot.getDataset(0);

        final List<IRuskinChannel> rawchannels = chartPanel.isRawChannels() ? dataset.getAllRawChannels() : dataset
            .getAllEngineeringChannels();
        final int n = rawchannels.size();

        // The labels, tables and the copy arrays are only touched on the display thread. syncExec
        // makes the caller wait until they have been updated.
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                String[] vals = new String[n];
                String[] hexs = new String[n];
                String[] avgs = new String[n];
                String[] stds = new String[n];

                // The copy arrays are recreated for every update. Entries that are never written
                // stay null, such as the hex copies while statistics are shown, or channels with
                // no item at this index.
                valCopy = new String[n];
                hexCopy = new String[n];
                avrCopy = new String[n];
                stdCopy = new String[n];

                if (statistics) {
                    avgs = new String[n];
                    stds = new String[n];
                }

                if (sampleIndex < 0) {
                    for (int i = 0; i < n; i++) {
                        vals[i] = "-";
                        if (chartPanel.isRawChannels() && !statistics) {
                            hexs[i] = "-";
                        }
                        if (statistics) {
                            avgs[i] = "-";
                            stds[i] = "-";
                        }
                        if ((sample != null) && (time != null)) {
                            sample.setText("-");
                            time.setText("-");
                        }
                    }
                } else {

                    List<Interval> timeBreaks = dataset.getBreaks();
                    // This drops the first break when logging starts at or after its start, so it
                    // is not counted against any sample. The list returned by getBreaks is changed
                    // in place.
                    if (!timeBreaks.isEmpty()
                            && (dataset.getLoggingStart() >= timeBreaks.get(0).getStart())) {
                        timeBreaks.remove(0);
                    }
                    double sampleIndexTime = dset.getX(0, sampleIndex).doubleValue();
                    int breakCount = 0;
                    // Every break that starts at or before this sample's time lowers the displayed
                    // sample number by one. Sample 500 with two earlier breaks is shown as 498.
                    for (Interval timeBreak : timeBreaks) {
                        if (timeBreak.getStart() <= sampleIndexTime) {
                            breakCount++;
                        }
                    }
                    LOG.trace("Setting data view sample to sampleIndex " + sampleIndex
                            + " - breakCount " + breakCount);
                    if (sample != null) {
                        sample.setText(String.valueOf(sampleIndex - breakCount));
                    }

                    if (!chartPanel.isChannelPlotMode()) {
                        double timevalue = plot.getDataset(0).getX(0, sampleIndex).doubleValue();
                        if (time != null) {
                            time.setText(
                                    TimeUtils.formatInstant("HH:mm:ss.SSS, dd-MMM-yyyy", (long)timevalue, true));
                        }
                    }

                    int idx = 0;
                    boolean blankTimeAndSampleNumber = true;
                    for (IRuskinChannel channel : rawchannels) {
                        if (channel.getItemCount() > sampleIndex) {
                            Number value = channel.getY(sampleIndex);
                            if ((value != null) && !value.equals(Double.NaN)) {
                                blankTimeAndSampleNumber = false;
                                vals[idx] = String.format(Locale.ENGLISH, valueFormat, value);
                                valCopy[idx] = String.format(Locale.ENGLISH, "%.7f", value);
                            } else {
                                vals[idx] = "-";
                                valCopy[idx] = "-";
                            }
                            if (chartPanel.isRawChannels() && !statistics) {
                                if ((value != null) && !value.equals(Double.NaN)) {
                                    double hexValue = value.doubleValue();
                                    hexs[idx] = dataset.valueToHex(hexValue);
                                    hexCopy[idx] = hexs[idx];
                                } else {
                                    hexs[idx] = "-";
                                    hexCopy[idx] = "-";
                                    if ((value == null) && (sample != null) && (time != null)) {
                                        sample.setText("-");
                                        time.setText("-");
                                    }
                                }
                            }
                            try {
                                if (statistics) {

                                    boolean cannotCalculate = false;
                                    double avg = 0;
                                    double std = 0;

                                    List<Double> selection = new ArrayList<Double>();
                                    // Statistics need nstat samples ending at this one. A sample
                                    // earlier than nstat, such as index 50 with nstat 100, shows
                                    // "-" instead of a partial average.
                                    if (sampleIndex >= nstat) {
                                        for (int j = 0; j < nstat; j++) {
                                            // One missing or NaN value anywhere in the window
                                            // cancels that channel's average and std. Nothing is
                                            // calculated from a shortened window.
                                            if ((channel.getY(sampleIndex - j) == null)
                                                    || channel.getY(sampleIndex - j).equals(Double.NaN)) {
                                                cannotCalculate = true;
                                                break;
                                            } else {
                                                selection.add((Double) channel.getY(sampleIndex - j));
                                            }
                                        }
                                    } else {
                                        cannotCalculate = true;
                                    }

                                    if (cannotCalculate) {
                                        avgs[idx] = "-";
                                        avrCopy[idx] = "-";
                                        stds[idx] = "-";
                                        stdCopy[idx] = "-";
                                    } else {

                                        double[] results = StandardDeviation.calculateAVGandSTD(selection);
                                        avg = results[0];
                                        std = results[1];

                                        avgs[idx] = String.format(Locale.ENGLISH, valueFormat, avg);
                                        avrCopy[idx] = String.format(Locale.ENGLISH, "%.7f", avg);
                                        stds[idx] = String.format(Locale.ENGLISH, valueFormat, std);
                                        stdCopy[idx] = String.format(Locale.ENGLISH, "%.7f", std);
                                    }
                                }
                            } catch (Exception e) {
                                LOG.error(e.getMessage());
                            }
                        } else {
                            vals[idx] = "-";
                            if (statistics) {
                                avgs[idx] = "-";
                                stds[idx] = "-";
                            }
                        }
                        idx++;
                    }
                    // sample and time are only set to "-" when no channel has a usable value at
                    // this index. Unlike the guarded calls above, these calls do not check sample
                    // and time for null.
                    if (blankTimeAndSampleNumber) {
                        sample.setText("-");
                        time.setText("-");
                    }
                }

                setValues(vals, 1);
                // The calibration rows follow the cursor only when a channel is chosen and the
                // calibration view is selected.
                if ((channelIndx != null) && calibrationSelected) {
                    updateCalbrationPoints(sampleIndex);
                }
                // The column that values go into depends on the mode. Live views have an extra
                // column, so hex goes to 3 when live and 2 otherwise, and statistics go to 3/4
                // when live and 2/3 otherwise.
                if (chartPanel.isRawChannels() && !statistics && live) {
                    setValues(hexs, 3);
                } else if (chartPanel.isRawChannels() && !statistics) {
                    setValues(hexs, 2);
                }
                if (statistics) {
                    if (live) {
                        setValues(avgs, 3);
                        setValues(stds, 4);
                    } else {
                        setValues(avgs, 2);
                        setValues(stds, 3);
                    }
                }

                if (tableCursor != null) {
                    tableCursor.update();
                    tableCursor.redraw();
                }
        });
    }

}
