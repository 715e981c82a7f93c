package com.jalrivio.ruskin.data.gen4;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Represents the power model used for battery calculations.
 * <p>
 * The model consists of power profiles that are mapped to devices via PCBA
 * and sensor power mappings, plus a list of link power descriptions.
 * </p>
 */
public class PowerModel {
	
	private static final Logger LOG = Logger.getLogger(PowerModel.class);
	
	/**
	 * Newest first means numeric revisions are sorted in descending order, e.g. "10" before "2".
	 * Non-numeric or empty revisions come before every numeric one and are sorted in reverse
	 * order, ignoring case.
	 */
	private static int compareRevisionsNewestFirst(final String leftIdentifier, final String rightIdentifier) {
		final String leftRevision = revisionSuffix(leftIdentifier);
		final String rightRevision = revisionSuffix(rightIdentifier);
		final boolean leftNumericRevision = isNumericRevision(leftRevision);
		final boolean rightNumericRevision = isNumericRevision(rightRevision);
		if (leftNumericRevision != rightNumericRevision) {
			return leftNumericRevision ? 1 : -1;	// non-numeric revisions sort before numeric ones
		}
		if (leftNumericRevision) {
			// Long.parseLong throws on a digit string that overflows long.
			return Long.compare(Long.parseLong(rightRevision), Long.parseLong(leftRevision));
		}
		// Reversing the operands puts the lexically larger revisions first, to match the
		// descending numeric order.
		return rightRevision.compareToIgnoreCase(leftRevision);
	}
	
	/**
	 * Returns the part number from a PCBA/sensor identifier by stripping its
	 * revision suffix (the {@code "rev<number>"} part of e.g.
	 * {@code "F214rrev1"}).
	 * 
	 * @param identifier The PCBA or sensor identifier, e.g. {@code "F214rrev1"}.
	 * @return The part number (e.g. {@code "F214r"}), or {@code null} if none can be
	 *         extracted.
	 */
	private static String extractBasePartNumber(final String identifier) {
		if (identifier == null) {
			return null;
		}
		// Uses the last "rev", so "h1000p_rev10" gives "h1000p_". Returns null when "rev" is
		// missing or the identifier starts with it.
		final int revIndex = identifier.lastIndexOf("rev");
		if (revIndex <= 0) {
			return null;
		}
		return identifier.substring(0, revIndex);
	}

	private static boolean isNumericRevision(final String revision) {
		// An empty revision counts as non-numeric, which keeps parseLong from ever seeing "".
		return !revision.isEmpty() && revision.chars().allMatch(Character::isDigit);
	}

	/**
	 * Returns the revision suffix of a PCBA/sensor identifier (the part after
	 * {@code "rev..."}, e.g. {@code "10"} for {@code "h1000p_rev10"}).
	 * 
	 * @param identifier The PCBA or sensor identifier, e.g. {@code "h1000p_rev10"}.
	 * @return The revision suffix, or an empty string if no {@code "rev..."} part
	 *         found.
	 */
	private static String revisionSuffix(final String identifier) {
		final int revIndex = identifier.lastIndexOf("rev");
		// Without "rev" this yields "", and the empty result sorts as non-numeric. Throws on a
		// null identifier.
		return revIndex < 0 ? "" : identifier.substring(revIndex + 3);
	}
	
	private PowerModelMetadata metadata;

	/**
	 * A map where the key is the name of the referenced power profile and the value
	 * is a {@code  PowerDescription} node that contains the actual power profile details.
	 */
	private Map<String, PowerDescription> powerProfiles;

	/**
	 * The mapping between a PCBA device in the system and its associated power
	 * profile.
	 */
	private Map<String, PcbaMappingEntry> pcbaMappings;
	
	/**
	 * An optional mapping between a sensor in the system and its associated power
	 * profile.
	 */
	private Map<String, SensorMappingEntry> sensorMapping;
	
	/**
	 * A list of link power descriptions, looked up by identifier.
	 */
	private List<LinkPowerDescription> linkPower;

	/**
	 * Finds a mapping entry for a PCBA without an explicit entry by trying the
	 * other known revisions of the same part number, newest first.
	 * 
	 * @param identifier      The PCBA identifier without an explicit mapping.
	 * @param firmwareVersion The firmware version the entry must resolve.
	 * @return The first sibling entry that resolves a profile id for the firmware
	 *         version, or {@code null} if none does.
	 */
	private PcbaMappingEntry findPcbaMappingFallback(final String identifier, final FirmwareVersion firmwareVersion) {
		// An identifier with no usable "rev" gets no fallback at all.
		final String basePartNumber = extractBasePartNumber(identifier);
		if (basePartNumber == null) {
			return null;
		}
		final List<String> siblings = new ArrayList<>();
		for (final String candidate : pcbaMappings.keySet()) {
			// The candidate keys include the identifier's own key when one exists, but this method
			// is only reached after that key was missing.
			if (basePartNumber.equals(extractBasePartNumber(candidate))) {
				siblings.add(candidate);
			}
		}
		// Sorting newest first means the latest revision that resolves the firmware version is the
		// one chosen.
		siblings.sort(PowerModel::compareRevisionsNewestFirst);
		for (final String sibling : siblings) {
			final PcbaMappingEntry mappingEntry = pcbaMappings.get(sibling);
			final String profileId = mappingEntry.resolveProfileId(firmwareVersion);
			// A sibling whose rules do not match this firmware version is skipped, and older
			// revisions are then tried.
			if (profileId != null) {
				LOG.warn(String.format(
						"No explicit power mapping for pcba %s; falling back to latest known revision %s (profile %s)",
						identifier, sibling, profileId));
				return mappingEntry;
			}
		}
		return null;
	}
	
	/**
	 * Return set of all known pcba identifiers.
	 * 
	 * @return A Set of all pcba identifiers.
	 */
	@JsonIgnore
	public Set<String> getAllPcbaIdentifiers() {
		// Returns the live key set of the mapping, so removing a key from it also removes that
		// entry.
		return pcbaMappings != null ? pcbaMappings.keySet() : Collections.emptySet();
	}

	/**
	 * Return set of all known profile identifiers.
	 * 
	 * @return A Set of all profile identifiers.
	 */
	@JsonIgnore
	public Set<String> getAllProfileIds() {
		return powerProfiles != null ? powerProfiles.keySet() : Collections.emptySet();
	}

	/**
	 * Return set of all known sensor identifiers.
	 * 
	 * @return A Set of all sensor identifiers.
	 */
	@JsonIgnore
	public Set<String> getAllSensorIdentifiers() {
		return sensorMapping != null ? sensorMapping.keySet() : Collections.emptySet();
	}

	/**
	 * Fetches all of the link power descriptions.
	 * 
	 * @return A {@code List<LinkPowerDescription>} object representing all of the link power descriptions.
	 */
	public List<LinkPowerDescription> getLinkPower() {
		return linkPower;
	}

	/**
	 * Returns a {@code LinkPowerDescription} entry for a specific identifier.
	 * 
	 * @param identifier Logger identifier
	 * @return A {@code LinkPowerDescription} object or null if nothing found.
	 */
	public LinkPowerDescription getLinkPower(final String identifier) {
		if (linkPower == null) {
			return null;
		}
		return linkPower
				.stream()
				.filter(p -> identifier.equals(p.getIdentifier()))
				.findFirst()
				.orElse(null);
	}


	/**
	 * Fetches the metadata object for this power model.
	 * @return A {@code PowerModelMetadata} object.
	 */
	public PowerModelMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Returns the PCBA description for the specified identifier.
	 * <p>
	 * The description can be <code>null</code>.
	 * </p>
	 * 
	 * @param pcbaIdentifier The identifier whose description to retrieve.
	 * @return The description of the PCBA entry, or an empty string if there is no mapping or no entry for the PCBA.
	 */
	public String getPcbaDescription(String pcbaIdentifier) {
		if (pcbaMappings != null) {
			PcbaMappingEntry mappingEntry = pcbaMappings.get(pcbaIdentifier);
			// A present entry may still return a null description, so null and "" mean different
			// things here.
			return mappingEntry != null ? mappingEntry.getDescription() : "";
		}
		return "";
	}
	
	/**
	 * Fetches a map of {@code PcbaMappingEntry} objects whose key is the PCBA identifier.
	 * 
	 * @return A {@code Map<String, PcbaMappingEntry>} object.
	 */
	public Map<String, PcbaMappingEntry> getPcbaMappings() {
		return pcbaMappings;
	}
	
	/**
	 * Returns a map of PCBA power mappings.
	 * <p>
	 * The PCBA power mapping defines how power profiles are assigned to specific PCBA
	 * identifiers and firmware versions. It acts as a lookup table that connects PCBA
	 * identifiers to power profile IDs.
	 * </p>
	 * 
	 * @return A map of {@code PcbaMappingEntry} objects, keyed by PCBA identifiers.
	 *         Never {@code null}; returns an empty map if none are defined.
	 */
	@JsonIgnore
	public Map<String, PcbaMappingEntry> getPcbaPower() {
		return pcbaMappings != null ? pcbaMappings : Collections.emptyMap();
	}
	
	/**
	 * Returns the {@code PcbaMappingEntry} associated with a given PCBA identifier.
	 *  
	 * @param identifier The PCBA identifier.
	 * @return A {@code PcbaMappingEntry}, or {@code null} if no such entry exists.
	 */
	public PcbaMappingEntry getPcbaPower(final String identifier) {
		return pcbaMappings != null ? pcbaMappings.get(identifier) : null;
	}
	
	/**
	 * Look up PCBA power mapping.
	 * <p>
	 * Looks for the pcba power mapping entry with the specified identifier. If there
	 * is none, the other known revisions of the same part number are tried, newest first.
	 * </p>
	 * <p>
	 * If the entry resolves a profile id for the firmware version and that profile
	 * exists, returns its power settings under the given identifier; otherwise
	 * returns <code>null</code>.
	 * </p>
	 * 
	 * @param pcbaIdentifier     The PCBA identifier.
	 * @param firmwareVersion    The {@code FirmwareVersion} object to match. Used to
	 *                           find the correct set of power descriptions for this
	 *                           identifier.
	 * @return Returns a PowerDescription object with the required details if match
	 *         found, otherwise <code>null</code>.
	 */
	public PowerDescription getPcbaPower(final String pcbaIdentifier, final FirmwareVersion firmwareVersion) {
		if ((powerProfiles == null) || (pcbaMappings == null)) {
			return null;
		}
		PcbaMappingEntry mappingEntry = pcbaMappings.get(pcbaIdentifier);
		if (mappingEntry == null) {
			// The fallback runs only when there is no entry for the exact identifier, never when
			// an entry exists but does not match the firmware version.
			mappingEntry = findPcbaMappingFallback(pcbaIdentifier, firmwareVersion);
		}
		if (mappingEntry == null) {
			return null;
		}
		String profileId = mappingEntry.resolveProfileId(firmwareVersion);
		if (profileId == null) {
			return null;
		}
		PowerDescription profile = powerProfiles.get(profileId);
		if (profile == null) {
			return null;
		}
		// Add PCBA identifier to a new power description
		return new PowerDescription(pcbaIdentifier, profile.getDescription(), profile.getEnergyPerSample(), profile.getIdlePower(), profile.getInrushEnergy());
	}

	/**
	 * Returns all power profiles defined in the power model.
	 * 
	 * @return A map of all power profiles, keyed by profile id.
	 */
	public Map<String, PowerDescription> getPowerProfiles() {
		return powerProfiles;
	}
	
	/**
	 * Fetches a map of {@code SensorMappingEntry} objects whose key is the sensor identifier.
	 * 
	 * @return A {@code Map<String, SensorMappingEntry>} object.
	 */
	public Map<String, SensorMappingEntry> getSensorMapping() {
		return sensorMapping;
	}

	/**
	 * Returns a map of SensorMappingEntry objects, or an empty map if none are defined.
	 * <p>
	 * A sensor power mapping defines how power profiles are associated with specific sensor
	 * identifiers, firmware types, and firmware versions. It acts as a lookup table that connects
	 * sensor identifiers to power profile IDs.
	 * </p>
	 * 
	 * @return A map of {@code SensorMappingEntry} objects, keyed by sensor identifiers, and return empty map if none are defined. 
	 */
	@JsonIgnore
	public Map<String, SensorMappingEntry> getSensorPower() {
		return sensorMapping != null ? sensorMapping : Collections.emptyMap();
	}

	/**
	 * Fetches a single {@code SensorMappingEntry} object by its sensor identifier.
	 * 
	 * @param identifier The sensor identifier.
	 * @return A {@code SensorMappingEntry} object, or {@code null} if none exists.
	 */
	public SensorMappingEntry getSensorPower(final String identifier) {
		return sensorMapping != null ? sensorMapping.get(identifier) : null;
	}

	/**
	 * Looks up sensor power from the model, given a sensor identifier, firmware
	 * type and version.
	 * 
	 * <p>
	 * The sensor's {@code SensorMappingEntry} resolves the profile id for the
	 * firmware type and version; the matching profile is returned under the
	 * given identifier.
	 * </p>
	 * 
	 * @param sensorIdentifier The sensor identifier to use for the look up.
	 * @param firmwareType     The {@code FirmwareType} to use for the look up.
	 * @param firmwareVersion  The {@code FirmwareVersion} object to match. Used to
	 *                         find the correct set of power descriptions for this
	 *                         identifier.
	 * @return Returns a {@code PowerDescription} object with the required details if
	 *         a match is found, otherwise null.
	 */
	public PowerDescription getSensorPower(final String sensorIdentifier, final FirmwareType firmwareType,
			final FirmwareVersion firmwareVersion) {
		if (sensorMapping == null || powerProfiles == null) {
			return null;
		}
		final SensorMappingEntry mappingEntry = sensorMapping.get(sensorIdentifier);
		if (mappingEntry == null) {
			return null;
		}
		final String profileId = mappingEntry.resolveProfileId(firmwareType, firmwareVersion);
		if (profileId == null) {
			return null;
		}
		final PowerDescription profile = powerProfiles.get(profileId);
		if (profile == null) {
			return null;
		}
		// Returns a fresh copy that carries sleepPower, so callers can change it without touching
		// the shared profile.
		return new PowerDescription(
				sensorIdentifier,
				profile.getDescription(),
				profile.getEnergyPerSample(),
				profile.getIdlePower(),
				profile.getInrushEnergy(),
				profile.getSleepPower()
		);
	}

	/**
	 * Returns the description for the specified sensor power mapping entry.
	 * <p>
	 * The description is optional and can be <code>null</code>.
	 * </p>
	 * 
	 * @param identifier The sensor power identifier.
	 * @return The description, an empty string if no sensor power entry is found, or null if no sensor mapping is defined.
	 */
	public String getSensorPowerDescription(final String identifier) {
		// No mapping defined
		if (sensorMapping == null) {
			// Returns null only when there is no mapping at all. An unknown identifier gets ""
			// instead.
			return null;
		}
		final SensorMappingEntry mappingEntry = sensorMapping.get(identifier);
		return mappingEntry != null ? mappingEntry.getDescription() : "";
	}

	/**
	 * Helper method to set {@link LinkPowerDescription} list.
	 * 
	 * @param linkPowers linkPowers
	 */
	public void setLinkPower(final List<LinkPowerDescription> linkPowers) {
		this.linkPower = linkPowers;
	}

	public void setMetadata(PowerModelMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Helper method to set {@link PcbaMappingEntry} hash map.
	 * 
	 * @param pcbaMappings pcbaMappings
	 */
	public void setPcbaMappings(Map<String, PcbaMappingEntry> pcbaMappings) {
		this.pcbaMappings = pcbaMappings;
	}

	/**
	 * Helper method to set {@link PowerDescription} hash map.
	 * 
	 * @param powerProfiles powerProfiles
	 */
	public void setPowerProfiles(Map<String, PowerDescription> powerProfiles) {
		this.powerProfiles = powerProfiles;
	}

	/**
	 * Helper method to set {@link SensorMappingEntry} hash map.
	 * 
	 * @param sensorMapping sensorMapping
	 */
	public void setSensorMapping(Map<String, SensorMappingEntry> sensorMapping) {
		this.sensorMapping = sensorMapping;
	}

	/**
	 * Returns a string representation of the object with the sizes of its
	 * collections, like this:
	 * 
	 * <pre>
	 * <code>PowerModel [profiles=4, pcbaMappings=4, sensorMappings=0, linkPower=1]</code>
	 * </pre>
	 * 
	 * @return A {@code String} representation of the power model.
	 */
	@Override
	public String toString() {
		return String.format(
				"PowerModel [profiles=%d, pcbaMappings=%d, sensorMappings=%d, linkPower=%d]",
				powerProfiles != null ? powerProfiles.size() : 0,
				pcbaMappings != null ? pcbaMappings.size() : 0,
				sensorMapping != null ? sensorMapping.size() : 0,
				linkPower != null ? linkPower.size() : 0);
	}
}
