package com.jalrivio.ruskin.server.portio;

import java.util.List;

/**
 * Enumerates the serial ports that the IO layer can claim.
 */
public interface SerialPortEnumerator
{
	/**
	 * Returns descriptors for every serial port the system currently exposes.
	 */
	List<SerialPortDescriptor> getAvailableSerialPorts();

	/**
	 * Returns a descriptor for the port with the given name, or throws
	 * {@link SerialPortNotFoundException} if no such port is present.
	 */
	SerialPortDescriptor getPortByName( String name ) throws SerialPortNotFoundException;
}
