/*
 * Stores and reads the winch, profile and connection settings as named entries in RBRPreferences,
 * so that callers deal with typed values rather than keys. Each key is a namespaced string
 * constant, and each getter passes that key plus a fallback value to RBRPreferences. The setters
 * write values through unchanged. There is no state of its own and no required call order. The
 * cable, speed and diameter limits are stored as ints, and helper getters divide them by ten to
 * give real units.
 */
package com.jalrivio.ruskin.data.winch;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

public class WinchPreferences {

	/**
	 * These three keys describe the instrument the winch is paired with.
	 * getCervelloInstrumentSerialNumber, getCervelloIp and getCervelloInstrumentPort read them,
	 * along with the matching setters, so the names of the keys and the names of the accessors
	 * differ.
	 */
	public static final String ASSOCIATED_INSTRUMENT_SN = "com.jalrivio.ruskin.data.winch.associatedInstrumentSerialNumber";
	public static final String ASSOCIATED_INSTRUMENT_IP = "com.jalrivio.ruskin.data.winch.associatedInstrumentIp";
	public static final String ASSOCIATED_INSTRUMENT_PORT = "com.jalrivio.ruskin.data.winch.associatedInstrumentPort";

	/**
	 * This key is separate from ASSOCIATED_INSTRUMENT_PORT: getCervelloPort reads this one with
	 * fallback 2002, while getCervelloInstrumentPort reads the other with fallback 2222. Mixing up
	 * the two keys would connect to the wrong port.
	 */
	public static final String CERVELLO_PORT = "com.jalrivio.ruskin.data.winch.cervelloPort";

	/**
	 * Creep settings are read here with fallbacks of 2.0 for distance and 0.5 for speed. This
	 * class only reads them and defines no setters for them.
	 */
	public static final String CREEP_DISTANCE = "com.jalrivio.ruskin.data.winch.creepDistance";
	public static final String CREEP_SPEED = "com.jalrivio.ruskin.data.winch.creepSpeed";

	/**
	 * Launch and pay velocities are written as doubles but read back as floats, so the stored
	 * value is narrowed on every read.
	 */
	public static final String LAUNCH_TARGET = "com.jalrivio.ruskin.data.winch.launchTarget";
	public static final String LAUNCH_VELOCITY = "com.jalrivio.ruskin.data.winch.launchVelocity";
	public static final String PAY_IN_VELOCITY = "com.jalrivio.ruskin.data.winch.payInVelocity";

	public static final String PAY_OUT_VELOCITY = "com.jalrivio.ruskin.data.winch.payOutVelocity";
	/**
	 * Live and simulated timing use separate keys. With the defaults, moves run every 100 ms live
	 * and every 250 ms simulated, and pings run every 250 ms in both modes.
	 */
	public static final String MOVE_PERIOD_MILLIS = "com.jalrivio.ruskin.data.winch.move.period";
	public static final String PING_PERIOD_MILLIS = "com.jalrivio.ruskin.data.winch.ping.period";
	public static final String SIMULATED_PING_PERIOD_MILLIS = "com.jalrivio.ruskin.data.winch.simulated.ping.period";
	public static final String SIMULATED_MOVE_PERIOD_MILLIS = "com.jalrivio.ruskin.data.winch.simulated.move.period";

	/**
	 * Profile settings come in three kinds: positions are stored as doubles, times as ints and
	 * velocities as doubles. Continuous cycles is a boolean, iteration count is an int and repeat
	 * type is a free string.
	 */
	public static final String PROFILE_STAGING_POSITION = "com.jalrivio.ruskin.data.winch.profile.staging.position";
	public static final String PROFILE_DEPLOY_VELOCITY = "com.jalrivio.ruskin.data.winch.profile.deploy.velocity";
	public static final String PROFILE_SOAK_POSITION = "com.jalrivio.ruskin.data.winch.profile.soak.position";
	public static final String PROFILE_SOAK_TIME = "com.jalrivio.ruskin.data.winch.profile.soak.time";
	public static final String PROFILE_DROP_VELOCITY = "com.jalrivio.ruskin.data.winch.profile.drop.velocity";
	public static final String PROFILE_PARK_POSITION = "com.jalrivio.ruskin.data.winch.profile.park.position";
	public static final String PROFILE_PARK_TIME = "com.jalrivio.ruskin.data.winch.profile.park.time";
	public static final String PROFILE_HAUL_VELOCITY = "com.jalrivio.ruskin.data.winch.profile.haul.velocity";
	public static final String PROFILE_DOWNLOAD_POSITION = "com.jalrivio.ruskin.data.winch.profile.download.position";
	public static final String PROFILE_DOWNLOAD_TIME = "com.jalrivio.ruskin.data.winch.profile.download.time";
	public static final String PROFILE_EMERGE_VELOCITY = "com.jalrivio.ruskin.data.winch.profile.emerge.velocity";
	public static final String PROFILE_STEAM_POSITION = "com.jalrivio.ruskin.data.winch.profile.steam.position";
	public static final String PROFILE_STEAM_TIME = "com.jalrivio.ruskin.data.winch.profile.steam.time";
	public static final String PROFILE_RECOVER_VELOCITY = "com.jalrivio.ruskin.data.winch.profile.recover.velocity";
	public static final String PROFILE_STORE_POSITION = "com.jalrivio.ruskin.data.winch.profile.store.position";
	public static final String PROFILE_STORE_TIME = "com.jalrivio.ruskin.data.winch.profile.store.time";
	public static final String PROFILE_CONTINUOUS_CYCLES = "com.jalrivio.ruskin.data.winch.profile.continuous.cycles";
	public static final String PROFILE_ITERATION_COUNT = "com.jalrivio.ruskin.data.winch.profile.iteration.count";
	public static final String PROFILE_REPEAT_TYPE = "com.jalrivio.ruskin.data.winch.profile.repeat.type";

	/**
	 * These limits are stored as ints. The InMeters, InMillimeters and InMetersPerSecond getters
	 * divide them by 10f, while getMaxTime and getMaxPayoutTolerance return the raw stored int.
	 */
	public static final String MAX_WIND_IN_SPEED = "com.jalrivio.ruskin.data.winch.maxWindInSpeed";
	public static final String MAX_PAY_OUT_SPEED = "com.jalrivio.ruskin.data.winch.maxPayOutSpeed";
	public static final String MAX_CABLE_LENGTH = "com.jalrivio.ruskin.data.winch.maxCableLength";
	public static final String MAX_TIME = "com.jalrivio.ruskin.data.winch.maxTime";
	public static final String MAX_CABLE_DIAMETER = "com.jalrivio.ruskin.data.winch.maxCableDiameter";
	public static final String MAX_PAYOUT_TOLERANCE = "com.jalrivio.ruskin.data.winch.maxPayoutTolerance";

	/**
	 * Unlike the limits, these two keys have no constants in the defaults block: their fallbacks,
	 * 0.03 and 100, are literals written inside getTolerance and getThrottlePeriod.
	 */
	public static final String TOLERANCE = "com.jalrivio.ruskin.data.winch.tolerance";
	public static final String THROTTLE_PERIOD = "com.jalrivio.ruskin.data.winch.throttlePeriod";

	/**
	 * Defaults of the settings on the winch preference page, which restores them; the limits are in
	 * the tenths they are stored in.
	 */
	public static final String ASSOCIATED_INSTRUMENT_IP_DEFAULT = "192.168.100.2";
	/**
	 * The instrument port fallback is 2222, which is distinct from the CERVELLO_PORT_DEFAULT of
	 * 2002 on the next line.
	 */
	public static final int ASSOCIATED_INSTRUMENT_PORT_DEFAULT = 2222;
	public static final int CERVELLO_PORT_DEFAULT = 2002;
	public static final int MOVE_PERIOD_MILLIS_DEFAULT = 100;
	public static final int PING_PERIOD_MILLIS_DEFAULT = 250;
	public static final int SIMULATED_MOVE_PERIOD_MILLIS_DEFAULT = 250;
	public static final int SIMULATED_PING_PERIOD_MILLIS_DEFAULT = 250;
	public static final int MAX_WIND_IN_SPEED_DEFAULT = 50;
	public static final int MAX_PAY_OUT_SPEED_DEFAULT = 100;
	/**
	 * A stored value of 10000 reads back as 1000.0 through getMaxCableLengthInMeters.
	 */
	public static final int MAX_CABLE_LENGTH_DEFAULT = 10000;
	/**
	 * MAX_TIME has no converting getter, so its value of 3600 reaches callers unchanged through
	 * getMaxTime.
	 */
	public static final int MAX_TIME_DEFAULT = 3600;
	public static final int MAX_CABLE_DIAMETER_DEFAULT = 100;
	public static final int MAX_PAYOUT_TOLERANCE_DEFAULT = 10;

	/**
	 * The four slice keys are ints whose fallbacks fall in descending order: 15 for high speed,
	 * then 12, 7 and 3.
	 */
	public static final String HIGH_SPEED_SLICE = "com.jalrivio.ruskin.data.winch.highSpeedSlice";
	public static final String FIRST_SLICE = "com.jalrivio.ruskin.data.winch.firstSlice";
	public static final String SECOND_SLICE = "com.jalrivio.ruskin.data.winch.secondSlice";
	public static final String THIRD_SLICE = "com.jalrivio.ruskin.data.winch.thirdSlice";

	/**
	 * Reads the associated-instrument IP key, not a key of its own, and falls back to
	 * ASSOCIATED_INSTRUMENT_IP_DEFAULT.
	 */
	public static String getCervelloIp() {
		return RBRPreferences.getString(ASSOCIATED_INSTRUMENT_IP, ASSOCIATED_INSTRUMENT_IP_DEFAULT);
	}

	public static int getCervelloInstrumentPort() {
		return RBRPreferences.getInt(ASSOCIATED_INSTRUMENT_PORT, ASSOCIATED_INSTRUMENT_PORT_DEFAULT);
	}

	/**
	 * The fallback here is 0 rather than a named constant, so an unpaired setup reads as serial
	 * number 0.
	 */
	public static int getCervelloInstrumentSerialNumber() {
		return RBRPreferences.getInt(ASSOCIATED_INSTRUMENT_SN, 0);
	}

	public static int getCervelloPort() {
		return RBRPreferences.getInt(CERVELLO_PORT, CERVELLO_PORT_DEFAULT);
	}

	public static double getCreepDistance() {
		return RBRPreferences.getDouble(CREEP_DISTANCE, 2.0);
	}

	public static double getCreepSpeed() {
		return RBRPreferences.getDouble(CREEP_SPEED, 0.5);
	}

	public static double getDeployVelocity() {
		return RBRPreferences.getDouble(PROFILE_DEPLOY_VELOCITY, 2.0);
	}

	public static double getDownloadPosition() {
		return RBRPreferences.getDouble(PROFILE_DOWNLOAD_POSITION, 3.0);
	}

	public static int getDownloadTime() {
		return RBRPreferences.getInt(PROFILE_DOWNLOAD_TIME, 10);
	}

	public static double getDropVelocity() {
		return RBRPreferences.getDouble(PROFILE_DROP_VELOCITY, 2.0);
	}

	public static double getEmergeVelocity() {
		return RBRPreferences.getDouble(PROFILE_EMERGE_VELOCITY, 2.0);
	}

	public static int getFirstSlice() {
		return RBRPreferences.getInt(FIRST_SLICE, 12);
	}

	public static double getHaulVelocity() {
		return RBRPreferences.getDouble(PROFILE_HAUL_VELOCITY, 2.0);
	}

	public static int getHighSpeedSlice() {
		return RBRPreferences.getInt(HIGH_SPEED_SLICE, 15);
	}

	public static int getIterationCount() {
		return RBRPreferences.getInt(PROFILE_ITERATION_COUNT, 1);
	}

	/**
	 * The stored double is narrowed to float. For example, a stored 0.1 comes back as the nearest
	 * float, not the exact double.
	 */
	public static float getLaunchTarget() {
		return (float) RBRPreferences.getDouble(LAUNCH_TARGET, 0.0);
	}

	public static float getLaunchVelocity() {
		return (float) RBRPreferences.getDouble(LAUNCH_VELOCITY, 2.0);
	}

	public static int getMaxCableDiameter() {
		return RBRPreferences.getInt(MAX_CABLE_DIAMETER, MAX_CABLE_DIAMETER_DEFAULT);
	}

	public static int getMaxPayoutTolerance() {
		return RBRPreferences.getInt(MAX_PAYOUT_TOLERANCE, MAX_PAYOUT_TOLERANCE_DEFAULT);
	}

	/**
	 * The divisor is the float 10f, so the division is done in floating point rather than integer
	 * arithmetic: 100 gives 10.0 and 25 gives 2.5, not 2.
	 */
	public static float getMaxCableDiameterInMillimeters() {
		return getMaxCableDiameter() / 10f;
	}

	public static int getMaxCableLength() {
		return RBRPreferences.getInt(MAX_CABLE_LENGTH, MAX_CABLE_LENGTH_DEFAULT);
	}

	public static float getMaxCableLengthInMeters() {
		return getMaxCableLength() / 10f;
	}

	public static int getMaxPayOutSpeed() {
		return RBRPreferences.getInt(MAX_PAY_OUT_SPEED, MAX_PAY_OUT_SPEED_DEFAULT);
	}

	/**
	 * With the default of 100 this returns 10.0, and a stored 15 gives 1.5.
	 */
	public static float getMaxPayOutSpeedInMetersPerSecond() {
		return getMaxPayOutSpeed() / 10f;
	}

	public static int getMaxTime() {
		return RBRPreferences.getInt(MAX_TIME, MAX_TIME_DEFAULT);
	}

	public static int getMaxWindInSpeed() {
		return RBRPreferences.getInt(MAX_WIND_IN_SPEED, MAX_WIND_IN_SPEED_DEFAULT);
	}

	/**
	 * With the default of 50 this returns 5.0.
	 */
	public static float getMaxWindInSpeedInMetersPerSecond() {
		return getMaxWindInSpeed() / 10f;
	}

	public static int getMovePeriodMillis() {
		return RBRPreferences.getInt(MOVE_PERIOD_MILLIS, MOVE_PERIOD_MILLIS_DEFAULT);
	}

	public static double getParkPosition() {
		return RBRPreferences.getDouble(PROFILE_PARK_POSITION, 3.0);
	}

	public static int getParkTime() {
		return RBRPreferences.getInt(PROFILE_PARK_TIME, 10);
	}

	public static float getPayInVelocity() {
		return (float) RBRPreferences.getDouble(PAY_IN_VELOCITY, 0.5);
	}

	public static float getPayOutVelocity() {
		return (float) RBRPreferences.getDouble(PAY_OUT_VELOCITY, 1.5);
	}

	public static int getPingPeriodMillis() {
		return RBRPreferences.getInt(PING_PERIOD_MILLIS, PING_PERIOD_MILLIS_DEFAULT);
	}

	/**
	 * The fallback is the string "NONE". setProfileRepeatType stores any string as given, so
	 * readers must handle values other than the ones they expect.
	 */
	public static String getProfileRepeatType() {
		return RBRPreferences.getString(PROFILE_REPEAT_TYPE, "NONE");
	}

	public static double getRecoverVelocity() {
		return RBRPreferences.getDouble(PROFILE_RECOVER_VELOCITY, 2.0);
	}

	public static int getSecondSlice() {
		return RBRPreferences.getInt(SECOND_SLICE, 7);
	}

	public static int getSimulatedMovePeriodMillis() {
		return RBRPreferences.getInt(SIMULATED_MOVE_PERIOD_MILLIS, SIMULATED_MOVE_PERIOD_MILLIS_DEFAULT);
	}

	public static int getSimulatedPingPeriodMillis() {
		return RBRPreferences.getInt(SIMULATED_PING_PERIOD_MILLIS, SIMULATED_PING_PERIOD_MILLIS_DEFAULT);
	}

	public static double getSoakPosition() {
		return RBRPreferences.getDouble(PROFILE_SOAK_POSITION, 3.0);
	}

	public static int getSoakTime() {
		return RBRPreferences.getInt(PROFILE_SOAK_TIME, 10);
	}

	/**
	 * The staging position falls back to 0.0, whereas soak, park, download, steam and store
	 * positions all fall back to 3.0.
	 */
	public static double getStagingPosition() {
		return RBRPreferences.getDouble(PROFILE_STAGING_POSITION, 0.0);
	}

	public static double getSteamPosition() {
		return RBRPreferences.getDouble(PROFILE_STEAM_POSITION, 3.0);
	}

	public static int getSteamTime() {
		return RBRPreferences.getInt(PROFILE_STEAM_TIME, 10);
	}

	public static double getStorePosition() {
		return RBRPreferences.getDouble(PROFILE_STORE_POSITION, 3.0);
	}

	public static int getStoreTime() {
		return RBRPreferences.getInt(PROFILE_STORE_TIME, 10);
	}

	/**
	 * The fallback of 3 is the smallest of the four slice defaults.
	 */
	public static int getThirdSlice() {
		return RBRPreferences.getInt(THIRD_SLICE, 3);
	}

	/**
	 * The fallback of 100 is a literal here and does not come from a named default constant.
	 */
	public static int getThrottlePeriod() {
		return RBRPreferences.getInt(THROTTLE_PERIOD, 100);
	}

	/**
	 * The fallback of 0.03 is a double literal, and no constant in this class holds it.
	 */
	public static double getTolerance() {
		return RBRPreferences.getDouble(TOLERANCE, 0.03);
	}

	/**
	 * Falls back to false, so profiles do not cycle continuously unless the value has been set.
	 */
	public static boolean isContinuous() {
		return RBRPreferences.getBoolean(PROFILE_CONTINUOUS_CYCLES, false);
	}

	/**
	 * Every setter from here on writes its argument straight to RBRPreferences without range or
	 * null checks, so validation, if any, is left to the caller.
	 */
	public static void setCervelloIp(String value) {
		RBRPreferences.setString(ASSOCIATED_INSTRUMENT_IP, value);
	}

	/**
	 * This writes the instrument port key, not CERVELLO_PORT, which setCervelloPort writes.
	 */
	public static void setCervelloInstrumentPort(int value) {
		RBRPreferences.setInt(ASSOCIATED_INSTRUMENT_PORT, value);
	}

	public static void setCervelloInstrumentSerialNumber(int value) {
		RBRPreferences.setInt(ASSOCIATED_INSTRUMENT_SN, value);
	}

	public static void setCervelloPort(int value) {
		RBRPreferences.setInt(CERVELLO_PORT, value);
	}

	public static void setContinuous(boolean value) {
		RBRPreferences.setBoolean(PROFILE_CONTINUOUS_CYCLES, value);
	}

	public static void setDeployVelocity(double value) {
		RBRPreferences.setDouble(PROFILE_DEPLOY_VELOCITY, value);
	}

	public static void setDownloadPosition(double value) {
		RBRPreferences.setDouble(PROFILE_DOWNLOAD_POSITION, value);
	}

	public static void setDownloadTime(int value) {
		RBRPreferences.setInt(PROFILE_DOWNLOAD_TIME, value);
	}

	public static void setDropVelocity(double value) {
		RBRPreferences.setDouble(PROFILE_DROP_VELOCITY, value);
	}

	public static void setEmergeVelocity(double value) {
		RBRPreferences.setDouble(PROFILE_EMERGE_VELOCITY, value);
	}

	public static void setFirstSlice(int value) {
		RBRPreferences.setInt(FIRST_SLICE, value);
	}

	public static void setHaulVelocity(double value) {
		RBRPreferences.setDouble(PROFILE_HAUL_VELOCITY, value);
	}

	public static void setHighSpeedSlice(int value) {
		RBRPreferences.setInt(HIGH_SPEED_SLICE, value);
	}

	public static void setIterationCount(int value) {
		RBRPreferences.setInt(PROFILE_ITERATION_COUNT, value);
	}

	/**
	 * Takes a double even though getLaunchTarget returns a float, so a value written here may not
	 * read back exactly.
	 */
	public static void setLaunchTarget(double value) {
		RBRPreferences.setDouble(LAUNCH_TARGET, value);
	}

	public static void setLaunchVelocity(double value) {
		RBRPreferences.setDouble(LAUNCH_VELOCITY, value);
	}

	public static void setMaxCableDiameter(int value) {
		RBRPreferences.setInt(MAX_CABLE_DIAMETER, value);
	}

	public static void setMaxPayoutTolerance(int maxPayoutToleranceInMeters) {
		RBRPreferences.setInt(MAX_PAYOUT_TOLERANCE, maxPayoutToleranceInMeters);
	}

	/**
	 * The value must be in the stored tenths: a 1000 m limit is written as 10000 so that
	 * getMaxCableLengthInMeters returns 1000.0.
	 */
	public static void setMaxCableLength(int value) {
		RBRPreferences.setInt(MAX_CABLE_LENGTH, value);
	}

	/**
	 * Also stored in tenths: passing 25 makes getMaxPayOutSpeedInMetersPerSecond return 2.5.
	 */
	public static void setMaxPayOutSpeed(int value) {
		RBRPreferences.setInt(MAX_PAY_OUT_SPEED, value);
	}

	public static void setMaxTime(int value) {
		RBRPreferences.setInt(MAX_TIME, value);
	}

	public static void setMaxWindInSpeed(int value) {
		RBRPreferences.setInt(MAX_WIND_IN_SPEED, value);
	}

	public static void setMovePeriodMillis(int value) {
		RBRPreferences.setInt(MOVE_PERIOD_MILLIS, value);
	}

	public static void setParkPosition(double value) {
		RBRPreferences.setDouble(PROFILE_PARK_POSITION, value);
	}

	public static void setParkTime(int value) {
		RBRPreferences.setInt(PROFILE_PARK_TIME, value);
	}

	public static void setPayInVelocity(double value) {
		RBRPreferences.setDouble(PAY_IN_VELOCITY, value);
	}

	public static void setPayOutVelocity(double value) {
		RBRPreferences.setDouble(PAY_OUT_VELOCITY, value);
	}

	public static void setPingPeriodMillis(int value) {
		RBRPreferences.setInt(PING_PERIOD_MILLIS, value);
	}

	public static void setProfileRepeatType(String value) {
		RBRPreferences.setString(PROFILE_REPEAT_TYPE, value);
	}

	public static void setRecoverVelocity(double value) {
		RBRPreferences.setDouble(PROFILE_RECOVER_VELOCITY, value);
	}

	public static void setSecondSlice(int value) {
		RBRPreferences.setInt(SECOND_SLICE, value);
	}

	/**
	 * This only affects the simulated move period, and the live value under MOVE_PERIOD_MILLIS is
	 * left unchanged.
	 */
	public static void setSimulatedMovePeriodMillis(int value) {
		RBRPreferences.setInt(SIMULATED_MOVE_PERIOD_MILLIS, value);
	}

	public static void setSimulatedPingPeriodMillis(int value) {
		RBRPreferences.setInt(SIMULATED_PING_PERIOD_MILLIS, value);
	}

	public static void setSoakPosition(double value) {
		RBRPreferences.setDouble(PROFILE_SOAK_POSITION, value);
	}

	public static void setSoakTime(int value) {
		RBRPreferences.setInt(PROFILE_SOAK_TIME, value);
	}

	public static void setStagingPosition(double value) {
		RBRPreferences.setDouble(PROFILE_STAGING_POSITION, value);
	}

	public static void setSteamPosition(double value) {
		RBRPreferences.setDouble(PROFILE_STEAM_POSITION, value);
	}

	public static void setSteamTime(int value) {
		RBRPreferences.setInt(PROFILE_STEAM_TIME, value);
	}

	public static void setStorePosition(double value) {
		RBRPreferences.setDouble(PROFILE_STORE_POSITION, value);
	}

	public static void setStoreTime(int value) {
		RBRPreferences.setInt(PROFILE_STORE_TIME, value);
	}

	public static void setThirdSlice(int value) {
		RBRPreferences.setInt(THIRD_SLICE, value);
	}

	public static void setThrottlePeriod(int value) {
		RBRPreferences.setInt(THROTTLE_PERIOD, value);
	}

	public static void setTolerance(double value) {
		RBRPreferences.setDouble(TOLERANCE, value);
	}

	/**
	 * The private constructor stops instantiation, since every member is static and is used
	 * through the class name.
	 */
	private WinchPreferences() {

	}

}
