/*
 * Keeps a running average of action durations to produce remaining-time strings. It also formats
 * localized progress messages for writing profiles, channels and schedules, and stores a
 * finalizing estimate. Callers bracket each action with setStartTime and setEndTimeAndUpdate, or
 * pass their own timings to updateTimeTracker. count starts at 1 with a seed sum (100 ms by
 * default), so the seed counts as one earlier sample. resetValues restores that starting state for
 * a new run.
 */
package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;

public class ExportProgressHelper {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////////////////////

	private long start;
	private long end;
	private long sum;
	private int count = 1;
	/**
	 * Only stored and returned here. getTimeEstimate does not use it.
	 */
	private float xlsfinalizingTimeEstimate;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors / Destructor
	//////////////////////////////////////////////////////////////////////////////////////////////

	public ExportProgressHelper() {
		this.sum = 100;
	}

	public ExportProgressHelper(long sum) {
		this.sum = sum;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	public void setStartTime() {
		start = System.currentTimeMillis();
	}

	/**
	 * setStartTime must be called first. Otherwise start is 0 and the recorded duration is the
	 * whole current epoch time in ms.
	 */
	public void setEndTimeAndUpdate() {
		end = System.currentTimeMillis();
		updateTimeTracker(start, end);
	}

	public String getTimeEstimate(int actionsRemaining) {
		// Divides as a float and then truncates to whole seconds. With sum 100, count 1 and 50
		// actions, this gives 5 s. A negative result is clamped to 0.
		int estTimeRemaining = (int) ((sum / (float) count * actionsRemaining / 1000));
		return TimeUtils.getTimeEstimateString(Math.max(estTimeRemaining, 0));
	}

	public void updateTimeTracker(long t0, long t1) {
		count++;
		sum += (t1 - t0);
	}

	/**
	 * The new seed is an int, so seeds larger than the int range cannot be passed here.
	 */
	public void resetValues(int value) {
		count = 1;
		sum = value;
	}

	public String getProfileWritingProgress(int index, int size) {
		return String.format(Messages.ExportProgressHelper_WRITING_PROFILES, index, size);
	}

	public String getChannelWritingProgress(int index, int size) {
		return String.format(Messages.ExportProgressHelper_WRITING_CHANNELS, index, size);
	}

	public float getFinalizingTimeEstimate() {
		return xlsfinalizingTimeEstimate;
	}

	public String getScheduleWritingProgress(int index, int size) {
		return String.format(Messages.ExportProgressHelper_WRITING_SCHEDULES, index, size);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Getters / Setters
	//////////////////////////////////////////////////////////////////////////////////////////////

	public void setFinalizingTimeEstimate(float estimate) {
		xlsfinalizingTimeEstimate = estimate;
	}
}
