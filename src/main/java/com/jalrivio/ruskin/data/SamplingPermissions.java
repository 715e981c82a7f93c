package com.jalrivio.ruskin.data;

/**
 * Pairs each sampling mode with a capability (what the logger supports) and a permission (what is
 * allowed); both are set independently.
 */
public interface SamplingPermissions
{
	/**
	 * Aggregate Sampling Permission Method.
	 *
	 * @param allowed is aggregate sampling allowed?
	 */
	public void allowAggregateSampling(boolean allowed);

	/**
	 * Continuous Averaging Permission Method.
	 *
	 * @param allowed is averaging allowed?
	 */
	public void allowAveraging(boolean allowed);

	/**
	 * Burst Sampling Permission Method.
	 *
	 * @param allowed is bursting allowed?
	 */
	public void allowBursting(boolean allowed);

	/**
	 * Directional Sampling Permission Method.
	 *
	 * @param allowed is directional sampling allowed?
	 */
	public void allowDirectionalSampling(boolean allowed);

	/**
	 * Fast Continuous Averaging Permission Method.
	 *
	 * @param allowed is fast averaging allowed?
	 */
	public void allowFastAverage(boolean allowed);

	/**
	 * Fast 512 Burst Sampling Method.
	 *
	 * @param allowed is fast bursting allowed?
	 */
	public void allowFastBurst(boolean allowed);

	/**
	 * Fast Continuous Sampling Permission Method.
	 *
	 * @param allowed is fast continuous sampling allowed?
	 */
	public void allowFastContinuous(boolean allowed);

	/**
	 * Fast Tide Sampling Permission Method
	 *
	 * @param allowed is fast tide sampling allowed?
	 */
	public void allowFastTide(boolean allowed);

	/**
	 * Fast Wave Sampling Permission Method.
	 *
	 * @param allowed is fast wave sampling allowed?
	 */
	public void allowFastWave(boolean allowed);

	/**
	 * Regime Sampling Permission Method
	 *
	 * @param allowed is regime sampling allowed?
	 */
	public void allowRegimes(boolean allowed);

	/**
	 * Tide Sampling Permission Method.
	 *
	 * @param allowed is tide sampling allowed?
	 */
	public void allowTide(boolean allowed);

	/**
	 * Wave Sampling Permission Method.
	 *
	 * @param allowed is wave sampling allowed?
	 */
	public void allowWave(boolean allowed);

	/**
	 * Aggregate Sampling Permission Method.
	 *
	 * @return is aggregate sampling allowed?
	 */
	public boolean isAggregateSamplingAllowed();

	/**
	 * Continuous Averaging Permission Method.
	 *
	 * @return is averaging allowed?
	 */
	public boolean isAveragingAllowed();

	/**
	 * Burst Sampling Permission Method.
	 *
	 * @return is bursting allowed?
	 */
	public boolean isBurstingAllowed();

	/**
	 * Logger Capabilities Method - Aggregate Sampling
	 */
	public boolean isCapableAggregateSampling();

	/**
	 * Logger Capabilities Method - Continuous Averaging
	 */
	public boolean isCapableAveraging();

	/**
	 * Logger Capabilities Method - Burst Sampling
	 */
	public boolean isCapableBursting();

	/**
	 * Logger Capabilities Method - Directional Sampling
	 */
	public boolean isCapableDirectionalSampling();

	/**
	 * Logger Capabilities Method - Fast Continuous Averaging
	 */
	public boolean isCapableFastAverage();

	/**
	 * Logger Capabilities Method - Fast 512 Burst Sampling
	 */
	public boolean isCapableFastBurst();

	/**
	 * Logger Capabilities Method - Fast Continuous Sampling
	 */
	public boolean isCapableFastContinuous();

	/**
	 * Logger Capabilities Method - Fast Tide Sampling
	 */
	public boolean isCapableFastTide();

	/**
	 * Logger Capabilities Method - Fast Wave Sampling
	 */
	public boolean isCapableFastWave();

	/**
	 * Logger Capabilities Method - Regimes Sampling
	 */
	public boolean isCapableRegimes();

	/**
	 * Logger Capabilities Method - Tide Sampling
	 */
	public boolean isCapableTide();

	/**
	 * Logger Capabilities Method - Time Gating
	 *
	 * @return is the logger capable of time gating? {@code true} by default.
	 */
	public default boolean isCapableTimeGating()
	{
		// Time gating is assumed supported unless an implementation overrides it.
		return true;
	}

	/**
	 * Logger Capabilities Method - Wave Sampling
	 */
	public boolean isCapableWave();

	/**
	 * Logger Capabilities Method - Wet Switch
	 *
	 * @return is the logger capable of wet-switch sampling? {@code false} by default.
	 */
	public default boolean isCapableWetSwitch()
	{
		// Wet switch is assumed unsupported unless an implementation overrides it.
		return false;
	}

	/**
	 * Directional Sampling Permission Method.
	 *
	 * @return is directional sampling allowed?
	 */
	public boolean isDirectionalSamplingAllowed();

	/**
	 * Fast Continuous Averaging Permission Method.
	 *
	 * @return is fast averaging allowed?
	 */
	public boolean isFastAverageAllowed();

	/**
	 * 512-Burst Sampling Permission Method.
	 *
	 * @return is 512-burst allowed?
	 */
	public boolean isFastBurstAllowed();

	/**
	 * Fast Continuous Sampling Permission Method.
	 *
	 * @return is fast continuous sampling allowed?
	 */
	public boolean isFastContinuousAllowed();

	/**
	 * Fast Tide Sampling Permission Method
	 *
	 * @return is fast tide sampling allowed?
	 */
	public boolean isFastTideAllowed();

	/**
	 * Fast Wave Sampling Permission Method.
	 *
	 * @return is fast wave sampling allowed?
	 */
	public boolean isFastWaveAllowed();

	/**
	 * Regime Sampling Permission Method
	 *
	 * @return is regime sampling allowed?
	 */
	public boolean isRegimesAllowed();

	/**
	 * Tide Sampling Permission Method.
	 *
	 * @return is tide sampling allowed?
	 */
	public boolean isTideAllowed();

	/**
	 * Wave Sampling Permission Method.
	 *
	 * @return is wave sampling allowed?
	 */
	public boolean isWaveAllowed();

	/**
	 * Aggregate Sampling Capability Method.
	 *
	 * @param capable is aggregate sampling?
	 */
	public void setCapableAggregateSampling(boolean capable);

	/**
	 * Continuous Averaging Capability Method.
	 *
	 * @param capable is averaging?
	 */
	public void setCapableAveraging(boolean capable);

	/**
	 * Burst Sampling Capability Method.
	 *
	 * @param capable is bursting?
	 */
	public void setCapableBursting(boolean capable);

	/**
	 * Directional Sampling Capability Method.
	 *
	 * @param capable is directional sampling capable?
	 */
	public void setCapableDirectionalSampling(boolean capable);

	/**
	 * Fast Continuous Averaging Capability Method
	 *
	 * @param capable is fast average?
	 */
	public void setCapableFastAverage(boolean capable);

	/**
	 * Fast 512- Burst Sampling Capability Method.
	 *
	 * @param capable is fast bursting?
	 */
	public void setCapableFastBurst(boolean capable);

	/**
	 * Fast Sampling Capability Method.
	 *
	 * @param capable is fast continuous?
	 */
	public void setCapableFastContinuous(boolean capable);

	/**
	 * Fast Tide Sampling Capability Method.
	 *
	 * @param capable is fast tide?
	 */
	public void setCapableFastTide(boolean capable);

	/**
	 * Fast Wave Sampling Capability Method.
	 *
	 * @param capable is fast wave?
	 */
	public void setCapableFastWave(boolean capable);

	/**
	 * Regime Sampling Capability Method.
	 *
	 * @param capable is regime sampling?
	 */
	public void setCapableRegimes(boolean capable);

	/**
	 * Tide Sampling Capability Method.
	 *
	 * @param capable is tide sampling?
	 */
	public void setCapableTide(boolean capable);

	/**
	 * Wave Sampling Capability Method.
	 *
	 * @param capable is wave sampling?
	 */
	public void setCapableWave(boolean capable);
}
