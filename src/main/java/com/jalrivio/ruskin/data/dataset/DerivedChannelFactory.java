/*
 * Builds conductivity-corrected channels from a dataset's engineering channels. The constructor
 * indexes each engineering channel by its type key. checkCondCorr reports whether the correction
 * preference is on, coefficients exist, a temperature channel exists and at least one conductivity
 * channel exists. deriveCondCorr then makes one corrected series per conductivity channel, with
 * each sample computed as (C − b·ΔT) / (1 + a·ΔT + c·P), where ΔT = T − Tc. deriveCondCorr relies
 * on the conditions checkCondCorr tests, so call checkCondCorr first.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

public class DerivedChannelFactory
{
    private static final Logger LOG = Logger.getLogger(DerivedChannelFactory.class);
    private final IDataset dataset;
    /**
     * Keyed by channel type key. If two engineering channels share a key, the later one in the
     * dataset's list replaces the earlier.
     */
    private final Map<String, IRuskinChannel> availableChannels = new HashMap<>();

    public DerivedChannelFactory(IDataset dataset)
    {
        this.dataset = dataset;

        for (IRuskinChannel channel : dataset.getAllEngineeringChannels())
        {
            availableChannels.put(channel.getTypeKey(), channel);
        }
    }

    /**
     * Check if the necessary conditions to calculate conductivity corrections are met within the dataset
     *
     * @return true if conductivity correction can be calculated, false if not
     */
    public boolean checkCondCorr()
    {
        // Coefficient layout, as deriveCondCorr logs it: index 0 is a, 1 is b, 2 is Tc, 3 is c.
        final Double[] condCorrCoefficients = dataset.getCondCorrCoefficients();

        // Needs the preference switched on, coefficients present, a temperature channel and at least
        // one conductivity channel; pressure is not checked here.
        if (RBRPreferences.isEnableConductivityCorrection() && condCorrCoefficients != null &&
                availableChannels.get(ChannelKeyEnum.TEMPERATURE.getKey()) != null &&
                (availableChannels.containsKey(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()) ||
                        availableChannels.containsKey(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns zero, one or two corrected channels (electrode and/or inductive), each named by its
     * source type key plus "Corr", in HashMap iteration order. Samples are matched across the
     * conductivity, temperature and pressure channels by index i, not by x value.
     */
    public List<DerivedChannel> deriveCondCorr()
    {
        final List<DerivedChannel> returnValue = new ArrayList<>();

        final Double[] condCorrCoefficients = dataset.getCondCorrCoefficients();
        final Map<String, IRuskinChannel> conductivityChannels = new HashMap<>();

        if (availableChannels.containsKey(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()))
        {
            conductivityChannels.put(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey(), availableChannels.get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
        }

        if (availableChannels.containsKey(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()))
        {
            conductivityChannels.put(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey(), availableChannels.get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
        }

        //special case handling for b coefficient that setting as 1 to represent 0
        if (condCorrCoefficients[1] > 0.999)
        {
            // A b above 0.999 is taken as the older form of the equation and set to 0. The change
            // is written into the array the dataset returned, so the log line and every later
            // numerator use b = 0.
            condCorrCoefficients[1] = 0d;
            LOG.info("Applying conductivity correction, NB: detected older form of equation and converted b from 1.0 to 0.0" + "(a = " + condCorrCoefficients[0] + ", b=" + condCorrCoefficients[1] + ", Tc=" + condCorrCoefficients[2] + ", c=" + condCorrCoefficients[3] + ")");
        }
        else
        {
            LOG.info("Applying conductivity correction" + "(a = " + condCorrCoefficients[0] + ", b=" + condCorrCoefficients[1] + ", Tc=" + condCorrCoefficients[2] + ", c=" + condCorrCoefficients[3] + ")");
        }


        IRuskinChannel tempChannel = availableChannels.get(ChannelKeyEnum.TEMPERATURE.getKey());
        IRuskinChannel presChannel = availableChannels.get(ChannelKeyEnum.PRESSURE.getKey());
        // The atmospheric value is subtracted from measured pressure. The hydrostatic value is
        // used as-is whenever no pressure sample is available.
        final double atmoPress = RBRPreferences.getAtmosphericPressure();
        final double hydroPress = RBRPreferences.getHydrostaticPressure();

        for (IRuskinChannel condChannel : conductivityChannels.values())
        {
            final DerivedChannel condCorrChannel = new DerivedChannel(condChannel.getTypeKey() + "Corr");
            final int seriesSize = condChannel.getItemCount();

            for (int i = 0; i < seriesSize; i++)
            {
                // A missing temperature gives a null corrected value at the same x, so the output
                // keeps one item per conductivity sample.
                if (tempChannel.getY(i) == null)
                {
                    condCorrChannel.add(new XYDataItem(condChannel.getX(i), null), false);
                }
                else
                {
                    // convert temperature to temperature relative to Tc
                    final double normTemp = (double) tempChannel.getY(i) - condCorrCoefficients[2];
                    final double normPressure;

                    // check if pressure data available, otherwise use hydrostatic pressure
                    if (presChannel == null || presChannel.getY(i) == null)
                    {
                        normPressure = hydroPress;
                    }
                    else
                    {
                        normPressure = (double) presChannel.getY(i) - atmoPress;
                    }
                    final double numerator = (double) condChannel.getY(i) - condCorrCoefficients[1] * normTemp;
                    // Example: a=0.02, b=0, Tc=20, c=0.0001, T=25, C=40, P=110.1, atmo=10.1. Then
                    // ΔT=5 and normPressure=100, numerator=40, denominator=1+0.1+0.01=1.11, and
                    // the corrected value is about 36.04.
                    final double denominator = 1 + condCorrCoefficients[0] * normTemp + condCorrCoefficients[3] * normPressure;

                    if (LOG.isTraceEnabled())
                        LOG.trace(String.format("Calculated %d cond %f condCorr %f", i, condChannel.getY(i), (numerator / denominator)));

                    condCorrChannel.add(new XYDataItem(condChannel.getX(i), numerator / denominator), false);
                }
            }

            returnValue.add(condCorrChannel);
        }

        return returnValue;
    }
}
