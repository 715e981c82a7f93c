/*
 * Estimates how long a Gen4 device can record before its battery or its storage runs out. For
 * memory, the bytes per second of each schedule are summed, the remaining storage is divided by
 * that total to get milliseconds, and that time is multiplied by each schedule's sample rate to
 * get a sample count. For battery, active energy per second is the sum of each schedule's sensor
 * energy plus the main board's per-sample and idle energy; the remaining capacity in millijoules
 * is divided by it. When a power description is missing, the private helpers throw
 * MissingPowerModelException; the public active-energy method catches it and returns 0, so the
 * battery estimate then becomes 0 ms.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/** Implementation of the AutonomyEngine for Gen4 devices. Provides battery and memory autonomy calculations.
 *  */
public class AutonomyEngineGen4 implements AutonomyEngine {


	private static final Logger LOG = Logger.getLogger(AutonomyEngineGen4.class);
	/**
	 * Name of the system property that turns on the info-level trace logging; running with
	 * -Druskin.trace.autonomy=true enables it.
	 */
	public static final String TRACE_ENABLED = "ruskin.trace.autonomy";

	/** Returns mJ/s needed to support a config, including the onboard main board. */
	public static double calculateActiveMilliJoulesRequiredPerSecond(ElectricalDescription description) {
		try {
			// The main board is the PCBA at address 1; if none is listed, null is passed and both
			// main-board terms become 0 with a warning.
			return calculateActiveMilliJoulesRequiredPerSecond(
					description.getPowerModel(),
					description.getSensors(),
					getMainBoardPCBA(description.getPcbaList()),
					description.getActiveSamplingSchedules(),
					description.getGen4ModuleList(),
					description.getFirmwareType(),
					description.getFirmwareVersion() );
		} catch (MissingPowerModelException e) {
			LOG.error("Autonomy energyPerSecond calculation failed due to missing power model: " + e.getMessage());
			// Returning 0 makes maximizeScheduleForBatteryUsageInMilliseconds report 0 ms instead
			// of failing.
			return 0;
		}
	}

	/** Returns the power in watts during deep sleep, or when no samples are being collected. */
	public static double calculateDeepSleepWatts(ElectricalDescription description) {
		PowerModel powerModel = description.getPowerModel();

		// With no power model, deep sleep draw is reported as 0 W.
		if (powerModel == null) {
			return 0;
		}

		double sleepMilliWatts = 0;
		// Only sensors are summed here, not the main board; a sensor with no power description
		// adds nothing.
		for (Sensor sensor: description.getSensors()) {
			PowerDescription sensorDesc = powerModel.getSensorPower(sensor.getPowerIdentifier(),
					description.getFirmwareType(), description.getFirmwareVersion());

			if (sensorDesc != null) {
				sleepMilliWatts += sensorDesc.getSleepPower();
			}
		}

		// The summed sleep power is treated as milliwatts, e.g. 250 mW becomes 0.25 W.
		return sleepMilliWatts/1000;
	}

	/** Returns Bytes/s required to support the current config. */
	public static double calculateBytesPerSecond(List<SamplingSchedule> schedules, DataStorageType dataStorageType) {
		// FLOAT32 storage uses 4 bytes per channel; every other storage type uses 8.
		int bytesPerChannel = getBytesPerChannel(dataStorageType);
		double totalBytes = 0.0;

		for (SamplingSchedule schedule : schedules) {
			double bps = scheduleBytesPerSecond(schedule, bytesPerChannel);
			totalBytes += bps;
			if (isTraceEnabled()) {
				LOG.info(String.format("Autonomy memory: Bytes per Second for : %s %.2f", schedule.getLabel(), bps ));
			}
		}

		return totalBytes;
	}

	/* returns the PCBA at address 1 (the main board), or null if none is reported. */
	public static PCBA getMainBoardPCBA(List<PCBA> pcbas)  {
		// The first PCBA at address 1 wins; an empty list gives null.
		for (PCBA pcba : pcbas) {
			if (pcba.getAddress() == 1) {
				return pcba;
			}
		}
		return null;
	}

	/** Calculates the maximum number of samples that can be saved for a deployment, based on the config and remaining
	 * data storage. */
	public static long getMaximumDeploymentSamples(ElectricalDescription description){
		// The remaining storage is used as the capacity in bytes; the result in milliseconds is
		// turned into seconds here.
		double timeUntilFullSeconds = maximizeScheduleLengthForMemory(
				description.getActiveSamplingSchedules(),
				description.getDataType(),
				description.getStorage().getRemaining())/1000.0; // milliseconds to seconds

		double estimatedSamples = 0.0;

		for (SamplingSchedule schedule : description.getActiveSamplingSchedules()) {
			double samplesPerSecond = schedule.getSamplesPerSecond();
			// Schedules that do not sample add nothing; e.g. 1 Hz plus 0.5 Hz over 86,400 s gives
			// 129,600 samples.
			if (samplesPerSecond > 0) {
				estimatedSamples += (samplesPerSecond * timeUntilFullSeconds);
			}
		}

		if(isTraceEnabled()) {
			LOG.info("Autonomy: Maximum Samples: " + estimatedSamples + " in  " + timeUntilFullSeconds/(60*60*24) + " days." );
		}

		// The cast truncates any fractional sample.
		return (long)estimatedSamples;
	}

	/**
	 * Battery life in milliseconds is the remaining capacity in mJ divided by the active mJ/s from
	 * the public energy method; any failure there yields 0.
	 */
	public static long maximizeScheduleForBatteryUsageInMilliseconds(ElectricalDescription description) {
		double milliJoulePerSecond = AutonomyEngineGen4.calculateActiveMilliJoulesRequiredPerSecond(description);
		if (milliJoulePerSecond <= 0.0d) {
			if (isTraceEnabled()) {
				LOG.error("Autonomy: Energy per second is zero or negative, cannot calculate autonomy.");
			}
			return 0L;
		}
		// The cast applies to the quotient before the ×1000, so the result is a whole number of
		// seconds in milliseconds. For example, 10,000,000 mJ / 2.5 mJ/s gives 4,000,000 s, which
		// becomes 4,000,000,000 ms.
		long remainingBatteryMilliseconds = (long) (getMilliJouleCapacity(description) / milliJoulePerSecond)*1000L;

		if(isTraceEnabled()) {
			LOG.info("Autonomy: Remaining battery capacity (mJ): " + getMilliJouleCapacity(description) );
			LOG.info("Autonomy: Remaining battery millis: " + remainingBatteryMilliseconds);
			LOG.info("Autonomy: Remaining battery days: " + (remainingBatteryMilliseconds / (1000 * 60 * 60 * 24.0 )));
		}

		return remainingBatteryMilliseconds;
	}

	/** Returns how long until data storage fills up on a device, based on recording the current schedules. */
	public static long maximizeScheduleLengthForMemory(List<SamplingSchedule> schedules, DataStorageType dataStorageType, long memoryCapacity) {
		// Worked case: one 1 Hz schedule with 3 FLOAT32 channels and no events takes 8 + 3×4 = 20
		// B/s. With 1,728,000 bytes free, that gives 86,400 s, or 86,400,000 ms.
		double totalBytesPerSecond = calculateBytesPerSecond(schedules, dataStorageType);

		// A total of zero (for example no schedules) would divide by zero, so it returns 0
		// instead.
		if (totalBytesPerSecond <= 0.0d) {
			if (isTraceEnabled()) {
				LOG.error("Autonomy memory Bytes per second is zero or negative, cannot calculate autonomy.");
			}
			return 0L;
		}

		double milliseconds = (memoryCapacity / totalBytesPerSecond) * 1000.0d;

		if(isTraceEnabled()) {
			LOG.info("Autonomy memory: Bytes per Second total : " + totalBytesPerSecond );
			LOG.info(String.format("Autonomy memory: remainingMemoryMilliseconds=%.0f memorCapacity=%d", milliseconds, memoryCapacity) );
			LOG.info(String.format("Autonomy memory: remainingMemoryDays=%.0f", (milliseconds / (1000 * 60 * 60 * 24.0))));
		}

		return (long) milliseconds;
	}

	private static double calculateActiveMilliJoulesRequiredPerSecond(
			PowerModel powerModel,
			List<Sensor> sensors,
			PCBA mainBoard,
			List<SamplingSchedule> schedules,
			List<AbstractFEModule> modules,
			FirmwareType firmwareType,
			FirmwareVersion firmwareVersion) {

		// Energy is computed only when there are modules and schedules and no schedule uses
		// regimes sampling; otherwise it logs an error and returns 0.
		if (!modules.isEmpty() && !schedules.isEmpty() &&
				(!schedules.stream().anyMatch(SamplingSchedule::isRegimesSampling))) {

			// lcm returns 0 when any sampling period is 0, so such a configuration ends here with
			// 0 mJ/s. Example: periods 1000 and 1500 ms give 3000 ms.
			long syncPeriodMs = getCommonIntervalMilliseconds(schedules);

			if (isTraceEnabled()) {
				LOG.info("Autonomy: Sync period (ms): " + syncPeriodMs);
			}

			if (syncPeriodMs <= 0) {
				return 0.0;
			}

			double totalEnergyPerSecond = 0;
			double totalSamplesPerSecond = 0;
			long minimumPeriod = Long.MAX_VALUE;

			for (SamplingSchedule schedule : schedules) {
				// The "sch_all" schedule is skipped only when other schedules exist; on its own it
				// is counted.
				if ("sch_all".equals(schedule.getLabel()) && schedules.size() > 1) {
					continue;
				}

				double samplePerSecond = schedule.getSamplesPerSecond();
				// Schedules with no sample rate contribute no sensor or main-board energy.
				if (samplePerSecond <= 0) {

					continue;
				}

				minimumPeriod = Math.min(minimumPeriod, schedule.getSamplingPeriod());

				// The main board's rate is the highest single schedule rate, not the sum. With 1
				// Hz and 4 Hz schedules, it uses 4 samples/s.
				if (samplePerSecond > totalSamplesPerSecond) {
					totalSamplesPerSecond = samplePerSecond;
				}

				// Sensor energy is summed per schedule, so a sensor whose channels appear in two
				// schedules is counted in both.
				double scheduleEnergyPerSecond = calculateScheduleEnergyConsumptionPerSecond(sensors, powerModel,
						schedule, firmwareType, firmwareVersion);
				totalEnergyPerSecond += scheduleEnergyPerSecond;
			}

			if (isTraceEnabled()) {
				LOG.info("Autonomy: Total sensor energy per sync second (mJ): " + totalEnergyPerSecond);
			}

			// Returns 0 with a warning for a null board; throws MissingPowerModelException, caught
			// by the public overload, when the board has no description.
			double mainBoardEnergyPerSample = getMainBoardEnergyPerSample(powerModel, mainBoard, firmwareType, firmwareVersion);
			double mainBoardActiveMilliJoules = mainBoardEnergyPerSample * totalSamplesPerSecond;

			double mainBoardIdleMilliJoules = calculateMainBoardIdlePowerPerSecond(powerModel, mainBoard,
					firmwareType, firmwareVersion);

			if (isTraceEnabled()) {
				LOG.info(String.format("Autonomy: Main board (%s): sample energy (mJ/s): %.3f + idle energy (mJ/s): %.3f = %.3f (mJ/s)",
						mainBoard == null ? "none" : mainBoard.getProductNumber(),
						mainBoardActiveMilliJoules, mainBoardIdleMilliJoules,
						mainBoardActiveMilliJoules + mainBoardIdleMilliJoules));
			}

			// Example: 1.2 mJ/s of sensors, plus 0.05 mJ/sample × 4 = 0.2, plus 0.3 idle, gives
			// 1.7 mJ/s.
			totalEnergyPerSecond += mainBoardActiveMilliJoules + mainBoardIdleMilliJoules;

			if (isTraceEnabled()) {
				LOG.info("Autonomy: millijoules per second: " + totalEnergyPerSecond);
			}

			return totalEnergyPerSecond;

		} else {
			LOG.error("Autonomy: Zero joules per second active.");
			return 0;
		}
	}

	// Mirrors the main-board active branch: a null main board is a warn+0, a known-but-unpowered board throws.
	private static double calculateMainBoardIdlePowerPerSecond(
			PowerModel powerModel,
			PCBA pcba,
			FirmwareType firmwareType,
			FirmwareVersion firmwareVersion) {

		if (pcba == null) {
			LOG.warn("Autonomy: no main board PCBA reported; main board idle power treated as 0.");
			return 0.0;
		}

		// The description is looked up by product number and firmware version only; firmwareType
		// appears only in the exception text.
		PowerDescription mainBoardDesc = powerModel.getPcbaPower(pcba.getProductNumber(), firmwareVersion);
		if (mainBoardDesc != null) {
			return mainBoardDesc.getIdlePower();
		}

		throw new MissingPowerModelException(String.format(
				"No power description found for pcba: %s firmwareType: %s firmwareVersion: %s",
				pcba.toString(), firmwareType.toString(), firmwareVersion.toString()));
	}

	private static double calculateScheduleEnergyConsumptionPerSecond(
			List<Sensor> sensors,
			PowerModel powerModel,
			SamplingSchedule schedule,
			FirmwareType firmwareType,
			FirmwareVersion firmwareVersion) {

		double totalEnergy = 0.0d;

		long activeTimeMs = schedule.getActiveTimeMillis();
		// A schedule with no active time adds nothing for any sensor.
		if (activeTimeMs <= 0) {
			return 0.0;
		}

		for (Sensor sensor : sensors) {
			List<String> channelLabels = sensor.getChannelLabels();

			// A sensor takes part if any schedule channel label is one of its channel labels.
			// Channels that are not L2RuskinChannel are compared by their toString.
			if (schedule.getChannels().stream().anyMatch(ch -> channelLabels.contains(getChannelLabel(ch)))) {

				if (isTraceEnabled()) {
					LOG.info("Autonomy: " + schedule.getLabel() + " " + sensor.getProductNumber() +
							" samples per second: " + schedule.getSamplesPerSecond() +
							" active time (ms): " + activeTimeMs);
				}

				totalEnergy += calculateSensorEnergyPerSecond(sensor, powerModel, schedule, firmwareType, firmwareVersion);
			}
		}

		if (isTraceEnabled()) {
			LOG.info("Autonomy: Schedule '" + schedule.getLabel() + "' energy per second (mJ): " + totalEnergy);
		}

		return totalEnergy;
	}

	private static double calculateSensorEnergyPerSecond(
			Sensor sensor,
			PowerModel powerModel,
			SamplingSchedule schedule,
			FirmwareType firmwareType,
			FirmwareVersion firmwareVersion) {

		double totalEnergy = 0.0d;

		// Get the power description for the sensor
		PowerDescription sensorDesc = powerModel.getSensorPower(sensor.getPowerIdentifier(), firmwareType, firmwareVersion);

		// This exception propagates through the schedule loop to the public overload, which turns
		// the whole result into 0.
		if (sensorDesc == null) {
			throw new MissingPowerModelException(String.format(
					"No power description found for sensor: %s : %s firmwareType: %s firmwareVersion: %s",
					sensor.getLabel(), sensor.getPowerIdentifier(),
					firmwareType.toString(), firmwareVersion.toString()));
		}

		// Burst-mode schedules use per-burst amortisation instead of the rate-based model below.
		if (schedule.getMode().isBurstCategory()) {
			return calculateSensorEnergyPerSecondBursty(sensor, sensorDesc, schedule);
		}

		// Determine if we power down the sensor between samples
		double samplesPerSecond = schedule.getSamplesPerSecond();
		double powerOnTimeMs = sensorPowerOnTimeMillis(sensor, schedule);
		// The sensor counts as power-cycled when its power-on time is shorter than the sample
		// interval. At 4 Hz the interval is 250 ms, so a 100 ms power-on means cycling.
		boolean isPowerCycling = powerOnTimeMs < (1000.0/samplesPerSecond);

		if (isTraceEnabled()) {
			LOG.info(String.format("Autonomy: Sensor [%s] firmwareType : %s firmwareVersion : %s",
					sensor.getProductNumber(), sensor.getFirmwareType(), sensor.getFirmwareVersion()));
			LOG.info(String.format("Autonomy: Sensor [%s] requires powerOnTime of : %.2f ms",
					sensor.getProductNumber(), powerOnTimeMs));
			LOG.info(String.format("Autonomy: Sensor [%s] inrush: %.4f idle: %.4f energyPerSample: %.4f",
					sensor.getProductNumber(), sensorDesc.getInrushEnergy(),
					sensorDesc.getIdlePower(), sensorDesc.getEnergyPerSample()));
		}


		// Zero energy per sample: use inrush and idle power over an estimated read time
		if (sensorDesc.getEnergyPerSample() == 0) {

			// Estimated read time in ms; longer for the ODO sensor.
			long readtime = sensorIsODO(sensor) ? 950 : 23;

			// For sensors with no per-sample energy, the timing-based decision is replaced by
			// fixed rate thresholds per sensor type or product number.
			isPowerCycling = lookupPowerCyclingOptical(sensor, samplesPerSecond);

			if (isPowerCycling) {
				// Example: at 0.5 Hz with 2 mJ inrush, 10 mJ/s idle and a 23 ms read, this gives
				// 0.5 × (2 + 0.23) = 1.115 mJ/s.
				totalEnergy += samplesPerSecond * (sensorDesc.getInrushEnergy() + ((sensorDesc.getIdlePower() * readtime) / 1000.0) );
				if (isTraceEnabled()) {
					LOG.info("Autonomy: Power cycling Sensor [" + sensor.getProductNumber() + "] discovered sensor: " + totalEnergy + " mJ/s");
				}
			} else {
				// A continuously powered sensor of this kind costs only its idle power.
				totalEnergy += sensorDesc.getIdlePower();
				if (isTraceEnabled()) {
					LOG.info("Autonomy: Continuous Sensor [" + sensor.getProductNumber() + "] discovered sensor: " + totalEnergy + " mJ/s");
					LOG.info(String.format("Autonomy: Continuous Sensor [%s] idlePower: %.2f * (%d - %d) / 1000.0 mJ/s",
							sensor.getProductNumber(), sensorDesc.getIdlePower(), schedule.getActiveTimeMillis(), schedule.getSettlingTimeMillis()));
				}
			}
		} else {

			// Is the sensor turned off and on between samples?
			if (isPowerCycling) {
				// The read time comes from the first matching channel; with none it is 0, leaving
				// only inrush energy.
				long readtime = sensorReadTimeMillis(sensor,schedule);
				double inrushEnergy = sensorDesc.getInrushEnergy()  * samplesPerSecond;
				// Example: 1 mJ inrush, 5 mJ/s idle, a 200 ms read at 2 Hz gives 2 + 5 × 0.2 × 2 =
				// 4 mJ/s, before per-sample energy is added.
				totalEnergy += (inrushEnergy + sensorDesc.getIdlePower() * readtime / 1000.0 * samplesPerSecond);
				if (isTraceEnabled()) {
					LOG.info("Autonomy: Power cycling Sensor [" + sensor.getProductNumber() + "] inrush energy : " + inrushEnergy + " mJ");
				}
			} else {
				// Sensor is always on, include its idle power
				totalEnergy += sensorDesc.getIdlePower();
				if (isTraceEnabled()) {
					LOG.info("Autonomy: Always On Sensor [" + sensor.getProductNumber() + "] idle power : " + sensorDesc.getIdlePower() + " mJ/s");
				}
			}

			// Account for the energy drawn by the actual samples
			totalEnergy += (sensorDesc.getEnergyPerSample() * samplesPerSecond);
		}

		if (isTraceEnabled()) {
			LOG.info("Autonomy: Sensor [" + sensor.getProductNumber() + "] active power : " + sensorDesc.getEnergyPerSample() * samplesPerSecond + " mJ/s");
		}

		if (isTraceEnabled()) {
			LOG.info("Autonomy:        Sensor '" + sensor.getProductNumber() + "' energy per second (mJ/s): " + totalEnergy);
		}

		return totalEnergy;
	}

	/**
	 * Bursty sensors are power-cycled between bursts.
	 * Inrush and idle power apply only while the burst is happening; only the active measurement samples
	 * draw continuous-rate energy. Per-burst energy is amortized over the schedule period.
	 */
	private static double calculateSensorEnergyPerSecondBursty(
			Sensor sensor,
			PowerDescription sensorDesc,
			SamplingSchedule schedule) {

		long periodMs = schedule.getSamplingPeriod();
		long burstDurationMs = schedule.getMeasurementDuration();
		long measurementCount = schedule.getMeasurementCount();

		// A missing period, burst length or measurement count makes the sensor cost nothing
		// instead of dividing by zero.
		if (periodMs <= 0 || burstDurationMs <= 0 || measurementCount <= 0) {
			return 0.0;
		}

		double burstDurationSec = burstDurationMs / 1000.0;
		double inrush = sensorDesc.getInrushEnergy();
		double idle = sensorDesc.getIdlePower() * burstDurationSec;
		double active = sensorDesc.getEnergyPerSample() * measurementCount;
		double mJPerBurst = inrush + idle + active;
		// Example: a 600 s period, 60 s burst, 240 measurements, 5 mJ inrush, 10 mJ/s idle and 0.1
		// mJ/sample give 5 + 600 + 24 = 629 mJ per burst, or about 1.048 mJ/s.
		double mJPerSecond = mJPerBurst / (periodMs / 1000.0);

		if (isTraceEnabled()) {
			LOG.info(String.format(
					"Autonomy: Bursty sensor [%s] per-burst: inrush=%.3f + idle=%.3f + active=%.3f = %.3f mJ; period=%.1fs -> %.4f mJ/s",
					sensor.getProductNumber(), inrush, idle, active, mJPerBurst,
					periodMs / 1000.0, mJPerSecond));
		}
		return mJPerSecond;
	}

	/** Approximates whether a sensor will power down between samples.
	 *
	 * @param sensor the optical sensor
	 * @param samplesPerSecond the sampling rate of that sensor
	 * @return true if the sensor will remove power between measurements
	 */
	private static boolean lookupPowerCyclingOptical(Sensor sensor, double samplesPerSecond) {

		// A known type decides first; a type not listed here falls through to false without
		// checking the product number.
		if (sensor.getType() != null) {
			switch (sensor.getType()) {
				case CODA_TU:
				case TRIDENTE:
				case CODA_CHLA:
					return samplesPerSecond < 8.0;
				case CODA_T_ODO:
					return samplesPerSecond < 1.0;
				case CODA_OPH:
					return samplesPerSecond < 1.0;
				case QUADRANTE:
					return samplesPerSecond < 2.0;
			}
		} else {
			switch (sensor.getProductNumber()) {
				case "0012114revG": // ODO
					return samplesPerSecond < 1.0;
				case "coda3D":
					return samplesPerSecond < 2.0;
				case "coda3PAR":
					return samplesPerSecond < 2.0;
				case "chla":
					return samplesPerSecond < 8.0;
				case "0016100revA":
					return samplesPerSecond < 8.0;
				case "tridente":
					return samplesPerSecond < 8.0;
				case "quad":
					return samplesPerSecond < 2.0;
			}
		}

		// An unrecognised sensor is treated as continuously powered.
		return false;
	}

	private static boolean sensorIsODO(Sensor sensor) {
		if (sensor != null) {
			// ODO is recognised only by this product number, so it alone gets the 950 ms read
			// time.
			if ("0012114revG".equals(sensor.getProductNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Euclid's algorithm; gcd(1000, 1500) goes 1500, 1000, 500 and returns 500.
	 */
	static private long gcd(long a, long b) {
		while (b != 0) {
			final long t = b;
			b = a % b;
			a = t;
		}
		return a;
	}

	private static int getBytesPerChannel(DataStorageType dataStorageType) {
		return (dataStorageType == DataStorageType.FLOAT32 ? 4 : 8);
	}

	private static String getChannelLabel(Object channel) {
		// Channel labels are what link schedule channels to sensors, so both sides must produce
		// the same text.
		if(channel instanceof L2RuskinChannel) {
			return ((L2RuskinChannel) channel).getLabel();
		}
		return channel.toString();
	}

	private static long getCommonIntervalMilliseconds(List<SamplingSchedule> schedules) {
		// The common interval is the least common multiple of every schedule's sampling period.
		return lcmAll(schedules.stream().mapToLong(SamplingSchedule::getSamplingPeriod).toArray());
	}

	private static double getMainBoardEnergyPerSample(
			PowerModel powerModel,
			PCBA pcba,
			FirmwareType firmwareType,
			FirmwareVersion firmwareVersion) {

		if (pcba == null) {
			// No main board reported. Warn+0.
			LOG.warn("Autonomy: no main board PCBA reported; main board active energy treated as 0.");
			return 0.0d;
		}

		PowerDescription mainBoardDesc = powerModel.getPcbaPower(pcba.getProductNumber(), firmwareVersion);
		if (mainBoardDesc != null) {
			return mainBoardDesc.getEnergyPerSample();
		} else {
			throw new MissingPowerModelException(String.format(
					"No power description found for pcba: %s firmwareType: %s firmwareVersion: %s",
					pcba.toString(), firmwareType.toString(), firmwareVersion.toString()));
		}
	}

	private static double getMilliJouleCapacity(ElectricalDescription description) {
		// Multiplies the remaining capacity by 1000 to get millijoules, e.g. 12,000 becomes
		// 12,000,000 mJ.
		return (1000L * description.getRemainingBatteryCapacity());
	}

	static private long lcm(long a, long b) {
		if (a == 0L || b == 0L) {
			return 0L;
		}
		// Dividing before multiplying keeps the intermediate value smaller; 1000 / 500 × 1500 =
		// 3000.
		return Math.abs(a / gcd(a, b) * b);
	}

	static private long lcmAll(long ... values) {
		// No periods gives 0, which the caller treats as nothing to compute.
		if (values.length == 0) {
			return 0L;
		}
		long result = values[0];
		for (int i = 1; i < values.length; i++) {
			result = lcm(result, values[i]);
		}
		return result;
	}

	private static double scheduleBytesPerSecond(SamplingSchedule schedule, int bytesPerChannel) {
		// Each sample costs 8 bytes plus one value per channel, and each event costs 16 bytes. For
		// example, 4 FLOAT32 channels at 2 Hz take 2 × 24 = 48 B/s.
		final double bytesPerSample = 8 + (schedule.getTotalChannelCount() * bytesPerChannel);
		return (schedule.getSamplesPerSecond() * bytesPerSample) + (schedule.getEventsPerSecond() * 16);
	}

	private static double sensorPowerOnTimeMillis(Sensor sensor, SamplingSchedule schedule)  {

		// Uses the first schedule channel belonging to the sensor; with none the power-on time is
		// 0, which counts as power cycling at any finite interval.
		Optional<L2RuskinChannel> channel = (schedule.getChannels().stream().
				filter((ch -> sensor.getChannelLabels().contains(getChannelLabel(ch)))).findFirst());
			return channel.isPresent() ?  channel.get().getPowerOnTimeMillis() : 0D;
	}

	private static long sensorReadTimeMillis(Sensor sensor, SamplingSchedule schedule)  {

		Optional<L2RuskinChannel> channel = (schedule.getChannels().stream().
				filter((ch -> sensor.getChannelLabels().contains(getChannelLabel(ch)))).findFirst());
		// As with power-on time, only the sensor's first matching channel supplies the read time,
		// defaulting to 0.
		return channel.isPresent() ?  channel.get().getReadTime() : 0;
	}


	/**
	 * The property is read on every call, so changing it at runtime takes effect immediately.
	 */
	private static boolean isTraceEnabled() {
		// Detected here rather than static.

		return Boolean.getBoolean(TRACE_ENABLED);
	}
}
