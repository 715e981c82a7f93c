/*
 * Extends the event marker with a channel index, which may be null; IL2Event.convert copies it
 * into the database record only for this type.
 */
package com.jalrivio.ruskin.data.logger2;

public class L2ChannelEventMarker extends L2EventMarker {

    private final Integer channelIndex;

    public L2ChannelEventMarker(final long time, final L2EventType event, final int sampleNdx, final Integer channelNdx) {
        super(time, event, sampleNdx);
        channelIndex = channelNdx;
    }

    @Override
    public Integer getChannelIndex() {
        return channelIndex;
    }

}
