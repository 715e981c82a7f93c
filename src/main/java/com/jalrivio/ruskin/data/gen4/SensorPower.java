/*
 * Holds a sensor's power descriptions read from JSON, where each key other than description names
 * a firmware type and maps version strings to a PowerDescription. resolve looks up by firmware
 * type, then by the version text before any hyphen, returning null on any miss.
 */
package com.jalrivio.ruskin.data.gen4;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public class SensorPower {
	@JsonProperty("description")
	private String description;

	/** Power descriptions per firmware type, keyed by version. Only recognized FirmwareType names are stored. */
	private final Map<FirmwareType, Map<String, PowerDescription>> valuesByType = new EnumMap<>(FirmwareType.class);

	// Catch-all: any JSON key that is not "description" is treated as a FW type string
	@JsonAnySetter
	public void addFirmwareType(String key, Map<String, PowerDescription> value) {
		try {
			// valueOf throws IllegalArgumentException for names that are not FirmwareType
			// constants, so such keys are dropped instead of failing the whole parse.
			FirmwareType ft = FirmwareType.valueOf(key);
			valuesByType.put(ft, value);
		} catch (IllegalArgumentException ignored) {
			// Unknown FW types are silently ignored
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<FirmwareType, Map<String, PowerDescription>> getValuesByType() {
		return valuesByType;
	}

	public PowerDescription resolve(FirmwareType type, FirmwareVersion version) {
		if (type == null || version == null) {
			return null;
		}

		Map<String, PowerDescription> byVersion = valuesByType.get(type);
		if (byVersion == null) {
			return null;
		}

		// A version whose text is 1.2.3-rc1 is looked up under the key 1.2.3.
		return byVersion.get(getSemanticVersionCore(version));
	}

	public void setValuesByType(Map<FirmwareType, Map<String, PowerDescription>> values) {
		// This early return also covers being passed the map from getValuesByType, which clear
		// would otherwise empty before putAll copies it.
		if (Objects.equals(this.valuesByType, values)) {
			return;
		}

		this.valuesByType.clear();
		if (values != null) {
			this.valuesByType.putAll(values);
		}
	}

	private String getSemanticVersionCore(FirmwareVersion firmwareVersion) {
		String s = firmwareVersion.toString();
		int idx = s.indexOf('-');
		return idx >= 0 ? s.substring(0, idx) : s;
	}
}
