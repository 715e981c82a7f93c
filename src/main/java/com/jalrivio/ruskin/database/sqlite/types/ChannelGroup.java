package com.jalrivio.ruskin.database.sqlite.types;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A channel group as stored in an RSK file (tables channelGroup and channelGroupChannel): a label
 * and the instrument channel orders of its channels.
 */
public class ChannelGroup {

    private final String label;
    private final Set<Integer> instrumentChannelOrder;

    public ChannelGroup(final String label, final Set<Integer> instrumentChannelOrder) {
        this.label = label;
        // Copied, so later changes to the caller's set have no effect here. The LinkedHashSet
        // keeps the insertion order for writing.
        this.instrumentChannelOrder = new LinkedHashSet<>(instrumentChannelOrder);
    }

    /**
     * Builds the stored form of an instrument's channel group; each channel is kept by its index.
     */
    public static ChannelGroup getChannelGroup(final com.jalrivio.ruskin.data.gen4.ChannelGroup group) {
        final Set<Integer> order = new LinkedHashSet<>();
        for (final L2RuskinChannel channel : group.getChannels()) {
            // A duplicate index collapses into one entry. The order is that of the group's
            // channels.
            order.add(channel.getIndex());
        }
        return new ChannelGroup(group.getLabel(), order);
    }

    public String getLabel() {
        return label;
    }

    public Set<Integer> getInstrumentChannelOrder() {
        // Read-only view: callers cannot change the stored channel order through it.
        return Collections.unmodifiableSet(instrumentChannelOrder);
    }
}
