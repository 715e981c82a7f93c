package com.jalrivio.ruskin.common.instrument;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * An enum that provides keys assigned to different real time output streams
 * from a logger.
 * </p>
 */
public enum StreamMode {

	USB("usb"), SERIAL("serial"), OFF("off");

	private final String key;

	private static final Logger LOG = Logger.getLogger(StreamMode.class);

	StreamMode(final String label) {
		key = label;
	}

	/**
	 * <p>
	 * Get a RealtimeOutput object from its key, or OFF if the key doesn't exist
	 * </p>
	 *
	 * @param key
	 *            the key from the RealtimeOutput to get
	 * 
	 * @return the specified RealtimeOutput enumeration, or OFF if the key isn't
	 *         mapped to anything
	 */
	public static StreamMode get(final String key) {
		// Linear scan over three values; matching ignores case, so "USB" and "usb" both give USB.
		for (final StreamMode output : values()) {
			// Calling equalsIgnoreCase with a null key returns false, so null falls through to OFF
			// without an exception.
			if (output.key.equalsIgnoreCase(key)) {
				return output;
			}
		}
		// Any unknown, empty or null key is logged and mapped to OFF, so this method never returns
		// null.
		if (LOG.isEnabledFor(Level.WARN)) {
			LOG.warn(String.format("Failed to parse %s. Defaulting to RealtimeOutput.OFF", key));
		}
		return OFF;
	}

	/**
	 * @return the {@code StreamMode}'s identifier.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * <p>
	 * Check if the real time output is off.
	 * </p>
	 * 
	 * @return true if the output feed is off, false otherwise.
	 */
	public boolean isOff() {
		// Enum constants are singletons, so this equals is an identity check.
		return equals(OFF);
	}

	/**
	 * <p>
	 * Checks if the real time output is enabled for serial port streaming.
	 * </p>
	 * 
	 * @return true if the output feed is "serial", false otherwise
	 */
	public boolean isSerial() {
		return equals(SERIAL);
	}

	/**
	 * <p>
	 * Checks if the real time output is enabled for streaming.
	 * </p>
	 * 
	 * @return true if the output feed is serial or USB, false otherwise
	 */
	public boolean isStreamingEnabled() {
		// True only for SERIAL or USB, so it is the exact opposite of isOff.
		return isSerial() || isUsb();
	}

	/**
	 * @return true if the output feed is "USB"
	 */
	public boolean isUsb() {
		return equals(USB);
	}

}
