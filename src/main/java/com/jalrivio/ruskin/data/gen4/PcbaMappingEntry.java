package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A PCBA entry in the PCBA mapping.
 * <p>
 * Represents a specific PCBA entry in the PCBA mapping.
 * Maps firmware versions for this specific identifier (PCBA) to a profile id in
 * the power profiles mapping.
 * </p>
 */
public class PcbaMappingEntry {

	private String description;

	private List<PcbaProfileRule> profiles;

	/**
	 * No-argument constructor, as required by Jackson.
	 */
	public PcbaMappingEntry() {
		// Starting with an empty list lets resolveProfileId run before any setter call. The other
		// constructor keeps the caller's list as given, even a null one.
		this.profiles = new ArrayList<>();
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param description The description of the PCBA.
	 * @param profiles The profile rules for the PCBA.
	 */
	public PcbaMappingEntry(String description, List<PcbaProfileRule> profiles) {
		this.description = description;
		this.profiles = profiles;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<PcbaProfileRule> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<PcbaProfileRule> profiles) {
		this.profiles = profiles;
	}

	/**
	 * Finds the power profile id for the given firmware version in this
	 * PCBA power mapping entry.
	 * 
	 * @param firmwareVersion The firmware version to look for.
	 * @return The profile id of the first matching rule, or null if none found.
	 */
	public String resolveProfileId(final FirmwareVersion firmwareVersion) {
		// Rules are checked in list order and the first match wins, so the more specific rules
		// must come first. A null list throws NullPointerException here.
		for (final PcbaProfileRule profileIdRef : profiles) {
			if (profileIdRef.matches(firmwareVersion)) {
				return profileIdRef.getProfileId();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return String.format("PcbaMappingEntry [description=%s, profiles=%s]", description, profiles);
	}
}
