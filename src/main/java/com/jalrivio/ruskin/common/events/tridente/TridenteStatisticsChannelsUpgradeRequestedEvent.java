package com.jalrivio.ruskin.common.events.tridente;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

import java.util.Objects;

/**
 * Contains information about an instrument requiring channel statistics upgrades. Listeners interested in
 * upgrading Tridente instrument statistics channels may listen for events with topic
 * 'tridente/statistics/upgrade/requested'.
 */
@Topic(topic = "tridente/statistics/upgrade/requested")
public class TridenteStatisticsChannelsUpgradeRequestedEvent extends EventObject {

    private final String serialId;

    public TridenteStatisticsChannelsUpgradeRequestedEvent(final Object source, final String pSerialId) {
        super(source);
        // Rejected eagerly so that isInstrument can call equals without a null check.
        serialId = Objects.requireNonNull(pSerialId, "Serial ID cannot be null");
    }

    /**
     * Determine whether the serial ID supplied references the instrument described through
     * this {@code TridenteStatisticsChannelsUpgradeRequestedEvent}.
     *
     * @param pSerialId the serial ID of the instrument to check
     *
    * @return {@code true} if the instrument of the supplied serial ID should have its channels upgraded, otherwise
     * {@code false}
     */
    public boolean isInstrument(final String pSerialId) {
        // The comparison is exact and case-sensitive; a null argument returns false.
        return serialId.equals(pSerialId);
    }

}
