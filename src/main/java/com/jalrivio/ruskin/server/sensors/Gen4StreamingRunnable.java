package com.jalrivio.ruskin.server.sensors;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.server.rbrinstrument.simulated.SimulatedGen4Instrument;

/**
 * Simulated streaming source for a Gen4 instrument: while RS-232 streaming is enabled it appends
 * one generated sample per sampling interval to the instrument's streaming buffer, otherwise it
 * keeps polling.
 */
public class Gen4StreamingRunnable extends StreamingRunnable {

    final SimulatedGen4Instrument instrument;

    private boolean isRunnable = true;

    public Gen4StreamingRunnable(SimulatedGen4Instrument instrument) {
        super(null);
        this.instrument = instrument;
    }

    @Override
    public void run() {
        // Loops until stop() clears isRunnable. The flag is not volatile, so another thread's
        // stop() is not guaranteed to be seen promptly.
        while(isRunnable) {
            if (getDescription().isRS232StreamingEnabled()) {
                Sample newSample = generateStreamedSample();

                // The buffer is shared with readers on other threads, so adding locks on the same
                // buffer object they use.
                synchronized(instrument.getStreamingBuffer()) {
                    instrument.getStreamingBuffer().add(newSample);
                }
                continue;
            }

            //Poll for streaming being enabled.
            setupConnectionTime();
        }
    }

    @Override
    protected Sample generateStreamedSample() {
        // With no schedule there is no interval to wait on, so an empty Sample is returned right
        // away. If the schedule list stays empty, the run loop spins without sleeping.
        if (getDescription().getSelectedConfiguration().getSchedules().isEmpty()) {
            return new Sample();
        }

        SamplingSchedule schedule = getDescription().getSelectedConfiguration().getSchedules().get(0);
        long sampleTime = waitForNextSample(schedule);
        Sample s = new Sample();
        s.setTimestamp(sampleTime);

        // Reading indices are 1-based and count only streamed channels, so they stay contiguous
        // when a channel is skipped.
        int sampleIndex = 1;
        for (L2RuskinChannel channel : schedule.getChannels()) {
            if (isChannelStreamed(channel))
                s.setReading(sampleIndex++, getChannelData(channel));
        }

        return s;
    }

    private long getIntervalToNextSample(SamplingSchedule schedule) {
        //time between samples
        switch (schedule.getMode()) {
        // The casts rely on AVERAGE and TIDE schedules being AverageSamplingSchedule instances,
        // and BURST and WAVE being BurstSamplingSchedule instances. Any other mode falls back to
        // continuous timing.
        case AVERAGE:
        case TIDE:
            return getIntervalToNextAverageSample((AverageSamplingSchedule) schedule);
        case BURST:
        case WAVE:
            return getIntervalToNextBurstSample((BurstSamplingSchedule) schedule);
        case CONTINUOUS:
            return getIntervalToNextContinuousSample(schedule.getSamplingPeriod());
        default:
            return getIntervalToNextContinuousSample(schedule.getSamplingPeriod());
        }
    }

    /**
     * Can be in bursts of interval greater than 1 second. e.g. bursts of 5s every 30s (5,5,5,5,5,30,5,5,5,...
     */
    private long getIntervalToNextBurstSample(BurstSamplingSchedule schedule) {
        // burstCount reaching the measurement count marks the end of a burst. The gap returned is
        // the sampling period minus the time already spent in the burst. For example, a 30000 ms
        // period after five 5000 ms samples gives 5000 ms.
        if (burstCount == schedule.getMeasurementCount()) {
            //Previously ended a burst; wait until the next bursting period
            long bufferTime = schedule.getSamplingPeriod() - burstTime;

            //Reset counters for the next burst
            sampleCount = 0;
            // sampleCount is cleared along with the burst counters, so the sub-second offsets of
            // the next burst start again from its first sample.
            burstTime = 0;
            burstCount = 0;
            return bufferTime;
        }

        //Continue taking samples; dont wait for the next burst period
        //burst rate, not the normal bursting rate
        long ret = getIntervalToNextContinuousSample(schedule.getMeasurementPeriod());

        //Increase time spent bursting as well as how many bursts done
        burstTime += ret;
        burstCount++;

        return ret;
    }

    private long getIntervalToNextContinuousSample(long samplingPeriod) {
        // Periods under one second use SubSecondPeriod offsets indexed by sampleCount. sampleCount
        // wraps to 0 once it reaches the samples-per-second value. Periods of one second or longer
        // are returned unchanged as the interval.
        if (samplingPeriod < 1000) {
            // Sub-second sampling
            SubSecondPeriod p = SubSecondPeriod.getRate(samplingPeriod);

            //We hit the end of the sampling period
            if (p.getSamplesPerSecond() == sampleCount)
                sampleCount = 0;

            return SubSecondPeriod.getRate(samplingPeriod).computeOffset(sampleCount++);
        } else {
            return samplingPeriod;
        }
    }

    private long getIntervalToNextAverageSample(AverageSamplingSchedule schedule) {
        // For average and tide schedules, the spacing between samples comes from the measurement
        // period, not the sampling period.
        long power = schedule.getMeasurementPeriod();
        if (power < 1000) {
            // Sub-second sampling
            SubSecondPeriod p = SubSecondPeriod.getRate(power);
            if (p.getSamplesPerSecond() == sampleCount)
                sampleCount = 0;

            return SubSecondPeriod.getRate(power).computeOffset(sampleCount++);
        } else {
            return power;
        }
    }

    private long waitForNextSample(SamplingSchedule schedule) {
        long timeInterval = getIntervalToNextSample(schedule);
        // An interval of 0 re-anchors time to the next whole second. Any other interval advances
        // from the previous target time instead of the current clock, so waiting does not make the
        // schedule drift.
        time = (timeInterval == 0) ? TimeUtils.getNextSecond(0) : time + timeInterval;

        //As long as the new sampling regime has not been initialized, wait for the next sample to be taken, even if the time is reached
        while ((getCurrentTime() < time) && !updatedSamplingRegime)
            sleep(1);

        // The scheduled target time is returned, not the wake-up time, so timestamps stay on the
        // exact grid.
        return time;
    }

    @Override
    protected Gen4Description getDescription() {
        return instrument.getDescription();
    }

    public void stop() {
        isRunnable = false;
    }

}
