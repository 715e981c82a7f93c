package com.jalrivio.ruskin.server.gen4;

/**
 * State holder for schedule-based timestamp generation.
 *
 * <p>Groups the mutable state needed between consecutive samples: the last timestamp,
 * the last arrival time, the sample index within the second and the sample count
 * of the current burst.</p>
 */
class ScheduleTimestampState
{
	private long lastTimestamp;
	private long lastArrivalTime;
	private int sampleIndexInSecond;
	private int samplesInCurrentBurst;

	ScheduleTimestampState(long initialTimestamp, long arrivalTime)
	{
		this.lastTimestamp = initialTimestamp;
		this.lastArrivalTime = arrivalTime;
		this.sampleIndexInSecond = 0;
		// Starts at 1 because the first sample counts as part of its burst.
		samplesInCurrentBurst = 1;
	}

	long getLastTimestamp()
	{
		return lastTimestamp;
	}

	long getWallClockGap(long currentArrivalTime)
	{
		return currentArrivalTime - lastArrivalTime;
	}

	boolean isBurstComplete(long measurementsPerSecond)
	{
		// A rate of zero or less never completes a burst. Example: with 4 per second, the burst is
		// complete once 4 samples are counted.
		return measurementsPerSecond > 0 && samplesInCurrentBurst >= measurementsPerSecond;
	}

	void advanceTimestamp(long measurementInterval)
	{
		lastTimestamp = lastTimestamp + measurementInterval;
	}

	void resetForNewBurst(long alignedTimestamp, int newSampleIndex)
	{
		lastTimestamp = alignedTimestamp;
		sampleIndexInSecond = newSampleIndex;
		// The new burst already counts the sample that started it, hence 1 instead of 0.
		this.samplesInCurrentBurst = 1;
	}

	void recordSampleInBurst()
	{
		samplesInCurrentBurst++;
	}

	void recordArrival(long arrivalTime)
	{
		lastArrivalTime = arrivalTime;
	}

	void updateTimestamp(long newTimestamp, long arrivalTime)
	{
		this.lastTimestamp = newTimestamp;
		this.lastArrivalTime = arrivalTime;
	}

	int nextSampleIndex()
	{
		// Pre-increment: the first call after a reset returns 1, so index 0 belongs to the sample
		// that starts the second.
		return ++sampleIndexInSecond;
	}

	int getSampleIndexInSecond()
	{
		return sampleIndexInSecond;
	}

	void setSampleIndexInSecond(int sampleIndex)
	{
		this.sampleIndexInSecond = sampleIndex;
	}

	void resetSampleIndex()
	{
		this.sampleIndexInSecond = 0;
	}
}
