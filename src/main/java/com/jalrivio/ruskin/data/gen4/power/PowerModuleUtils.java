package com.jalrivio.ruskin.data.gen4.power;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.List;
import java.util.Objects;

/**
 * Helpers for finding channels across a list of power modules and for resolving derived channels
 * to their source.
 */
public class PowerModuleUtils {

    /**
     * Limits how many derived links are followed; a longer chain is treated as a cycle.
     */
    private static final int MAX_DEPENDENCY_DEPTH = 3;

    /**
     * Attempts to find the channel with a specific id in the list of modules
     *
     * @param powerModules  The modules that represent the test
     * @param channelId     The id of the desired channel
     * @return              The channel found
     * @throws IllegalArgumentException if the channel couldn't be found
     */
    public static L2RuskinChannel getChannelByIndex(final List<PowerModule> powerModules, final int channelId) {
        // Unlike the per-module lookup this never returns null; a missing index throws.
        return powerModules.stream()
                .map(module -> module.getChannelByIndex(channelId))
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Channel not found with channelId: " + channelId));
    }

    /**
     * If the channel has dependencies, this gets its primary dependency from the list of correction channels,
     * and if that channel has a dependency, then it moves onto that channel, until it hits a channel that is not calculated.
     *
     * @param powerModules     The modules that represent the test
     * @param channel          The base tree channel
     * @return                 A non-calculated channel, that is a part of the tree of channels provided
     */
    public static L2RuskinChannel getFirstDependentChannel(final List<PowerModule> powerModules, final L2RuskinChannel channel) {
        L2RuskinChannel dependentChannel = channel;
        int depthCounter = 0;
        // Follows only the primary dependency of each derived channel; other correction channels
        // are ignored.
        while (dependentChannel.isDerived() && depthCounter < MAX_DEPENDENCY_DEPTH) {
            final int primaryDependency = dependentChannel.getPrimaryDependency();
            // Rejects a primary dependency outside the correction index array before it is used as
            // an array index.
            if (primaryDependency < 0 || primaryDependency >= dependentChannel.getCorrectionChannelIndices().length) {
                throw new IllegalArgumentException(String.format("IOOB: Primary dependency of channel %s is %d and N size is %d.", dependentChannel.getName(), primaryDependency, dependentChannel.getCorrectionChannelIndices().length));
            }
            dependentChannel = getChannelByIndex(powerModules, dependentChannel.getCorrectionChannelIndices()[primaryDependency]);
            depthCounter++;
        }
        // Also throws when the third hop lands on a non-derived channel, so a chain needs at most
        // two derived links to resolve.
        if (depthCounter >= MAX_DEPENDENCY_DEPTH) {
            throw new IllegalArgumentException("Potential cyclical dependency detected for equation type: " + dependentChannel.getCalibrationEquation());
        }
        return dependentChannel;
    }

}
