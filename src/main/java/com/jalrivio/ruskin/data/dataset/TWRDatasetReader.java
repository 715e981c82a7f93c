/*
 * Reads TWR memory straight into a dataset, acting only on stamp words after the header. A zero
 * word is followed by a stamp type: a BST stamp records an event and reads one burst through the
 * second channel's calibration, while a TIM stamp reads one value each for the first two channels
 * into their engineering and raw series. Both advance the clock by one sample period from the
 * logging start. Other non-zero words are skipped as plain values or logged as errors.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.cal.AbstractCalibration;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.twr.Burst;

import org.apache.log4j.Logger;
import org.jfree.data.time.FixedMillisecond;

/**
 * A dataset reader for the TWR
 * 
 */
public class TWRDatasetReader extends DatasetReader
{
	private static final Logger LOG = Logger.getLogger(TWRDatasetReader.class);

	@Override
	public void readDataset(int[] intarray, RuskinDataset dataset)
	{
		int offset     = dataset.getNBytesInMemoryHeader() / 3;
		long currenttime     = dataset.getLoggingStart();
		FixedMillisecond currentjfreetime = new FixedMillisecond(currenttime);
		int   ndx   = offset;
		AbstractCalibration calibration1 = ((AbstractCalibration)((MeasuredChannel)dataset.getMeasuredChannel(0)).getCalibration());
		AbstractCalibration calibration2 = ((AbstractCalibration)((MeasuredChannel)dataset.getMeasuredChannel(1)).getCalibration());
		int mod = 0;
		// With two channels this leaves room for a TIM stamp's type word and both values without
		// running off the end.
		while (ndx < intarray.length - dataset.getMeasuredChannelCount() - 1)
		{
			if (ndx % Math.max(1, (intarray.length - dataset.getMeasuredChannelCount() - offset - 1) / 100) >= mod) 
			{
				mod = ndx % Math.max(1, (intarray.length - dataset.getMeasuredChannelCount() - offset - 1) / 100);
			}		
			int memoryval = intarray[ndx++];

			// Words strictly between 0 and 0x00FFFFF8 are skipped; only zero words and words
			// outside that range are handled.
			if (!((memoryval < 0x00FFFFF8) &
					(memoryval > 0x0)))
			{
				if (memoryval == 0x0)
				{
					Integer timestamptype = intarray[ndx++];
					Integer value3;
					Integer value4;
					double v3; 
					double v4; 
					switch(timestamptype)
					{
					case 0x00425354:
						// BST stamp
						dataset.getTimestamps().add(new RuskinEvent(currentjfreetime.getFirstMillisecond(),RuskinTimestamp.BST,0));
						Burst b = new Burst(dataset.getWaveBurstSampleLength());
						double[][] burstData = new double[(int)dataset.getWaveBurstSampleLength()][2];
						try
						//catch and end early if the burst was corrupted
						{
							// Running past the array end abandons this burst without adding it,
							// though its BST event is already recorded; ndx is then past the loop
							// bound, so reading ends.
							for (int i = 0; i < dataset.getWaveBurstSampleLength(); i++)
							{
								Integer hex = intarray[ndx++];
								burstData[i][0]=i;
								burstData[i][1]=calibration2.computeValueFromInt(hex);
							}
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							//the burst was probably corrupted. Keep looping and look for another valid memory value.
							continue;
						}
						b.setData(burstData);
						dataset.getBursts().add(b);
						// Each BST and each TIM stamp counts as one sample period on the clock.
						currenttime += dataset.getSamplePeriod();
						currentjfreetime = new FixedMillisecond(currenttime);
						break;
					case 0x0054494D:
						//TIME STAMP TIM
						value3 = intarray[ndx++];
						value4 = intarray[ndx++];
						v3 = calibration1.computeValueFromInt(value3);
						v4 = calibration2.computeValueFromInt(value4);
						((MeasuredChannel) dataset.getEngineeringChannel(0)).add(currenttime, v3);
						((MeasuredChannel) dataset.getEngineeringChannel(1)).add(currenttime, v4);
						((RawChannel) dataset.getRawChannel(0)).add(currenttime, toVoltageRatio(value3));
						((RawChannel) dataset.getRawChannel(1)).add(currenttime, toVoltageRatio(value4));
						dataset.getTimestamps().add(new RuskinEvent(currentjfreetime.getFirstMillisecond(),RuskinTimestamp.TIM,0));					
						currenttime += dataset.getSamplePeriod();
						currentjfreetime = new FixedMillisecond(currenttime);
						break;

					}
				}
				else
				{
					LOG.error("COULD NOT DEAL WITH ERROR STAMP");
				}

			}
		}


	}

}
