/*
 * Gives per-sample energy and active current for each board variant from power value groups looked
 * up by variant and firmware version. A static block fills eight EnumMaps, one per always-on
 * sampling rate plus two for power-cycled operation. SOLO_T, SOLO_D and DUET_T_D go into every map
 * and UNKNOWN_MODEL into none, so its lookups return null. getActiveCurrentInMilliamps calls
 * getActiveEnergyInJoules, which picks a map by power mode and sampling period, reads a millijoule
 * value and converts it to joules. The current then follows from dividing by on-time and voltage.
 */
package com.jalrivio.ruskin.data.power.sl3;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.power.channel.IPowerProfile;

import java.util.EnumMap;
import java.util.Map;

public enum PcbH implements IPowerProfile, PcbType{
	SOLO_D,
	SOLO_T,
	DUET_T_D,
	UNKNOWN_MODEL;

	/**
	 * Keyed by this enum; they are filled once in the static block below and only read afterwards.
	 */
	private static Map<PcbH, SL3PowerValueGroups> fast32Map                 = new EnumMap<>(PcbH.class);
	private static Map<PcbH, SL3PowerValueGroups> fast24Map                 = new EnumMap<>(PcbH.class);
	private static Map<PcbH, SL3PowerValueGroups> fast16Map                 = new EnumMap<>(PcbH.class);
	private static Map<PcbH, SL3PowerValueGroups> fast8Map                  = new EnumMap<>(PcbH.class);
	private static Map<PcbH, SL3PowerValueGroups> fast4Map                  = new EnumMap<>(PcbH.class);
	private static Map<PcbH, SL3PowerValueGroups> fast2Map                  = new EnumMap<>(PcbH.class);
	private static Map<PcbH, SL3PowerValueGroups> powerCycleMagicMap        = new EnumMap<>(PcbH.class);
	private static Map<PcbH, SL3PowerValueGroups> powerCycleNonMagicMap     = new EnumMap<>(PcbH.class);

	/**
	 * Both are in milliseconds. Periods at or above CAL_REQUIRED_SAMPLING_RATE use the non-magic
	 * value alone. Below it, SIXTY_SECONDS sets how many samples share one non-magic sample.
	 */
	private static final int                      CAL_REQUIRED_SAMPLING_RATE = 30000;
	private static final int                      SIXTY_SECONDS              = 60 * 1000;

	static {
		fast32Map.put(PcbH.SOLO_T, SL3PowerValueGroups.H_SOLO3_T_POWER_VALUES_32HZ);
		fast24Map.put(PcbH.SOLO_T, SL3PowerValueGroups.H_SOLO3_T_POWER_VALUES_24HZ);
		fast16Map.put(PcbH.SOLO_T, SL3PowerValueGroups.H_SOLO3_T_POWER_VALUES_16HZ);
		fast8Map.put(PcbH.SOLO_T, SL3PowerValueGroups.H_SOLO3_T_POWER_VALUES_8HZ);
		fast4Map.put(PcbH.SOLO_T, SL3PowerValueGroups.H_SOLO3_T_POWER_VALUES_4HZ);
		fast2Map.put(PcbH.SOLO_T, SL3PowerValueGroups.H_SOLO3_T_POWER_VALUES_2HZ);
		powerCycleMagicMap.put(PcbH.SOLO_T, SL3PowerValueGroups.H_SOLO3_T_POWER_VALUES_MAGIC);
		powerCycleNonMagicMap.put(PcbH.SOLO_T, SL3PowerValueGroups.H_SOLO3_T_POWER_VALUES_NONMAGIC);

		fast32Map.put(PcbH.SOLO_D, SL3PowerValueGroups.H_SOLO3_D_POWER_VALUES_32HZ);
		fast24Map.put(PcbH.SOLO_D, SL3PowerValueGroups.H_SOLO3_D_POWER_VALUES_24HZ);
		fast16Map.put(PcbH.SOLO_D, SL3PowerValueGroups.H_SOLO3_D_POWER_VALUES_16HZ);
		fast8Map.put(PcbH.SOLO_D, SL3PowerValueGroups.H_SOLO3_D_POWER_VALUES_8HZ);
		fast4Map.put(PcbH.SOLO_D, SL3PowerValueGroups.H_SOLO3_D_POWER_VALUES_4HZ);
		fast2Map.put(PcbH.SOLO_D, SL3PowerValueGroups.H_SOLO3_D_POWER_VALUES_2HZ);
		powerCycleMagicMap.put(PcbH.SOLO_D, SL3PowerValueGroups.H_SOLO3_D_POWER_VALUES_MAGIC);
		powerCycleNonMagicMap.put(PcbH.SOLO_D, SL3PowerValueGroups.H_SOLO3_D_POWER_VALUES_NONMAGIC);

		fast32Map.put(PcbH.DUET_T_D, SL3PowerValueGroups.H_DUET3_T_D_POWER_VALUES_32HZ);
		fast24Map.put(PcbH.DUET_T_D, SL3PowerValueGroups.H_DUET3_T_D_POWER_VALUES_24HZ);
		fast16Map.put(PcbH.DUET_T_D, SL3PowerValueGroups.H_DUET3_T_D_POWER_VALUES_16HZ);
		fast8Map.put(PcbH.DUET_T_D, SL3PowerValueGroups.H_DUET3_T_D_POWER_VALUES_8HZ);
		fast4Map.put(PcbH.DUET_T_D, SL3PowerValueGroups.H_DUET3_T_D_POWER_VALUES_4HZ);
		fast2Map.put(PcbH.DUET_T_D, SL3PowerValueGroups.H_DUET3_T_D_POWER_VALUES_2HZ);
		powerCycleMagicMap.put(PcbH.DUET_T_D, SL3PowerValueGroups.H_DUET3_T_D_POWER_VALUES_MAGIC);
		powerCycleNonMagicMap.put(PcbH.DUET_T_D, SL3PowerValueGroups.H_DUET3_T_D_POWER_VALUES_NONMAGIC);
	}

	private double convertMilliSecondsToSeconds(long milliseconds) {
		return milliseconds / 1000.0;
	}

	@Override
	public double getActiveCurrentInMilliamps(L2Description loggerConfig, int channelLatency, int channelReadTime) {
		double activePowerInJoules = getActiveEnergyInJoules(loggerConfig.isPowerAlwaysOn(), loggerConfig.getFirmwareVersion(), loggerConfig.getLoggingSamplingPeriod(), loggerConfig.getSingleSampleOnTime(), loggerConfig.isMagicSchemeInEffect());
		// Always-on loggers divide by a fixed one second, so the joule value serves directly as
		// watts. Power-cycled loggers divide by the single-sample on-time, converted from
		// milliseconds.
		double onTimeInSeconds     = loggerConfig.isPowerAlwaysOn() ? 1 : convertMilliSecondsToSeconds(loggerConfig.getSingleSampleOnTime());
		double activePowerInWatts  = activePowerInJoules / onTimeInSeconds;
		double voltage             = loggerConfig.getNominalSystemVoltage();
		double currentDraw         = activePowerInWatts / voltage;

		// Converts amps to milliamps: 0.006 J over 200 ms is 0.03 W, and at 3 V that is 0.01 A,
		// returned as 10.
		return currentDraw * 1000;
	}

	@Override
	public double getActiveEnergyInJoules(boolean isPowerAlwaysOn, FirmwareVersion firmwareVersion, int loggingSamplingPeriod, long singleSampleOnTime, boolean isMagicSchemeInEffect) {
		if(isPowerAlwaysOn) {
			// Periods in milliseconds must match exactly; 63 and 42 are the rounded periods of 16
			// Hz and 24 Hz, so a period of 62 falls to the default.
			switch (loggingSamplingPeriod) {

				case 500: { // 2 Hz
					// Group values are in millijoules and are converted to joules on every branch.
					return convertMilliJoulesToJoules(fast2Map.get(this).getPowerValue(firmwareVersion));
				}
				case 250: { // 4 Hz
					return convertMilliJoulesToJoules(fast4Map.get(this).getPowerValue(firmwareVersion));
				}
				case 125: { // 8 Hz
					return convertMilliJoulesToJoules(fast8Map.get(this).getPowerValue(firmwareVersion));
				}
				case 63: { // 16 Hz
					return convertMilliJoulesToJoules(fast16Map.get(this).getPowerValue(firmwareVersion));
				}
				case 42: { // 24 Hz
					return convertMilliJoulesToJoules(fast24Map.get(this).getPowerValue(firmwareVersion));
				}

				// any other period uses the 32 Hz values
				default: {
					return convertMilliJoulesToJoules(fast32Map.get(this).getPowerValue(firmwareVersion));
				}
			}
		} else {
			// A 60000 ms period takes the non-magic value alone, while 10000 ms takes the blended
			// value.
			if (loggingSamplingPeriod >= CAL_REQUIRED_SAMPLING_RATE) {
				return getPowerCycledPowerInJoules(firmwareVersion);
			}
			else {
				return getCalibrationAdjustedPowerValueInJoules(loggingSamplingPeriod, firmwareVersion);
			}
		}
	}

	private double getCalibrationAdjustedPowerValueInJoules(int loggingSamplingPeriod, FirmwareVersion firmwareVersion) {
		double powerValueForMagic          = getPowerCycledMagicPowerInJoules(firmwareVersion);
		double powerValueForNonMagic       = getPowerCycledPowerInJoules(firmwareVersion);
		// Samples per minute, floored: 10000 ms gives 6, and 7000 ms gives 8 from 8.57. For
		// positive periods under 30000 this is at least 2.
		double checkCalibrationEveryNTimes = Math.floor((double) SIXTY_SECONDS / loggingSamplingPeriod);

		// A weighted mean in which one sample in N uses the non-magic value and the rest use the
		// magic one; N = 6 gives (5 x magic + nonMagic) / 6.
		return (((checkCalibrationEveryNTimes - 1) * powerValueForMagic) + powerValueForNonMagic) / checkCalibrationEveryNTimes;
	}

	private double getPowerCycledMagicPowerInJoules(FirmwareVersion firmwareVersion) {
		return convertMilliJoulesToJoules(powerCycleMagicMap.get(this).getPowerValue(firmwareVersion));
	}

	private double getPowerCycledPowerInJoules(FirmwareVersion firmwareVersion) {
		return convertMilliJoulesToJoules(powerCycleNonMagicMap.get(this).getPowerValue(firmwareVersion));
	}

	/**
	 * Every power value group lookup passes through this, since the groups hold millijoules.
	 */
	private double convertMilliJoulesToJoules(final double milliJoules) {
		return milliJoules / 1000.0;
	}

	}
