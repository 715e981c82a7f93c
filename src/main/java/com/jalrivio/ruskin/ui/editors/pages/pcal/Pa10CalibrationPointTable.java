/*
 * Shows one row per calibration point of a PA10 validation result in a checkbox table, where each
 * checkbox mirrors whether that point is included in the fit. The constructor adds twelve fixed
 * columns, sizes the table to their combined width, attaches the label provider and check
 * listener, and then calls update. update wraps each point together with the data passed in most
 * recently, so every label and colour is computed from that data. Toggling a checkbox goes to
 * onCheckChanged, which asks the validator to change the point's inclusion and puts the checkbox
 * back when the request is refused.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidator;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureData;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.table.provider.BaseLabelProvider;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableColumn;

public class Pa10CalibrationPointTable {

    /**
     * Pairs a point with the validation data that derives its values. The run number, head,
     * expected pressure, errors and pass states are all asked of data with the point as key, so
     * the label provider needs both.
     */
    private static final class Row {
        private final Pa10PressureCalibrationValidationData data;
        private final Pa10PressureData point;

        Row(Pa10PressureCalibrationValidationData data, Pa10PressureData point) {
            this.data = data;
            this.point = point;
        }
    }

    private static final class RowLabelProvider extends BaseLabelProvider implements ITableColorProvider {
        @Override
        public Color getBackground(Object element, int columnIndex) {
            // Returning null keeps the table's default background for every cell.
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            Row row = (Row) element;
            Pa10PressureCalibrationValidationData data = row.data;
            Pa10PressureData point = row.point;

            // Each case index must match the position of the corresponding addColumn call in the
            // constructor. An index with no case throws instead of showing a blank cell. Pressures
            // are shown with four decimals; errors and the standard deviation with five.
            switch (columnIndex) {
                case REGION:
                    return point.getRegionName();
                case RUN:
                    return Integer.toString(data.getRunNumber(point));
                case REFERENCE:
                    return formatPressure(point.getReferencePressure());
                case HEAD:
                    return formatPressure(data.getHead(point));
                case EXPECTED:
                    return formatPressure(data.getExpectedPressure(point));
                case AS_FOUND:
                    return formatPressure(data.getUncorrectedReading(point));
                case AS_FOUND_ERROR:
                    return formatError(data.getUncorrectedError(point));
                case AS_FOUND_PASS:
                    return formatPass(data.isUncorrectedWithinTolerance(point));
                case AS_LEFT:
                    return formatPressure(data.getCorrectedReading(point));
                case AS_LEFT_ERROR:
                    return formatError(data.getCorrectedError(point));
                case AS_LEFT_PASS:
                    return formatPass(data.isCorrectedWithinTolerance(point));
                case STANDARD_DEVIATION:
                    return formatError(point.getSensorPressureStdDev());
                default:
                    throw new IllegalArgumentException("No column defined for " + columnIndex);
            }
        }

        @Override
        public Color getForeground(Object element, int columnIndex) {
            Row row = (Row) element;
            // An excluded point is drawn dark grey in every column, and this check comes before
            // the pass/fail colouring below.
            if (!row.data.isIncluded(row.point)) {
                return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
            }

            // Boxed Boolean so that null can mark columns that carry no pass state; those cells
            // keep the default foreground.
            Boolean pass;
            switch (columnIndex) {
                case AS_FOUND_ERROR:
                case AS_FOUND_PASS:
                    pass = row.data.isUncorrectedWithinTolerance(row.point);
                    break;
                case AS_LEFT_ERROR:
                case AS_LEFT_PASS:
                    pass = row.data.isCorrectedWithinTolerance(row.point);
                    break;
                case STANDARD_DEVIATION:
                    // The standard-deviation column is coloured by its own validity check rather
                    // than by either tolerance check.
                    pass = row.data.isStandardDeviationValid(row.point);
                    break;
                default:
                    pass = null;
                    break;
            }

            if (pass == null) {
                return null;
            } else {
                int colour = pass ? SWT.COLOR_DARK_GREEN : SWT.COLOR_RED;
                return Display.getCurrent().getSystemColor(colour);
            }
        }
    }

    /**
     * Column indices, in the same order in which the constructor adds the columns. A new column
     * needs a constant here, an addColumn call at the matching position and a case in
     * getColumnText.
     */
    private static final int REGION = 0;
    private static final int RUN = 1;
    private static final int REFERENCE = 2;
    private static final int HEAD = 3;
    private static final int EXPECTED = 4;
    private static final int AS_FOUND = 5;
    private static final int AS_FOUND_ERROR = 6;
    private static final int AS_FOUND_PASS = 7;
    private static final int AS_LEFT = 8;
    private static final int AS_LEFT_ERROR = 9;
    private static final int AS_LEFT_PASS = 10;
    private static final int STANDARD_DEVIATION = 11;

    /**
     * Widths in pixels passed to addColumn. Summed for the width hint they give 140 + 40 + 8 × 100
     * + 2 × 60 = 1100.
     */
    private static final int NARROW_COLUMN_WIDTH = 60;
    private static final int COLUMN_WIDTH = 100;
    private static final int REGION_COLUMN_WIDTH = 140;
    private static final int MINIMUM_HEIGHT = 300;
    private static final int RUN_COLUMN_WIDTH = 40;
    private static final int SCROLLBAR_AND_CHECKBOX_WIDTH = 50;
    /**
     * onCheckChanged refuses to uncheck a point while the fit has this many points or fewer. With
     * three fit points one may be excluded, leaving two; with two, the uncheck is reverted.
     */
    private static final int MINIMUM_FIT_POINTS = 2;

    private final CheckboxTableViewer viewer;
    /**
     * Replaced by every update; onCheckChanged reads it to count fit points and to reach the
     * dataset.
     */
    private Pa10PressureCalibrationValidationData data;

    public Pa10CalibrationPointTable(Composite parent, Pa10PressureCalibrationValidationData data) {
        this.data = data;

        RBRTable table = new RBRTable(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.addColumn("Region", REGION_COLUMN_WIDTH);
        table.addColumn("Run", RUN_COLUMN_WIDTH, SWT.RIGHT);
        table.addColumn("Reference (dbar)", COLUMN_WIDTH, SWT.RIGHT);
        table.addColumn("Head (dbar)", COLUMN_WIDTH, SWT.RIGHT);
        table.addColumn("Expected (dbar)", COLUMN_WIDTH, SWT.RIGHT);
        table.addColumn("As found (dbar)", COLUMN_WIDTH, SWT.RIGHT);
        table.addColumn("Error (dbar)", COLUMN_WIDTH, SWT.RIGHT);
        table.addColumn("Pass", NARROW_COLUMN_WIDTH);
        table.addColumn("As left (dbar)", COLUMN_WIDTH, SWT.RIGHT);
        table.addColumn("Error (dbar)", COLUMN_WIDTH, SWT.RIGHT);
        table.addColumn("Pass", NARROW_COLUMN_WIDTH);
        table.addColumn("Std dev (dbar)", COLUMN_WIDTH, SWT.RIGHT);

        // The table keeps a fixed width but fills and grows vertically, starting from
        // MINIMUM_HEIGHT.
        GridData layoutData = new GridData(SWT.LEFT, SWT.FILL, false, true);
        // The sum of the actual column widths (1100 with the constants above) plus the
        // ScreenUtils-adjusted allowance for the checkbox and scrollbar.
        layoutData.widthHint = columnsWidth(table) + ScreenUtils.getColumnWidth(SCROLLBAR_AND_CHECKBOX_WIDTH);
        layoutData.heightHint = MINIMUM_HEIGHT;
        table.setLayoutData(layoutData);

        viewer = new CheckboxTableViewer(table);
        viewer.setContentProvider(new TableContentProvider());
        viewer.setLabelProvider(new RowLabelProvider());
        // The cast holds because update always sets a Row array as input.
        viewer.addCheckStateListener(event -> onCheckChanged((Row) event.getElement(), event.getChecked()));

        update(data);
    }

    public void update(Pa10PressureCalibrationValidationData data) {
        this.data = data;

        // Fresh Row objects are built on each call, so checked state from the previous input does
        // not carry over and is set again below.
        List<Pa10PressureData> table = data.getCalibrationPoints();
        Row[] rows = new Row[table.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Row(data, table.get(i));
        }

        // The top index and selection are read before setInput replaces the rows, then restored
        // afterwards so that a refresh does not jump the view.
        int oldTopIndex = viewer.getTable().getTopIndex();
        int oldSelectionIndex = viewer.getTable().getSelectionIndex();
        // Redraw stays off while the rows are rebuilt, and the finally block turns it back on even
        // if an exception is thrown.
        viewer.getTable().setRedraw(false);
        try {
            viewer.setInput(rows);
            for (Row row : rows) {
                viewer.setChecked(row, data.isIncluded(row.point));
            }
            viewer.refresh();

            viewer.getTable().setTopIndex(oldTopIndex);
            // The old selection is restored only if its index still exists. For example, index 7
            // is dropped when the new data has 5 rows.
            if (oldSelectionIndex >= 0 && oldSelectionIndex < rows.length) {
                viewer.getTable().setSelection(oldSelectionIndex);
            }
        } finally {
            viewer.getTable().setRedraw(true);
        }
    }

    private void onCheckChanged(Row row, boolean included) {
        // Only unchecking is limited by the fit-point minimum; checking a row always goes on to
        // the validator.
        if (!included && data.getFitPoints().size() <= MINIMUM_FIT_POINTS) {
            viewer.setChecked(row, true);
            return;
        }

        // The validator receives the dataset, the point's region id, the requested state and the
        // current head setting. A false result puts the checkbox back to its previous state. This
        // method changes no row labels itself; they change only when update is called again.
        if (!Pa10PressureCalibrationValidator.setPointIncluded(
                data.getDataset(), row.point.getRegionId(), included, data.isHeadApplied())) {
            viewer.setChecked(row, !included);
        }
    }

    private static int columnsWidth(RBRTable table) {
        // Reads each column's width as actually set, rather than recomputing it from the
        // constants.
        int columnsWidth = 0;
        for (int j = 0; j < table.getColumnCount(); j++) {
            TableColumn column = table.getColumn(j);
            columnsWidth += column.getWidth();
        }
        return columnsWidth;
    }

    private static String formatError(double value) {
        // String.format uses the default locale, so the decimal separator follows the user's
        // locale.
        return String.format("%.5f", value);
    }

    private static String formatPass(boolean value) {
        // Pass and fail are shown only as text here; getForeground colours the same cells.
        return value ? "Pass" : "Fail";
    }

    private static String formatPressure(double value) {
        return String.format("%.4f", value);
    }

}
