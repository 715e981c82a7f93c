package com.jalrivio.ruskin.database.sqlite.types;

/**
 * One row of the scheduleChannelGroup table of an RSK file: links a schedule to a channel group.
 */
public class ScheduleChannelGroup {

    private final int scheduleId;
    private final int channelGroupId;

    /**
     * The ids of a schedule and of a channel group. Neither is checked here.
     */
    public ScheduleChannelGroup(final int scheduleId, final int channelGroupId) {
        this.scheduleId = scheduleId;
        this.channelGroupId = channelGroupId;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public int getChannelGroupId() {
        return channelGroupId;
    }
}
