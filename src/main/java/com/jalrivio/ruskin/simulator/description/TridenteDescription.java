/*
 * Describes a simulated Tridente instrument by extending the Sen3 description. It marks sampling
 * as aggregated and extends the base channel list. For each Tridente channel it appends a median
 * and a standard deviation statistics channel. Three reference channel sets with fixed addresses
 * follow at the end.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.StatisticsChannel;

import java.util.List;

public class TridenteDescription extends Sen3Description
{
    public TridenteDescription(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
    }

    @Override
    protected void configureSamplingDetails()
    {
        super.configureSamplingDetails();
        // Runs after the parent's configuration, so aggregation is on whatever the parent set.
        setHasAggregate(true);
    }

    /***
     * Adds a median and a standard deviation channel for each Tridente channel, followed by the reference channels.
     */
    @Override
    protected List<L2RuskinChannel> createChannels(List<L2RuskinChannel> channels, List<L2ChannelKeyEnum> module, int moduleAddress)
    {
        // The parent's hidden-channel list is returned unchanged; the statistics and reference
        // channels go into the visible list passed in.
        List<L2RuskinChannel> hiddenChannels = super.createChannels(channels, module, moduleAddress);
        // Statistics addresses follow the module address in sequence: with moduleAddress 10, the
        // first Tridente channel gets median 11 and std dev 12, and the next gets 13 and 14.
        int channelAddress = moduleAddress + 1;

        for (int i = 0; i < channels.size(); i++)
        {
            L2RuskinChannel channel = channels.get(i);
            if (channel.isTridenteChannel())
            {
                // median channel
                StatisticsChannel median = (StatisticsChannel) createChannel(channels.size() + 1, channelAddress++, L2ChannelKeyEnum.MEDIAN);
                median.setParentChannel(channel);
                channels.add(median);

                // std dev channel
                StatisticsChannel std = (StatisticsChannel) createChannel(channels.size() + 1, channelAddress++, L2ChannelKeyEnum.STD_DEV);
                std.setParentChannel(channel);
                channels.add(std);
            }
        }
        // Reference channels come last, after every statistics channel in this module.
        addReferenceChannels(channels);

        return hiddenChannels;
    }

    /***
     * Three sets of reference channels
     */
    private void addReferenceChannels(List<L2RuskinChannel> channels)
    {
        // First Module
        channels.add(createChannel(channels.size() + 1,128, L2ChannelKeyEnum.TRIDENTE_OPTICAL_REFERENCE));
        // Each set holds a reference, a signal and a corrected signal, in that order, at fixed
        // addresses that do not depend on moduleAddress.
        channels.add(createChannel(channels.size() + 1,129, L2ChannelKeyEnum.TRIDENTE_OPTICAL_SIGNAL));
        channels.add(createChannel(channels.size() + 1,250, L2ChannelKeyEnum.TRIDENTE_CORRECTED_OPTICAL_SIGNAL));

        // Second Module
        channels.add(createChannel(channels.size() + 1,136, L2ChannelKeyEnum.TRIDENTE_OPTICAL_REFERENCE));
        channels.add(createChannel(channels.size() + 1,137, L2ChannelKeyEnum.TRIDENTE_OPTICAL_SIGNAL));
        channels.add(createChannel(channels.size() + 1,251, L2ChannelKeyEnum.TRIDENTE_CORRECTED_OPTICAL_SIGNAL));

        // Third Module
        channels.add(createChannel(channels.size() + 1,144, L2ChannelKeyEnum.TRIDENTE_OPTICAL_REFERENCE));
        channels.add(createChannel(channels.size() + 1,145, L2ChannelKeyEnum.TRIDENTE_OPTICAL_SIGNAL));
        channels.add(createChannel(channels.size() + 1,252, L2ChannelKeyEnum.TRIDENTE_CORRECTED_OPTICAL_SIGNAL));
    }
}
