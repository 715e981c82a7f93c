/*
 * Describes a simulated quartz-pressure instrument with a tilt module by handing a fixed
 * three-module channel layout to the parent description: a pressure/temperature module, a tilt
 * module and a CPU-temperature module.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuartzQTiltSimulatedDescription extends QuartzQSimulatedDescription {

	/**
	 * One static list is filled once by the static block, and every instance passes this same list
	 * object to the parent constructor.
	 */
	private static final List<List<L2ChannelKeyEnum>> MODULES = new ArrayList<>();
	private static final L2ChannelKeyEnum[] BPR_CHANNELS = {L2ChannelKeyEnum.PERIOD_Q_PRES, L2ChannelKeyEnum.PERIOD_Q_TEMP, L2ChannelKeyEnum.BPR_PRESSURE_DERIVED, L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED};
	/**
	 * The same key appears three times, so the tilt module yields three channels of that kind.
	 */
	private static final L2ChannelKeyEnum[] TILT_CHANNELS = {L2ChannelKeyEnum.ATTITUDE_ACCELERATION, L2ChannelKeyEnum.ATTITUDE_ACCELERATION, L2ChannelKeyEnum.ATTITUDE_ACCELERATION};
	private static final L2ChannelKeyEnum[] CPU_CHANNELS = {L2ChannelKeyEnum.TEMPERATURE_CPU_G};

	static {
		MODULES.add(new ArrayList<>(Arrays.asList(BPR_CHANNELS)));
		MODULES.add(new ArrayList<>(Arrays.asList(TILT_CHANNELS)));
		MODULES.add(new ArrayList<>(Arrays.asList(CPU_CHANNELS)));
	}

	public QuartzQTiltSimulatedDescription() {
		super(MODULES);
	}
}
