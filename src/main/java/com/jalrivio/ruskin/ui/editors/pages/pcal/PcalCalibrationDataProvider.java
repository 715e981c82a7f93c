/*
 * Serves as both the content provider and the table label provider for a viewer of SFCalibration
 * rows. getElements passes an Object[] input straight through. getColumnText maps column 0 to the
 * UTC-formatted calibration date, columns 1 to 4 to the core coefficients and columns 5 to 10 to
 * the correction coefficients, each in engineering notation. Other elements, missing coefficients
 * and unknown columns show blank text.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.database.SFCalibration;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class PcalCalibrationDataProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        if (element instanceof SFCalibration) {
            SFCalibration calibration = (SFCalibration) element;

            switch (columnIndex) {
                case 0:
                    return TimeUtils.formatInstantForUTC(calibration.getCalibrationDate());
                case 1:
                case 2:
                case 3:
                case 4:
                    // Column minus one gives the coefficient index. For example, with three core
                    // coefficients, column 4 maps to index 3, which is not below the length, so
                    // the cell is blank.
                    if (calibration.getCoreCoefficients().length <= columnIndex - 1) {
                        return "";
                    } else {
                        return StandardDeviation.formatEngineeringNotation(calibration.getCoreCoefficients()[columnIndex - 1]);
                    }
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Column minus five gives the index, so column 5 reads the first coefficient.
                    // A null or short array gives a blank cell.
                    if (calibration.getCorrectionCoefficients() == null || calibration.getCorrectionCoefficients().length <= columnIndex - 5 || calibration.getCorrectionCoefficients().length == 0) {
                        return "";
                    } else {
                        return StandardDeviation.formatEngineeringNotation(calibration.getCorrectionCoefficients()[columnIndex - 5]);
                    }
                default:
                    return "";
            }
        }
        return "";
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Input that is not an array yields null.
        if (inputElement instanceof Object[]) {
            return (Object[]) inputElement;
        }
        return null;
    }

    @Override
    public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
    }
}
