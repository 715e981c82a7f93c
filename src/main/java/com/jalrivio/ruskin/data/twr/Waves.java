package com.jalrivio.ruskin.data.twr;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.DerivedChannel;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jfree.data.statistics.Regression;

/**
 * Wave statistics for TWR bursts: each burst is detrended, Hann-windowed, transformed, cut off and
 * corrected for pressure attenuation in the frequency domain, and transformed back. Heights and
 * periods then come from zero up-crossings, and the per-burst results are written into derived
 * channels.
 */
public class Waves {

    private static final Logger LOG = Logger.getLogger(Waves.class);

    private static final int HANN_WINDOW_SIZE = 96;

    static double gravity = 9.780318;  //this is our default gravity

    static double density = 1.0281;  //This is our default salt water density

    public static void analyzeWaveBurst(Burst burst, long length, long rate, double loggerHeight, IDataset dataset) {
        int numberOfSamples = (int) length;

        double[] realData = new double[numberOfSamples];
        double[][] data = new double[numberOfSamples][2];


        double[][] burstData = burst.getData();

        /**
         *
         This next section converts data from pressure to depth
         */
        if (burst.getChannelType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey())) {
            for (int i = 0; i < numberOfSamples; i++) {
                data[i][0] = (double) i;
                data[i][1] = dataset.computeDepth(burstData[i][1]);
            }
        } else {
            data = burstData;
        }

        // A burst no longer than the Hann window leaves no samples once half a window is dropped
        // from each end below.
        if (data.length == 0 || numberOfSamples <= HANN_WINDOW_SIZE)
            return;

        /**
         *
         Coeff is the best fit line through the data
         Then it simply applies that line equation to each point and subtracts this
         Resulting in demeaned and detrended data
         */
        double[] coeff = Regression.getOLSRegression(data);

        double meanDepth = (double) numberOfSamples / 2.0 * coeff[1] + coeff[0];

        for (int i = 0; i < numberOfSamples; i++) {
            realData[i] = data[i][1] - ((double) i * coeff[1] + coeff[0]);
        }


        /**
         *
         Now perform a forward FFT
         The real data is placed in an array of twice the length for the full complex result
         Prior to this it requires the regression to be removed from the data and a hann window for windowing
         */

        double[] realdata = hannWindow(numberOfSamples, HANN_WINDOW_SIZE, realData);

        DoubleFFT_1D transFunc = new DoubleFFT_1D(numberOfSamples);

        double[] datai = new double[2 * numberOfSamples];

        for (int i = 0; i < numberOfSamples; i++) {
            datai[i] = realdata[i];
        }

        transFunc.realForwardFull(datai);

        double[][] complexData = new double[realdata.length][2];
        for (int i = 0; i < numberOfSamples; i++) {
            complexData[i][0] = datai[2 * i];
            complexData[i][1] = datai[2 * i + 1];
        }


        /**
         *
         Cut off frequencies above the maximum frequency and correct the rest
         for the pressure attenuation with depth
         */
        double energy = 0;
        double sigHeight, sigPeriod, tenHeight, tenPeriod, maxHeight, maxPeriod, avgHeight, avgPeriod;
        sigHeight = sigPeriod = tenHeight = tenPeriod = maxHeight = maxPeriod = avgHeight = avgPeriod = 0;

        if (meanDepth > 0) {


            // Ensure that we aren't carrying any reflection problems (see notes in waveFindMaxFreq)
            double freq = waveFindMaxFreq(meanDepth + loggerHeight, meanDepth, numberOfSamples, rate);

            int i = numberOfSamples;
            int ninquist = i / 2;
            // Bin index of the cutoff frequency, rounded up so the cutoff bin itself is kept.
            // Example: freq 0.5 Hz, 1024 samples, rate 4 gives ceil(128) = 128. It is clamped to
            // Nyquist so the mirror index i - m never falls below i/2.
            int k = (int) Math.ceil((freq * i) / rate);
            k = Math.min(k, ninquist);

            // remove frequencies above the cutoff up to Nyquist, together with their mirrors
            for (int m = k + 1; m <= ninquist; ++m) {
                complexData[m][0] = 0.0;
                complexData[m][1] = 0.0;
                complexData[i - m][0] = 0.0;
                complexData[i - m][1] = 0.0;
            }

            double maxResponse = 0;
            for (int m = 1; m <= k; m++) {
                freq = (double) m * rate / (double) numberOfSamples;
                double ka = waveFindK(meanDepth + loggerHeight, 1.0 / freq);
                // This is the inverse of the pressure response cosh(k*h)/cosh(k*d), which is the
                // gain needed to restore surface amplitude. Bin 0 is never scaled because the mean
                // was already removed.
                double attenuation = 1 / (Math.cosh(ka * loggerHeight) / Math.cosh(ka * (meanDepth + loggerHeight)));

                // Gains of 20 or more are skipped, and such bins keep their raw amplitude.
                // Amplifying them would blow noise up into false waves.
                if (attenuation < 20) {
                    complexData[m][0] = complexData[m][0] * attenuation;
                    complexData[m][1] = complexData[m][1] * attenuation;
                    complexData[i - m][0] = complexData[i - m][0] * attenuation;
                    complexData[i - m][1] = complexData[i - m][1] * attenuation;
                }

                // The variable is reused here to hold the corrected bin magnitude. maxResponse is
                // tracked but never read later in this method.
                attenuation = Math.sqrt(complexData[m][0] * complexData[m][0] + complexData[m][1] * complexData[m][1]);
                if (attenuation > maxResponse)
                    maxResponse = attenuation;
            }

            /**
             *
             Reattach real and im data
             Then perform an inverse fft
             */
            double[] datao = new double[2 * numberOfSamples];
            for (int m = 0; m < numberOfSamples; m++) {
                datao[2 * m] = complexData[m][0];
                datao[2 * m + 1] = complexData[m][1];
            }

            // The true flag scales by 1/n, so the round trip returns the original amplitude.
            transFunc.complexInverse(datao, true);

            double[] waveData = new double[numberOfSamples];

            for (int m = 0; m < numberOfSamples; m++) {

                // The imaginary part should be close to zero after the symmetric edits. The
                // magnitude carries the sign of the real part so that zero crossings are kept.
                waveData[m] = Math.sqrt(datao[2 * m] * datao[2 * m] + datao[2 * m + 1] * datao[2 * m + 1]);
                if (datao[2 * m] < 0)
                    waveData[m] *= -1;
            }

            burst.setWave(waveData);

            // Half a Hann window is dropped from each end, because those samples were tapered
            // toward zero and would bias the variance and the wave count. Bursts must therefore be
            // longer than HANN_WINDOW_SIZE, or the range is empty or invalid.
            double[] waveToCalculate = Arrays.copyOfRange(waveData, HANN_WINDOW_SIZE / 2, waveData.length - HANN_WINDOW_SIZE / 2);
            // calculateVariance rewrites waveToCalculate in place. This is harmless here because
            // it only writes back the signed magnitude.
            double variance = calculateVariance(waveToCalculate);


            // The factor 1000 turns density from g/cm3 (1.0281) into kg/m3, so energy is in J/m2.
            energy = variance * gravity * density * 1000.0;


            /*
             * The energy is proportional to the variance. Here it is computed as
             *
             *     variance * rho * g
             *
             * rho = salt water density (kg/m3)
             * g = acceleration due to gravity (m/s2)
             */

            // Find the significant wave period and height
            double[] response = waveCalculateHeightPeriod(waveToCalculate);

            sigHeight = response[0];
            sigPeriod = response[1];
            tenHeight = response[2];
            tenPeriod = response[3];
            maxHeight = response[4];
            maxPeriod = response[5];
            avgHeight = response[6];
            avgPeriod = response[7];


            // waveCalculateHeightPeriod returns periods in samples. Dividing by rate gives the
            // final period values.
            sigPeriod = sigPeriod / rate;
            tenPeriod = tenPeriod / rate;
            maxPeriod = maxPeriod / rate;
            avgPeriod = avgPeriod / rate;
        } else {
            sigHeight = 0;  //The sigheight will be set to zero if the mean water depth is not positive
        }
        // A significant height above the mean depth is not physical, so it is reported as zero.
        // This check also runs when meanDepth <= 0.
        if (sigHeight > meanDepth) {
            sigHeight = 0;  //sigheight should be zero if it is greater than the mean water depth at this point
        }

        // Set values for the burst
        burst.setMeanDepth(meanDepth + loggerHeight);
        burst.setSigheight(sigHeight);
        burst.setSigperiod(sigPeriod);
        burst.setTenthheight(tenHeight);
        burst.setTenthperiod(tenPeriod);
        burst.setMaxheight(maxHeight);
        burst.setMaxperiod(maxPeriod);
        burst.setAvgheight(avgHeight);
        burst.setAvgperiod(avgPeriod);
        burst.setEnergy(energy);
    }

    public static void analyzeWaveData(RuskinDataset dataset) {

        if (!dataset.hasWaveData()) {
            LOG.warn("Can analyze wave data only for TWR loggers.");
            return;
        }

        if (dataset.getBursts().size() == 0) {
            LOG.warn("The dataset does not contain any wave bursts.");
            return;
        }

        ///// ******* Calculates all wave stuff ****** /////

        for (IBurst b : dataset.getBursts()) {
            // Bursts longer than the configured burst length, or empty ones, are skipped and keep
            // whatever values they already had.
            int length = ((Burst) b).getData().length;
            if (length > dataset.getWaveBurstSampleLength() || length == 0) {
                LOG.info("skipping burst with invalid length");
                continue;
            }
            analyzeWaveBurst((Burst) b, length, dataset.getWaveBurstSampleRate(), dataset.getLoggerHeight(), dataset);
        }


        //find "depth" channel, falling back to pressure
        ChannelType depthType = ChannelMap.getInstance().get(ChannelKeyEnum.DEPTH.getKey());
        int depthIndex = dataset.getEngineeringChannelIndexByType(depthType);

        ChannelType pressureType = ChannelMap.getInstance().get(ChannelKeyEnum.PRESSURE.getKey());
        int pressureIndex = dataset.getEngineeringChannelIndexByType(pressureType);

        // Falls back to pressure when there is no depth channel. If both are missing the index is
        // -1, and the lookup behaviour depends on getEngineeringChannel.
        IRuskinChannel depthChannel = dataset.getEngineeringChannel(depthIndex == -1 ? pressureIndex : depthIndex);


        RuskinChannel slopeChannel = new DerivedChannel(ChannelKeyEnum.TIDAL_SLOPE.getKey());
        slopeChannel.setKey(generateKey(dataset, slopeChannel));

        for (int c = 0; c < depthChannel.getItemCount(); c++) {
            try {
                Double value = calculateTidalSlopeValue(c, dataset.getSamplePeriod(), depthChannel);
                // Every depth point gets a slope entry. Points too close to either end, or next to
                // a null depth, get null, so the slope channel lines up with the depth channel.
                slopeChannel.add(depthChannel.getX(c), value);
            } catch (Exception e) {
                LOG.error("Error occured while calculating tidal slope from depth -> depth point number " + c);
                LOG.error(e.getMessage());
                slopeChannel.add(depthChannel.getX(c), null);
            }
        }

        //right now we have our slope channel just add it to dataset
        dataset.addChannel(slopeChannel);


        //then add channels for stuff above

        RuskinChannel chanWaveHeight = new DerivedChannel(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey());
        chanWaveHeight.setKey(generateKey(dataset, chanWaveHeight));
        dataset.addChannel(chanWaveHeight);
        //Wave height
        RuskinChannel chanMaxHeight = new DerivedChannel(ChannelKeyEnum.MAX_WAVE_HEIGHT.getKey());
        chanMaxHeight.setKey(generateKey(dataset, chanMaxHeight));
        dataset.addChannel(chanMaxHeight);

        RuskinChannel chanAvgHeight = new DerivedChannel(ChannelKeyEnum.AVG_WAVE_HEIGHT.getKey());
        chanAvgHeight.setKey(generateKey(dataset, chanAvgHeight));
        dataset.addChannel(chanAvgHeight);

        RuskinChannel chanTenthHeight = new DerivedChannel(ChannelKeyEnum.ONETENTH_WAVE_HEIGHT.getKey());
        chanTenthHeight.setKey(generateKey(dataset, chanTenthHeight));
        dataset.addChannel(chanTenthHeight);

        //wave energy
        RuskinChannel chanWaveEnergy = new DerivedChannel(ChannelKeyEnum.WAVE_ENERGY.getKey());
        chanWaveEnergy.setKey(generateKey(dataset, chanWaveEnergy));
        dataset.addChannel(chanWaveEnergy);


        //wave burst
        long waveBurstSampleRate = dataset.getWaveBurstSamplingPeriod();
        long lrSampleRate = dataset.getSamplePeriod();

        // The number of low-rate samples per wave burst interval. Example: 600000 ms / 1000 ms
        // gives 600. The division is integer, and a zero sample period throws.
        Long padding = waveBurstSampleRate / lrSampleRate;
        Integer paddingRate = padding.intValue();

        // The last burst is written as its own entry. Having no next burst, it repeats its own
        // values for the second half of its padding.
        for (int i = 0; i < dataset.getBursts().size(); i++) {


            try {
                Number time = dataset.getBursts().get(i).getTime();


                chanWaveHeight.add(time, dataset.getBursts().get(i).getSigHeight());
                chanMaxHeight.add(time, dataset.getBursts().get(i).getMaxHeight());
                chanAvgHeight.add(time, dataset.getBursts().get(i).getAvgHeight());
                chanTenthHeight.add(time, dataset.getBursts().get(i).getTenthHeight());
                chanWaveEnergy.add(time, dataset.getBursts().get(i).getEnergy());


                //** Pad every wave burst sample with (paddingRate - 1) extra samples so that
                //** the wave channels follow the logger sample period.
                for (int j = 1; j < paddingRate; j++) {

                    //first half repeats the current burst values,
                    //second half uses the next burst values if there is a next burst.

                    boolean addNextValue = false;

                    // The first half of the padded samples repeat burst i and the second half take
                    // burst i+1. Example: paddingRate 600 gives j 1..300 for the current burst and
                    // 301..599 for the next. Padded samples reuse the burst's own timestamp rather
                    // than new times.
                    if (j > paddingRate / 2) {
                        try {
                            dataset.getBursts().get(i + 1).getSigHeight();
                            addNextValue = true;
                        } catch (IndexOutOfBoundsException e) {
                            addNextValue = false;
                        }
                    }

                    if (addNextValue) {
                        time = dataset.getBursts().get(i + 1).getTime();

                        chanWaveHeight.add(time, dataset.getBursts().get(i + 1).getSigHeight());
                        chanMaxHeight.add(time, dataset.getBursts().get(i + 1).getMaxHeight());
                        chanAvgHeight.add(time, dataset.getBursts().get(i + 1).getAvgHeight());
                        chanTenthHeight.add(time, dataset.getBursts().get(i + 1).getTenthHeight());
                        chanWaveEnergy.add(time, dataset.getBursts().get(i + 1).getEnergy());
                    } else {
                        chanWaveHeight.add(time, dataset.getBursts().get(i).getSigHeight());
                        chanMaxHeight.add(time, dataset.getBursts().get(i).getMaxHeight());
                        chanAvgHeight.add(time, dataset.getBursts().get(i).getAvgHeight());
                        chanTenthHeight.add(time, dataset.getBursts().get(i).getTenthHeight());
                        chanWaveEnergy.add(time, dataset.getBursts().get(i).getEnergy());
                    }
                }


            } catch (IndexOutOfBoundsException e) {
                LOG.error("HMMMM there was supposed to be " + dataset.getBstEvents().size() + " samples but we could only find " + i);
                return;
            }
        }


    }


    //** Main support functions below
    //** -----------------------------

    public static Double calculateTidalSlopeValue(int ipoint, double sampleTimeInMiliSeconds, IRuskinChannel data) {
        double sum = 0.0;
        Number depth;


        // These are antisymmetric 15-tap weights with zeros on odd taps, so only the even taps (8
        // depth samples, offsets -7..+7 step 2) are read. The sum therefore behaves like a centred
        // derivative in depth per sample.
        double[] coeff = {
                -0.010292142,
                0.,
                -0.014320589,
                0.,
                -0.032075668,
                0.,
                -0.260125065,
                0.,
                0.260125065,
                0.,
                0.032075668,
                0.,
                0.014320589,
                0.,
                0.010292142};

        for (int i = 0; i < coeff.length; i = i + 2) {
            // A full window is required. Points within 7 samples of either end return null instead
            // of a partial sum.
            if (ipoint + i - 7 < 0 || ipoint + i - 7 >= data.getItemCount()) {
                return null;
            }

            depth = data.getY(ipoint + i - 7);
            if (depth == null)
                return null;

            sum += depth.doubleValue() * coeff[i];
        }

        double mins = sampleTimeInMiliSeconds / 60000.0;
        // The per-sample difference is divided by the sample period in minutes and multiplied by
        // 60, giving depth change per hour. Example: a 1 s period gives mins = 1/60, so the factor
        // is 3600.
        return sum * 60 / mins;
    }

    /**
     * Get the variance of a waveForm
     * NOTE: Modifies the original array - writes the signed magnitude back into it.
     *
     * @param m The waveform
     * @return The variance
     */
    public static double calculateVariance(double[] m) {
        double min = 1000.0, max = -1000.0;
        double a;
        double result = 0;

        for (int i = 0; i < m.length; i++) {
            a = m[i];


            // sqrt(a*a) with the sign restored equals a. The loop leaves values unchanged and sums
            // squares about zero, relying on the data already being demeaned.
            double mag = Math.sqrt(a * a);
            if (m[i] < 0.0) mag = -mag;
            m[i] = mag;
            min = Math.min(min, mag);
            max = Math.max(max, mag);

            result = result + mag * mag;
        }

        // Uses the n-1 denominator. An array of length 1 divides by zero and gives Infinity or
        // NaN.
        result /= (m.length - 1);
        return result;
    }


    private static String generateKey(RuskinDataset dataset, RuskinChannel channel) {
        // The key number is one past the current total channel count. Each new channel must be
        // added before the next key is generated, or two channels share a number.
        int key = dataset.getMeasuredChannelCount() + dataset.getDerivedChannelCount() + 1;
        String name = channel.getType().getCalibrationName();

        return key + ": " + name;
    }


    /**
     * Applies Hann windowing to both ends of the data record, so the data fades towards zero
     * instead of an abrupt drop to zero at the end.
     *
     * @param ndata length of the data
     * @param window length of the window
     * @param hsequ the data sequence
     * @return the windowed data
     */
    public static double[] hannWindow(int ndata, int window, double[] hsequ)
    {
        int halfwidth = window / 2;
        int k;
        double[] windowed = new double[ndata];

        for (k = 0; k < halfwidth; k++) {
            // The rising half of a Hann window with length window. At k = 0 the weight is 0, so
            // the first and last samples become zero. The same weight is applied symmetrically to
            // the tail.
            double v = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * k / (double) (window));   /* Do half window */
            windowed[k] = hsequ[k] * v;
            windowed[ndata - k - 1] = hsequ[ndata - k - 1] * v;
        }
        // Requires ndata >= window. Otherwise the head and tail loops overlap, or the indices run
        // out of range.
        for (k = halfwidth; k < ndata - halfwidth; k++)   /* Do non-window */
        {
            windowed[k] = hsequ[k];
        }

        return windowed;
    }



    //*** modify original arrays
    private static void waveBubbleSort(double[] waveheight, double[] waveperiod, int size)
    {
        int n;
        int i;
        double temp;


        //sort by height in descending order, keeping the periods paired with their heights
        for(n = size; n > 0; n--)
            for (i = 0; i<(n - 1); i++)
                if(waveheight[i] < waveheight[i + 1])
					{
						temp= waveheight[i];
						waveheight[i] = waveheight[i + 1];
						waveheight[i + 1]=temp;

						temp=waveperiod[i];
						waveperiod[i]=waveperiod[i + 1];
						waveperiod[i + 1]=temp;
					}
    }


    /**
     * Finds the waves by zero up-crossings and calculates their heights and periods.
     *
     * @param wavedata the wave data
     * @return significant, one tenth, maximum and average height and period (in samples)
     */
    public static double[] waveCalculateHeightPeriod(double[] wavedata)
    {
        int nsamps = wavedata.length;
        double[] waveperiod = new double[nsamps];
        double[] waveheight = new double[nsamps];
        double[] rez = new double[8];

        double hmax, hmin, aveperiod, aveheight;
        int ilastindex, index, one_third_index, one_tenth_index, i;
        double sigheight, sigperiod, maxheight, maxperiod, tenheight, tenperiod;
        double thisval, lastval;

        maxheight = maxperiod = sigheight = sigperiod = tenheight = tenperiod = 0.0;
        index = 0;

        ilastindex = 0;
        // Index 0 must exist. An empty array throws here.
        lastval=wavedata[0];
        hmax=wavedata[0];
        hmin=wavedata[0];
        aveperiod = 0;
        aveheight = 0;

        for (i = 1; i < nsamps; i++) {
            thisval = wavedata[i];

            hmax = Math.max(hmax, thisval);
            hmin = Math.min(hmin, thisval);
            // A wave ends at each negative-to-positive crossing. The first crossing closes a
            // partial wave that started mid-record, so averages skip index 0.
            if ((wavedata[i] > 0.e0) && (lastval < 0.e0)) {
                waveperiod[index] = i - ilastindex;
                waveheight[index] = hmax - hmin;
                if (index > 0) {
                    aveperiod = aveperiod + waveperiod[index];
                    aveheight = aveheight + waveheight[index];
                }
                ilastindex = i;
                index++;
                // The extremes are reset to 0, not to the current value. Every later wave's range
                // therefore includes zero.
                hmax = hmin = 0.0;
            }
            lastval = wavedata[i];
        }


        if (index > 1) {
            // The divisor is index-1 because the first partial wave was excluded. With index 0 or
            // 1 the averages stay 0, or hold only nothing summed.
            aveperiod = aveperiod / (index - 1);
            aveheight = aveheight / (index - 1);
        }






        // bubble sort on waveheight [descending order]
        waveBubbleSort(waveheight,waveperiod,index);


        maxheight = 0;
        maxperiod = 0;
        sigheight = 0;
        sigperiod = 0;
        tenheight = 0;
        tenperiod = 0;
        // get the highest value
        maxheight = waveheight[0];
        maxperiod = waveperiod[0];


        //** one_third_index rounds down, so the AVERAGE of the highest 33% of waves
        //** is given, rounded down appropriately.
        //** eg: (19/3) -> 6

        one_third_index = (int)Math.floor((double)index / 3.);
        if (one_third_index > 0) {
            for (i = 0; i < one_third_index; i++) {
                sigheight = sigheight + waveheight[i];
                sigperiod = sigperiod + waveperiod[i];
            }
            sigheight = sigheight / one_third_index;
            sigperiod = sigperiod / one_third_index;
        }

        one_tenth_index = (int)Math.floor((double)index / 10.);
        if (one_tenth_index > 0) {
            for (i = 0; i < one_tenth_index; i++) {
                tenheight = tenheight + waveheight[i];
                tenperiod = tenperiod + waveperiod[i];
            }
            tenheight = tenheight / one_tenth_index;
            tenperiod = tenperiod / one_tenth_index;
        }

        rez[0] = sigheight;
        rez[1] = sigperiod;
        rez[2] = tenheight;
        rez[3] = tenperiod;
        rez[4] = maxheight;
        rez[5] = maxperiod;
        rez[6] = aveheight;
        rez[7] = aveperiod;

        return rez;


    }


    /**
     * Find "K" the wave (angular) wavenumber
     *
     * @param depth  Water depth in meters
     * @param period The wave period in seconds
     * @return The wavenumber (radians/m)
     */
    public static double waveFindK(double depth, double period) {
        // omega^2 / g, i.e. 4 * pi^2 / (period^2 * 9.80665)
        double w2h = 4.02567825 / (period * period);
        double k, a;
        double kdash;
        int i;

        // Calculate wavenumber using the dispersion relation
        a = 100;
        kdash = k = 1;
        i = 0;
        // Fixed-point iteration of k*tanh(k*d) = omega^2/g, with averaging of the last two
        // iterates to damp oscillation. It stops at a 1e-6 change or after 2000 steps. The
        // non-short-circuit & is harmless here.
        while ((Math.abs(a - k) > 0.000001) & (i < 2000)) {
            a = (k + kdash) / 2;
            kdash = k;
            k = w2h / Math.tanh(depth * a);
            i++;
        }

        return k;
    }


    /**
     * Find the maximum frequency (Hz) to calculate the wave period for
     *
     * @param depth           Mean water depth in metres
     * @param instrumentDepth Mean instrument depth in metres
     * @param burstlength     Number of samples in the burst
     * @param buffertime      Sampling rate of the burst
     * @return The maximum frequency (Hz)
     */
    public static double waveFindMaxFreq(double depth, double instrumentDepth, long burstlength, double buffertime) {
        double maxperiod;
        double period_new;
        double period_delta;
        double k;
        double wavelength;
        double penetration;
        boolean done;

        // buffertime is used as a rate here, so fmax is actually a period, 2/rate, despite its
        // name.
        double fmax = 1. / (buffertime / 2.);    // Nyquist period: two sampling intervals
        double fmaxratio = 0.025 * fmax;  // penetration ratio limit
        double one_percent_error = fmaxratio / 1000;
        // Burst duration in seconds (samples / rate), which is the longest resolvable period.
        double period_ideal = (((double) burstlength) / buffertime);


        period_new = period_ideal;
        maxperiod = period_new;
        period_delta = period_new / 2;
        done = false;

        // Bisect for the period whose depth penetration matches the limit
        while (!done) {
            k = waveFindK(depth, period_new);

            // Logger depth penetration (ratio)
            penetration = Math.cosh(k * (depth - instrumentDepth)) / Math.cosh(k * depth);

            if (penetration > fmaxratio + one_percent_error) {
                // We set up the next maximum period only if the instrument depth is below 0.3 wavelengths
                wavelength = 2 * Math.PI / k;
                if (instrumentDepth / wavelength < 0.3) maxperiod = period_new;
                else {
                    // i.e. wavelength times 0.3 <= instrument depth, terminate
                    done = true;
                }

                period_new = period_new - period_delta;
            } else if (penetration < fmaxratio - one_percent_error) {
                period_new = period_new + period_delta;
            } else {
                wavelength = 2 * Math.PI / k;
                if (instrumentDepth / wavelength < 0.3) maxperiod = period_new;
                done = true;
            }

            if (period_delta <= 0.) done = true;

            period_delta = period_delta / 2;

            // The period cannot go below the Nyquist period
            if (period_new <= fmax) {
                done = true;
                period_new = fmax;
            }
        }

        // Decrease period if reflection is too strong
        if (maxperiod > period_new) {
            done = false;
            // Walks maxperiod down in 0.01 s steps until the instrument is deeper than 0.3
            // wavelength or reaches period_new.
            while (!done && (maxperiod > period_new)) {
                k = waveFindK(depth, maxperiod);
                wavelength = 2 * Math.PI / k;
                if (instrumentDepth / wavelength > 0.3)
                    done = true;
                // Decrease by 0.01 seconds
                maxperiod = maxperiod - 0.01;
            }
        }

        // We have to recheck this again since we run through a while loop.
        if (maxperiod > period_new)
            period_new = maxperiod;

        // Periods below the Nyquist period would alias
        if (period_new < fmax)
            period_new = fmax;

        return (1 / period_new);
    }

    public static WaveBandwidth calculateBandwidth(double depth, double instrumentDepth, long burstlength, double samplePeriod) {

        WaveBandwidth bandwidth = new WaveBandwidth();

        // Here samplePeriod acts as a rate: rate/samples = 1/duration.
        bandwidth.setMinFrequency(samplePeriod / burstlength);
        bandwidth.setMaxFrequency(waveFindMaxFreq(depth, instrumentDepth, burstlength, samplePeriod));

        return bandwidth;
    }

    /**
     * Both fields start as NaN, so the period getters return NaN until they are set. A zero or
     * infinite frequency also maps to NaN instead of Infinity.
     */
    public static class WaveBandwidth {

        private double minFrequency = Double.NaN;
        private double maxFrequency = Double.NaN;

        public double getMinFrequency() {
            return minFrequency;
        }

        public void setMinFrequency(final double minFrequency) {
            this.minFrequency = minFrequency;
        }

        public double getMaxFrequency() {
            return maxFrequency;
        }

        public void setMaxFrequency(final double maxFrequency) {
            this.maxFrequency = maxFrequency;
        }

        public double getMinPeriod() {
            return reciprocal(maxFrequency);
        }

        public double getMaxPeriod() {
            return reciprocal(minFrequency);
        }

        private static double reciprocal(double x) {
            return Double.isFinite(x) && x != 0 ? 1 / x : Double.NaN;
        }

    }

}
