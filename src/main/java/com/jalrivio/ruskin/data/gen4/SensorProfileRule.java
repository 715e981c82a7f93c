package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule of the sensor power mapping: sensors of one of the listed firmware types whose firmware
 * version lies between the minimum and the maximum (both included; null means unbounded) use the
 * power profile {@code profileId}.
 */
public class SensorProfileRule {

	/**
	 * An empty list, the default, matches no sensor; so does null.
	 */
	private List<String> firmwareTypes = new ArrayList<>();
	private String minVersion;
	private String maxVersion;
	private String profileId;

	/**
	 * No-argument constructor, as required by Jackson.
	 */
	public SensorProfileRule() {
	}

	public SensorProfileRule(List<String> firmwareTypes, String minVersion, String maxVersion, String profileId) {
		// The list is kept as given, not copied, so changing it later changes the rule.
		this.firmwareTypes = firmwareTypes;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		this.profileId = profileId;
	}

	/**
	 * @return whether a sensor of {@code firmwareType} running {@code version} falls under this
	 *         rule; firmware types are compared by name, ignoring case
	 */
	public boolean matches(FirmwareType firmwareType, FirmwareVersion version) {
		// A null firmware type never matches, even for a rule with open version bounds.
		if (firmwareType == null || firmwareTypes == null
				|| firmwareTypes.stream().noneMatch(t -> t.equalsIgnoreCase(firmwareType.name()))) {
			return false;
		}
		// Uses the same version rules as PcbaProfileRule, so a null version matches only when both
		// bounds are open.
		return PcbaProfileRule.isWithin(version, minVersion, maxVersion);
	}

	public List<String> getFirmwareTypes() {
		return firmwareTypes;
	}

	public void setFirmwareTypes(List<String> firmwareTypes) {
		this.firmwareTypes = firmwareTypes;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public String getMaxVersion() {
		return maxVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	@Override
	public String toString() {
		return String.format("SensorProfileRule [firmwareTypes=%s, minVersion=%s, maxVersion=%s, profileId=%s]",
				firmwareTypes, minVersion, maxVersion, profileId);
	}
}
