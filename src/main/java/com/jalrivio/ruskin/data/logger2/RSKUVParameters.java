/*
 * Holds the configuration read for a UV antifouling unit: its identity (type, address, label,
 * firmware), control flags, schedule timing, power delays, start and end actions and a PWM value.
 * Fields are filled one by one through setters. setControlFlags decodes three of the booleans from
 * a single bitfield, and setFirmwareVersion normalises the version text as it is stored. Only
 * hasUVAntifouling is fixed at construction. equals and hashCode both cover every field, so two
 * instances match only when all sixteen values agree.
 */
package com.jalrivio.ruskin.data.logger2;

import java.util.Objects;

public class RSKUVParameters {

	/**
	 * Set only by the constructor and there is no setter, so it cannot change afterwards.
	 */
	private boolean hasUVAntifouling = false;
	
	private int type;
	private int address;
	/**
	 * The string fields start empty rather than null, so their getters return a non-null value
	 * until a setter stores null.
	 */
	private String label = "";
	private String firmwareType = "";
	private String firmwareVersion = "";
	
	private boolean userCommandsAvailable;
	
	private boolean scheduleEndabled;
	private boolean startImmediately;
	private long scheduleInterval;
	private long scheduleDuration;
	
	private long powerOnDelay;
	private long powerOffDelay;
	
	private int startAction;
	private int endAction;
	
	/**
	 * Default kept until setPwm is called.
	 */
	private int pwm=38;
		
	public RSKUVParameters(final boolean hasUVAntifouling){
		this.hasUVAntifouling = hasUVAntifouling;
	}
	

	public int getAddress() {
		return address;
	}

	public int getEndAction() {
		return endAction;
	}

	public String getFirmwareType() {
		return firmwareType;
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public String getLabel() {
		return label;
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
	public long getScheduleDuration() {
		return scheduleDuration;
	}
	
	public long getScheduleInterval() {
		return scheduleInterval;
	}
	
	public int getStartAction() {
		return startAction;
	}
	
	public int getType() {
		return type;
	}

	public boolean hasUVAntifouling() {
		return hasUVAntifouling;
	}
	
	public boolean isScheduleEnabled() {
		return scheduleEndabled;
	}
	public boolean isScheduleStartImmediately() {
		return startImmediately;
	}
	public boolean isUserCommandsAvailable() {
		return userCommandsAvailable;
	}
	public void setAddress(int address) {
		this.address = address;
	}
	
	/**
	 * Decodes bit 0 into userCommandsAvailable, bit 1 into scheduleEndabled and bit 2 into
	 * startImmediately, and ignores higher bits. Each test masks one bit and compares it with that
	 * mask, so flags 0x05 give true, false, true. It overwrites whatever the individual schedule
	 * setters stored earlier, so whichever is called last wins.
	 */
	public void setControlFlags(short flags) {
		this.userCommandsAvailable = (flags & 0x01)== 1;
		this.scheduleEndabled = (flags & 0x02)== 2;
		this.startImmediately = (flags & 0x04)== 4;	
	}
	
	public void setEndAction(final int endAction) {
		this.endAction = endAction;
	}
	
	public void setFirmwareType(final String firmwareType) {
		this.firmwareType = firmwareType;
	}
	
	/**
	 * Stores the value as given unless it contains a hyphen. In that case all hyphens are removed
	 * and every dot becomes 'x', so "1.2-3" becomes "1x23". The argument must not be null, because
	 * contains is called on it.
	 */
	public void setFirmwareVersion(final String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
		
		if (this.firmwareVersion.contains("-")) {
			this.firmwareVersion = this.firmwareVersion.replace("-", "").replace(".", "x");
		}
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPowerOffDelay(long powerOffDelay) {
		this.powerOffDelay = powerOffDelay;
	}
	
	public void setPowerOnDelay(long powerOnDelay) {
		this.powerOnDelay = powerOnDelay;
	}
	
	public void setPwm(int pwm) {
		this.pwm = pwm;
	}
	public void setScheduleDuration(long scheduleDuration) {
		this.scheduleDuration = scheduleDuration;
	}
	public void setScheduleEndabled(boolean scheduleEndabled) {
		this.scheduleEndabled = scheduleEndabled;
	}
	
	public void setScheduleInterval(long scheduleInterval) {
		this.scheduleInterval = scheduleInterval;
	}
	
	public void setScheduleStartImmediately(boolean startImmediately) {
		this.startImmediately = startImmediately;
	}
	
	public void setStartAction(final int startAction) {
		this.startAction = startAction;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, endAction, firmwareType, firmwareVersion, hasUVAntifouling, label,
				powerOffDelay, powerOnDelay, pwm, scheduleDuration, scheduleEndabled, scheduleInterval, startAction,
				startImmediately, type, userCommandsAvailable);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		RSKUVParameters other = (RSKUVParameters) obj;
		if (address == other.address && endAction == other.endAction && Objects.equals(firmwareType, other.firmwareType)
				&& Objects.equals(firmwareVersion, other.firmwareVersion) && hasUVAntifouling == other.hasUVAntifouling
				&& Objects.equals(label, other.label) && powerOffDelay == other.powerOffDelay
				&& powerOnDelay == other.powerOnDelay && pwm == other.pwm
				&& scheduleDuration == other.scheduleDuration && scheduleEndabled == other.scheduleEndabled
				&& scheduleInterval == other.scheduleInterval && startAction == other.startAction
				&& startImmediately == other.startImmediately && type == other.type
				&& userCommandsAvailable == other.userCommandsAvailable) {
			return true;
		}
		return false;
	}
	
}
