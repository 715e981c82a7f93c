package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

/**
 * A description plus an ordered list of profile rules for picking a sensor profile id.
 */
public class SensorMappingEntry {
	private String description;
	private List<SensorProfileRule> profiles;

	public SensorMappingEntry() {}

	public SensorMappingEntry(String description, List<SensorProfileRule> profiles) {
		this.description = description;
		this.profiles = profiles;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<SensorProfileRule> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<SensorProfileRule> profiles) {
		this.profiles = profiles;
	}

	/**
	 * Resolve the sensor profile id for a given firmware type and version by evaluating
	 * the profile rules in order. The first rule whose
	 * {@link SensorProfileRule#matches(FirmwareType, FirmwareVersion)} returns true wins.
	 *
	 * @param firmwareType the firmware type reported by the sensor
	 * @param version      the sensor firmware version
	 * @return the matching profile id, or null when no rule matches
	 */
	public String resolveProfileId(FirmwareType firmwareType, FirmwareVersion version) {
		if (profiles == null) {
			return null;
		}
		// Order matters: when rules overlap, the first match hides the later ones, so more
		// specific rules must come first.
		for (SensorProfileRule rule : profiles) {
			if (rule.matches(firmwareType, version)) {
				return rule.getProfileId();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return String.format("SensorMappingEntry [description=%s, profiles=%s]", description, profiles);
	}
}
