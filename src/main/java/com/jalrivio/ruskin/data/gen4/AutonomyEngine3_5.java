package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.gen4.power.AbstractPowerModule;
import com.jalrivio.ruskin.data.gen4.power.Gen35PowerHelper;
import com.jalrivio.ruskin.data.gen4.power.PhysicalPowerModule;
import com.jalrivio.ruskin.data.gen4.power.PowerModule;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.AutonomyEngineGen3;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implementation of the AutonomyEngine for Gen3.5 devices: the energy of a configuration is summed
 * over the physical modules its channels live on (see {@link Gen35PowerHelper}), memory autonomy
 * uses the same per-sample storage figures as Gen4.
 */
public class AutonomyEngine3_5 implements AutonomyEngine {

	private static final Logger LOG = Logger.getLogger(AutonomyEngine3_5.class);

	/**
	 * 24 × 60 × 60 × 1000 ms.
	 */
	private static final int DAY_IN_MS = 86400000;

	/** Fixed draw of the communications module, as for Gen3. */
	private static final double COMMUNICATIONS_MODULE_WATTS = 0.48;

	/** Returns J/s needed to support a configuration while sampling, without the sleep of the modules. */
	public static double calculateActiveJoulesRequiredPerSecond(Gen4Description description, Configuration configuration, List<AbstractFEModule> modules) {
		try {
			return createPowerHelper(description, configuration, modules).calculateActivePowerInJoules(false);
		} catch (IllegalArgumentException e) {
			// A failed model counts as 0 J/s, so callers cannot tell it apart from a configuration
			// that draws nothing.
			LOG.error("Autonomy energyPerSecond calculation failed: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Returns the active energy in joules of one sample of the configuration: the energy per second
	 * times the fastest sampling period in seconds.
	 */
	public static double calculateActiveJoulesRequiredPerSample(Gen4Description description, Configuration configuration, List<AbstractFEModule> modules) {
		double joulesPerSecond = calculateActiveJoulesRequiredPerSecond(description, configuration, modules);
		long period = configuration.getFastestSamplingPeriod();
		// A period that is not positive, or that equals Integer.MAX_VALUE, gives 0 J instead of a
		// meaningless product.
		if (period <= 0 || period == Integer.MAX_VALUE) {
			return 0;
		}
		// Example: 0.05 J/s with a 2000 ms period gives 0.1 J. The 1000d keeps the division in
		// floating point, so 1500 ms stays 1.5 s.
		return joulesPerSecond * (period / 1000d);
	}

	/**
	 * Estimates the bytes of memory the selected configuration uses over the deployment: the
	 * deployment lasts until the battery runs out, and never writes more than the remaining storage.
	 */
	public static long calculateMemoryUsageInBytesForConfiguration(Gen4Description description) {
		long remainingStorage = description.getStorage().getRemaining();
		double bytesPerSecond = AutonomyEngineGen4.calculateBytesPerSecond(description.getSelectedConfiguration().getSchedules(), description.getDataType());
		long batteryMilliseconds = maximizeScheduleForBatteryUsageInMilliseconds(description);
		if (bytesPerSecond <= 0 || batteryMilliseconds <= 0) {
			// When nothing is written, the result is 0 bytes. When data is written but the battery
			// estimate is 0, including after a failed power calculation, the whole remaining
			// storage is assumed.
			return bytesPerSecond <= 0 ? 0 : remainingStorage;
		}
		// Example: 10 B/s over 3,600,000 ms gives 36,000 bytes, which is then capped at the
		// remaining storage.
		double bytes = bytesPerSecond * (batteryMilliseconds / 1000d);
		return (long) Math.min(bytes, remainingStorage);
	}

	/** Calculate the power in watts used in deep sleep. */
	public static double calculatePowerForDeepSleep(double deepSleepCurrentInMilliamps, double nominalSystemVoltage) {
		// mA / 1000 gives amps, and amps times volts gives watts: 0.05 mA at 3.6 V is 0.00018 W.
		return deepSleepCurrentInMilliamps / 1000d * nominalSystemVoltage;
	}

	/** Calculate the amount of watts required by the communications module. */
	public static double calculateWattsUsedForCommunicationsModule() {
		return COMMUNICATIONS_MODULE_WATTS;
	}

	/**
	 * Calculate the number of watts used while sampling continuously: the continuous power of every
	 * module and sensor that carries a channel of the configuration.
	 */
	public static double calculateWattsUsedForContinuousSampling(Gen4Description description, Configuration configuration, List<AbstractFEModule> modules) {
		try {
			Gen35PowerHelper helper = createPowerHelper(description, configuration, modules);
			// populates the power values of every module
			helper.calculateActivePowerInJoules(true);
			double watts = 0;
			for (PowerModule module : helper.getList()) {
				watts += getContinuousPowerInWatts(module);
				// A physical module's sensors are added on top of the module's own continuous
				// power.
				if (module instanceof PhysicalPowerModule physical) {
					for (PowerModule sensor : physical.getSensors()) {
						watts += getContinuousPowerInWatts(sensor);
					}
				}
			}
			return watts;
		} catch (IllegalArgumentException e) {
			LOG.error("Autonomy continuous power calculation failed: " + e.getMessage());
			return 0;
		}
	}

	/** Calculate the number of watts used by a UV Antifouling module at its default settings. */
	public static double calculateWattsUsedForUVAntifoulingModule() {
		// Converts milliwatts to watts: 1500 mW gives 1.5 W.
		return new ModuleUVAntifouling().getActivePowerInMilliwatts() / 1000.0;
	}

	/**
	 * Returns the period in ms over which the sampling of all the schedules repeats: the least
	 * common multiple of their sampling periods, one day when there is none.
	 */
	public static int getEffectiveSamplingPeriodForChannel(Set<SamplingSchedule> schedules) {
		long result = 0;
		for (SamplingSchedule schedule : schedules) {
			Long period = schedule.getSamplingPeriod();
			// Schedules without a positive period do not affect the result.
			if (period == null || period <= 0) {
				continue;
			}
			// Example: periods of 2000 and 3000 ms repeat every 6000 ms.
			result = result == 0 ? period : lcm(result, period);
			// Capped at Integer.MAX_VALUE so the int cast below cannot wrap. The cap is returned
			// at once, and later schedules are not looked at.
			if (result >= Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			}
		}
		return result == 0 ? DAY_IN_MS : (int) result;
	}

	/** Returns how long in ms the remaining battery capacity lasts with the selected configuration. */
	public static long maximizeScheduleForBatteryUsageInMilliseconds(Gen4Description description) {
		// Divided by J/s below to give seconds; zero or less means no autonomy.
		long capacity = AutonomyEngineGen3.getRemainingPowerCapacity(description.getPowerInfo());
		if (capacity <= 0) {
			return 0L;
		}
		// Example: 1000 J at 0.3 J/s lasts 3333.3 s, returned as 3,333,000 ms because the seconds
		// are truncated before multiplying.
		double joulesPerSecond;
		try {
			joulesPerSecond = createPowerHelper(description, description.getSelectedConfiguration(), description.getGen4ModuleList())
					.calculateActivePowerInJoules(true);
		} catch (IllegalArgumentException e) {
			LOG.error("Autonomy battery calculation failed: " + e.getMessage());
			return 0L;
		}
		// Guards the division below against an infinite or negative duration.
		if (joulesPerSecond <= 0.0d) {
			LOG.error("Autonomy: Energy per second is zero or negative, cannot calculate autonomy.");
			return 0L;
		}
		// round down to the nearest second, then convert to millis
		return (long) (capacity / joulesPerSecond) * 1000L;
	}

	/** Returns how long in ms until data storage fills up when recording the configuration's schedules. */
	public static long maximizeScheduleLengthForMemory(Configuration configuration, DataStorageType dataStorageType, long memoryCapacity) {
		return AutonomyEngineGen4.maximizeScheduleLengthForMemory(configuration.getSchedules(), dataStorageType, memoryCapacity);
	}

	/**
	 * Builds the module power model of a configuration: each channel sampled by the configuration
	 * joins the physical module it lives on (derived channels after the channels they depend on),
	 * then the schedules are added.
	 */
	private static Gen35PowerHelper createPowerHelper(Gen4Description description, Configuration configuration, List<AbstractFEModule> modules) {
		Gen35PowerHelper helper = new Gen35PowerHelper();
		int latency = description.getLatency();
		int readTime = description.calculateReadTime();

		// The LinkedHashSet keeps the configuration's order and drops equal channels, so no
		// channel joins a module twice.
		Set<L2RuskinChannel> channels = new LinkedHashSet<>(configuration.getChannels());
		List<L2RuskinChannel> ordered = new ArrayList<>();
		// Two passes put every non-derived channel before any derived one, each group in its
		// original order.
		channels.stream().filter(c -> !c.isDerived()).forEach(ordered::add);
		channels.stream().filter(L2RuskinChannel::isDerived).forEach(ordered::add);

		for (L2RuskinChannel channel : ordered) {
			AbstractFEModule module = findModule(modules, channel);
			// When no module has the channel's address, the type comes from the channel's base
			// address and the module is taken as non-CPU.
			if (module != null) {
				helper.addModule(module.getTypeString(), module.getPhysicalBaseAddress(), description.getFirmwareVersion(),
						description.getPCBVersion(), channel, module.isCPUModule(), latency, readTime);
			} else {
				ModuleType type = ModuleType.typeFromAddress(channel.getBaseAddress());
				helper.addModule(type.getTypeString(), channel.getBaseAddress(), description.getFirmwareVersion(),
						description.getPCBVersion(), channel, false, latency, readTime);
			}
		}
		// Schedules are added only after every module is in place.
		helper.addConfiguration(configuration);
		return helper;
	}

	private static AbstractFEModule findModule(List<AbstractFEModule> modules, L2RuskinChannel channel) {
		// Without a module list, every channel uses the address fallback.
		if (modules == null) {
			return null;
		}
		for (AbstractFEModule module : modules) {
			// The first module with the channel's address wins.
			if (module.getAddress() == channel.getAddress()) {
				return module;
			}
		}
		return null;
	}

	private static double getContinuousPowerInWatts(PowerModule module) {
		// A module or sensor with no sampling schedule adds 0 W, whatever its power values.
		if (module instanceof AbstractPowerModule power && !module.getSamplingSchedules().isEmpty()) {
			return power.getContinuousPowerInWatts();
		}
		return 0;
	}

	/**
	 * Euclid's algorithm: gcd(2000, 3000) is 1000.
	 */
	private static long gcd(long a, long b) {
		while (b != 0) {
			final long t = b;
			b = a % b;
			a = t;
		}
		return a;
	}

	private static long lcm(long a, long b) {
		// Dividing before multiplying keeps the intermediate small: 2000 / 1000 × 3000 = 6000.
		return Math.abs(a / gcd(a, b) * b);
	}

	/**
	 * Static utility class; not instantiable.
	 */
	private AutonomyEngine3_5() {
	}
}
