/*
 * Formats the calibration-point rows of a JFace table: getElements accepts a two-dimensional
 * Object array and returns its rows, and getColumnText turns one cell of a row into text. No
 * column has an image.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import java.util.Locale;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class CalibrationPointProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        // the value of a column is at index columnIndex + 1 of the point
        if (element instanceof Object[]) {
            Object[] calibrationPoint = (Object[]) element;
            // Columns 1 and 3 get six decimals, and column 1 also shows n/a for an exact 0.0. For
            // example, 0.0 stored at index 2 prints n/a, while 1.5 prints 1.500000.
            if (columnIndex == 1 || columnIndex == 3) {
                if (calibrationPoint[columnIndex + 1] == null)
                    return " ";
                Double point = (Double) calibrationPoint[columnIndex + 1];
                if (columnIndex == 1 && point.equals(0.0))
                    return "n/a";
                else
                    return String.format(Locale.ENGLISH, "%.6f", point);
            } else {
                // Any other column, including column 0, prints seven decimals with an English
                // decimal point, so 0.25 becomes 0.2500000; a null cell gives a single space.
                if (calibrationPoint[columnIndex + 1] == null)
                    return " ";
                Double point = (Double) calibrationPoint[columnIndex + 1];
                return String.format(Locale.ENGLISH, "%.7f", point);
            }
        }
        return "";
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Any input that is not a two-dimensional Object array yields null in place of rows.
        if (inputElement instanceof Object[][]) {
            return (Object[]) inputElement;
        }
        return null;
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // do nothing

    }

}
