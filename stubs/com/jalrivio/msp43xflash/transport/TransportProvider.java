/*
 * Stand-in for the maker's MSP43x flashing library (com.jalrivio.msp43xflash), which can't be
 * had: only the members Ruskin calls.
 */
package com.jalrivio.msp43xflash.transport;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * The link to a device's bootloader: it exchanges the bootloader's packets once a device in
 * bootloader mode is attached.
 */
public interface TransportProvider extends AutoCloseable {

	/**
	 * @return whether a device in bootloader mode is attached now
	 */
	boolean available();

	/**
	 * Waits for a device in bootloader mode.
	 *
	 * @throws TimeoutException when none is attached within the time
	 */
	void awaitTransportAvailability(int timeoutMillis) throws TimeoutException, InterruptedException;

	/**
	 * Sends one bootloader packet (core command and data) and returns the answer's payload.
	 */
	byte[] exchange(byte[] packet, int timeoutMillis) throws IOException;

	@Override
	void close() throws IOException;
}
