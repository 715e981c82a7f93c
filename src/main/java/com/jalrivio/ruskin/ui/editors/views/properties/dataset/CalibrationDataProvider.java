/*
 * Serves as both content and label provider for a table of TcalCalibration rows. getElements
 * returns the input array as the rows, and getColumnText fills each cell by its column number.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.dataset;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Provides the rows and cell texts of a table of TcalCalibration elements; the input is an array of them.
 */
public class CalibrationDataProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider
{

  @Override
  public Image getColumnImage(Object element, int columnIndex)
  {
    return null;
  }

  @Override
  public String getColumnText(Object element, int columnIndex)
  {
    TcalCalibration calibration = (TcalCalibration) element;

    switch (columnIndex)
    {
      case 0:
      {
        return "";
      }
      case 1:
      {
        return TimeUtils.formatInstantForHistoryEntry(calibration.getTstamp());
      }
      case 2:
      {
        // Joins type and index with no separator, e.g. type "T" with index 2 gives "T2".
        return calibration.getImmersion().getChannelType() + calibration.getImmersion().getChannelIndex();
      }
      default:
      {
        // From column 3 onward the cell shows coefficient columnIndex - 3, so column 3 holds the
        // first coefficient and column 5 the third.
        return StandardDeviation.formatEngineeringNotation(calibration.getCoefficients()[columnIndex - 3]);
      }
    }
  }

  @Override
  public Object[] getElements(Object inputElement)
  {
    return (Object[]) inputElement;
  }

  @Override
  public void inputChanged(Viewer v, Object oldInput, Object newInput)
  {
  }
}
