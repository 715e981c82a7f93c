/*
 * Serves as both label and content provider for a JFace table of TcalCalibration rows. The input
 * must itself be an Object[] of calibrations, which is handed back as the rows. Column 0 is blank,
 * 1 is the immersion start, 2 is the calibration timestamp, 3 is the bath name, 4 is the channel,
 * and the rest are coefficients. No column has an image.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class TCalCalibrationDataProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        TcalCalibration calibration = (TcalCalibration) element;
        TcalImmersion immersion = calibration.getImmersion();
        switch (columnIndex) {
            case 0:
                return "";
            case 1:
                return TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss", immersion.getStartTime());
            case 2:
                return TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss", calibration.getTstamp());
            case 3:
                return immersion.getBathName();
            case 4:
                // The channel type and index are joined with no separator between them.
                return "" + immersion.getChannelType() + immersion.getChannelIndex();
            default:
                // Coefficient columns start at index 5
                return StandardDeviation.formatEngineeringNotation(calibration.getCoefficients()[columnIndex - 5]);
        }
    }

    public Object[] getElements(Object inputElement) {
        return (Object[]) inputElement;
    }

    /**
     * Nothing is cached from the input, because getElements reads it fresh on every call.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }

}
