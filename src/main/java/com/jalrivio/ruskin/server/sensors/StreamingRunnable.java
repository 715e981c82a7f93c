/*
 * Generates simulated streamed samples for a SimulatedSensor on an endless loop, pacing them
 * against wall-clock time according to the description's sampling mode. run() either re-anchors
 * the timing state or calls generateStreamedSample, which waits in waitForNextSample for the
 * offset chosen by getNextSampleTime, fills readings from StreamingData and appends the sample to
 * the sensor's buffer. The fields time, sampleCount, burstCount and burstTime form timing state
 * shared by these methods, and setupConnectionTime resets them to the current whole second.
 */
package com.jalrivio.ruskin.server.sensors;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;

public class StreamingRunnable implements Runnable
{
    private final SimulatedSensor sensor;

    /**
     * Absolute scheduled time in milliseconds of the latest sample; each offset is added to it.
     */
    protected long time;
    /**
     * Position within the current second at sub-second rates; it also serves the continuous
     * offsets inside a burst.
     */
    protected int sampleCount = 0;
    protected int burstCount = 0;
    /**
     * Sum of offsets taken so far in the current burst, so the gap to the next burst is the
     * bursting interval minus this sum.
     */
    protected long burstTime = 0;
    protected boolean updatedSamplingRegime = false;

    public StreamingRunnable( final SimulatedSensor sensor )
    {
        this.sensor = sensor;
        setupConnectionTime();
    }

    protected Sample generateStreamedSample()
    {
        final long sampleTime = waitForNextSample();

        final Sample sample = new Sample();
        sample.setTimestamp( sampleTime );

        // Readings are numbered from 1 over streamed channels only, so skipped channels leave no
        // gaps in the indices.
        int index = 1;
        for( final L2RuskinChannel channel : getDescription().getChannels() )
        {
            if( isChannelStreamed( channel ) )
            {
                sample.setReading( index++, getChannelData( channel ) );
            }
        }

        return sample;
    }

    /**
     * Get the channel data
     */
    protected Double getChannelData( final L2RuskinChannel channel )
    {
        return StreamingData.getSample( channel );
    }

    /**
     * Get the current time.
     */
    protected long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    protected L2Description getDescription()
    {
        return sensor.getDescription();
    }

    private long getNextSampleTime()
    {
        long nextSampleTime = 0;

        // TIDE and AVERAGE space samples by the bursting interval, BURST and WAVE group samples
        // into bursts, and any other mode is treated as continuous.
        switch( getDescription().getSamplingMode() )
        {
            case TIDE:
            case AVERAGE:
                nextSampleTime = getTimeOffsetforAveragedSample();
                break;

            case BURST:
            case WAVE:
                nextSampleTime = getTimeOffsetforBurstSample();
                break;

            case CONTINUOUS:
                nextSampleTime = getTimeOffsetforContinuousSample();
                break;
            default:
                nextSampleTime = getTimeOffsetforContinuousSample();
                break;
        }

        return nextSampleTime;
    }

    private long getTimeOffsetforAveragedSample()
    {
        // For example an interval of 5000 ms is returned as is, so samples fall 5 s apart.
        long samplingMs = getDescription().getBurstingInterval();
        if ( samplingMs < 1000 )
        {
            // At sub-second rates we need to manually bunch our bins.
            final SubSecondPeriod subSecSampling = SubSecondPeriod.getRate( samplingMs );

            // The counter wraps after samplesPerSecond samples so offsets restart for the next
            // second.
            if ( subSecSampling.getSamplesPerSecond() == sampleCount )
            {
                // Time to reset our seconds!
                sampleCount = 0;
            }
            final SubSecondPeriod offset = SubSecondPeriod.getRate(
                    samplingMs );

            samplingMs = offset.computeOffset( sampleCount );
            sampleCount++;

        }

        return samplingMs;
    }

    private long getTimeOffsetforBurstSample()
    {
        // Example: count 3, period 1000, interval 10000 gives offsets 1000, 1000, 1000, then 10000
        // − 3000 = 7000, so bursts start 10 s apart.
        if( burstCount == getDescription().getBurstingCount() )
        {
            final long nextBurstTime = getDescription().getBurstingInterval() - burstTime;
            sampleCount = 0;
            burstTime = 0;
            burstCount = 0;

            return nextBurstTime;
        }
        else
        {
            final long nextSampleTime1 = getTimeOffsetforContinuousSample();

            burstTime += nextSampleTime1;
            burstCount++;

            return nextSampleTime1;
        }
    }

    private long getTimeOffsetforContinuousSample()
    {
        long samplingMs = 0;

        // Periods of a second or more are used directly, e.g. 2000 gives one sample every 2 s.
        if ( getDescription().getLoggingSamplingPeriod() < 1000 )
        {
            SubSecondPeriod subSecSampling;
            // At sub-second rates we need to manually bunch our bins.
            subSecSampling = SubSecondPeriod.getRate(
                    getDescription().getLoggingSamplingPeriod() );

            if ( subSecSampling.getSamplesPerSecond() == sampleCount )
            {
                // Time to reset our seconds!
                sampleCount = 0;
            }
            final SubSecondPeriod offset = SubSecondPeriod.getRate(
                    getDescription().getLoggingSamplingPeriod() );

            samplingMs = offset.computeOffset( sampleCount );
            sampleCount++;
        }
        else
        {
            samplingMs = getDescription().getLoggingSamplingPeriod();
        }

        return samplingMs;
    }

    /**
     * Returns true if the channel is streamed to the PC, false otherwise.
     */
    protected boolean isChannelStreamed( final L2RuskinChannel channel )
    {
        return channel.canStream();
    }

    @Override
    public void run()
    {
        while( true )
        {
            // While streaming is off the time base keeps being re-anchored, so enabling it starts
            // from the current second rather than a stale time.
            if( updatedSamplingRegime || !getDescription().isRS232StreamingEnabled() )
            {
                setupConnectionTime();
            }
            else
            {
                final Sample sample = generateStreamedSample();

                // Adds are made while holding the buffer's own lock, so code that locks the same
                // buffer sees each add whole.
                synchronized( sensor.getStreamingBuffer() )
                {
                    sensor.getStreamingBuffer().add( sample );
                }
            }
        }
    }

    protected void setupConnectionTime()
    {
        // Truncates to a whole second, e.g. 12345678 becomes 12345000.
        final long time1 = ( System.currentTimeMillis() / 1000L ) * 1000L;

        this.time = time1;

        sampleCount = 0;
        burstCount = 0;

        updatedSamplingRegime = false;
    }

    /**
     * Sleep for a small time.
     */
    protected void sleep( final long sleepTime )
    {
        try
        {
            Thread.sleep( sleepTime );
        }
        catch( final InterruptedException e )
        {
            // Ignore
        }
    }

    /**
     * Called by the sensor when a new description is written, so timing starts again from the
     * current second.
     */
    public void updatedSamplingRegime()
    {
        updatedSamplingRegime = true;
        setupConnectionTime();
    }

    /**
     * Pause until the next sample.
     */
    protected long waitForNextSample()
    {
        final long timeOffset = getNextSampleTime();

        this.time += timeOffset;

        // A zero offset moves to the next whole second, e.g. 12345250 becomes 12346000.
        if( timeOffset == 0 )
        {
            this.time = ( this.time / 1000L ) * 1000L + 1000L;
        }

        // Polls every millisecond; the scheduled time rather than the actual wake time is
        // returned, so timestamps stay on the sampling grid.
        while( this.getCurrentTime() < this.time && !updatedSamplingRegime )
        {
            sleep( 1L );
        }

        return this.time;
    }
}
