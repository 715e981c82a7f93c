package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.AbstractCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

/**
 * Reads a standard dataset and puts the data into the existing channel structure.
 *
 */
public class StandardDatasetReader extends DatasetReader {

    private static final Logger LOG = Logger.getLogger(StandardDatasetReader.class);

    /**
     * Converts one raw word of another channel to engineering units with that channel's own
     * polarity limit, so it can feed the dissolved oxygen correction.
     */
    private Double computeValueFromInt(MeasuredChannel channel, int hexValue)
    {
        ICalibration cal = channel.getCalibration();
        ChannelType.Polarity pol = ((ChannelType) channel.getType()).getPolarity();
        int limit = Double.valueOf(pol.getLimit()).intValue();
        int v = hexValue;
        if (v >= limit){
            // Values at or above the polarity limit are two's-complement in 20 bits, so 2^20
            // (1048576) is subtracted; with a limit of 524288, 1048575 becomes -1.
            v = v - 1048576;
        }
        return ((AbstractCalibration)cal).computeValueFromInt(v);
    }


    /**
     * Read the dataset in one chunk, there is no chunking first when
     * reading in the data, we try to fill the entire thing at once
     *
     * @param mem memory read from dataset file
     * @param ruskinDataset the dataset which will take in the memory data and create with it
     *        actual channels
     */
    @Override
    public void readDataset(int[] mem, RuskinDataset ruskinDataset)
    {
        /* find where the in-memory dataset is supposed to start */
        final int BYTES_PER_MEM = 3;
        // Skip the header
        int i = ruskinDataset.getNBytesInMemoryHeader() / BYTES_PER_MEM;

        // Assumed non-zero; the division for nSamples relies on it.
        int nChannels = ruskinDataset.getMeasuredChannelCount();

        /* collect the channels we intend to visualise */
        MeasuredChannel [] channelArray
            = ruskinDataset.getMeasuredChannels().toArray(new MeasuredChannel[nChannels]);

        /* get the raw channels */
        RawChannel [] rawChannelArray
        = ruskinDataset.getAllRawChannels().toArray(new RawChannel[nChannels]);

        /* get the time of the start of the first sample, each subsequent sample is one samplePeriod later */
        long timestamp = ruskinDataset.getLoggingStart();
        long samplePeriod = ruskinDataset.getSamplePeriod();

        /* as we have managed to actually get hold of this measurement, the possible number
         * of rounds is the total length of the 'mem' array, without the header
         */
        int nSamples = (mem.length-i)/nChannels;

        /* need per channel array to collect incoming values properly */
        int [][] tmpChannels = new int[nChannels][nSamples];
        // Same length as nSamples; entries past k stay null and are never read.
        Long [] tmpTimestamps = new Long[(mem.length-i)/nChannels];

        /* k is the current sample index, m the channel index within the current sample */
        int k = 0;
        int m=0;

        while (i < mem.length) {
            int c = mem[i++];
            // Raw words are positive and below 2^24; zero marks an embedded event (an event type
            // then its raw value), and anything else, including negatives, is an error code that
            // is skipped.
            boolean isValue = ((c < (1 << 24)) & (c > 0));
            if (isValue){
                /* check for unexpected number of samples */
                if (k < nSamples) {
                    /* this is a standard value */
                    tmpChannels[m][k] = c;
                    /* we collect some timestamps, we will find out about GANs later on */
                    tmpTimestamps[k] = timestamp;
                } else {
                    LOG.warn("parsing index larger than number of samples, dataset is fishy...");
                    // Values beyond the expected sample count are dropped without advancing m, so
                    // the rest of the stream is still scanned for events.
                    continue;
                }
                m++;
                if (m >= nChannels){
                    m = 0;
                    k++;
                    /* we only advance the timestamp, if we have completed
                     * colledting values from all the channels, hence the ensemble
                     * with the same timestamp
                     */
                    timestamp += samplePeriod;
                }
            } else if (c == 0) {
                if (i < mem.length) {
                    // Get the timestamp value
                    Integer rawTimestamp = mem[i++]; // timestamp raw value
                    RuskinTimestamp ts = RuskinTimestamp.get(rawTimestamp);

                    // An unknown event type skips only its type word; the following word is then
                    // read as data or another marker.
                    if (ts == null){
                        LOG.warn("Got a pseudo timestamp - not dealt with properly: "+ i);
                        continue;
                    }

                    // Raw Value
                    Integer rv = mem[i++];

                    switch(ts){
                    case TIM: LOG.error("TIMESTAMPS: "+rv+":" +timestamp);
                              // A TIM event closes a partly filled sample early: k advances and m
                              // restarts, and the missing channels of that sample stay zero in
                              // tmpChannels.
                              timestamps.add(new RuskinEvent(timestamp, RuskinTimestamp.TIM, k+1)); // Added 1 to k value to match the samples recorded
                              // force complete records:
                              if (m != 0) {
                                  // increment measurement
                                  k++;
                                  // reset to first channel
                                  m = 0;
                                  // the forced sample is complete, so move on to the next sample time
                                  timestamp += samplePeriod;
                              }
                              break;
                    case WRM:
                    case CHG:
                    case LUK:
                    case SEQ:
                    case SER:
                    case STP:
                    case REC:
                    case CLD:
                    case BST:
                    case TTY:
                    // Sample numbers reported in events start at 1, while k starts at 0.
                    case RTC: timestamps.add(new RuskinEvent(timestamp, ts, k+1)); break;     // Count of sample number starts from 0, so add 1.
                    default:
                    }
                }
                else{
                    LOG.warn("File has timestamp as last value - terminating reader");
                    // A marker as the last word has no type to read; i is already at the end and
                    // moves past it, so the loop stops.
                    i++;
                }
            }
            else
            {
                LOG.info("skiping error code");
            }
        }

        /* at this point all data has been collected into the concatenated array,
         * now we can build up the actual time series
         */
        for (int idx=0; idx < nChannels; idx++){

            // Generate the channel value using the conversion factors
            ICalibration cal = channelArray[idx].getCalibration();
            ChannelType.Polarity pol = ((ChannelType) channelArray[idx].getType()).getPolarity();
            boolean isautoRanging = channelArray[idx].getType().isAutoRanging();
            int previousGainHexValue = 0;
            int currentGainHexValue;

            // Get the limit
            int limit = Double.valueOf(pol.getLimit()).intValue();
            // Only k complete or forced-complete samples are converted; tmpChannels may hold more
            // columns.
            double [] samples = new double[k];

            for (int l = 0; l < k; l++)
            {
                // Does the channel per type auto range, needs this check here.
                if(isautoRanging){
                    /* gain is encoded in bits 1 and 2 of the raw value */
                    currentGainHexValue = (tmpChannels[idx][l] & 0x06);
                    // Starts at 0, so the first sample with a non-zero gain code also raises a GAN
                    // event.
                    if (currentGainHexValue != previousGainHexValue) {
                        previousGainHexValue = currentGainHexValue;
                        timestamps.add(new RuskinEvent(tmpTimestamps[l], RuskinTimestamp.GAN, l+1)); // Matching the sample numbers by adding 1
                    }
                }

                // values at or above the limit wrap around to negative values
                if (tmpChannels[idx][l] >= limit){
                    // Same 20-bit wrap as computeValueFromInt; the stored raw value is
                    // overwritten, so the raw channel data built below also sees the signed value.
                    tmpChannels[idx][l] = tmpChannels[idx][l] - 1048576;
                }

                //CHECK DISSOLVED OXYGEN CHANNEL:
                if(channelArray[idx].getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
                    //the dissolved Oxygen channel needs to include input of pressure channel to include altitude/barometric pressure
                    Double temperature = null, lastTemperature = null, pressure = null;

                    Integer rinkoTempChannelIdx = ruskinDataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
                    if (rinkoTempChannelIdx == -1) {
                        // Without a Rinko temperature channel, the general temperature channel is
                        // used; this assumes it is present, since an index of -1 would fail.
                        Integer tempChannelIdx = ruskinDataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey()));
                        //get the temperature channel
                        temperature = computeValueFromInt(channelArray[tempChannelIdx], tmpChannels[tempChannelIdx][l]);
                        //blend with the previous temperature reading, if there is one:
                        if (l>0){
                            lastTemperature = computeValueFromInt(channelArray[tempChannelIdx], tmpChannels[tempChannelIdx][l-1]);
                            Double coeff = RBRPreferences.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperature();
                            if(temperature != null){
                                // Weighted blend of this and the previous sample, e.g. coeff 0.8
                                // with 10.0 and 9.0 gives 9.8.
                                temperature = (coeff*temperature + (1-coeff)*lastTemperature);
                            }
                        }
                    } else {
                        //use rinko's temperature channel
                        temperature = ((AbstractCalibration)(channelArray[rinkoTempChannelIdx].getCalibration())).computeRinkoTempValueFromInt(tmpChannels[rinkoTempChannelIdx][l]);
                    }

                    //get pressure channel (if it exists), otherwise use the preference value
                    Integer pressChannelIdx = ruskinDataset.getEngineeringTypes().indexOf(ChannelMap.getInstance().get(ChannelKeyEnum.PRESSURE.getKey()));
                    if (pressChannelIdx == -1) {
                        // Without a pressure channel, a fixed hydrostatic pressure preference
                        // stands in.
                        pressure = RBRPreferences.getHydrostaticPressure();
                    } else {
                        pressure = computeValueFromInt(channelArray[pressChannelIdx], tmpChannels[pressChannelIdx][l]);
                    }
                    samples[l] =  ((RinkoDisolvedOxygenCalibration)cal).computeValueFromInt(tmpChannels[idx][l], temperature, pressure);
                } else {
                    samples[l] = ((AbstractCalibration)cal).computeValueFromInt(tmpChannels[idx][l]);
                }
            }

            ArrayList<XYDataItem> channelDatas = new ArrayList<XYDataItem>(k);
            ArrayList<XYDataItem> rawChannelDatas = new ArrayList<XYDataItem>(k);
            for (int nElementIdx = 0; nElementIdx < k; nElementIdx++) {
                channelDatas.add(new XYDataItem(tmpTimestamps[nElementIdx], Double.valueOf(samples[nElementIdx])));
                rawChannelDatas.add(new XYDataItem(tmpTimestamps[nElementIdx], toVoltageRatio(tmpChannels[idx][nElementIdx])));
            }
            channelArray[idx].addAll(channelDatas);
            rawChannelArray[idx].addAll(rawChannelDatas);
        }

        LOG.error("**************setNSamples: "+ruskinDataset.getNSamples());
        // k, not nSamples, is the real count, since error codes and events shorten the data.
        ruskinDataset.setNSamples(k);
        LOG.error("**************setNSamples: "+ruskinDataset.getNSamples());

        // Events and errors are set only when present, leaving the dataset's existing values
        // untouched otherwise.
        if (!timestamps.isEmpty()) {
            ruskinDataset.setTimestamps(timestamps);
        }
        if (!errors.isEmpty()) {
            ruskinDataset.setErrors(errors);
        }
    }
}
