/*
 * Extends the standard parser so wave bursts that follow BST events are kept instead of discarded.
 * initializeParsing picks the channel whose type and calibration apply to bursts, auxiliaryParsing
 * reads each burst into a Burst on the dataset while the main walk is paused at the event, and
 * finalizeParsing publishes whether any BST was seen along with the collected BST events.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.twr.Burst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parser for TWR data
 * 
 * 
 */
public class TWRMemoryParser extends StandardMemoryParser
{
	private static final Logger LOG = Logger.getLogger(TWRMemoryParser.class);
	
	private boolean hasWaveData = false;
	private IRuskinChannel burstChannel;
	private GenericCalibration calibration;
	private final List<RuskinEvent> bstEvents = new ArrayList<>();
	
	@Override
	protected void auxiliaryParsing(RuskinEvent event)
	{
		// The base handling runs first, so its skipping of burst words when the dataset reports no
		// wave data happens before the read below.
		super.auxiliaryParsing(event);
		
		if (event.getTimeStamp() == RuskinTimestamp.BST)
		{
			hasWaveData = true;
			// The BST is counted even if its burst later turns out to be interrupted.
			bstEvents.add(event);
			
			// get number of samples
			long burstLength = dataset.getWaveBurstSampleLength();

			LOG.trace(String.format("BST parsing: BST event at sample %d, reading subsequent %d burst samples.",
				sampleNdx, burstLength));

			Burst burst = new Burst((int) burstLength);
			burst.setChannelType(burstChannel.getType());
			burst.setSampleIndex(event.getSampleIndex());
			burst.setTime(event.getTime());
			double[][] data = new double[(int) burstLength][2];
			double[] rawData = new double[(int)burstLength];

			int sampleCount = 0;
			
			try
			{
				for (int i = 0; i < burstLength; i++)
				{
					// watch for interrupted burst
					if ((memoryArray[arrayNdx] == 0x0) && (detectEvent() != null))
					{
						event.setVisible(false); // Hide the interrupted BST
						LOG.error("Wave burst parsing interrupted by another event");
						arrayNdx -= 4; // replay the event detection code in the parse loop
						return;
					}

					// fill in burst data
					Integer hex = memoryArray[arrayNdx++];
					data[i][0] = i;
					data[i][1] = calibration.computeValueFromInt(hex);
					rawData[i] = MemoryParser.toVoltageRatio(hex);
					sampleCount++;
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				LOG.warn("BST parsing: detected unfinished burst at index " + arrayNdx);
			}
			
			// Deal with truncated bursts:
			if (sampleCount < burstLength)
			{
				// Shorten the data[][] arrays to contain only the good samples and change the length for display purposes
				data = Arrays.copyOf(data, sampleCount);
				rawData = Arrays.copyOf(rawData, sampleCount);
				burst.setLength(sampleCount);
			}

			burst.setData(data);
			burst.setRawData(rawData);
			dataset.getBursts().add(burst);
		}
	}
	
	@Override
	protected void finalizeParsing()
	{
		dataset.setHasWaveData(hasWaveData);
		dataset.setBstEvents(bstEvents);
	}

	@Override
	protected void initializeParsing(RuskinDataset dataset)
	{
		super.initializeParsing(dataset);
		
		// The last pressure or depth channel in the measured list wins; its type and calibration
		// are used for every burst.
		for (IRuskinChannel channel : dataset.getMeasuredChannels())
			if (channel.getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey()) ||
				channel.getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey()))
				burstChannel = channel;
		
		calibration = (GenericCalibration)((MeasuredChannel)burstChannel).getCalibration();

	}
	
}
