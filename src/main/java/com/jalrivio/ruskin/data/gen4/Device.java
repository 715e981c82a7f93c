/*
 * Builds a read-only device record from a label and a map of string attributes keyed by field
 * name, all read once in the constructor. Text fields become empty strings when absent, the
 * firmware version becomes null when absent or unparsable, and timing values become zero when
 * absent or non-numeric. Every field is final and set once, and equals and hashCode cover all
 * fourteen fields, while toString shows only the label and serial number.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The type Gen 4 device.
 */
public class Device {

	private final String label;
	private final String address;
	private final String port;
	private final String deviceClass;
	private final String serialNumber;
	private final String productNumber;
	private final FirmwareVersion firmwareVersion;
	private final String firmwareType;
	private final String name;
	private final List<String> channelLabels;
	private final int powerUpTime;
	private final int cooldownTime;
	private final int powerDownTime;
	private final int inrushOffsetTime;

	/**
	 * Instantiates a new Gen 4 device.
	 *
	 * @param label reference in the device manager
	 * @param map   the device attributes keyed by field name
	 */
	public Device(String label, Map<String, String> map) {
		this.label = label;
		// The map must not be null. Address, port and class only default when the key is missing,
		// so a literal "na" value is kept as is, unlike the fields passed through clean.
		this.address = map.getOrDefault("address", "");
		this.port = map.getOrDefault("port", "");
		this.deviceClass = map.getOrDefault("class", "");
		// The "na" check is an exact, case-sensitive match, so "NA" or " na " is kept unchanged.
		this.serialNumber = clean(map.get("sn"));
		this.productNumber = clean(map.get("pn"));
		this.firmwareType = clean(map.get("fwtype"));
		this.name = clean(map.get("name"));

		// Firmware version
		this.firmwareVersion = parseFirmwareVersion(map.get("fwversion"));

		// Channel labels
		String channels = map.get("channellist");
		// Splits on a literal '|' into an unmodifiable list, so "a|b" gives [a, b]. String.split
		// drops trailing empty parts, so "a|" gives [a], while an empty string gives a list
		// holding one empty string. A missing key or "none" gives an empty list.
		this.channelLabels = (channels != null && !"none".equals(channels)) ? List.of(channels.split("\\|"))
				: Collections.emptyList();

		// Device timing
		this.powerUpTime = parseIntOrZero(map.get("poweruptime"));
		this.cooldownTime = parseIntOrZero(map.get("cooldowntime"));
		this.powerDownTime = parseIntOrZero(map.get("powerdowntime"));
		this.inrushOffsetTime = parseIntOrZero(map.get("inrushoffsettime"));
	}

	private static String clean(String value) {
		return (value == null || "na".equals(value)) ? "" : value;
	}

	/**
	 * Values are trimmed before parsing, so " 12 " gives 12. Any other failure, such as "abc" or a
	 * number too large for an int like "99999999999", falls through to the catch and gives 0, so
	 * zero cannot be told apart from a bad value.
	 */
	private static int parseIntOrZero(String value) {
		if (value == null || value.isBlank() || "na".equals(value)) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A null result means "no version known". It covers a missing, blank or "na" value, or any
	 * value that FirmwareVersion.of rejects with IllegalArgumentException.
	 */
	private static FirmwareVersion parseFirmwareVersion(String value) {
		if (value == null || value.isBlank() || "na".equals(value)) {
			return null;
		}
		try {
			return FirmwareVersion.of(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String getLabel() {
		return label;
	}

	public String getAddress() {
		return address;
	}

	public String getPort() {
		return port;
	}

	public String getDeviceClass() {
		return deviceClass;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getProductNumber() {
		return productNumber;
	}

	public FirmwareVersion getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getFirmwareType() {
		return firmwareType;
	}

	public String getName() {
		return name;
	}

	public List<String> getChannelLabels() {
		return channelLabels;
	}

	public int getPowerUpTime() {
		return powerUpTime;
	}

	public int getCooldownTime() {
		return cooldownTime;
	}

	public int getPowerDownTime() {
		return powerDownTime;
	}

	public int getInrushOffsetTime() {
		return inrushOffsetTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Device device)) {
			return false;
		}
		return Objects.equals(label, device.label) && Objects.equals(address, device.address)
				&& Objects.equals(port, device.port) && Objects.equals(deviceClass, device.deviceClass)
				&& Objects.equals(serialNumber, device.serialNumber)
				&& Objects.equals(productNumber, device.productNumber)
				&& Objects.equals(firmwareVersion, device.firmwareVersion)
				&& Objects.equals(firmwareType, device.firmwareType) && Objects.equals(name, device.name)
				&& Objects.equals(channelLabels, device.channelLabels) && powerUpTime == device.powerUpTime
				&& cooldownTime == device.cooldownTime && powerDownTime == device.powerDownTime
				&& inrushOffsetTime == device.inrushOffsetTime;
	}

	@Override
	public int hashCode() {
		return Objects.hash(label, address, port, deviceClass, serialNumber, productNumber, firmwareVersion,
				firmwareType, name, channelLabels, powerUpTime, cooldownTime, powerDownTime, inrushOffsetTime);
	}

	@Override
	public String toString() {
		// Only the label and serial number are shown, e.g. "Device dev1 (12345)".
		return String.format("Device %s (%s)", label, serialNumber);
	}
}
