package com.jalrivio.ruskin.common.events.salesforce;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Tuple used to relate channels with outcomes.
 *
 * @param channel the channel
 * @param outcome the outcome for this channel
 */
public record SFCalibrationChannelOutcome(L2RuskinChannel channel, SFCalibrationOutcome outcome) {

    /**
     * Statically binds a collection of channels to a single {@link SFCalibrationOutcome}.
     *
     * @param pChannels the channels to bind
     * @param pOutcome the shared outcome for these channels
     *
     * @return channels tuples combined with the outcome
     */
    public static List<SFCalibrationChannelOutcome> of(final List<L2RuskinChannel> pChannels,
                                                       final SFCalibrationOutcome pOutcome) {
        // A new mutable list is returned, with one entry per channel in input order, and it is
        // empty for an empty input.
        final List<SFCalibrationChannelOutcome> outcomes = new ArrayList<>();

        for (L2RuskinChannel channel : pChannels) {
            // Every tuple shares the same outcome instance.
            outcomes.add(new SFCalibrationChannelOutcome(channel, pOutcome));
        }

        return outcomes;

    }

}
