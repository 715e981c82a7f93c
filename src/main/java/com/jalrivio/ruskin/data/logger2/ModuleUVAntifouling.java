/*
 * Holds the schedule and state of a UV antifouling module: interval, duration, PWM level, power
 * delays, LED status and availability. Values arrive in one of three ways: as a string map through
 * setParameters, as a predefined UVPowerOptions through configure or configureForShipment, or as a
 * copy of another instance through update. updatePowerSelection matches the raw scheduled,
 * interval, duration and PWM values against the predefined options; a null selection means the
 * configuration is custom. Power draw and duty cycle are derived from the current fields, and
 * legacy status is a flag that a caller sets, typically by checking isLegacySerialNumber.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.ui.pages.logger3.uv.UVPowerOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The ModuleUVAntifouling class holds the configuration and state of a UV
 * antifouling module. Legacy modules are identified by the instrument's
 * serial number.
 */
public class ModuleUVAntifouling {

	/**
	 * Instrument serial numbers treated as legacy modules; isLegacySerialNumber looks them up by
	 * exact string match.
	 */
	private static final List<String> LEGACY_INSTRUMENT_SERIAL_NUMBER = Arrays.asList("204841", "204843", "204844", "206429", "206430", "206431", "206432", "206433", "206434", "206435");
	private static final int POWER_ACTIVE_MILLIWATTS = 760;
	private static final int PWM_10_ACTIVE_MILLIWATTS = 758;
	private static final int PWM_35_ACTIVE_MILLIWATTS = 2750;

	public static final String STATUS_ACTIVE = "activated";
	public static final String STATUS_INACTIVE = "deactivated";
	public static final String STATUS_UNKNOWN = "unknown";
	public static final String COMMAND_ACTIVATE = "activate";
	public static final String COMMAND_DEACTIVATE = "deactivate";

	public static final long DURATION_MINIMUM = 1000l;
	public static final long DURATION_MAXIMUM = 86400000l;
	public static final long INTERVAL_MINIMUM = 60000l;
	public static final long INTERVAL_MAXIMUM = 86400000l;

	public static ModuleUVAntifouling getDefault() {
		return new ModuleUVAntifouling();
	}

	public static long getMaximumInterval() {
		return INTERVAL_MAXIMUM;
	}

	public static long getMinimumInterval() {
		return INTERVAL_MINIMUM;
	}

	public static boolean isActive(String ledStatus) {
		return STATUS_ACTIVE.equals(ledStatus);
	}

	public static boolean isLegacySerialNumber(String logger3SerialNumber) {
		return LEGACY_INSTRUMENT_SERIAL_NUMBER.contains(logger3SerialNumber);
	}

	private boolean scheduled = false;
	private boolean available = false;
	private long interval = 60000l;
	private long duration = 1000l;
	private int pwm = 10;
	private long powerOnDelay = 0;
	private long powerOffDelay = 0;
	private long timeToEpisode = 0;
	private long operatingTime = 0;
	private boolean activateImmediatelyUponScheduleStart = false;
	private String status = STATUS_UNKNOWN;
	private boolean episodeLog = true;

	private UVPowerOptions powerSelection;
	private boolean isLegacyModule = false;

	public double getActivePowerInMilliwatts() {
		// A legacy module always reports 760 regardless of PWM. Otherwise, PWM 10 gives 758 and
		// any other PWM value gives 2750, so PWM 20 also reports 2750.
		if (isLegacyModule) { return POWER_ACTIVE_MILLIWATTS; }
		double pwerInMilliwatts;
		switch (pwm) {
		case 10:
			pwerInMilliwatts = PWM_10_ACTIVE_MILLIWATTS;
			break;
		default:
			pwerInMilliwatts = PWM_35_ACTIVE_MILLIWATTS;
			break;
		}
		return pwerInMilliwatts;
	}

	public long getDuration() {
		return duration;
	}

	public double getDutyCycle() {
		// Divides as a double. With the defaults, 1000 / 60000 ≈ 0.0167. An interval of zero gives
		// Infinity, or NaN when the duration is also zero.
		return (duration * 1.0) / interval;
	}

	public int getDutyCycleInPercent() {
		// The cast truncates toward zero, so the default duty cycle of about 1.67% reports 1.
		return (int) (getDutyCycle() * 100.0);
	}

	public boolean getEpisodeLog() {
		return episodeLog;
	}

	public long getInterval() {
		return interval;
	}

	public String getLEDStatus() {
		return status;
	}

	public long getOperatingTime() {
		return operatingTime;
	}

	public long getPowerOffDelay() {
		return powerOffDelay;
	}

	public long getPowerOnDelay() {
		return powerOnDelay;
	}

	public int getPwm() {
		return pwm;
	}

	public long getTimeToEpisode() {
		return timeToEpisode;
	}

	public boolean isActive() {
		return STATUS_ACTIVE.equals(status);
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isCustom() {
		return powerSelection == null;
	}

	public boolean isLegacyModule() {
		return isLegacyModule;
	}

	public boolean isLowPowerPWM() {
		return pwm <= 10;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public boolean isStartScheduleWithActiveState() {
		return activateImmediatelyUponScheduleStart;
	}

	public boolean isScheduledWithCurrentUserPowerOptions() {
		// All four conditions must hold. A custom configuration (null selection) or a legacy
		// module returns false even when scheduled.
		return isAvailable() && isScheduled() && !isLegacyModule() && !isCustom();
	}

	public boolean requiresActivationChange(boolean activationState) {
		// XOR is true only when the current state differs from the requested one. For example, an
		// active module with a requested state of false returns true.
		return isActive() ^ activationState;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public void setDuration(long duration) {
		// Rounds down to a multiple of DURATION_MINIMUM: 2500 becomes 2000, and any value below
		// 1000 becomes 0.
		this.duration = (duration / DURATION_MINIMUM) * DURATION_MINIMUM;
	}

	public void setEpisodeLog(boolean episodeLog) {
		this.episodeLog = episodeLog;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setIsLegacyModule(boolean isLegacyModule) {
		this.isLegacyModule = isLegacyModule;
	}

	public void setOperatingTime(long operatingTime) {
		this.operatingTime = operatingTime;
	}

	public void setParameters(Map<String, String> options) {
		// Boolean.valueOf gives false for any value other than "true" ignoring case. Duration here
		// is stored without the rounding that setDuration applies.
		scheduled = Boolean.valueOf(options.getOrDefault("scheduled", Boolean.TRUE.toString()));
		duration = Long.parseLong(options.getOrDefault("duration", Long.toString(DURATION_MINIMUM)));
		interval = Long.parseLong(options.getOrDefault("interval", Long.toString(INTERVAL_MINIMUM)));
		// A non-numeric duration, interval or delay throws NumberFormatException out of this
		// method, leaving earlier fields already assigned.
		powerOnDelay = Long.parseLong(options.getOrDefault("powerondelay", "10"));
		powerOffDelay = Long.parseLong(options.getOrDefault("poweroffdelay", "10"));

		try {
			// Only this key is guarded: a non-numeric value sets 0, while a missing key defaults
			// to 6000.
			timeToEpisode = Long.parseLong(options.getOrDefault("timetoepisode", "6000"));
		} catch (NumberFormatException ex) {
			timeToEpisode = 0;
		}

		activateImmediatelyUponScheduleStart = Boolean.valueOf(options.getOrDefault("startimmediate", Boolean.FALSE.toString()));
		available = true;
		// Must run after the assignments above because matching reads scheduled, interval and
		// duration. PWM is not read from the map, so its current value takes part in the match.
		updatePowerSelection();
	}

	public void setPowerOffDelay(int powerOffDelay) {
		this.powerOffDelay = powerOffDelay;
	}

	public void setPowerOnDelay(int powerOnDelay) {
		this.powerOnDelay = powerOnDelay;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public void setStartImmediately(boolean startImmediately) {
		this.activateImmediatelyUponScheduleStart = startImmediately;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTimeToEpisode(long timeToEpisode) {
		this.timeToEpisode = timeToEpisode;
	}

	public void update(ModuleUVAntifouling state) {
		// Copies state, schedule flags, delays and duration, but leaves interval, PWM, episodeLog,
		// the legacy flag and the power selection unchanged.
		this.scheduled = state.isScheduled();
		this.available = state.isAvailable();
		this.status = state.getLEDStatus();
		this.powerOnDelay = state.getPowerOnDelay();
		this.powerOffDelay = state.getPowerOffDelay();
		this.timeToEpisode = state.getTimeToEpisode();
		this.activateImmediatelyUponScheduleStart = state.isStartScheduleWithActiveState();
		this.duration = state.getDuration();
		this.operatingTime = state.getOperatingTime();
	}

	public boolean isErrorState() {
		// Any status other than the two known values counts as an error, including the initial
		// STATUS_UNKNOWN and null.
		return !(STATUS_ACTIVE.equals(status) || STATUS_INACTIVE.equals(status));
	}

	//Instructions to setup a logger3 for shipment
	public void configureForShipment() {
		// The option chosen depends on isLegacyModule, so the legacy flag must be set before this
		// call.
		UVPowerOptions uvPowerOption = UVPowerOptions.getHighestPowerUserOption(isLegacyModule);
		configure(uvPowerOption);
	}

	public void configure(UVPowerOptions powerOption) {
		// Storing the option makes isCustom false. The power on/off delays, time to episode and
		// start-immediately flag are not changed.
		this.powerSelection = powerOption;
		this.interval = powerOption.getInterval();
		this.duration = powerOption.getDuration();
		this.pwm = powerOption.getPwm();
		this.scheduled = powerOption.isScheduled();
	}

	public UVPowerOptions getUserPowerLevel() {
		return powerSelection;
	}

	public void setUserPowerLevel(UVPowerOptions uvOption) {
		powerSelection = uvOption;
	}

	public void setPwm(int pwm) {
		this.pwm = pwm;
	}

	public void updatePowerSelection() {
		// Setters such as setInterval, setDuration and setPwm do not call this method, so the
		// selection keeps its earlier value until this runs again.
		try {
			// If no predefined option matches, the selection is cleared, so isCustom() reports
			// true.
			powerSelection = UVPowerOptions.get(scheduled, interval, duration, pwm);
		} catch (NoSuchElementException e) {
			//No matching predefined option, the current selection is cleared
			powerSelection = null;
		}
	}
}
