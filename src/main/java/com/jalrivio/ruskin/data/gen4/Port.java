package com.jalrivio.ruskin.data.gen4;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Port sensor details bean, uses the old style key/value model.
 */
public class Port {

	/** Port label */
	final private String label;

	/** Value of the "address" key */
	final private String address;

	/** Value of the "node" key */
	final private String node;

	/** Value of the "class" key */
	final private String portClass;

	/** Value of the "protocol" key */
	final private String protocol;

	/** Values of the "availableprotocols" key */
	final private List<String> availableProtocols;

	/** Value of the "baud" key */
	final private String baud;

	/** Values of the "devicelist" key */
	final private List<String> deviceList;

	/** Whether the "lock" key is "on" */
	final private boolean locked;

	/**
	 * Split '|' separated values into a list. Make them immutable to prevent downstream corruption.
	 *
	 * @param value string to split up
	 * @return list of strings
	 */
	private static List<String> split(final String value) {
		// A null or "none" value gives an empty list. Other values are split on a literal '|', so
		// "a|b" becomes [a, b]. List.of rejects changes, and the empty list does too.
		return value == null || "none".equals(value) ? Collections.emptyList() : List.of(value.split("\\|"));
	}

	/**
	 * Create an object with legacy string values.
	 *
	 * @param label port label
	 * @param map map of legacy values to define the object, key = keyword, value = value
	 */
	public Port(final String label, final Map<String, String> map) {
		this.label = label;
		// Missing keys become empty strings rather than null, so the getters never return null for
		// these fields.
		this.address = map.getOrDefault("address", "");
		this.node = map.getOrDefault("node", "");
		this.portClass = map.getOrDefault("class", "");
		this.protocol = map.getOrDefault("protocol", "");
		this.baud = map.getOrDefault("baud", "");
		// Only the exact lowercase value "on" locks the port. A missing or any other value leaves
		// it unlocked.
		this.locked = "on".equals(map.get("lock"));

		this.availableProtocols = split(map.get("availableprotocols"));
		this.deviceList = split(map.get("devicelist"));
	}

	public String getLabel() {
		return label;
	}

	public String getAddress() {
		return address;
	}

	public String getNode() {
		return node;
	}

	public String getPortClass() {
		return portClass;
	}

	public String getProtocol() {
		return protocol;
	}

	public List<String> getAvailableProtocols() {
		return availableProtocols;
	}

	public String getBaud() {
		return baud;
	}

	public List<String> getDeviceList() {
		return deviceList;
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses instanceof, so an instance of a subclass can equal a Port.
		if (!(o instanceof Port)) return false;
		Port port = (Port) o;
		return locked == port.locked &&
				Objects.equals(label, port.label) &&
				Objects.equals(address, port.address) &&
				Objects.equals(node, port.node) &&
				Objects.equals(portClass, port.portClass) &&
				Objects.equals(protocol, port.protocol) &&
				Objects.equals(availableProtocols, port.availableProtocols) &&
				Objects.equals(baud, port.baud) &&
				Objects.equals(deviceList, port.deviceList);
	}

	@Override
	public int hashCode() {
		return Objects.hash(label, address, node, portClass, protocol, availableProtocols, baud, deviceList, locked);
	}

	@Override
	public String toString() {
		return String.format("Port %s (%s)", label, address);
	}
}
