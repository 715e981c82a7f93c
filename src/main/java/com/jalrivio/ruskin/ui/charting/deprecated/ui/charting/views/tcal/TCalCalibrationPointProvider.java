/*
 * Supplies both the rows and the cell text of a JFace table of calibration markers: getElements
 * hands the viewer its input array as the rows, and getColumnText formats one marker value per
 * column.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.views.tcal;

import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;

import java.text.DecimalFormat;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class TCalCalibrationPointProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {
  @Override
  public Image getColumnImage(Object element, int columnIndex) {
    return null;
  }

  @Override
  public String getColumnText(Object element, int columnIndex) {

    DecimalFormat df4 = new DecimalFormat("0.0000");
    DecimalFormat df6 = new DecimalFormat("0.000000");

    // Every row element must be a TcalMarker, or the cast throws a ClassCastException.
    TcalMarker marker = (TcalMarker) element;
    // A NaN value shows as an empty cell. Averages get 4 decimals and RMS and residual values get
    // 6, so 12.3456789 in column 0 shows as "12.3457". An index outside 0 to 4 falls through to
    // the empty string below.
    switch (columnIndex) {
      case 0:
        return (Double.isNaN(marker.getLoggerAverage())) ? "" : df4.format(marker.getLoggerAverage());
      case 1:
        return (Double.isNaN(marker.getLoggerRMS())) ? "" : df6.format(marker.getLoggerRMS());
      case 2:
        return (Double.isNaN(marker.getSprtAverage())) ? "" : df4.format(marker.getSprtAverage());
      case 3:
        return (Double.isNaN(marker.getSprtRMS())) ? "" : df6.format(marker.getSprtRMS());
      case 4:
        return (Double.isNaN(marker.getResidual())) ? "" : df6.format(marker.getResidual());
    }
    return "";
  }

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

  }

  @Override
  public Object[] getElements(Object inputElement) {
    // The viewer input must already be an Object[] of markers, because it is cast and returned
    // directly as the rows.
    return (Object[]) inputElement;
  }
}
