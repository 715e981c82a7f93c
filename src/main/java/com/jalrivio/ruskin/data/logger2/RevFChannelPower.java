/*
 * Tabulates twelve current figures per channel or system configuration, split into 12 V and 24 V
 * column sets, and getActiveCurrent turns them into one active current for a given sampling setup.
 * When the logger is not power-cycled, the result is a single table value picked by sampling rate
 * and capacity. When it is power-cycled, the result is a time-weighted average of four power-cycle
 * values over the combined system latency and read time. Only capacity cap24WH selects the 12 V
 * columns.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

/**
 * Each constant's arguments follow the column order in the comment line below, and that order must
 * match the constructor's parameter order.
 */
public enum RevFChannelPower implements IChannelPower {
	// 	c_12hz_12v,  c_6hz_12v,  c_powerCycle_spike_12v,  c_powerCycle_latency_12v,  c_powerCycle_read_12v,  c_powerCycle_remainingRead_12v,  c_12hz_24v,  c_6hz_24v,  c_powerCycle_spike_24v,  c_powerCycle_latency_24v,  c_powerCycle_read_24v,  c_powerCycle_remainingRead_24v
	SYSTEM_T_D(    1.905,   1.529,   2.663,  0.863,  1.270,  1.656,  1.010,  0.810,  1.411,  0.457,  0.673,  0.878),
	SYSTEM_D(      1.195,   1.049,   2.655,  0.864,  0.933,  0.930,  0.633,  0.556,  1.407,  0.458,  0.494,  0.493),
	SYSTEM_T_DO(   1.426,   1.099,   2.438,  0.473,  0.849,  1.252,  0.756,  0.582,  1.292,  0.251,  0.450,  0.663),
	SYSTEM_DO(     0.694,   0.694,   2.388,  0.458,  0.556,  0.557,  0.368,  0.368,  1.265,  0.242,  0.295,  0.295),
	SYSTEM_T(      1.023,   0.772,   1.879,  0.198,  0.476,  0.830,  0.542,  0.409,  0.996,  0.105,  0.252,  0.440),
	CONDUCTIVITY_IND_HW1(  4.080,   3.750,   4.420,  3.770,  3.790,  3.750,  2.160,  1.980,  2.341,  2.000,  2.010,  1.987),
	PROCESSOR(             0.35,    0.35,    0.35,   0.35,   0.35,   0.35,   0.23,   0.23,   0.23,  0.23,   0.23,   0.23),
    /**
     * All zeros, so every lookup for this constant returns 0 whenever the averaging denominator is
     * non-zero.
     */
    UNKNOWN(               0.00,    0.00,    0.00,   0.00,   0.00,   0.00,   0.00,   0.00,   0.00,  0.00,   0.00,   0.00);
	
		
	private final double c_12hz_12v;
	private final double c_6hz_12v;
	private final double c_powerCycle_spike_12v;
	private final double c_powerCycle_latency_12v;
	private final double c_powerCycle_read_12v;
	private final double c_powerCycle_remainingRead_12v;
	private final double c_12hz_24v;
	private final double c_6hz_24v;
	private final double c_powerCycle_spike_24v;
	private final double c_powerCycle_latency_24v;
	private final double c_powerCycle_read_24v;
	private final double c_powerCycle_remainingRead_24v;
	
	
	private RevFChannelPower(double c_12hz_12v, double c_6hz_12v, double c_powerCycle_spike_12v, double c_powerCycle_latency_12v, double c_powerCycle_read_12v, double c_powerCycle_remainingRead_12v, double c_12hz_24v, double c_6hz_24v, double c_powerCycle_spike_24v, double c_powerCycle_latency_24v, double c_powerCycle_read_24v, double c_powerCycle_remainingRead_24v) {
		this.c_12hz_12v = c_12hz_12v;
		this.c_6hz_12v = c_6hz_12v;
		this.c_powerCycle_spike_12v = c_powerCycle_spike_12v;
		this.c_powerCycle_latency_12v = c_powerCycle_latency_12v;
		this.c_powerCycle_read_12v = c_powerCycle_read_12v;
		this.c_powerCycle_remainingRead_12v = c_powerCycle_remainingRead_12v;
		this.c_12hz_24v = c_12hz_24v;
		this.c_6hz_24v = c_6hz_24v;
		this.c_powerCycle_spike_24v = c_powerCycle_spike_24v;
		this.c_powerCycle_latency_24v = c_powerCycle_latency_24v;
		this.c_powerCycle_read_24v = c_powerCycle_read_24v;
		this.c_powerCycle_remainingRead_24v = c_powerCycle_remainingRead_24v;
	}
	public double get12hz_12vCurrent() {
		return c_12hz_12v;
	}
	public double get12hz_24vCurrent() {
		return c_12hz_24v;
	}
	public double get6hz_12vCurrent() {
		return c_6hz_12v;
	}
	public double get6hz_24vCurrent() {
		return c_6hz_24v;
	}
	@Override
	public double getActiveCurrent(int samplingPeriod, boolean powerCycle, int systemLatency, int systemReadTime, int channelLatency, int channelReadTime, L2Power.Capacity capacity, boolean useMagicScheme) {
		if(!powerCycle) {
			// Any rate from SubSecondPeriod.getRate other than TWELVE_HZ falls to the default
			// branch and uses the 6 Hz columns. capacity must be non-null because equals is called
			// on it.
			switch(SubSecondPeriod.getRate(samplingPeriod)) {
			case TWELVE_HZ:
				// For cap24WH the 12 V column is used. Every other capacity
				// uses the 24 V column, which is the 12 Hz or 6 Hz value depending on the rate.
				if(capacity.equals(L2Power.Capacity.cap24WH)) {
					return get12hz_12vCurrent();
				}
				return get12hz_24vCurrent();
				default:
					if(capacity.equals(L2Power.Capacity.cap24WH)) {
						return get6hz_12vCurrent();
					}
					return get6hz_24vCurrent();
			}
		}
		// Power-cycled: time-weighted average of spike, latency, read and remaining-read currents
		if(capacity.equals(L2Power.Capacity.cap24WH)) {
			// Spike is weighted by channelLatency, latency by the rest of systemLatency, read by
			// channelReadTime and remaining read by the rest of systemReadTime. Example on the 24
			// V columns of SYSTEM_D with channelLatency 2, systemLatency 4, channelReadTime 1 and
			// systemReadTime 3: (1.407*2 + 0.458*2 + 0.494*1 + 0.493*2)/7 = 5.21/7 ≈ 0.744.
			// Channel times larger than system times give negative weights. The denominator is an
			// int sum; if it is 0, the double division yields infinity or NaN instead of throwing.
			return ((getPowerCycledSpike12vCurrent()*channelLatency) + (getPowerCycledLatency12vCurrent()*(systemLatency-channelLatency)) + (getPowerCycledReadTime12vCurrent()*channelReadTime) + (getPowerCycledRemainingReadTime12vCurrent()*(systemReadTime-channelReadTime)))/(systemLatency+systemReadTime);
		}
		// Same weighting with the 24 V columns, used for every capacity other than cap24WH.
		return ((getPowerCycledSpike24vCurrent()*channelLatency) + (getPowerCycledLatency24vCurrent()*(systemLatency-channelLatency)) + (getPowerCycledReadTime24vCurrent()*channelReadTime) + (getPowerCycledRemainingReadTime24vCurrent()*(systemReadTime-channelReadTime)))/(systemLatency+systemReadTime);
	}
	public double getPowerCycledLatency12vCurrent() {
		return c_powerCycle_latency_12v;
	}
	public double getPowerCycledLatency24vCurrent() {
		return c_powerCycle_latency_24v;
	}
	public double getPowerCycledReadTime12vCurrent() {
		return c_powerCycle_read_12v;
	}
	public double getPowerCycledReadTime24vCurrent() {
		return c_powerCycle_read_24v;
	}
	public double getPowerCycledRemainingReadTime12vCurrent() {
		return c_powerCycle_remainingRead_12v;
	}
	public double getPowerCycledRemainingReadTime24vCurrent() {
		return c_powerCycle_remainingRead_24v;
	}
	public double getPowerCycledSpike12vCurrent() {
		return c_powerCycle_spike_12v;
	}
	public double getPowerCycledSpike24vCurrent() {
		return c_powerCycle_spike_24v;
	}
	
	
}
