package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;

/**
 * A rule of the PCBA power mapping: firmware versions between the minimum and the maximum (both
 * included; null means unbounded) use the power profile {@code profileId}.
 */
public class PcbaProfileRule {

	/**
	 * Bounds are kept as text and parsed on every match.
	 */
	private String minVersion;
	private String maxVersion;
	private String profileId;

	/**
	 * No-argument constructor, as required by Jackson.
	 */
	public PcbaProfileRule() {
	}

	public PcbaProfileRule(String minVersion, String maxVersion, String profileId) {
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		this.profileId = profileId;
	}

	/**
	 * @return whether {@code firmwareVersion} falls under this rule
	 */
	public boolean matches(FirmwareVersion firmwareVersion) {
		return isWithin(firmwareVersion, minVersion, maxVersion);
	}

	/**
	 * @return whether {@code version} lies between {@code min} and {@code max}, both included; a
	 *         null or empty bound is open, and an unknown (null) version is only within open
	 *         bounds
	 */
	static boolean isWithin(FirmwareVersion version, String min, String max) {
		// Whitespace-only bounds count as open too, like null and empty ones.
		boolean hasMin = min != null && !min.isBlank();
		boolean hasMax = max != null && !max.isBlank();
		if (version == null) {
			return !hasMin && !hasMax;
		}
		// Bounds are trimmed before parsing. This test rejects only versions below the minimum, so
		// the minimum itself matches.
		if (hasMin && version.compareTo(FirmwareVersion.of(min.trim())) < 0) {
			return false;
		}
		// Using <= 0 makes the maximum itself match as well.
		return !hasMax || version.compareTo(FirmwareVersion.of(max.trim())) <= 0;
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
		return String.format("PcbaProfileRule [minVersion=%s, maxVersion=%s, profileId=%s]", minVersion, maxVersion, profileId);
	}
}
