package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChannelUtils {

    /**
     * Gets all channels from the sample set that have a calibration equation relying on the support channel. Recursively
     * analyse when hitting new channels to get channels nested in relationships.
     *
     * @param allChannels The set of channels (including the support channel) with a dependency set up based
     *                    on signal heritage.
     * @param suppport    The support channel containing the index number of suppoting signals.
     * @return the channels depending directly or indirectly on the support channel
     */
    public static List<L2RuskinChannel> getDependantChannels(List<L2RuskinChannel> allChannels, L2RuskinChannel suppport) {
        Objects.requireNonNull(allChannels);
        Objects.requireNonNull(suppport);

        List<L2RuskinChannel> dependant = new ArrayList<>();

        for (L2RuskinChannel c : allChannels) {
            // A channel counts as dependent when its calibration lists the support channel's index
            // as a correction channel. Each match is added and then searched again, so indirect
            // dependents come after it in the result; a channel reached by two paths appears
            // twice, and a dependency cycle recurses without end.
            if (c.getCalibration() != null && c.getCalibration().hasCorrectionChannelIndex(suppport.getIndex())) {
                dependant.add(c);
                dependant.addAll(getDependantChannels(allChannels, c));
            }
        }
        return dependant;
    }

    /**
     * Follows each channel's primary dependency from the given channel until a channel that is not
     * derived is reached, and returns that channel. If a primary dependency index falls outside
     * the correction indices, or names a channel missing from the list, the given channel is
     * returned unchanged.
     */
    public static L2RuskinChannel getFirstDependentChannel(List<L2RuskinChannel> allChannels, L2RuskinChannel support) {
        final int MAX_DEPTH = 3;
        L2RuskinChannel current = support;
        int depth = 0;
        while (current.isDerived() && depth < MAX_DEPTH) {
            int depIndex = current.getPrimaryDependency();
            if (depIndex < 0 || depIndex >= current.getCorrectionChannelIndices().length) {
                return support;
            }
            int nextChanIndex = current.getCorrectionChannelIndices()[depIndex];
            L2RuskinChannel res = allChannels.stream()
                    .filter(c -> c.getIndex() == nextChanIndex)
                    .findFirst()
                    .orElse(null);
            if (res == null) {
                return support;
            }
            current = res;
            depth++;
        }
        // Reaching MAX_DEPTH steps while still on a derived channel ends the walk with an exception,
        // so chains of more than three derived links are treated as cycles even when they end.
        if (current.isDerived() && depth >= MAX_DEPTH) {
            throw new IllegalArgumentException("Potential cyclical dependency detected for equation type: " + current.getCalibrationEquation());
        }
        return current;
    }

    /**
     * Hidden channels get 9 before the derived check, so a channel that is hidden and derived also
     * gets 9. Channels that are visible and derived get 4, and all others get 0.
     */
    public static int getDefaultStatus(String channelName) {
        Channel chan = Channel.get(channelName);
        if (!chan.isVisible()) {
            return 9;
        }

        if (chan.isDerived()) {
            return 4;
        }
        return 0;
    }

    private ChannelUtils() {
    }
}
