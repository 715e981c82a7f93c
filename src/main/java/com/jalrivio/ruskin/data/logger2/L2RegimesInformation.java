package com.jalrivio.ruskin.data.logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents the regime header stuff.
 */
public class L2RegimesInformation {
	public static enum RegimesChannel {
		ABSOLUTE("absolute", "Absolute pressure (measured)", 0), //
		SEA("seapressure", "Sea pressure (derived)", 1);

		/**
		 * Lookup is by the numeric index; it returns null when no channel has that index.
		 */
		public static RegimesChannel getChannel(final int index) {
			for (final RegimesChannel channel : values()) {
				if (channel.getIndex() == index) {
					return channel;
				}
			}
			return null;
		}

		/** Looks up a channel by its logger text or its UI text, ignoring case. */
		public static RegimesChannel getChannel(final String mixedCaseTest) {
			final String test = mixedCaseTest.toLowerCase(Locale.ENGLISH);
			// Logger text is checked before UI text, and the result is null when neither matches.
			// A null argument throws NullPointerException.
			return RegimesChannel.loggerTextToRegimeChannel.getOrDefault(test,
					RegimesChannel.uiTextToRegimeChannel.getOrDefault(test, null));
		}

		static Map<String, RegimesChannel> loggerTextToRegimeChannel = new HashMap<>();
		static Map<String, RegimesChannel> uiTextToRegimeChannel = new HashMap<>();

		static {
			// Keys are lower-cased with the same ENGLISH locale used at lookup, so matching does
			// not depend on the default locale.
			for (final RegimesChannel c : RegimesChannel.values()) {
				RegimesChannel.loggerTextToRegimeChannel.put(c.loggerText.toLowerCase(Locale.ENGLISH), c);
				RegimesChannel.uiTextToRegimeChannel.put(c.uiText.toLowerCase(Locale.ENGLISH), c);
			}
		}

		private final int index;

		private final String loggerText;
		private final String uiText;

		RegimesChannel(final String loggerString, final String uiString, final int index) {
			loggerText = loggerString;
			uiText = uiString;
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public String getLoggerText() {
			return loggerText;
		}

		public String getUIText() {
			return uiText;
		}

	}

	/** Regime Channel - either ABSOLUTE/SEA (enum RegimesChannel) */
	private RegimesChannel channel = RegimesChannel.ABSOLUTE;
	/** Number of REGIMES (integer) */
	private int count = 0;
	/** Regimes direction (enum Direction) */
	private Direction direction = Direction.ASCENDING;
	/** is REGIMES enabled in this file?? (boolean) */
	private boolean enabled = false;
	/** Whether this L2Model can have regimes (boolean) */
	private boolean hasRegimes = false;

	/**
	 * The list is kept apart from count; addRegime and removeRegime do not update count, so the
	 * two can disagree.
	 */
	private final ArrayList<L2Regime> regimes = new ArrayList<>();

	/**
	 * Default constructor
	 *
	 * @param canHaveRegimes
	 */
	public L2RegimesInformation(final boolean canHaveRegimes) {
		hasRegimes = canHaveRegimes;
	}

	/**
	 * Copy constructor
	 *
	 * @param oldModel
	 */
	public L2RegimesInformation(final L2RegimesInformation oldModel) {
		hasRegimes = oldModel.hasRegimes();
		enabled = oldModel.isEnabled();
		count = oldModel.getCount();
		direction = oldModel.getRegimesDirection();
		channel = oldModel.getRegimesChannel();
		// Each regime is copied, so changing the new object's regimes leaves the source untouched.
		for (final L2Regime regime : oldModel.getRegimes()) {
			final L2Regime newRegime = new L2Regime(regime);
			addRegime(newRegime);
		}
	}

	public void addRegime(final L2Regime regime) {
		regimes.add(regime);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final L2RegimesInformation other = (L2RegimesInformation) obj;
		if (channel != other.channel) {
			return false;
		}
		if (count != other.count) {
			return false;
		}
		if (direction != other.direction) {
			return false;
		}
		if (enabled != other.enabled) {
			return false;
		}
		if (hasRegimes != other.hasRegimes) {
			return false;
		}
		if (regimes == null) {
			if (other.regimes != null) {
				return false;
			}
		} else if (!regimes.equals(other.regimes)) {
			return false;
		}
		return true;
	}

	/**
	 * Getter for all response variables presented on Ruskin UI:
	 *
	 * @return int count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * This matches the regime's own index field, not its position in the list. The first match
	 * wins, and the result is null if none matches.
	 */
	public L2Regime getRegime(final int index) {
		for (final L2Regime regime : regimes) {
			if (regime.getIndex() == index) {
				return regime;
			}
		}
		return null;
	}

	/**
	 * This returns the live list, so changes a caller makes to it alter this object and its
	 * equality.
	 */
	public ArrayList<L2Regime> getRegimes() {
		return regimes;
	}

	/**
	 * Getter for all response variables presented on Ruskin UI:
	 *
	 * @return RegimesChannel regimeChannel
	 */
	public RegimesChannel getRegimesChannel() {
		return channel;
	}

	/**
	 * Getter for all response variables presented on Ruskin UI:
	 *
	 * @return Direction regimesDirection
	 */
	public Direction getRegimesDirection() {
		return direction;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (channel == null ? 0 : channel.hashCode());
		result = prime * result + count;
		result = prime * result + (direction == null ? 0 : direction.hashCode());
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + (hasRegimes ? 1231 : 1237);
		result = prime * result + (regimes == null ? 0 : regimes.hashCode());
		return result;
	}

	/**
	 * Getter for all response variables presented on Ruskin UI:
	 *
	 * @return boolean hasRegimes
	 */
	public boolean hasRegimes() {
		return hasRegimes;
	}

	/**
	 * Getter for all response variables presented on Ruskin UI:
	 *
	 * @return boolean isEnabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void removeRegime(final L2Regime regime) {
		// Removal uses L2Regime.equals, so the first regime with equal field values is removed,
		// not necessarily this same instance.
		regimes.remove(regime);
	}

	/**
	 * Setter for all response variables presented on Ruskin UI:
	 *
	 * @param int
	 *            newCount
	 */
	public void setCount(final int newCount) {
		count = newCount;
	}

	/**
	 * Setter for all response variables presented on Ruskin UI:
	 *
	 * @param boolean
	 *            isEnabled
	 */
	public void setIsEnabled(final boolean isEnabled) {
		enabled = isEnabled;
	}

	/**
	 * Setter for all response variables presented on Ruskin UI:
	 *
	 * @param RegimesChannel
	 *            newChannel
	 */
	public void setRegimesChannel(final RegimesChannel newChannel) {
		channel = newChannel;
	}

	/**
	 * Setter for all response variables presented on Ruskin UI:
	 *
	 * @param Direction
	 *            newDirection
	 */
	public void setRegimesDirection(final Direction newDirection) {
		direction = newDirection;
	}

	/**
	 * Basic sanity check on whether boundaries section of regimes is valid
	 * 
	 * For now, just checks that middle boundary is either greater or smaller
	 * than both ends, obviously only valid for 3 regimes only!
	 * 
	 * @return boolean value true if boundaries are valid
	 */
	public boolean verify() {
		// Any count other than 3 passes without checking.
		if (count == 3) {
			// Regimes with indexes 1, 2 and 3 must all exist, or this throws NullPointerException.
			// The check fails when the middle boundary is strictly below both ends or strictly
			// above both. For example, boundaries 10, 5, 20 fail and 5, 10, 20 pass; an equal
			// boundary never fails the check.
			if (getRegime(2).getBoundary() < getRegime(1).getBoundary()
					&& getRegime(2).getBoundary() < getRegime(3).getBoundary()
					|| getRegime(2).getBoundary() > getRegime(1).getBoundary()
					&& getRegime(2).getBoundary() > getRegime(3).getBoundary()) {
				return false;
			}
		}
		return true;
	}
}
