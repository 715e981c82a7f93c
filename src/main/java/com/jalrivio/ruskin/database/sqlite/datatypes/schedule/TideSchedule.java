package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.List;

/**
 * Burst schedule fixed to tide mode; every constructor except the plain Schedule copy passes or
 * sets SamplingMode.TIDE explicitly.
 */
public class TideSchedule extends BurstSchedule {

    public TideSchedule() {
        super(SamplingMode.TIDE);
    }

    public TideSchedule(int scheduleId) {
        super(scheduleId, SamplingMode.TIDE);
    }

    public TideSchedule(List<String> channelGroupLabels, String label, long burstInterval, long samplingCount, long samplingPeriod) {
        super(SamplingMode.TIDE, channelGroupLabels, label, burstInterval, samplingCount, samplingPeriod);
    }

    /**
     * This copy constructor can be used to create a copy of a base Schedule.
     *
     * @param baseSchedule the Schedule object to use as a start for the new object
     */
    public TideSchedule(Schedule baseSchedule) {
        super(baseSchedule);
    }

    /**
     * This copy constructor can be used to create a copy of a base BurstSchedule, with the mode set to tide.
     *
     * @param baseSchedule the Schedule object to use as a start for the new object
     */
    public TideSchedule(BurstSchedule baseSchedule) {
        // The BurstSchedule copy would keep the source's mode, so the mode is overwritten with
        // tide after copying.
        super(baseSchedule);
        setMode(SamplingMode.TIDE);
    }

    @Override
    public TideSchedule copy() {
        return new TideSchedule(this);
    }
}
