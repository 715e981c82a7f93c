/*
 * Shows the correction coefficients of a PA10 validation result as a two-column label/value table
 * inside a "Coefficients" group. The constructor builds the fixed, non-resizable columns and the
 * viewer, then calls update. update rebuilds every row from the given data on each call, naming
 * the rows C0, C1 and so on in array order.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.ui.table.provider.BaseLabelProvider;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class Pa10CoefficientTable {

    /**
     * Fixed pixel widths; addColumn also makes the columns non-resizable.
     */
    private static final int LABEL_COLUMN_WIDTH = 50;
    private static final int VALUE_COLUMN_WIDTH = 130;

    private static final class Row {
        private final String label;
        private final String value;

        Row(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    private static final class RowLabelProvider extends BaseLabelProvider {
        @Override
        public String getColumnText(Object element, int columnIndex) {
            Row row = (Row) element;
            // Column 0 shows the label, and any other index shows the value.
            return (columnIndex == 0) ? row.label : row.value;
        }
    }

    private final TableViewer viewer;

    public Pa10CoefficientTable(Composite parent, Pa10PressureCalibrationValidationData data) {
        Group group = RBRGroup.get(parent, "Coefficients");
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

        // NO_SCROLL means the table shows no scrollbars, so all rows are only visible if the
        // layout gives them room.
        Table table = new Table(group, SWT.FULL_SELECTION | SWT.BORDER | SWT.NO_SCROLL);
        table.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        table.setFont(FontConstants.getDefaultUnicodeFont());

        addColumn(table, "Label", SWT.LEFT, LABEL_COLUMN_WIDTH);
        addColumn(table, "Value", SWT.RIGHT, VALUE_COLUMN_WIDTH);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        viewer = new RBRTableViewer(table);
        viewer.setContentProvider(new TableContentProvider());
        viewer.setLabelProvider(new RowLabelProvider());

        update(data);
    }

    public void update(Pa10PressureCalibrationValidationData data) {
        List<Row> rows = new ArrayList<>();
        // A two-element array gives rows C0 and C1. An empty array leaves the table empty.
        addCoefficientRows(rows, "C", data.getCorrectionCoefficients());

        viewer.setInput(rows.toArray());
        viewer.refresh();
    }

    private static void addColumn(Table table, String text, int alignment, int width) {
        TableColumn column = new TableColumn(table, alignment);
        column.setText(text);
        column.setResizable(false);
        column.setWidth(width);
    }

    private static void addCoefficientRows(List<Row> rows, String prefix, double[] coefficients) {
        for (int i = 0; i < coefficients.length; i++) {
            // The label is the prefix followed by the array index, so the row order follows the
            // coefficient array.
            rows.add(new Row(prefix + i, formatCoefficient(coefficients[i])));
        }
    }

    private static String formatCoefficient(double value) {
        // Narrowing to float shortens the text: 1.23456789 is shown as 1.2345679. Values below
        // 0.001 or from 10 000 000 upward switch to exponent form, for example 1.0E-5.
        return Float.toString((float) value);
    }

}
