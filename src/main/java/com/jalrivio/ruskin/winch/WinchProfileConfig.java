/*
 * Holds a winch profile's settings, seeding every field from WinchPreferences when an instance is
 * built and writing each change back through the setters. Velocity, target position and hold time
 * for the five moves are grouped into Segment objects, and the flat getters and setters map onto
 * those segments: the soak values live in deploy, park in drop, download in haul, steam in emerge
 * and store in recover. The flat accessors are marked JsonIgnore, so JSON carries only the five
 * segments plus staging position, repeat type, cycle count and the continuous flag.
 * WinchProfileRunner reads these getters as it walks the states.
 */
package com.jalrivio.ruskin.winch;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.winch.profile.Segment;

/**
 * Contains configuration properties for a winch profile
 */
@JsonPropertyOrder({"stagingPosition", "profileRepeat", "numberOfCycles", "continuous"})
public class WinchProfileConfig {

	// Each new instance reads the preferences at construction, so it reflects whatever was last
	// saved rather than values fixed at class load.
	private double launchTarget = WinchPreferences.getLaunchTarget();
	private double launchVelocity = WinchPreferences.getLaunchVelocity();
	private double payInVelocity = WinchPreferences.getPayInVelocity();
	private double payOutVelocity = WinchPreferences.getPayOutVelocity();
	private double stagingPosition = WinchPreferences.getStagingPosition();

	// Segment arguments are velocity, length, time: the runner moves at the velocity to the length
	// as a position, then holds for the time. For deploy, that is the move to the soak position
	// followed by the soak hold.
	private Segment deploy = new Segment(WinchPreferences.getDeployVelocity(), WinchPreferences.getSoakPosition(),
			WinchPreferences.getSoakTime());
	private Segment drop = new Segment(WinchPreferences.getDropVelocity(), WinchPreferences.getParkPosition(),
			WinchPreferences.getParkTime());
	private Segment haul = new Segment(WinchPreferences.getHaulVelocity(), WinchPreferences.getDownloadPosition(),
			WinchPreferences.getDownloadTime());
	private Segment emerge = new Segment(WinchPreferences.getEmergeVelocity(), WinchPreferences.getSteamPosition(),
			WinchPreferences.getSteamTime());
	private Segment recover = new Segment(WinchPreferences.getRecoverVelocity(), WinchPreferences.getStorePosition(),
			WinchPreferences.getStoreTime());

	private int numberOfCycles = WinchPreferences.getIterationCount();
	private boolean continuousCycles = WinchPreferences.isContinuous();
	// valueOf needs the stored text to match a constant name exactly; any other text, or null,
	// makes construction throw.
	private WinchProfileRepeat profileRepeat = WinchProfileRepeat.valueOf(WinchPreferences.getProfileRepeatType());

	/**
	 * @return default config
	 */
	public static WinchProfileConfig getDefaultConfig() {
		// Every call builds a new object from the current preferences, so callers never share one
		// default instance.
		return new WinchProfileConfig();
	}

	/**
	 * @return the {@link #deploy} portion of the profile
	 */
	public Segment getDeploy() {
		// The live segment is returned rather than a copy, so changes made through it alter this
		// config's values.
		return deploy;
	}

	/**
	 * @return the {@link #drop} portion of the profile
	 */
	public Segment getDrop() {
		return drop;
	}

	/**
	 * @return the {@link #haul} portion of the profile
	 */
	public Segment getHaul() {
		return haul;
	}

	/**
	 * @return the {@link #emerge} portion of the profile
	 */
	public Segment getEmerge() {
		return emerge;
	}

	/**
	 * @return the {@link #recover} portion of the profile
	 */
	public Segment getRecover() {
		return recover;
	}

	// Because the launch values are ignored in JSON, a config built from JSON keeps the launch
	// values it read from preferences when it was constructed.
	@JsonIgnore
	public double getLaunchTarget() {
		return launchTarget;
	}

	@JsonIgnore
	public double getLaunchVelocity() {
		return launchVelocity;
	}

	@JsonIgnore
	public double getPayInVelocity() {
		return payInVelocity;
	}

	@JsonIgnore
	public double getPayOutVelocity() {
		return payOutVelocity;
	}

	@JsonIgnore
	public double getDeployVelocity() {
		return deploy.getVelocity();
	}

	@JsonIgnore
	public double getDownloadPosition() {
		// The download position is the haul segment's length: the runner hauls to it and then
		// holds for the haul segment's time.
		return haul.getLength();
	}

	@JsonIgnore
	public int getDownloadTimeSeconds() {
		return haul.getTime();
	}

	@JsonIgnore
	public double getDropVelocity() {
		return drop.getVelocity();
	}

	@JsonIgnore
	public double getEmergeVelocity() {
		return emerge.getVelocity();
	}

	@JsonIgnore
	public double getHaulVelocity() {
		return haul.getVelocity();
	}

	// The runner repeats while the iteration count is below this value, unless continuous mode is
	// on. With 3, the chosen section runs on iterations 1, 2 and 3, then the profile moves on.
	public int getNumberOfCycles() {
		return numberOfCycles;
	}

	@JsonIgnore
	public double getParkPosition() {
		return drop.getLength();
	}

	@JsonIgnore
	public int getParkTimeSeconds() {
		return drop.getTime();
	}

	public WinchProfileRepeat getProfileRepeat() {
		return profileRepeat;
	}

	@JsonIgnore
	public double getRecoverVelocity() {
		return recover.getVelocity();
	}

	@JsonIgnore
	public double getSoakPosition() {
		return deploy.getLength();
	}

	@JsonIgnore
	public int getSoakTimeSeconds() {
		return deploy.getTime();
	}

	public double getStagingPosition() {
		return stagingPosition;
	}

	@JsonIgnore
	public double getSteamPosition() {
		return emerge.getLength();
	}

	@JsonIgnore
	public int getSteamTimeSeconds() {
		return emerge.getTime();
	}

	@JsonIgnore
	public double getStorePosition() {
		return recover.getLength();
	}

	@JsonIgnore
	public int getStoreTimeSeconds() {
		return recover.getTime();
	}

	public boolean isContinuous() {
		return continuousCycles;
	}

	// Each setter changes the in-memory value first and then persists it, so the change survives
	// into configs built later.
	public void setLaunchTarget(double launchTarget) {
		this.launchTarget = launchTarget;
		WinchPreferences.setLaunchTarget(launchTarget);
	}

	public void setLaunchVelocity(double launchVelocity) {
		this.launchVelocity = launchVelocity;
		WinchPreferences.setLaunchVelocity(launchVelocity);
	}

	public void setPayInVelocity(double payInVelocity) {
		this.payInVelocity = payInVelocity;
		WinchPreferences.setPayInVelocity(payInVelocity);
	}

	public void setPayOutVelocity(double payOutVelocity) {
		this.payOutVelocity = payOutVelocity;
		WinchPreferences.setPayOutVelocity(payOutVelocity);
	}

	public void setDeployVelocity(double deployVelocity) {
		this.deploy.setVelocity(deployVelocity);
		WinchPreferences.setDeployVelocity(deployVelocity);
	}

	public void setDownloadPosition(double downloadPosition) {
		this.haul.setLength(downloadPosition);
		WinchPreferences.setDownloadPosition(downloadPosition);
	}

	public void setDownloadTimeSeconds(int downloadTimeSeconds) {
		this.haul.setTime(downloadTimeSeconds);
		WinchPreferences.setDownloadTime(downloadTimeSeconds);
	}

	public void setDropVelocity(double dropVelocity) {
		this.drop.setVelocity(dropVelocity);
		WinchPreferences.setDropVelocity(dropVelocity);
	}

	public void setEmergeVelocity(double emergeVelocity) {
		this.emerge.setVelocity(emergeVelocity);
		WinchPreferences.setEmergeVelocity(emergeVelocity);
	}

	public void setHaulVelocity(double haulVelocity) {
		this.haul.setVelocity(haulVelocity);
		WinchPreferences.setHaulVelocity(haulVelocity);
	}

	public void setParkPosition(double parkPosition) {
		this.drop.setLength(parkPosition);
		WinchPreferences.setParkPosition(parkPosition);
	}

	public void setParkTimeSeconds(int parkTimeSeconds) {
		this.drop.setTime(parkTimeSeconds);
		WinchPreferences.setParkTime(parkTimeSeconds);
	}

	public void setProfileRepeat(WinchProfileRepeat profileRepeat) {
		this.profileRepeat = profileRepeat;
		// Only the constant's name is persisted, which the field initializer turns back into a
		// constant with valueOf. If null is passed, the field is assigned before name() throws.
		WinchPreferences.setProfileRepeatType(profileRepeat.name());
	}

	public void setRecoverVelocity(double recoverVelocity) {
		this.recover.setVelocity(recoverVelocity);
		WinchPreferences.setRecoverVelocity(recoverVelocity);
	}

	public void setSoakPosition(double soakPosition) {
		this.deploy.setLength(soakPosition);
		WinchPreferences.setSoakPosition(soakPosition);
	}

	public void setSoakTimeSeconds(int soakTimeSeconds) {
		this.deploy.setTime(soakTimeSeconds);
		WinchPreferences.setSoakTime(soakTimeSeconds);
	}

	public void setStagingPosition(double stagingPosition) {
		this.stagingPosition = stagingPosition;
		WinchPreferences.setStagingPosition(stagingPosition);
	}

	public void setSteamPosition(double steamPosition) {
		this.emerge.setLength(steamPosition);
		WinchPreferences.setSteamPosition(steamPosition);
	}

	public void setSteamTimeSeconds(int steamTimeSeconds) {
		this.emerge.setTime(steamTimeSeconds);
		WinchPreferences.setSteamTime(steamTimeSeconds);
	}

	public void setStorePosition(double storePosition) {
		this.recover.setLength(storePosition);
		WinchPreferences.setStorePosition(storePosition);
	}

	public void setStoreTimeSeconds(int storeTimeSeconds) {
		this.recover.setTime(storeTimeSeconds);
		WinchPreferences.setStoreTime(storeTimeSeconds);
	}

	public void setNumberOfCycles(int numberOfCycles) {
		this.numberOfCycles = numberOfCycles;
		WinchPreferences.setIterationCount(numberOfCycles);
	}

	public void setContinuous(boolean continuousCycles) {
		this.continuousCycles = continuousCycles;
		// TODO add to preferences
	}

	/**
	 * Sets this config's values using another config.
	 * 
	 * @param config config containing the values
	 */
	public void set(WinchProfileConfig config) {
		// Copying goes through the setters, so after this call both this object and the
		// preferences hold the source's values. A null argument throws here, before anything has
		// changed.
		this.setContinuous(config.isContinuous());
		this.setNumberOfCycles(config.getNumberOfCycles());
		this.setProfileRepeat(config.getProfileRepeat());
		this.setStagingPosition(config.getStagingPosition());
		this.setLaunchTarget(config.getLaunchTarget());
		this.setLaunchVelocity(config.getLaunchVelocity());
		this.setPayInVelocity(config.getPayInVelocity());
		this.setPayOutVelocity(config.getPayOutVelocity());
		// Segment values are copied one at a time into this config's own segments, so the two
		// configs never end up sharing Segment objects.
		this.setDeployVelocity(config.getDeployVelocity());
		this.setDownloadPosition(config.getDownloadPosition());
		this.setDownloadTimeSeconds(config.getDownloadTimeSeconds());
		this.setDropVelocity(config.getDropVelocity());
		this.setEmergeVelocity(config.getEmergeVelocity());
		this.setHaulVelocity(config.getHaulVelocity());
		this.setParkPosition(config.getParkPosition());
		this.setParkTimeSeconds(config.getParkTimeSeconds());
		this.setProfileRepeat(config.getProfileRepeat());
		this.setRecoverVelocity(config.getRecoverVelocity());
		this.setSoakPosition(config.getSoakPosition());
		this.setSoakTimeSeconds(config.getSoakTimeSeconds());
		this.setStagingPosition(config.getStagingPosition());
		this.setSteamPosition(config.getSteamPosition());
		this.setSteamTimeSeconds(config.getSteamTimeSeconds());
		this.setStorePosition(config.getStorePosition());
		this.setStoreTimeSeconds(config.getStoreTimeSeconds());
	}
}
