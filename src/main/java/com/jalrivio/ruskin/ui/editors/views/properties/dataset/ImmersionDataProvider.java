/*
 * Serves as content and label provider for a table whose rows are TcalImmersion or TcalCalibration
 * objects, taken straight from an input array. A calibration row shows its own ID in column 0 but
 * the logger, channel, bath and times of the immersion it refers to, so both row kinds share
 * columns 1 to 6. Any other element, and any column past 6, shows "n/a".
 */
package com.jalrivio.ruskin.ui.editors.views.properties.dataset;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class ImmersionDataProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {

	// this is an unused function in this class but needs to be implemented for the interface
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object inputElement, int columnIndex) {
		String ret = null;
		TcalImmersion i = null;
		String id = "";
		
		if(inputElement instanceof TcalImmersion) {
		  i = (TcalImmersion)inputElement;
		  id = Integer.toString(i.getId());
		} else {
		  TcalCalibration c = null;
		  if(inputElement instanceof TcalCalibration) {
		    c = (TcalCalibration)inputElement;
		    i = c.getImmersion();
		    id = Integer.toString(c.getID());
	      } else {
			  return "n/a";
		  }
		}
		switch(columnIndex)
		{
		  case 0: // id
		    ret = id;
		    break;
		  case 1: // logger serial number
		    ret = Integer.toString(i.getLoggerSerialNumber());
		    break;
		  case 2:
		    ret = i.getChannelType();
		    break;
		  case 3:
		    ret = Integer.toString(i.getChannelIndex());
		    break;
		  case 4:
		    ret = i.getBathName();
		    break;
		  case 5:
		    // Times are printed day first, then month, year and 24-hour time.
		    ret = TimeUtils.formatInstant("dd/MM/yyyy HH:mm:ss", i.getStartTime());
		    break;
		  case 6:
		    // The end time is a boxed number unwrapped with longValue before formatting, while the
		    // start time is passed as it is.
		    ret = TimeUtils.formatInstant("dd/MM/yyyy HH:mm:ss", i.getEndTime().longValue());
		    break;
		  default:
		    ret = "n/a";
		}	
		
		return ret;
	}
	
	private static final String DATE_TIME_PATTERN = "dd/MM/yyyy HH:mm:ss"; //$NON-NLS-1$

	@Override
  public Object[] getElements(Object inputElement) {
		return ((Object[]) inputElement);
	}
	
	@Override
  public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	// don't care about this method
	}
}
