/*
 * Lists the device kinds with their display names and converts between names and constants.
 * Lookups match display names, not constant names, and the user options drop the ASN, Wifi,
 * Factory and PA10 kinds.
 */
package com.jalrivio.ruskin.common;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public enum DeviceType {

	/* Instance */
	ASN("ASN"), LOGGER("Logger"), RS485("RS-485"), GPS("GPS"), WIFI("Wifi"), FACTORY("Factory"), PA10("PA10");

	public static String[] getAllNames() {
		return Arrays.stream(DeviceType.values()).map(DeviceType::getName).collect(Collectors.toList())
				.toArray(String[]::new);
	}

	/* Static Methods : */

	public static DeviceType getDeviceType(String name) {
		// Matching is case-insensitive against display names, so "rs-485" finds RS485 but "RS485"
		// falls back to LOGGER, as does any unknown name. A null name throws NullPointerException.
		return Arrays.stream(DeviceType.values()).filter((DeviceType v) -> name.equalsIgnoreCase(v.getName()))
				.findFirst().orElse(LOGGER);
	}

	// For user selection
	public static String[] getUserOptions() {
		// Keeps declaration order, giving {"Logger", "RS-485", "GPS"}.
		return Arrays.stream(DeviceType.values()).filter(Predicate.not(DeviceType::isASN))
				.filter(Predicate.not(DeviceType::isFactory)).filter(Predicate.not(DeviceType::isWifi))
				.filter(Predicate.not(DeviceType::isPA10)).map(DeviceType::getName).toArray(String[]::new);
		
	}

	
	private DeviceType(final String name) {
		this.name = name;
	}

	/* Getters : */

	public String getName() {
		return name;
	}

	/* Methods : */

	public boolean isASN() {
		return this.equals(DeviceType.ASN);
	}

	public boolean isFactory() {
		return this.equals(DeviceType.FACTORY);
	}

	public boolean isLogger() {
		return this.equals(DeviceType.LOGGER);
	}

	public boolean isPA10() {
		return this.equals(DeviceType.PA10);
	}

	public boolean isWifi() {
		return this.equals(DeviceType.WIFI);
	}

	/* Fields : */

	private final String name;

}
