/*
 * Represents a burst-style sampling schedule whose mode is always TIDE, set either by passing TIDE
 * to the BurstSamplingSchedule constructors or by resetting the mode after a copy. It changes how
 * the measurement count follows period and duration. Setting the measurement period keeps the
 * current duration and recomputes the count, while setting the duration keeps the period and
 * recomputes the count, both through calculateCount. Each setter then notifies listeners with the
 * name of the changed property.
 */
package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.SamplingRate;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TideSamplingSchedule extends BurstSamplingSchedule {

	public TideSamplingSchedule(String label) {
		super(SamplingMode.TIDE, label);
	}

	/**
	 * The default label is "sch_default" followed by SamplingRate.formatToString(1000L).
	 */
	public TideSamplingSchedule(final List<ChannelGroup> _channelGroups) {
		super(SamplingMode.TIDE, String.format("%s%s", "sch_default",
		        SamplingRate.formatToString(1000L)), _channelGroups);
	}

	public TideSamplingSchedule(final String _label, final List<ChannelGroup> _channelGroups) {
		super(SamplingMode.TIDE, _label, _channelGroups);
	}

	public TideSamplingSchedule(final String _label, final long _measurementPeriod,
	        final long _measurementCount, final long _period,
	        final List<ChannelGroup> _channelGroups) {
		super(SamplingMode.TIDE, _label, _measurementPeriod, _measurementCount,
		      _period, _channelGroups);
	}

	public TideSamplingSchedule(final String _label, final long _measurementPeriod,
	        final long _measurementCount, final long _period, final List<ChannelGroup> _channelGroups,
	        final boolean _storedInMemory, final StreamMode _stream) {
		super(SamplingMode.TIDE, _label, _measurementPeriod, _measurementCount,
		      _period, _channelGroups, _storedInMemory, _stream);
	}

	public TideSamplingSchedule(final String _label, final long _measurementPeriod,
	        final long _measurementCount, final long _period) {
		super(SamplingMode.TIDE, _label, _measurementPeriod, _measurementCount, _period);
	}

	/**
	 * Builds with an explicit id and an empty channel group list.
	 */
	public TideSamplingSchedule(int id, String label, long measurementPeriod, long measurementCount, long period) {
		super(id, SamplingMode.TIDE, label, measurementPeriod, measurementCount, period, Collections.emptyList());
	}

	public TideSamplingSchedule(final SamplingSchedule other) {
		super(other);
		// setMode runs after the copy, so the result reports TIDE whatever mode the source held.
		setMode(SamplingMode.TIDE);
	}

	protected TideSamplingSchedule(final BurstSamplingSchedule burstSchedule) {
		// ScheduleConverter calls this overload when it wraps a burst conversion.
		super(Objects.requireNonNull(burstSchedule, "TideSamplingSchedule cannot be null"));
		setMode(SamplingMode.TIDE);
	}

	public TideSamplingSchedule(String _scheduleLabel, Map<String, String> _db,
	        List<ChannelGroup> _groups) {
		super(SamplingMode.TIDE, _scheduleLabel, _db, _groups);
	}

	@Override
	public TideSamplingSchedule copy() {
		// Passing this selects the protected BurstSamplingSchedule constructor, the most specific
		// match.
		return new TideSamplingSchedule(this);
	}

	/** One second for tides shorter than a second, otherwise two measurement periods. */
	@Override
	public long getMinimumDuration() {
		// Example: a duration of 600 gives 1000, and a duration of 60000 with period 2000 gives
		// 4000. The check looks at the duration, not the period.
		if (getMeasurementDuration() < 1000L) {
			return 1000L;
		}
		return (getMeasurementPeriod() * 2);
	}

	public boolean isTideDurationMultipleOfMeasurementPeriod() {
		// Example: duration 60000 with period 2000 gives true, and with period 7000 gives false
		// because the remainder is 4000.
		return (getMeasurementDuration() % getMeasurementPeriod() == 0);
	}

	@Override
	public void setMeasurementPeriod(Long measurementPeriod) {
		// A null period clears the field without recomputing the count or notifying listeners.
		if (measurementPeriod == null) {
			this.measurementPeriod = null;
			return;
		}
		// The duration is captured before the period changes so the count is rebuilt for the same
		// duration: a duration of 60000 with a new period of 2000 gives 30.
		duration = getMeasurementDuration();
		this.measurementPeriod = measurementPeriod;
		measurementCount = calculateCount(measurementPeriod, duration);
		notifyListeners("measurementPeriod");
	}

	@Override
	public void setMeasurementDuration(Long measurementDuration) {
		// Unboxing the stored period throws NullPointerException if it was cleared through
		// setMeasurementPeriod(null).
		long samplingPeriod = measurementPeriod;
		measurementCount = calculateCount(samplingPeriod, measurementDuration);
		duration = measurementDuration;
		notifyListeners("measurementDuration");
	}

	private long calculateCount(long period, long duration) {
		// Periods under 1000 are counted as samples per second times whole seconds of duration, so
		// fractional seconds drop: a rate reporting 4 samples per second over 2500 gives 4 * 2 =
		// 8.
		if (period < 1000L) {
			// If using sub second period get the period and calculate the new count
			SubSecondPeriod ratePeriod = SubSecondPeriod.getRate(period);
			return ratePeriod.getSamplesPerSecond() * (duration / 1000);
		} else {
			// Integer division rounds down: a duration of 65000 with period 2000 gives 32.
			return duration / period;
		}
	}

}
