/*
 * Holds eight current-draw constants per channel type and turns them into an average active
 * current for the logger's power estimate. Each constant has a continuous (6 Hz) value plus spike,
 * latency and read values for power-cycled sampling, once in a 12 V set and once in a 24 V set.
 * getActiveCurrent uses the 12 V set when capacity is cap24WH and the 24 V set otherwise. It then
 * returns either the continuous value or a time-weighted average over latency plus readTime. The
 * other getters return the raw constants.
 */
package com.jalrivio.ruskin.data.logger2;

/**
 * Constructor arguments go in this order: 6 Hz, spike, latency and read for 12 V, then the same
 * four for 24 V. Several sensors share identical rows.
 */
public enum L2ChannelPower implements IChannelPower {
	SYSTEM_T_D(1.513, 4.045, 2.123, 1.96, 0.802, 2.144, 1.125, 1.039),
	SYSTEM_T_DO(1.15, 2.6, 1.65, 1.2, 0.61, 1.378, 0.875, 0.636),
	SYSTEM_DO(0.5, 1.9, 1.197, 0.626, 0.265, 1.007, 0.635, 0.332),
	SYSTEM_D(0.88, 3.45, 1.428, 0.803, 0.467, 1.829, 0.757, 0.426),
	SYSTEM_T(1.15, 2.6, 1.65, 1.2, 0.61, 1.378, 0.875, 0.636),
	PROCESSOR(0.35, 0.35, 0.35, 0.35, 0.23, 0.23, 0.23, 0.23),
	CONDUCTIVITY_INDUCTIVE(7.372, 8.443, 7.456, 7.93, 3.907, 4.475, 3.952, 4.203),
	CONDUCTIVITY_ELECTRODE(7.372, 8.443, 7.456, 7.93, 3.907, 4.475, 3.952, 4.203),
	/**
	 * The two optode rows get their own formulas in getActiveCurrent, so their spike windows
	 * differ from the 100-unit front-end window that all the other constants use.
	 */
	DISSOLVED_O2_OPTODE_ANALOG(25,26.5,2.5,2.5,13.0,14.1,1.33,1.33),
	DISSOLVED_O2_OPTODE_SERIAL(25.0,5.0, 2.5,25.0,17.0,3.4,1.7,17.0),
	DISSOLVED_O2_RINKO(33.737, 19.205, 30.486, 28.554, 22.740, 12.944, 20.548, 19.246),
	DISSOLVED_O2_OXYGUARD_SAT_FE(1.295, 3.715, 1.232, 1.677,0.686,1.969,0.653,0.889),
	SEAPOINT_PHYCOERYTHRIN(17.032, 17.745, 20.137, 18.551, 11.480, 11.960, 13.573, 12.504),
	SEAPOINT_CHLOROPHYLL(17.237, 15.635, 16.201, 17.683, 11.618, 10.538, 10.920, 11.919),
	SEAPOINT_RHODAMINE(17.032, 17.745, 20.137, 18.551, 11.480, 11.960, 13.573, 12.504),
	SEAPOINT_UV(17.137, 15.505, 15.377, 17.783, 11.551, 10.450, 10.364, 11.986),
	TURNER_FLUOROMETER(22.037, 19.355, 19.591, 19.189,14.854,13.045,13.205,12.934),
	TURNER_C3(80,80,80,80,55,55,55,55),
	ECO_PUCK(50,50,50,50,34,34,34,34),
	METS_METHANE(100,100,100,100,65,65,65,65),
	ORP(1.295, 3.715, 1.232, 1.677,0.686,1.969,0.653,0.889),
	PAR_LICOR(2.226, 3.747, 2.385, 2.440, 1.18, 1.986, 1.264, 1.293),
	PAR_BIOSPHERICAL(6.226, 7.747, 6.385, 6.440, 3.9, 4.706, 3.984, 4.013),
	PARTIAL_CO2_PRESSURE(2.226, 3.747, 2.385, 2.440, 1.18, 1.986, 1.264, 1.293),
	PH(1.295, 3.715, 1.232, 1.677,0.686,1.969,0.653,0.889),
	PRESSURE_PARO(2.7408, 2.7408, 2.7408, 2.7408, 1.452673, 1.452673, 1.452673, 1.452673),
	TEMPERATURE_STRING(0.0, 2.0, 0.15, 0.2, 0.0, 1.06, 0.08, 0.1),
	TRANSMITTANCE(35, 35, 35, 35, 23.8, 23.8, 23.8, 23.8),
	TURBIDITY_SEAPOINT(4.962, 12.890, 4.386, 4.261, 3.347, 6.880, 2.932, 3.070),
	TURBIDITY_TURNER(22.037, 19.355, 19.591, 19.189,14.854,13.045,13.205,12.934),
	VOLTAGE_0_5(2.226, 3.747, 2.385, 2.440, 1.18, 1.986, 1.264, 1.293), 
	VOLTAGE_2V5(2.226, 3.747, 2.385, 2.440, 1.18, 1.986, 1.264, 1.293),
	VOLTAGE_0_10(2.226, 3.747, 2.385, 2.440, 1.18, 1.986, 1.264, 1.293),
	VOLTAGE_10_10(2.226, 3.747, 2.385, 2.440, 1.18, 1.986, 1.264, 1.293),
	/**
	 * With all zeros the continuous current is 0.0. The power-cycled average is also 0.0 unless
	 * latency plus readTime is 0, in which case the double division gives NaN.
	 */
	UNKNOWN(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

	private final double c_6hz_12v;
	private final double c_powerCycle_spike_12v;
	private final double c_powerCycle_latency_12v;
	private final double c_powerCycle_read_12v;
	private final double c_6hz_24v;
	private final double c_powerCycle_spike_24v;
	private final double c_powerCycle_latency_24v;
	private final double c_powerCycle_read_24v;
	/**
	 * Length of the spike at the start of the latency phase. A latency at or below it is charged
	 * wholly at spike current; the longer-latency formulas write the same window as the literal
	 * 100.
	 */
	private final int frontEndSpikeDuration = 100;
	/**
	 * Spike window for the analog optode. The 24 V branch writes 1750 as a literal, so changing
	 * only this field changes only the cap24WH path.
	 */
	private final int optodeAnalogSpikeDuration = 1750;
	private final int optodeSerialReadTimeSpikeDuration = 1500;

	L2ChannelPower(final double c_6hz_12v, final double c_powerCycle_spike_12v, final double c_powerCycle_latency_12v, final double c_powerCycle_read_12v,
			final double c_6hz_24v, final double c_powerCycle_spike_24v, final double c_powerCycle_latency_24v, final double c_powerCycle_read_24v) {
		this.c_6hz_12v = c_6hz_12v;
		this.c_powerCycle_spike_12v = c_powerCycle_spike_12v;
		this.c_powerCycle_latency_12v = c_powerCycle_latency_12v;
		this.c_powerCycle_read_12v = c_powerCycle_read_12v;
		this.c_6hz_24v = c_6hz_24v;
		this.c_powerCycle_spike_24v = c_powerCycle_spike_24v;
		this.c_powerCycle_latency_24v = c_powerCycle_latency_24v;
		this.c_powerCycle_read_24v = c_powerCycle_read_24v;
	}

	public double get6hz_12vCurrent() {
		return c_6hz_12v;
	}

	public double get6hz_24vCurrent() {
		return c_6hz_24v;
	}

	/**
	 * Without power cycling, the continuous value is returned. With it, each phase's current is
	 * weighted by its duration and the sum is divided by latency + readTime. Example for
	 * SYSTEM_T_D, cap24WH, latency 300, readTime 200: (4.045*100 + 2.123*200 + 1.96*200)/500 =
	 * 2.4422.
	 */
	@Override
	public double getActiveCurrent(int samplingPeriod, boolean powerCycle, int latency, int readTime, int channelLatency,
			int channelReadtime, L2Power.Capacity capacity, boolean useMagicScheme) {
		if (!powerCycle) {
			if (capacity.equals(L2Power.Capacity.cap24WH)) {
				return c_6hz_12v;
			} else {
				return c_6hz_24v;
			}
		} else {
			if (capacity.equals(L2Power.Capacity.cap24WH)) {
				// Latency is charged 100 at spike current and the rest at latency current. The
				// first 1500 of read time is charged at read current and the remainder at latency
				// current again. With latency 1000 and readTime 2000: (25*100 + 2.5*900 + 25*1500
				// + 2.5*500)/3000 = 14.5.
				if (this.equals(L2ChannelPower.DISSOLVED_O2_OPTODE_SERIAL)) { // the read time of the serial optode spikes for 1.5 seconds
					return (c_powerCycle_spike_12v * 100 + c_powerCycle_latency_12v * (latency - 100) + c_powerCycle_read_12v * 1500
							+ c_powerCycle_latency_12v * (readTime - 1500)) / (latency + readTime);
				} else if (this.equals(L2ChannelPower.DISSOLVED_O2_OPTODE_ANALOG)) {
					// Analog optode: spike current for the first 1750 of latency, latency current
					// for the rest of it, and read current for all of readTime.
					return (c_powerCycle_spike_12v * optodeAnalogSpikeDuration + c_powerCycle_latency_12v * (latency - optodeAnalogSpikeDuration)+ c_powerCycle_read_12v * readTime) / (latency + readTime);
				} else if (latency <= frontEndSpikeDuration) {
					return (c_powerCycle_spike_12v * latency + c_powerCycle_read_12v * readTime) / (latency + readTime);
				} else {
					return (c_powerCycle_spike_12v * 100 + c_powerCycle_latency_12v * (latency - 100) + c_powerCycle_read_12v * readTime)
							/ (latency + readTime);
				}
			} else {
				if (this.equals(L2ChannelPower.DISSOLVED_O2_OPTODE_SERIAL)) { // the read time of the serial optode spikes for 1.5 seconds
					return (c_powerCycle_spike_24v * 100 + c_powerCycle_latency_24v * (latency - 100) + c_powerCycle_read_24v * 1500
							+ c_powerCycle_latency_24v * (readTime - 1500)) / (latency + readTime);
				} else if (this.equals(L2ChannelPower.DISSOLVED_O2_OPTODE_ANALOG)) {
					return (c_powerCycle_spike_24v * 1750 + c_powerCycle_latency_24v * (latency - 1750)+ c_powerCycle_read_24v * readTime) / (latency + readTime);
				} else if (latency <= frontEndSpikeDuration) {
					// Only cap48WH uses the 24 V set here; any other non-cap24WH capacity that
					// reaches this branch uses the 12 V spike and read values.
					if (capacity.equals(L2Power.Capacity.cap48WH)) {// verify if it's useless
						return (c_powerCycle_spike_24v * latency + c_powerCycle_read_24v * readTime) / (latency + readTime);
					} else
						return (c_powerCycle_spike_12v * latency + c_powerCycle_read_12v * readTime) / (latency + readTime);
				} else {
					return (c_powerCycle_spike_24v * 100+c_powerCycle_latency_24v * (latency - 100)+ c_powerCycle_read_24v * readTime)/ (latency + readTime);
				}
			}
		}
	}

	/**
	 * Each raw getter returns one constructor argument unchanged.
	 */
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

	public double getPowerCycledSpike12vCurrent() {
		return c_powerCycle_spike_12v;
	}

	public double getPowerCycledSpike24vCurrent() {
		return c_powerCycle_spike_24v;
	}
}
