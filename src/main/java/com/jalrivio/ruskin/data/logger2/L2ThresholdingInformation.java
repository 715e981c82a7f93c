package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.TimeUtils;

import java.util.Locale;

/**
 * Thresholding of a logger: sampling goes on only while the reading of one channel is above or
 * below a value, checked every interval. The channel index is 1-based, the interval is in
 * milliseconds.
 */
public class L2ThresholdingInformation {

	/**
	 * The condition the thresholding channel must meet; the index is the code stored in headers
	 * and RSK files.
	 */
	public enum ThresholdingCondition {
		ABOVE(0, "Above"), //$NON-NLS-1$
		BELOW(1, "Below"); //$NON-NLS-1$

		private final int index;
		private final String name;

		ThresholdingCondition(int index, String name) {
			this.index = index;
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return the condition named {@code name} (display or constant name, any case), ABOVE
		 *         when none is
		 */
		public static ThresholdingCondition getCondition(String name) {
			if (name != null) {
				for (ThresholdingCondition condition : values()) {
					// Both comparisons use the trimmed name, so " below " and "BELOW" both find
					// BELOW.
					if (condition.name.equalsIgnoreCase(name.trim()) || condition.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
						return condition;
					}
				}
			}
			// A null or unrecognised name becomes ABOVE rather than failing.
			return ABOVE;
		}

		/**
		 * @return the condition stored under {@code index}, ABOVE when none is
		 */
		public static ThresholdingCondition getCondition(int index) {
			for (ThresholdingCondition condition : values()) {
				if (condition.index == index) {
					return condition;
				}
			}
			// An unknown stored index also becomes ABOVE.
			return ABOVE;
		}
	}

	/**
	 * The intervals, in milliseconds, at which the logger can check the thresholding condition.
	 */
	public enum ThresholdingCheckInterval {
		ONE_SECOND(1000),
		TWO_SECONDS(2000),
		FIVE_SECONDS(5000),
		TEN_SECONDS(10000),
		FIFTEEN_SECONDS(15000),
		THIRTY_SECONDS(30000),
		ONE_MINUTE(60000),
		TWO_MINUTES(120000),
		FIVE_MINUTES(300000),
		TEN_MINUTES(600000),
		FIFTEEN_MINUTES(900000),
		THIRTY_MINUTES(1800000),
		ONE_HOUR(3600000);

		private final int time;

		ThresholdingCheckInterval(int time) {
			this.time = time;
		}

		/**
		 * @return the interval in milliseconds
		 */
		public int getTime() {
			return time;
		}

		/**
		 * @return the interval as shown to the user, hh:mm:ss
		 */
		public String getText() {
			// get(String) compares against this exact string, case and spacing included.
			return TimeUtils.formatDuration(time);
		}

		/**
		 * @return the interval of exactly {@code time} milliseconds, or null when there is none
		 */
		public static ThresholdingCheckInterval get(int time) {
			for (ThresholdingCheckInterval interval : values()) {
				if (interval.time == time) {
					return interval;
				}
			}
			// Returns null rather than a fallback; use getNearest when some interval is required.
			return null;
		}

		/**
		 * @return the interval whose text is {@code text}, or null when there is none
		 */
		public static ThresholdingCheckInterval get(String text) {
			for (ThresholdingCheckInterval interval : values()) {
				if (interval.getText().equals(text)) {
					return interval;
				}
			}
			return null;
		}

		/**
		 * @return the interval closest to {@code time} milliseconds; on a tie the shorter one
		 */
		public static ThresholdingCheckInterval getNearest(int time) {
			// Starts from the shortest interval, which is what a tie keeps.
			ThresholdingCheckInterval nearest = values()[0];
			for (ThresholdingCheckInterval interval : values()) {
				// The strict < keeps the earlier, shorter interval on a tie: 1500 is 500 from both
				// 1000 and 2000 and gives ONE_SECOND. The long cast stops the difference
				// overflowing int for inputs near Integer.MIN_VALUE.
				if (Math.abs((long) interval.time - time) < Math.abs((long) nearest.time - time)) {
					nearest = interval;
				}
			}
			return nearest;
		}
	}

	/**
	 * Fixed at construction. The setters do not consult it, so settings can be stored on a logger
	 * without thresholding.
	 */
	private final boolean hasThresholding;
	private boolean isEnabled;
	/**
	 * A new instance holds channel 1, ABOVE, value 0 and a 15000 ms interval, and is disabled.
	 */
	private int channelIndex = 1;
	private ThresholdingCondition thresholdingCondition = ThresholdingCondition.ABOVE;
	private double value;
	/**
	 * Stored as raw milliseconds, so setInterval accepts values no ThresholdingCheckInterval has;
	 * get(int) returns null for those.
	 */
	private int interval = ThresholdingCheckInterval.FIFTEEN_SECONDS.getTime();

	/**
	 * @param hasThresholding whether the logger has thresholding; it starts disabled
	 */
	public L2ThresholdingInformation(boolean hasThresholding) {
		this.hasThresholding = hasThresholding;
	}

	/**
	 * Copy constructor.
	 */
	public L2ThresholdingInformation(L2ThresholdingInformation other) {
		// Every field is a primitive or an enum, so the copy shares no mutable state with the
		// original.
		this.hasThresholding = other.hasThresholding;
		this.isEnabled = other.isEnabled;
		this.channelIndex = other.channelIndex;
		this.thresholdingCondition = other.thresholdingCondition;
		this.value = other.value;
		this.interval = other.interval;
	}

	public boolean hasThresholding() {
		return hasThresholding;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * @return the 1-based index of the channel the condition is checked on
	 */
	public int getChannelIndex() {
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	public ThresholdingCondition getThresholdingCondition() {
		return thresholdingCondition;
	}

	public void setThresholdingCondition(ThresholdingCondition thresholdingCondition) {
		this.thresholdingCondition = thresholdingCondition;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * @return the check interval in milliseconds
	 */
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
}
