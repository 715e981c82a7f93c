package com.jalrivio.ruskin.ui.editors.views.properties.dataset;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TableColumn;

/**
 * This class can take a dataset or a ClientLoggerModel and provides the channel elements to be displayed in a
 * properties table. For a dataset it also widens the channel names column to fit the longest channel name.
 */
public class ChannelNameProvider implements IStructuredContentProvider
{
  /* This value is an estimation of the width in pixels of a character and is used to determine
   * the width ofthe channel names column */
  private static int LENGTH_PER_CHAR = 7;

  private TableColumn channelNameColumn;

  public ChannelNameProvider() {
    // do nothing
  }

  public ChannelNameProvider(TableColumn channelNames)
  {
    this.channelNameColumn = channelNames;
    // The starting width is a floor: the column only grows to fit longer names, and never shrinks.
    this.widestChannelNameLength = channelNames.getWidth();
  }

  @Override
  public void dispose()
  {
    // nothing to dispose
  }

  @Override
  public Object[] getElements(Object inputElement)
  {
    // Treat standard Ruskin channels:
    if (inputElement instanceof ClientLoggerModel)
    {
      RuskinChannel[] channels = null;
      try
      {
        channels = ((ClientLoggerModel) inputElement).getInstrumentChannels();
      } catch (RBRInstrumentException e)
      {
        // A failure to read channels gives null rather than an error in the table.
        return null;
      }
      return channels;
    }
    else if (inputElement instanceof RuskinDataset)
    {
      RuskinDataset dataset = (RuskinDataset) inputElement;

      for (int i = 0; i < dataset.getEngineeringChannelCount(); i++)
      {
        IRuskinChannel channelWithMostChars = dataset.getEngineeringChannel(i);
        // Width is estimated as character count times LENGTH_PER_CHAR, e.g. 20 characters gives
        // 140 pixels.
        int channelNameLength = channelWithMostChars.getDeprecatedChartLabel().length() * LENGTH_PER_CHAR;

        // The widest value persists across inputs, so switching to a dataset with shorter names
        // keeps the wider column.
        if (channelNameLength > widestChannelNameLength)
        {
          widestChannelNameLength = channelNameLength;
        }
      }

      // Needs the column constructor; with the no-argument constructor channelNameColumn is null
      // and this line throws on a dataset.
      this.channelNameColumn.setWidth(widestChannelNameLength);
      Double[] conductivityCoefficients = dataset.getCondCorrCoefficients();
      // A correction row is added only when exactly four coefficients exist, matching getC1 to
      // getC4.
      if(conductivityCoefficients == null || conductivityCoefficients.length != 4) {    
        return dataset.getAllEngineeringChannels().toArray(new IRuskinChannel[dataset.getEngineeringChannelCount()]);
      } else {
        List<IRuskinChannel> channelList = dataset.getAllEngineeringChannels();
        ConductivityCorrection cc = new ConductivityCorrection(conductivityCoefficients);
        Object[] elements = new Object[channelList.size()+1];
        int i = 0;
        for(; i < channelList.size(); i++) {
          elements[i] = channelList.get(i);
        }
        // The correction row always comes last, after all channels.
        elements[i] = cc;
        return elements;
      }
    }
    return null;
  }

  public int getWiddestChannelNameLength()
  {
    return this.widestChannelNameLength;
  }

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {
    // nothing to do for this method
  }

  private int widestChannelNameLength = 0;

}
