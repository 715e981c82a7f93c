package com.jalrivio.ruskin.server.portio;

/**
 * Hands out the {@link SerialPortEnumerator} the IO layer uses to find serial ports. Ports are
 * enumerated through jSerialComm.
 */
public final class SerialPortProvider {

	/**
	 * One enumerator for the whole process, created when the class loads and shared by every
	 * caller.
	 */
	private static final SerialPortEnumerator ENUMERATOR = new JSerialCommEnumerator();

	private SerialPortProvider() {
	}

	public static SerialPortEnumerator getEnumerator() {
		return ENUMERATOR;
	}
}
