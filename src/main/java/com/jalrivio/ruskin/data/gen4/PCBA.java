package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * PCBA bean for holding PCBA details.
 */
public class PCBA {

	/** The full PCBA label from the larger dataset (top-level key, e.g., "control_board"). */
	private final String label;

	/** The Modbus address for the PCBA, if connected via Modbus. */
	private final int address;

	/** Serial number for the PCBA, if known. */
	private String serialNumber;

	/** Part number for the PCBA, if known. */
	private String partNumber;

	/** Revision number for the PCBA, if known. */
	private String revision;

	/** Full product number of the format <code>part-numberrev<revision></code>. */
	private String productNumber;

	/** Firmware version for the PCBA, if known. */
	private FirmwareVersion firmwareVersion;

	/**
	 * Convenience constructor.
	 * 
	 * @param label          The full PCBA label from the larger dataset (top-level
	 *                       key, e.g., "control_board")
	 * @param map            The details for the PCBA. The map should include one or
	 *                       more entries for any of the following: <code>
	 *sn</code>, <code>pn</code>, <code>fw</code>, <code>fwversion</code>, and <code>address</code>.
	 */
	public PCBA(String label, Map<String, String> map) {
		// Each absent key falls back to a fixed default, so the map may hold any subset of the
		// keys and the constructor still completes.
		this.label = label;
		// A missing address defaults to 0, which getMap() and getLegacyMap() then emit, since both
		// include every address of zero or more. A non-numeric value throws NumberFormatException.
		address = Integer.parseInt(map.getOrDefault("address", "0"));
		serialNumber = map.getOrDefault("sn", "0");
		// A missing part number becomes "na", which has no "rev" to split on, so the part number
		// and revision stay null.
		setProductNumber(map.getOrDefault("pn", "na"));
		// "fwversion" takes priority over "fw". Only when both are missing does the default
		// "0.000" apply.
		String fwString = map.getOrDefault("fwversion", map.getOrDefault("fw", "0.000"));
		// An explicit "na" firmware string is mapped to "0.000" before parsing, so it is never
		// handed to FirmwareVersion.of.
		firmwareVersion = FirmwareVersion.of("na".equals(fwString) ? "0.000" : fwString);
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param label          The full PCBA label from the larger dataset (top-level
	 *                       key, e.g., "control_board")
	 * @param address        The Modbus address of the PCBA, if connected via
	 *                       Modbus. More or equal than zero value represent
	 *                       connected via Modbus.
	 * @param serialNumber   The serial number of the PCBA, if known.
	 * @param productNumber  The product number of the PCBA, in the format <code>
	 *part-numberrev<revision></code>.
	 * @param firmwareVersion The firmware version of the PCBA, in the format <code>
	 *<major>.<minor></code>.
	 */
	public PCBA(String label, int address, String serialNumber, String productNumber, String firmwareVersion) {
		this.label = label;
		this.address = address;
		this.serialNumber = serialNumber;
		setProductNumber(productNumber);
		// A null or blank firmware string leaves firmwareVersion null instead of parsing it, so
		// getFirmwareVersion() reports it as unknown.
		if (firmwareVersion != null && !firmwareVersion.isBlank()) {
			this.firmwareVersion = FirmwareVersion.of(firmwareVersion);
		}
	}
	
	/**
	 * Convenience constructor.
	 * 
	 * @param label          The full PCBA label from the larger dataset (top-level
	 *                       key, e.g., "control_board")
	 * @param address        The Modbus address of the PCBA, if connected via Modbus.
	 *                       More or equal than zero value represent connected via Modbus.
	 * @param serialNumber   The serial number of the PCBA, if known.
	 * @param productNumber  The product number of the PCBA, in the format <code>
	 *part-numberrev<revision></code>.
	 */
	public PCBA(String label, int address, String serialNumber, String productNumber) {
		this.label = label;
		this.address = address;
		// Unlike the other constructors, this one never sets firmwareVersion, so it stays null
		// until setFirmwareVersion is called.
		this.serialNumber = serialNumber;
		setProductNumber(productNumber);
	}

	/**
	 * Compares another object to this PCBA. Two PCBA objects are equal if and only if:
	 * all of their member variables are equal.
	 * 
	 * @param obj The object to compare.
	 * @return Returns true if and only if: both objects are PCBA objects,
	 * 	and all of their member variables are equal. Returns false otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PCBA pcba = (PCBA) obj;
		// Part number and revision are left out of the comparison because both are derived from
		// productNumber.
		return address == pcba.address
				&& Objects.equals(serialNumber, pcba.serialNumber)
				&& Objects.equals(label, pcba.label)
				&& Objects.equals(productNumber, pcba.productNumber)
				&& Objects.equals(firmwareVersion, pcba.firmwareVersion);
	}


	/**
	 * Returns the Modbus address of the PCBA. Returns it as an integer.
	 * @return The Modbus address of the PCBA.
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * Hash code consistent with {@link #equals(Object)}.
	 * @return A hash code built from the compared member variables.
	 */
	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal objects always share a hash
		// code.
		return Objects.hash(address, serialNumber, label, productNumber, firmwareVersion);
	}

	/**
	 * Returns the firmware version currently on the PCBA, if known.
	 * 
	 * @return The current firmware version, or {@code null} if the firmware version is not known.
	 */
	public FirmwareVersion getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Returns the full PCBA label from the larger dataset (top-level key, e.g., "control_board").
	 * 
	 * @return The full PCBA label from the larger dataset.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return A map of legacy key-value pairs representing the PCBA state.
	 */
	public LinkedHashMap<String, String> getLegacyMap() {
		final LinkedHashMap<String, String> map = new LinkedHashMap<>();
		if (getSerialNumber() != null) {
			map.put("sn", getSerialNumber());
		}
		if (getFirmwareVersion() != null) {
			// The legacy map writes the firmware under "fw", while getMap() writes it under
			// "fwversion". Both keys are accepted by the map constructor.
			map.put("fw", getFirmwareVersion().toString());
		}
		if (getProductNumber() != null) {
			map.put("pn", getProductNumber());
		}
		// Only negative addresses are left out, so an address of 0 is still written.
		if (getAddress() >= 0) {
			map.put("address", String.valueOf(getAddress()));
		}
		// Placeholder hardware entry
		map.put("hw", "0");
		return map;
	}

	/**
	 * @return A map of key-value pairs representing the PCBA state.
	 */
	public LinkedHashMap<String, String> getMap() {
		final LinkedHashMap<String, String> map = new LinkedHashMap<>();
		if (getSerialNumber() != null) {
			map.put("sn", getSerialNumber());
		}
		if (getFirmwareVersion() != null) {
			map.put("fwversion", getFirmwareVersion().toString());
		}
		if (getProductNumber() != null) {
			map.put("pn", getProductNumber());
		}
		if (getAddress() >= 0) {
			// Insertion order here is sn, fwversion, pn, address, and the LinkedHashMap keeps that
			// order.
			map.put("address", String.valueOf(getAddress()));
		}
		return map;
	}

	/**
	 * Returns the part number portion of the product number, if known.
	 * 
	 * @return The part number portion of the product number, or null if the
	 *         product number is not known.
	 */
	public String getPartNumber() {
		return this.partNumber;
	}

	/**
	 * Returns the product number for the PCBA. The product number is to be in the
	 * format <code>part-numberrev<revision></code>.
	 * 
	 * @return The product number for the PCBA.
	 */
	public String getProductNumber() {
		return this.productNumber;
	}

	/**
	 * Returns the revision used to manufacture the PCBA, if known.
	 * 
	 * @return The revision used to manufacture the PCBA, or null if the revision is
	 *         not known.
	 */
	public String getRevision() {
		return this.revision;
	}

	/**
	 * Returns the serial number of the PCBA, if known.
	 * 
	 * @return The serial number of the PCBA, or null if the serial number is not
	 *         known.
	 */
	public String getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * Sets the firmware version of the PCBA.
	 * 
	 * @param firmwareVersion The firmware version of the PCBA.
	 */
	public void setFirmwareVersion(final FirmwareVersion firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Sets the product number of the PCBA. The product number is to be in the
	 * format <code>part-numberrev<revision></code>. The part number and revision
	 * number can be extracted from this value.
	 * 
	 * @param productNumber The product number of the PCBA.
	 */
	public void setProductNumber(final String productNumber) {
		this.productNumber = productNumber;
		// A null product number skips the split, and every constructor routes
		// through here. For example, "F214rrev1" splits into "F214r" and "1".
		if (productNumber == null) {
			return;
		}
		final String[] partNumberRevision = productNumber.split("rev");
		// With no "rev", or more than one, the part number and revision keep their previous values
		// instead of being cleared.
		if (partNumberRevision.length == 2) {
			this.partNumber = partNumberRevision[0];
			this.revision = partNumberRevision[1];
		}
	}

	/**
	 * Sets the serial number of the PCBA.
	 * 
	 * @param serialNumber The serial number.
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public String toString() {
		// Returns null when productNumber is null.
		return productNumber;
	}
}
