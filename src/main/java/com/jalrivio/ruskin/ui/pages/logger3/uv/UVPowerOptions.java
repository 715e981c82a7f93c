/*
 * Holds a fixed set of UV power presets, each carrying a drive current, active power, interval,
 * duration, PWM value and a scheduled flag, keyed by a localized label. A static initializer
 * builds two tables, one for legacy modules and one for current modules. Each table goes into its
 * own insertion-ordered map, and every preset also goes into a combined map and a combined list.
 * Callers list the labels for a module type, fetch its highest-power preset, or resolve a preset
 * either by label or by its exact schedule values. The constructor is private, so only these
 * preset instances exist.
 */
package com.jalrivio.ruskin.ui.pages.logger3.uv;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UVPowerOptions
{
	private final String key;
	private final int driveCurrent;
	private final double activePower;
	private final long interval;
	private final long duration;
	private final int pwm;
	private final boolean scheduled;
	
	private static final Map<String, UVPowerOptions> LEGACY_OPTIONS = new LinkedHashMap<>();
	private static final Map<String, UVPowerOptions> CURRENT_OPTIONS = new LinkedHashMap<>();
	/**
	 * Legacy and current presets share the OFF label, so the current OFF preset, being put later,
	 * replaces the legacy one here.
	 */
	private static final Map<String, UVPowerOptions> ALL_OPTIONS = new LinkedHashMap<>();
	/**
	 * Unlike ALL_OPTIONS, this list keeps all eight presets, legacy first, including both OFF
	 * entries.
	 */
	private static final List<UVPowerOptions> ALL_OPTIONS_LIST = new ArrayList<>();
	
	private static final List<UVPowerOptions> LEGACY_OPTION_LIST = new ArrayList<>();
	private static final List<UVPowerOptions> CURRENT_OPTION_LIST = new ArrayList<>();
	static
	{
		// Options for legacy modules
		LEGACY_OPTION_LIST.add(new UVPowerOptions(Messages.UVScheduleControl_POWER_OPTION_OFF_LABEL, 0, 0, 120000, 1000, 10, false));
		LEGACY_OPTION_LIST.add(new UVPowerOptions(Messages.UVScheduleControl_POWER_OPTION_LIGHT_LABEL, 25, 760, 120000, 6000, 10, true));
		LEGACY_OPTION_LIST.add(new UVPowerOptions(Messages.UVScheduleControl_POWER_OPTION_MEDIUM_LABEL, 25, 760, 120000, 18000, 10, true));
		LEGACY_OPTION_LIST.add(new UVPowerOptions(Messages.UVScheduleControl_POWER_OPTION_HEAVY_LABEL, 25, 760, 120000, 36000, 10, true));
		LEGACY_OPTION_LIST.add(new UVPowerOptions(Messages.UVScheduleControl_POWER_OPTION_EXTREME_LABEL, 25, 760, 120000, 60000, 10, true));
		
		LEGACY_OPTION_LIST.forEach(uvPowerOption -> LEGACY_OPTIONS.put(uvPowerOption.getKey(), uvPowerOption));
		LEGACY_OPTION_LIST.forEach(uvPowerOption -> ALL_OPTIONS.put(uvPowerOption.getKey(), uvPowerOption));
		LEGACY_OPTION_LIST.forEach(uvPowerOption -> ALL_OPTIONS_LIST.add(uvPowerOption));
		
		// Options for current modules
		CURRENT_OPTION_LIST.add(new UVPowerOptions(Messages.UVScheduleControl_POWER_OPTION_OFF_LABEL, 0, 0, 60000, 15000, 10, false));
		CURRENT_OPTION_LIST.add(new UVPowerOptions(Messages.UVScheduleControl_POWER_OPTION_LOW_LABEL, 25, 760, 60000, 15000, 10, true));
		CURRENT_OPTION_LIST.add(new UVPowerOptions(Messages.UVScheduleControl_POWER_OPTION_STANDARD_LABEL, 100, 2750, 60000, 15000, 35, true));
		
		CURRENT_OPTION_LIST.forEach(uvPowerOption -> CURRENT_OPTIONS.put(uvPowerOption.getKey(), uvPowerOption));
		CURRENT_OPTION_LIST.forEach(uvPowerOption -> ALL_OPTIONS.put(uvPowerOption.getKey(), uvPowerOption));
		CURRENT_OPTION_LIST.forEach(uvPowerOption -> ALL_OPTIONS_LIST.add(uvPowerOption));
	}
	
	private UVPowerOptions(final String key, final int driveCurrent, final double activePower, final long interval, final long duration,
			final int pwm, final boolean scheduled)
	{
		this.key = key;
		this.driveCurrent = driveCurrent;
		this.activePower = activePower;
		this.interval = interval;
		this.duration = duration;
		this.pwm = pwm;
		this.scheduled = scheduled;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public int getDriveCurrent()
	{
		return driveCurrent;
	}
	
	public double getActivePower()
	{
		return activePower;
	}
	
	public long getInterval()
	{
		return interval;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public int getPwm()
	{
		return pwm;
	}
	
	public boolean isScheduled()
	{
		return scheduled;
	}

	/**
	 * Labels come back in insertion order; for legacy modules that is OFF, LIGHT, MEDIUM, HEAVY,
	 * EXTREME.
	 */
	public static String[] getUserOptions(boolean isLegacyModule)
	{
		return isLegacyModule ? LEGACY_OPTIONS.keySet().toArray(new String[0]) : CURRENT_OPTIONS.keySet().toArray(new String[0]);
	}
	
	/**
	 * EXTREME has the longest legacy duration, 60000 against 36000 for HEAVY. STANDARD has the
	 * highest current drive current and PWM, 100 and 35.
	 */
	public static UVPowerOptions getHighestPowerUserOption(boolean isLegacyModule)
	{
		return isLegacyModule ? LEGACY_OPTIONS.get(Messages.UVScheduleControl_POWER_OPTION_EXTREME_LABEL) :
				CURRENT_OPTIONS.get(Messages.UVScheduleControl_POWER_OPTION_STANDARD_LABEL);
	}
	
	/**
	 * Returns null for an unknown label. Because of the overwrite above, the OFF label always
	 * resolves to the current OFF preset.
	 */
	public static UVPowerOptions get(final String userPowerSelection)
	{
		return ALL_OPTIONS.get(userPowerSelection);
	}
	
	/**
	 * Needs an exact match on all four values, searched legacy first. For example, (false, 120000,
	 * 1000, 10) yields legacy OFF and (true, 60000, 15000, 35) yields STANDARD. With no match,
	 * orElseThrow raises NoSuchElementException.
	 */
	public static UVPowerOptions get(final boolean scheduled, final long interval, final long duration, final int pwm)
	{
		return ALL_OPTIONS_LIST.stream()
				.filter(option -> option.scheduled == scheduled && option.interval == interval && option.duration == duration && option.pwm == pwm)
				.findFirst()
				.orElseThrow();
	}
}
