package com.jalrivio.ruskin.ui.editors.views.properties.dataset.logger2;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.ConductivityCorrection;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TableColumn;

public class L2ChannelNameProvider implements IStructuredContentProvider{
	
	/**
	 * Holds pixels, not characters; it starts at the column's current width, so the column only
	 * grows to fit longer names.
	 */
	private int widestChannelNameLength = 0;			//zero indicates that the dataset has not been set
	/**
	 * Pixel width assumed per character, so a 10-character label counts as 70 pixels.
	 */
	private static int LENGTH_PER_CHAR = 7;				//this must be updated per character if font or font size is changed
	
	private TableColumn channelNameColumn;
	
	public L2ChannelNameProvider(){
	}
	
	public L2ChannelNameProvider(TableColumn column){
		channelNameColumn = column; // this is the widget itself
		//set the width to be the default value
		this.widestChannelNameLength = column.getWidth();
	}
	
	@Override
	public void dispose() {
		//not needed
	}
	
	/**
	 * An instrument model yields its channel array as-is; a dataset also resizes the name column
	 * and may add a conductivity correction row. Any other input returns null.
	 */
	@Override
	public Object[] getElements(Object inputElement) {	
		if(inputElement instanceof ClientL2Model){
			IRuskinChannel [] channels = null;
			channels = ((ClientL2Model)inputElement).getInstrumentChannels();
			return channels;
		} else	if(inputElement instanceof IDataset){
			IDataset dataset = (IDataset) inputElement;
			//calculate the width of the longest channel name, and set the column width to fit it
			
			for(int i = 0; i < dataset.getEngineeringChannelCount(); i++)
			{
				// Width is label length times LENGTH_PER_CHAR; the widest seen so far is kept
				// across calls, so the column never shrinks.
				int channelNameLength = dataset.getEngineeringChannel(i).getDeprecatedChartLabel().length() * LENGTH_PER_CHAR;
				if(channelNameLength > widestChannelNameLength)
					widestChannelNameLength = channelNameLength;
			}
			// Only a provider built with a TableColumn can reach this line; with the no-argument
			// constructor channelNameColumn is null.
			channelNameColumn.setWidth(widestChannelNameLength);
			
			// The correction row is added only when exactly four coefficients exist; any other
			// count, or null, lists the channels alone.
			Double[] condCorr = dataset.getCondCorrCoefficients();
			if(condCorr != null && condCorr.length == 4){
				List<IRuskinChannel> channels = dataset.getAllEngineeringChannels();
				ConductivityCorrection cc = new ConductivityCorrection(condCorr);
				Object[] result = new Object[channels.size()+1];
				int i = 0;
				for(; i < channels.size(); i++){
					result[i] = channels.get(i);
				}
				// The correction object always sits in the last slot, after every channel, so the
				// table shows it as a trailing row.
				result[i] = cc;
				return result;
			} else{
				// The array is typed L2RuskinChannel, so every engineering channel must be that
				// type or toArray throws ArrayStoreException.
				return dataset.getAllEngineeringChannels().toArray(new L2RuskinChannel[dataset.getEngineeringChannelCount()]);
			}
		}
		return null;
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		//not used
	}
	
	public int getWiddestChannelNameLength(){
		return widestChannelNameLength;
	}

}
