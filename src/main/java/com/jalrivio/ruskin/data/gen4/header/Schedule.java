package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.List;

/**
 * Represents a Ruskin Sampling Schedule.
 *<p>
 * Contains a Ruskin Sampling Schedule and a number of properties
 * about where its data will be sampled to.
 *</p>
 * @see SamplingSchedule
 */
public class Schedule {
    /** The label for this schedule. */
    private final String label;
    /** The Schedule Index for this schedule. */
    private final int index;
    /** The SamplingSchedule object for this Schedule. */
    private final SamplingSchedule schedule;
    /** Flags for whether or not this schedule's data is sampled to storage or stream. */
    private final ScheduleFlags flags;
    /** The Indices of the Channel Groups associated with this Schedule. */
    private final List<Integer> channelGroupIds;
    /** The Indices of the FE Groups associated with this Schedule. */
    private final List<Integer> feGroupIds;

    /**
     * Creates a Schedule object.
     *
     * @param index             the index
     * @param label             the label
     * @param channelGroupIds   the ids of channel groups
     * @param feGroupIds        the ids of fe groups
     * @param flags             the flags
     * @param schedule          the schedule
     */
    public Schedule(int index, String label, List<Integer> channelGroupIds,
                    List<Integer> feGroupIds, ScheduleFlags flags, SamplingSchedule schedule) {
        // The lists and objects are stored by reference, so later changes a caller makes to
        // channelGroupIds or feGroupIds show through this Schedule.
        this.index = index;
        this.label = label;
        this.channelGroupIds = channelGroupIds;
        this.feGroupIds = feGroupIds;
        this.flags = flags;
        this.schedule = schedule;
    }

    /** @return the indices of the channel groups linked to this schedule */
    public List<Integer> getChannelGroupIds() {
        return channelGroupIds;
    }

    /** @return the indices of the fe groups linked to this schedule */
    public List<Integer> getFeGroupIds() {
        return feGroupIds;
    }

    /** @return the flags associated with this schedule */
    public ScheduleFlags getFlags() {
        return flags;
    }

    /** @return whether or not the schedule data is stored to memory */
    public boolean isStoredToMemory() {
        // The storage and streaming checks below delegate to flags, so a null ScheduleFlags makes
        // each of them throw.
        return flags.isStoredToMemory();
    }

    /** @return whether or not the schedule data is streamed to usb */
    public boolean isStreamedToUSB() {
        return flags.isStreamedToUSB();
    }

    /** @return whether or not the schedule data is streamed to serial */
    public boolean isStreamedToSerial() {
        return flags.isStreamedToSerial();
    }

    /** @return whether or not the schedule data is streamed to wifi */
    public boolean isStreamedToWiFi() {
        return flags.isStreamedToWiFi();
    }

    /** @return the label for this schedule */
    public String getLabel() {
        return label;
    }

    /** @return the schedule id of the schedule */
    public int getId() {
        // A missing SamplingSchedule gives -1 here rather than an exception, so -1 is the marker
        // for a schedule without sampling data.
        return schedule == null ? -1 : schedule.getId();
    }

    /** @return the index of the schedule */
    public int getIndex() {
        return index;
    }

    /** @return the SamplingSchedule object associated with this schedule */
    public SamplingSchedule getSchedule() {
        return schedule;
    }

    /** @return the sampling mode of the associated SamplingSchedule */
    public SamplingMode getMode() {
        // Unlike getId, this does not guard against a null schedule and throws in that case.
        return getSchedule().getMode();
    }
}
