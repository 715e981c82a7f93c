package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.rcp.l10n.Messages;

/**
 * Holder for information required to perform directional sampling
 */
public class DirectionalSamplingInformation
{
	private static final double AUTONOMY_SIMULATION_DUTY_CYCLE = 0.60;
	private static final int DEFAULT_SLOW_PERIOD = 5000;
	private static final int DEFAULT_FAST_PERIOD = 1000;
	private static final double DEFAULT_THRESHOLD = 10;
	private static final String AUTONOMY_WARNING_TEXT = Messages.DirectionalSamplingInformation_AUTONOMY_SIMULATION_WARNING;

	/**
	 * Get the autonomy simulation warning text.
	 * 
	 * @return the warning text
	 */
	public static String getAutonomySimulationWarning()
	{
		// The warning text takes the duty cycle as its format argument, so it always agrees with
		// the constant used in the calculation.
		return String.format(AUTONOMY_WARNING_TEXT, getDutyCyleString());
	}

	private static String getDutyCyleString()
	{
		// 0.60 becomes "60%"; the cast truncates, so a fraction such as 0.605 would show as "60%".
		return String.format("%d%%", (int) (AUTONOMY_SIMULATION_DUTY_CYCLE * 100));
	}

	/**
	 * When calculating the logger recording autonomy, the logger is assumed to spend 60% of the deployment in the fast mode
	 * and 40% in the slow mode.
	 * 
	 * @return the fraction of deployment time to simulate the directional sampling fast period
	 */
	public static double getSimulationDutyCycle()
	{
		return AUTONOMY_SIMULATION_DUTY_CYCLE;
	}

	/**
	 * Has settings to enable directional sampling
	 */
	private boolean directionalSampling = false;
	/**
	 * Periods are in milliseconds: 5000 ms slow and 1000 ms fast by default.
	 */
	private long slowPeriod = DEFAULT_SLOW_PERIOD;
	private long fastPeriod = DEFAULT_FAST_PERIOD;
	private double slowThreshold = DEFAULT_THRESHOLD;
	private double fastThreshold = DEFAULT_THRESHOLD;
	private Direction direction = Direction.ASCENDING;

	/**
	 * Create a new directional sampling information class
	 * 
	 * @param hasDirectionalSampling
	 *            if sampling is directional
	 */
	public DirectionalSamplingInformation(final boolean hasDirectionalSampling)
	{
		directionalSampling = hasDirectionalSampling;
	}

	/**
	 * Copy constructor
	 * 
	 * @param oldModel
	 *            model to copy
	 */
	public DirectionalSamplingInformation(final DirectionalSamplingInformation oldModel)
	{
		directionalSampling = oldModel.hasDirectionalSampling();
		slowPeriod = oldModel.getSlowPeriod();
		fastPeriod = oldModel.getFastPeriod();
		slowThreshold = oldModel.getSlowThreshold();
		fastThreshold = oldModel.getFastThreshold();
		direction = oldModel.getDirection();

	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof DirectionalSamplingInformation))
		{
			return false;
		}
		final DirectionalSamplingInformation other = (DirectionalSamplingInformation) obj;
		if (direction != other.direction)
		{
			return false;
		}
		if (fastPeriod != other.fastPeriod)
		{
			return false;
		}
		if (Double.doubleToLongBits(fastThreshold) != Double.doubleToLongBits(other.fastThreshold))
		{
			return false;
		}
		if (directionalSampling != other.directionalSampling)
		{
			return false;
		}
		if (slowPeriod != other.slowPeriod)
		{
			return false;
		}
		if (Double.doubleToLongBits(slowThreshold) != Double.doubleToLongBits(other.slowThreshold))
		{
			return false;
		}
		return true;
	}

	/**
	 * Calculate the averaged sampling period, in milliseconds, weighting the fast and slow rates by the simulation duty
	 * cycle.
	 * 
	 * @return the averaged sampling period (in ms)
	 */
	public long getAveragedSamplingPeriod()
	{
		// Periods under one second go through the sub-second table rather than 1000/period;
		// periods of one second or more become samples per second.
		double fastFrequency = ((fastPeriod < 1000) ? SubSecondPeriod.periodToRate((int) fastPeriod) : (1000.0 / fastPeriod));
		double slowFrequency = ((slowPeriod < 1000) ? SubSecondPeriod.periodToRate((int) slowPeriod) : (1000.0 / slowPeriod));
		// Frequencies, not periods, are weighted; with defaults 0.6 x 1 Hz + 0.4 x 0.2 Hz = 0.68
		// Hz, giving 1470 ms.
		fastFrequency *= AUTONOMY_SIMULATION_DUTY_CYCLE;
		slowFrequency *= (1.0 - AUTONOMY_SIMULATION_DUTY_CYCLE);
		final double frequency = fastFrequency + slowFrequency;
		// Truncated to whole milliseconds; a zero total frequency divides to infinity, which the
		// int cast clamps to Integer.MAX_VALUE.
		return (int) (1.0 / frequency * 1000.0);
	}

	public Direction getDirection()
	{
		return direction;
	}

	public long getFastPeriod()
	{
		return fastPeriod;
	}

	public double getFastThreshold()
	{
		return fastThreshold;
	}

	public long getSlowPeriod()
	{
		return slowPeriod;
	}

	public double getSlowThreshold()
	{
		return slowThreshold;
	}

	/**
	 * Determine if directional sampling is enabled
	 * 
	 * @return true if directional sampling is enabled
	 */
	public boolean hasDirectionalSampling()
	{
		return directionalSampling;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((direction == null) ? 0 : direction.hashCode());
		result = prime * result + (int) (fastPeriod ^ (fastPeriod >>> 32));
		long temp;
		temp = Double.doubleToLongBits(fastThreshold);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		// The boolean constants follow the Boolean.hashCode values so the field mixes in the same
		// way.
		result = prime * result + (directionalSampling ? 1231 : 1237);
		result = prime * result + (int) (slowPeriod ^ (slowPeriod >>> 32));
		temp = Double.doubleToLongBits(slowThreshold);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Set this class to default values with the parameters capable of initiating directional sampling
	 */
	public void setDefaults()
	{
		// Neither the enabled flag nor the direction is reset here.
		slowPeriod = DEFAULT_SLOW_PERIOD;
		fastPeriod = DEFAULT_FAST_PERIOD;
		fastThreshold = DEFAULT_THRESHOLD;
		slowThreshold = DEFAULT_THRESHOLD;
	}

	public void setDirection(final Direction direction)
	{
		this.direction = direction;
	}

	public void setDirectionalSampling(final boolean enabled)
	{
		directionalSampling = enabled;
	}

	public void setFastPeriod(final long ascentPeriod)
	{
		fastPeriod = ascentPeriod;
	}

	public void setFastThreshold(final double fastThreshold)
	{
		this.fastThreshold = fastThreshold;
	}

	public void setSlowPeriod(final long decentPeriod)
	{
		slowPeriod = decentPeriod;
	}

	public void setSlowThreshold(final double slowThreshold)
	{
		this.slowThreshold = slowThreshold;
	}

	/**
	 * A valid directional sampling must have a fast period shorter than the slow period
	 * 
	 * @return true if the directional sampling is legal
	 */
	public boolean verify()
	{
		// Equal periods fail; the fast period must be strictly shorter.
		if (fastPeriod < slowPeriod)
		{
			return true;
		}
		return false;
	}
}
