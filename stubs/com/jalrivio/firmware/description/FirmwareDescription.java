/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.description;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;

/**
 * The description (meta data) that comes with a firmware release, read from its JSON form:
 *
 * <pre>
 * {"content": {"version": "1.460", "fwtype": 103, "releasedate": "04/07/2025",
 *              "criticalversion": "1.400", "recommendedversion": "1.450"},
 *  "targets": [{"pcbs": ["L"], "fwtypes": [103], "fefwtypes": [], "fehw": [], "serialnumbers": []}],
 *  "firmwareranges": [{"fwtype": "103", "from": "1.000", "to": "1.200", "priority": "critical"}]}
 * </pre>
 *
 * "fwtype" is a number for a logger's CPU firmware and a name for front-end (FE) firmware. A
 * target matches an instrument when each of its non-empty lists holds the instrument's value.
 */
public class FirmwareDescription {

	static final ObjectMapper MAPPER = new ObjectMapper();

	private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

	private final JsonNode root;
	private final FirmwareVersion firmwareVersion;
	private final LocalDate releaseDate;

	protected FirmwareDescription(JsonNode root) throws FirmwareException {
		this.root = root;
		JsonNode content = root.path("content");
		if (!content.isObject()) {
			throw new FirmwareException("Firmware description has no content");
		}
		this.firmwareVersion = version(content.path("version"));
		this.releaseDate = date(content.path("releasedate"));
	}

	static FirmwareVersion version(JsonNode node) throws FirmwareException {
		if (node.isMissingNode() || node.isNull() || node.asText().isBlank()) {
			return null;
		}
		try {
			return FirmwareVersion.of(node.asText());
		} catch (IllegalArgumentException e) {
			throw new FirmwareException("Invalid firmware version in description: " + node.asText(), e);
		}
	}

	private static LocalDate date(JsonNode node) throws FirmwareException {
		if (node.isMissingNode() || node.isNull() || node.asText().isBlank()) {
			return null;
		}
		String text = node.asText().trim();
		try {
			return text.contains("/") ? LocalDate.parse(text, US_DATE) : LocalDate.parse(text);
		} catch (DateTimeParseException e) {
			throw new FirmwareException("Invalid release date in description: " + text, e);
		}
	}

	protected JsonNode getRoot() {
		return root;
	}

	public FirmwareVersion getFirmwareVersion() {
		return firmwareVersion;
	}

	public LocalDate getReleaseDate() {
		return releaseDate;
	}

	/**
	 * @return the release's firmware type: a number as text for CPU firmware, a name for FE
	 *         firmware; null when the description names none
	 */
	public String getFirmwareType() {
		JsonNode type = root.path("content").path("fwtype");
		return type.isMissingNode() || type.isNull() ? null : type.asText();
	}

	/**
	 * @return every CPU firmware type the targets name, as text, each once
	 */
	public List<String> getFirmwareTypes() {
		Set<String> types = new LinkedHashSet<>();
		for (JsonNode target : root.path("targets")) {
			for (JsonNode type : target.path("fwtypes")) {
				types.add(type.asText());
			}
		}
		return new ArrayList<>(types);
	}

	/**
	 * Front-end firmware is firmware whose targets name front-end types.
	 */
	public boolean isFeFw() {
		for (JsonNode target : root.path("targets")) {
			if (target.path("fefwtypes").size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the release holds images for individual PCBAs
	 */
	public boolean hasPcbaTargets() {
		return false;
	}

	/**
	 * Whether the release fits a front-end of the given type.
	 */
	public boolean isCompatible(String feFwType) {
		if (feFwType == null) {
			return false;
		}
		for (JsonNode target : root.path("targets")) {
			if (contains(target.path("fefwtypes"), feFwType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the release fits a logger: some target names its firmware type and, where the target
	 * lists them, its PCB revision and its serial number.
	 */
	public boolean isCompatible(int hwSerial, int loggerFwType, String pcbRev) {
		for (JsonNode target : root.path("targets")) {
			if (!contains(target.path("fwtypes"), Integer.toString(loggerFwType))) {
				continue;
			}
			JsonNode pcbs = target.path("pcbs");
			if (pcbs.size() > 0 && (pcbRev == null || !contains(pcbs, pcbRev.trim()))) {
				continue;
			}
			JsonNode serials = target.path("serialnumbers");
			if (serials.size() > 0 && !contains(serials, Integer.toString(hwSerial))) {
				continue;
			}
			return true;
		}
		return false;
	}

	private static boolean contains(JsonNode list, String value) {
		for (JsonNode item : list) {
			if (item.asText().trim().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * How urgently an instrument running {@code installed} firmware of type {@code fwType} should
	 * move to this release: none when it already has this release or a newer one; critical below
	 * the "criticalversion"; then the priority of the first "firmwareranges" entry for the type
	 * whose from..to (both inclusive, either may be absent) holds the installed version;
	 * recommended below the "recommendedversion"; otherwise optional.
	 */
	public FirmwareUpdatePriority getUpdatePriority(String fwType, FirmwareVersion installed) {
		if (installed == null || firmwareVersion == null || !installed.isOlderThan(firmwareVersion)) {
			return FirmwareUpdatePriority.NONE;
		}
		JsonNode content = root.path("content");
		try {
			FirmwareVersion critical = version(content.path("criticalversion"));
			if (critical != null && installed.isOlderThan(critical)) {
				return FirmwareUpdatePriority.CRITICAL;
			}
			for (JsonNode range : root.path("firmwareranges")) {
				JsonNode type = range.path("fwtype");
				if (!type.isMissingNode() && fwType != null && !type.asText().equalsIgnoreCase(fwType)) {
					continue;
				}
				FirmwareVersion from = version(range.path("from"));
				FirmwareVersion to = version(range.path("to"));
				if ((from == null || !installed.isOlderThan(from)) && (to == null || !installed.isNewerThan(to))) {
					return FirmwareUpdatePriority.fromName(range.path("priority").asText("optional"));
				}
			}
			FirmwareVersion recommended = version(content.path("recommendedversion"));
			if (recommended != null && installed.isOlderThan(recommended)) {
				return FirmwareUpdatePriority.RECOMMENDED;
			}
		} catch (FirmwareException | IllegalArgumentException e) {
			// A malformed range or priority is no reason to urge an update.
			return FirmwareUpdatePriority.OPTIONAL;
		}
		return FirmwareUpdatePriority.OPTIONAL;
	}

	/**
	 * @return the description in the JSON form {@link FirmwareDescriptionParser#parse(String)} reads
	 */
	public String toJson() throws JsonProcessingException {
		return MAPPER.writeValueAsString(root);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FirmwareDescription && obj.getClass() == getClass()
				&& root.equals(((FirmwareDescription) obj).root);
	}

	@Override
	public int hashCode() {
		return root.hashCode();
	}
}
