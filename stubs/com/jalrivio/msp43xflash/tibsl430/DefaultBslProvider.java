/*
 * Stand-in for the maker's MSP43x flashing library (com.jalrivio.msp43xflash), which can't be
 * had: only the members Ruskin calls.
 */
package com.jalrivio.msp43xflash.tibsl430;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import com.jalrivio.msp43xflash.transport.TransportProvider;

/**
 * The bootloader reached over USB HID (TI vendor id 0x2047). This stand-in has no USB HID access
 * (hid4java is not part of the program), so no bootloader is ever attached: {@code available()}
 * answers false and waiting for one times out.
 */
public class DefaultBslProvider implements BslProvider {

	private final TransportProvider transportProvider = new UsbHidTransportProvider();
	private boolean closed;

	@Override
	public TransportProvider getTransportProvider() {
		if (closed) {
			throw new IllegalStateException("The BSL provider is closed");
		}
		return transportProvider;
	}

	@Override
	public void close() throws IOException {
		closed = true;
		transportProvider.close();
	}

	/**
	 * USB HID link without a HID library: nothing is ever attached.
	 */
	private static final class UsbHidTransportProvider implements TransportProvider {

		@Override
		public boolean available() {
			return false;
		}

		@Override
		public void awaitTransportAvailability(int timeoutMillis) throws TimeoutException, InterruptedException {
			long deadline = System.currentTimeMillis() + timeoutMillis;
			while (System.currentTimeMillis() < deadline) {
				if (available()) {
					return;
				}
				Thread.sleep(Math.min(100, Math.max(1, deadline - System.currentTimeMillis())));
			}
			throw new TimeoutException("No MSP430 bootloader (USB HID 0x2047) attached within " + timeoutMillis + " ms");
		}

		@Override
		public byte[] exchange(byte[] packet, int timeoutMillis) throws IOException {
			throw new IOException("No MSP430 bootloader attached");
		}

		@Override
		public void close() {
			// nothing is open
		}
	}
}
