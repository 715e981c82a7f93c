/*
 * Decodes raw logger memory words into calibrated channel series, events, errors and time breaks
 * on a RuskinDataset. parseMemory walks the words after the header, storing each non-event word as
 * the next channel value of the current sample and advancing the clock once all channels are
 * filled; detected events pass through auxiliaryParsing and may jump the clock forward and open a
 * break. Afterwards raw integers are calibrated per channel, Rinko dissolved oxygen is derived
 * from temperature and pressure, Turner autoranging channels are rescaled by gain, and points are
 * emitted with null gap markers. initializeParsing and finalizeParsing bracket this for
 * subclasses.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.AbstractCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

/**
 * Parser for standard instrument memory
 *
 */
public class StandardMemoryParser extends MemoryParser
{
	private static final Logger LOG = Logger.getLogger(StandardMemoryParser.class);
	/**
	 * Largest forward jump, in milliseconds, accepted from an event when the header is invalid;
	 * with a valid header the logging end time bounds jumps instead.
	 */
	private static final Long UNREASONABLE_BREAK = 28857598000L;
	/**
	 * Event time that marks a reset of the logger clock; such events are logged but never move
	 * currentTime.
	 */
	private static final long AFTER_HARD_RESTART;

	static
	{
		AFTER_HARD_RESTART = TimeUtils.getMinimumLoggerTime();
	}

	/**
	 * Hook called once before the memory walk; subclasses override it to locate the channels or
	 * calibrations they need.
	 */
	protected void initializeParsing(RuskinDataset dataset)
	{
		// default is nothing
	}

	/**
	 * Called for each detected event before its time is examined. When the dataset has no wave
	 * data, the burst words after a BST event are skipped up to the next zero word, so the main
	 * loop resumes there and tests that word as a possible event.
	 */
	protected void auxiliaryParsing(RuskinEvent event)
	{
		// Read off all the wave data when not present and discard
		if (!dataset.hasWaveData())
		{
			if (event.getTimeStamp() == RuskinTimestamp.BST)
			{
				while (memoryArray[arrayNdx] != 0x00)
					++arrayNdx;
			}
		}
	}

	/**
	 * Hook called after all channel points are added and before the sample count, breaks, events
	 * and errors are stored on the dataset.
	 */
	protected void finalizeParsing()
	{
		// default is nothing
	}

	@Override
	public void parseMemory(int[] memoryArray, RuskinDataset dataset)
	{
		super.parseMemory(memoryArray, dataset);

		// Converts the header size from bytes to array entries at three bytes per entry, giving
		// the index of the first data word.
		int offset = dataset.getNBytesInMemoryHeader() / 3;
		// Upper bound on samples, counting every remaining word as channel data; event words only
		// leave trailing slots unfilled, and only the first sampleNdx slots are plotted.
		int numSamplesEstimate = (memoryArray.length - offset) / numChannels;
		int tmp_channels[][] = new int[numChannels][numSamplesEstimate];
		Long tmp_time[] = new Long[(memoryArray.length - offset)/numChannels];
		ArrayList<Interval> timeBreaks = new ArrayList<>();

		RuskinEvent event;
		arrayNdx = offset;
		channelNdx = 0;
		sampleNdx = 0;
		// Counts clock-moving events since the last data word; while above zero, a further jump
		// extends the latest break instead of starting a new one.
		int timResumeCount = 0;
		
		LOG.debug("Dataset fingerprint: file " + dataset.getFilename());
		LOG.debug("Dataset fingerprint: first sample @ " + currentTime);

		initializeParsing(dataset);

		while ((arrayNdx < memoryArray.length) && (sampleNdx < numSamplesEstimate))
		{
			int memoryval = memoryArray[arrayNdx];
			event = null;

			// A zero word may begin an event; if detectEvent returns null it is kept as an
			// ordinary zero reading.
			if (memoryval == 0x00) // if this word is an event
			{
				event = detectEvent();
			}

			if (event == null)
			{
				if (isAutoranging[channelNdx])
				{
					// On autoranging channels each data word is also checked for a gain change,
					// which is recorded as an event while the word itself is still stored as data.
					event = detectGainChangeEvent();	
					if (event != null)
					{	
						events.add(event);
					}
				}
				tmp_channels[channelNdx][sampleNdx] = memoryval;
				tmp_time[sampleNdx] = currentTime;
				ChannelType.Polarity polarity = ((ChannelType) channels[channelNdx].getType()).getPolarity();
				int threshold = Double.valueOf(polarity.getLimit()).intValue();
				// Readings at or above the polarity limit are sign-extended from 24 bits by
				// setting the top byte, e.g. 0xFFFFFF becomes -1.
				if (tmp_channels[channelNdx][sampleNdx] >= threshold)
				{
					tmp_channels[channelNdx][sampleNdx] = 0xff000000 | tmp_channels[channelNdx][sampleNdx];
				}

				// increment to next value in memory array
				++arrayNdx;
				++channelNdx;
				if (channelNdx == numChannels)
				{
					++sampleNdx;
					channelNdx = 0;
					// At 166 ms the true period is 1000/6 ms, so for sampleNdx 1 to 6 the steps
					// are 167, 167, 167, 166, 167, 166 ms, which add up to exactly 1000 ms and
					// keep the clock from drifting.
					if (samplingPeriod == 166)
					{
						if(sampleNdx%6 == 0 || (sampleNdx+2)%6 == 0) //adjust for truncation in 6
						{
							currentTime += samplingPeriod;
						}
						else
						{
							currentTime += samplingPeriod + 1;
						}

					}
					else
					{
						currentTime += samplingPeriod;
					}					
				}
				timResumeCount = 0;

				// Detect errors
				detectError();
			}
			else
			{
				// advance to end of event data
				switch (event.getTimeStamp())
				{
				default:

					// Runs before the time checks so a subclass can consume data that follows the
					// event, such as burst words.
					auxiliaryParsing(event);
					
					long eventTime = event.getTime();
					long timeDifference = eventTime - currentTime;
					
					// logger started with a first event before the current time: start from the event time
					if ((sampleNdx == 0) && (timeDifference < 0))
					{
						LOG.info("Logger has been started Now (fingerprint): updating current time to" + eventTime);
						currentTime = eventTime;
					}

					// An event stamped with the minimum logger time follows a reset of the logger clock;
					// sampling is assumed to continue at the same rate.
					if (event.getTime() == AFTER_HARD_RESTART)
					{
						LOG.trace("Errant event time (fingerprint): reset clock recognized, assuming continuous time");
					}
					else
					
						
					//  Negative differences, events after the logging end time and unreasonably large
					//  breaks leave the current time unchanged
					if ((timeDifference < 0) || 
							(!isInvalidHeader) && (eventTime > loggingEndTime) ||
							(isInvalidHeader) && (timeDifference > UNREASONABLE_BREAK))
					{
						// Because && binds tighter than ||, the header flag picks the limit: the
						// logging end time for a valid header, UNREASONABLE_BREAK otherwise. A
						// first event moved back to above still carries its old negative
						// difference and is logged here too.
						LOG.trace(String.format("Errant event time (fingerprint): REALLY UNEXPECTED ONE, " +
							"reversing back in time, or forward by unreasonable interval or after logging end time, time difference: %d, event time: %s, sample: %d, array index: %d", 
							timeDifference, event.getTimeStamp(), sampleNdx, arrayNdx));
						LOG.trace("Errant event time: skipping time update, warning data may be invalid");
					}
					else
					
					if ((event.getTime() > currentTime) && (event.getTimeStamp() != RuskinTimestamp.STP))
					{
						// Only a forward jump by a non-STP event moves the clock, and the gap is
						// recorded as a break, e.g. clock at 2000 and event at 10000 gives
						// [2000,10000].
						LOG.trace(String.format("Errant event time (fingerprint): updating current time based on event by %d ms", timeDifference));

						//correct current time
						if (timResumeCount == 0)
						{
							timeBreaks.add(new Interval(currentTime,eventTime));
						}
						else
						{
							// Consecutive jumps with no data between them merge: the latest break
							// keeps its start and takes the new end, so an event at 15000 turns
							// [2000,10000] into [2000,15000].
							Interval latestBreak = timeBreaks.get(timeBreaks.size() -1);
							timeBreaks.remove(timeBreaks.size() -1);
							timeBreaks.add(new Interval(latestBreak.getStart(),eventTime));
						}

						timResumeCount++;

						currentTime = eventTime;
					}

					// Every event is recorded whatever the time checks decided; resetting
					// channelNdx means channels already stored for an unfinished sample are
					// overwritten by the next data words, since sampleNdx did not advance.
					events.add(event);
					// reset channel index
					channelNdx = 0;
					continue;

				}
			}
		}

		// convert raw ADC integer values to decode values
		LOG.debug("Finished parsing raw data");
		// The Rinko oxygen row stays null until every other row exists, because it is computed
		// from them.
		double[][] tmp_values = new double[numChannels][];
		Integer rinkoDOChannel = null;
		for (channelNdx = 0; channelNdx < numChannels; ++channelNdx)
		{
		    ICalibration calibration = channels[channelNdx].getCalibration();
		    // A calibration of unknown type takes the channel's type before any values are
		    // computed.
		    if (calibration.getType().getKey().equals(ChannelKeyEnum.UNKNOWN.getKey())) 
		    {
		        calibration.setType(channels[channelNdx].getType());
		    }
		    // Rinko dissolved oxygen needs temperature and pressure series, so it is only noted
		    // here and computed after every other channel.
		    if (channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))
		    {
		        rinkoDOChannel = channelNdx;
		    }
		    else if (channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()))
            {
                tmp_values[channelNdx]  = ((AbstractCalibration)calibration).computeRinkoTempValueFromInt(tmp_channels[channelNdx]);
            }
		    else
		    {
		        tmp_values[channelNdx] = ((AbstractCalibration)calibration).computeValueFromInt(tmp_channels[channelNdx]);
	        }
		}
		if (rinkoDOChannel != null)
		{
		    ICalibration calibration = channels[rinkoDOChannel].getCalibration();
		    double[] temperatureValues = null;
		    double[] pressureValues = null;
		    //Search for a dedicated Rinko tmperature channel
		    Integer rinkoTempChannelIndex = dataset.getMeasuredChannelIndexByType(ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
            // Temperature source, in order: the Rinko temperature channel, else the ordinary
            // temperature channel, else the preference value.
            if (rinkoTempChannelIndex == -1)
		    {
		        //search for a temperature channel if Rinko temperature channel isn't found in the dataset 
		        Integer temperatureChannelIndex = dataset.getMeasuredChannelIndexByType(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey()));
		        // Falls back to the ordinary temperature channel; if that is also absent, the lookup
		        // gives -1 and the temperature preference for no sensor is used for every sample.
		        if (temperatureChannelIndex == -1)
		        {
		            temperatureValues = new double[tmp_channels[rinkoDOChannel].length];
		            Arrays.fill(temperatureValues, RBRPreferences.getTemperatureWhenNoSensor());
		        }
		        else
		        {
		            temperatureValues = tmp_values[temperatureChannelIndex];
		        }
                // Only the ordinary temperature channel is smoothed, and only when samples are at
                // most 1000 ms apart; this replaces the unfiltered series assigned above.
                if (temperatureChannelIndex != -1 && samplingPeriod <= 1000)
                {
                    // if fast anough, apply lowpass filter to suppress noise
                    temperatureValues = new double[tmp_values[temperatureChannelIndex].length];
                    temperatureValues[0] = tmp_values[temperatureChannelIndex][0];
                    for (int j = 1; j < temperatureValues.length; j++)
                    {
                        // (1 - k) * prevNdx + k * curr ==> y + k * (x - y)
                        Double coeff = RBRPreferences.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperature();
                        // First-order low-pass: with coeff 0.25, readings 10 then 14 give 10 then
                        // 0.25*14 + 0.75*10 = 11.
                        temperatureValues[j] = coeff * tmp_values[temperatureChannelIndex][j] + (1-coeff) * temperatureValues[j-1];
                    }
                }
		    }
		    else
		    {
                temperatureValues = tmp_values[rinkoTempChannelIndex];
		    }
            Integer presChannelIndex = dataset.getMeasuredChannelIndexByType(ChannelMap.getInstance().get(ChannelKeyEnum.PRESSURE.getKey()));
		    // Without a pressure channel every sample uses the hydrostatic pressure preference.
		    if (presChannelIndex == -1) 
		    {
		        pressureValues = new double[temperatureValues.length];
		        for (int j = 0; j < pressureValues.length; j++)
                {
		            pressureValues[j] = RBRPreferences.getHydrostaticPressure();
		        }
		    }
		    else
		    {
                pressureValues = tmp_values[presChannelIndex];
		    }
		    tmp_values[rinkoDOChannel] = ((RinkoDisolvedOxygenCalibration)calibration).computeRinkoValueFromInt(tmp_channels[rinkoDOChannel], temperatureValues, pressureValues);
		}
		

        
		for (channelNdx = 0; channelNdx < numChannels; ++channelNdx)
		{
			// Break starts are consumed in list order alongside the samples, so each break is met
			// at the first sample whose time reaches it.
			Iterator<Interval> breakIterator = timeBreaks.iterator();
			Long timeBreak = null;
			if (breakIterator.hasNext())
				timeBreak = breakIterator.next().getStart();
			
			for (int sndx = 0; sndx < sampleNdx; sndx++)
			{
				while (timeBreak != null && timeBreak <= tmp_time[sndx])
				{
					// A null point at the break start makes a gap in the series: with samples at 0
					// and 1000 and break [2000,10000], a null at 2000 lands before the sample at
					// 10000. None is added before the first sample or when the start equals the
					// sample time.
					if (sndx != 0 && timeBreak.longValue() != tmp_time[sndx].longValue())
					{
						channels[channelNdx].add(new XYDataItem(timeBreak, null), false);
						rawChannels[channelNdx].add(new XYDataItem(timeBreak, null), false);
					}
					if (breakIterator.hasNext()) 
					{
						timeBreak = breakIterator.next().getStart();
					}
					else 
					{
						timeBreak = null;
					}
				}

				
				// Turner autoranging channels are rescaled per sample by the gain in force at that
				// sample's time.
				if (channels[channelNdx].getType().isAutoRanging() && (
					     channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey()) ||
 					     channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey()) ||
						 channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey()) ||
					     channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey()) ||
						 channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey()) ||
					     channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey()) ||
						 channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey()) ||
						 channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey()) ||
					     channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey()) ||
						 channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey()) ||
					     channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey()) ||
						 channels[channelNdx].getType().getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())))
				{
						// Gain 3 applies when no gain event for this channel precedes the sample.
						// Each event whose details contain "gain" gives a 1-based channel digit at
						// position 9 and a gain digit at position 16; the last matching event in
						// list order at or before the sample time wins.
						Integer gain = 3;
						for (int i=0; i<events.size(); i++)
						{	
							RuskinEvent e = events.get(i);
							String details = e.getDetails();
					
							if (details.contains("gain"))
							{
								long time = e.getTime();
								Integer channel = Integer.parseInt(details.substring(9,10)) - 1 ;
								if (channel.equals(channelNdx))
								{
									Integer tempGain = Integer.parseInt(details.substring(16,17)); 
									if (time <= tmp_time[sndx])
										gain = tempGain;
								}
							}
						}
					    ICalibration calibration = channels[channelNdx].getCalibration();
						if (gain == 3)
						{
							// Gain 3 multiplies the raw count by 30, e.g. 1000 becomes 30000; the
							// scaled count also feeds the raw channel below.
							tmp_channels[channelNdx][sndx] = tmp_channels[channelNdx][sndx] * 30;
							tmp_values[channelNdx][sndx] = ((AbstractCalibration)calibration).computeValueFromInt(tmp_channels[channelNdx][sndx]);
						}
						else if (gain == 1)
						{
							// Gain 1 scales by 3/100 with integer division, e.g. 1234 gives
							// 3702/100 = 37. Any other gain keeps the values computed earlier.
							tmp_channels[channelNdx][sndx] = (tmp_channels[channelNdx][sndx] * 3) / 100;
							tmp_values[channelNdx][sndx] = ((AbstractCalibration)calibration).computeValueFromInt(tmp_channels[channelNdx][sndx]);
						}
	  	}
				channels[channelNdx].add(new XYDataItem(tmp_time[sndx], Double.valueOf(tmp_values[channelNdx][sndx])), false); // we only notify at the end of the parsing
				rawChannels[channelNdx].add(new XYDataItem(tmp_time[sndx], toVoltageRatio(tmp_channels[channelNdx][sndx])), false); // we only notify at the end of the parsing
			}
		}
		
		finalizeParsing();
		LOG.debug("Finished calculating engineering values");
		
		// Only the first sampleNdx slots were filled, so that count, not the estimate, is stored.
		dataset.setNSamples(sampleNdx);
		dataset.setBreaks(timeBreaks);
		
		// The first depth channel is marked as not derived
		for (int j = 0; j < dataset.getMeasuredChannelCount(); j++)
		{
			IRuskinChannel tempChannel = dataset.getMeasuredChannel(j);
			if (tempChannel.getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey()))
			{
				tempChannel.getType().setDerived(false);
				break;
			}
		}
		
		LOG.debug("Dataset fingerprint: num sumples " + sampleNdx);
		LOG.debug("Dataset fingerprint: num events " + events.size());
		LOG.debug("Dataset fingerprint: num errors " + errors.size());
		LOG.debug("Dataset fingerprint: last sample @ " + currentTime);

		// The setters are only called when there is something to hand over.
		if (!events.isEmpty())
			dataset.setTimestamps(events);

		if (!errors.isEmpty())
			dataset.setErrors(errors);
	}
}
