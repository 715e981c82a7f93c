/*
 * Supplies cell text for a channel calibration table whose rows are RuskinChannel or
 * ConductivityCorrection objects. Columns 1 to 4 follow ChannelColumn, whose getIndex is its
 * position plus one because column 0 is blank, and calibration coefficients fill columns 5 onward.
 * Rows of any other type, and columns no branch handles, show an empty string, and no images are
 * supplied.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.dataset;

import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.editors.CalibrationUtil;

import java.text.NumberFormat;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class CalibrationCoefficientProvider extends LabelProvider implements ITableLabelProvider {

	// this is an unused function in this class but needs to be implemented for the interface
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
	  
	    // Treat standard Ruskin channels:
		if(element instanceof RuskinChannel) {
		  RuskinChannel channel = (RuskinChannel)element;
		  if(columnIndex == ChannelColumn.NUMBER.getIndex()) {
				// Shows the text before the first colon of the key, e.g. a key printing as "3:x"
				// gives "3".
				return channel.getKey().toString().split(":")[0];
	      }
		  else if(columnIndex == ChannelColumn.CHANNEL.getIndex()) {
				return channel.getType().getCalibrationName() + " (" + channel.getType().getUnit() + ")";
		  }
		  else if(columnIndex == ChannelColumn.SENSOR.getIndex()) {
				return channel.getType().getSensorModel();
		  }
		  else if(columnIndex == ChannelColumn.RANGING.getIndex()) {
				if(channel.getType().getRanging().toString().equals("NA")) {
					return "n/a";
				}
				return channel.getType().getRanging().toString();
		  }
		  	
		  	// Coefficient k sits in column 5 + k, e.g. column 7 shows coefficients[2]. A column
		  	// past the array's end is empty, and a channel that is not a MeasuredChannel shows
		  	// "n/a".
		  	if(columnIndex > 3) {
		        // Coefficients:
		    	if(element instanceof MeasuredChannel) {
		    	  double[] cals = ((MeasuredChannel)channel).getCalibration().getCoefficients();
		    	  if(cals!=null) {
		    	    NumberFormat.getInstance(RuskinApplicationManager.getLocale());
		    	    String res;
		    	    if( (columnIndex-5) >= cals.length )
		    	      res = "";
		    	    else
		    	      res = CalibrationUtil.getCalibrationCoefficentEngineeringFormat(cals[columnIndex-5]);
		    	    return res;
		    	  }
		    	} else {
		    	  return "n/a";
		    	}
		  	
		  	  }
		} else if (element instanceof ConductivityCorrection cc) {
		  if(columnIndex == ChannelColumn.NUMBER.getIndex()) {
		    return "";
		  }
		  else if(columnIndex == ChannelColumn.CHANNEL.getIndex()) {
		    return cc.getName();
		  }
		  else if(columnIndex == ChannelColumn.SENSOR.getIndex()) {
		    return "";
		  }
		  else if(columnIndex == ChannelColumn.RANGING.getIndex()) {
		    return "n/a";
		  }
		  else if(columnIndex == 5) {
		    return ((cc).getC1()).toString();
		  }
		  else if(columnIndex == 6) {
		    return ((cc).getC2()).toString();
		  }
		  else if(columnIndex == 7) {
		    return ((cc).getC3()).toString();
		  }
		  else if(columnIndex == 8) {
		    return ((cc).getC4()).toString();
		  }
		}
		return "";
	}

}
