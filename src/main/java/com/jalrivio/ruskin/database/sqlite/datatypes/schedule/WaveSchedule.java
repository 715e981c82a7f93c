package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.List;

/**
 * Burst schedule fixed to wave mode; every constructor except the plain Schedule copy passes or
 * sets SamplingMode.WAVE explicitly.
 */
public class WaveSchedule extends BurstSchedule {

    public WaveSchedule() {
        super(SamplingMode.WAVE);
    }

    public WaveSchedule(int scheduleId) {
        super(scheduleId, SamplingMode.WAVE);
    }

    public WaveSchedule(List<String> channelGroupLabels, String label, long burstInterval, long samplingCount, long samplingPeriod) {
        super(SamplingMode.WAVE, channelGroupLabels, label, burstInterval, samplingCount, samplingPeriod);
    }

    /**
     * This copy constructor can be used to create a copy of a base Schedule.
     *
     * @param baseSchedule the Schedule object to use as a start for the new object
     */
    public WaveSchedule(Schedule baseSchedule) {
        super(baseSchedule);
    }

    /**
     * This copy constructor can be used to create a copy of a base BurstSchedule, with the mode set to wave.
     *
     * @param baseSchedule the Schedule object to use as a start for the new object
     */
    public WaveSchedule(BurstSchedule baseSchedule) {
        // The BurstSchedule copy would keep the source's mode, so the mode is overwritten with
        // wave after copying.
        super(baseSchedule);
        setMode(SamplingMode.WAVE);
    }

    @Override
    public WaveSchedule copy() {
        return new WaveSchedule(this);
    }
}
