package com.jalrivio.ruskin.server.portio;

import java.io.IOException;

/**
 * Provider-agnostic descriptor for an available serial port.
 *
 * <ul>
 *   <li>{@link #getName()} returns the platform port identifier (e.g.
 *       {@code /dev/ttyAMA0}, {@code COM3}).</li>
 *   <li>{@link #open(String, int)} opens the port. Implementations
 *       throw {@link SerialPortInUseException} when the port cannot be
 *       opened.</li>
 * </ul>
 */
public interface SerialPortDescriptor
{
	String getName();

	/**
	 * The filesystem path of the port, when the underlying library
	 * exposes one.
	 *
	 * <p>Returns {@code null} for backends that don't expose the path.</p>
	 */
	default String getSystemPortPath() { return null; }

	/**
	 * Numeric USB vendor ID (VID) of the underlying device, or
	 * {@code -1} when the backend doesn't expose USB metadata.
	 */
	default int getUsbVendorId() { return -1; }

	/** Numeric USB product ID (PID), or {@code -1} when not available. */
	default int getUsbProductId() { return -1; }

	/**
	 * Implementations throw the in-use exception when the port cannot be opened; the timeout is in
	 * milliseconds.
	 */
	SerialPort open( String appName, int timeout ) throws IOException, SerialPortInUseException;
}
