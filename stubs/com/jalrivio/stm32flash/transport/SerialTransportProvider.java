/*
 * Stand-in for the maker's STM32 flashing library (com.jalrivio.stm32flash), which can't be had:
 * only the members Ruskin calls.
 */
package com.jalrivio.stm32flash.transport;

/**
 * Hands the bootloader its serial transport.
 */
public class SerialTransportProvider implements AutoCloseable {

	private final SerialTransport transport;

	public SerialTransportProvider(SerialTransport transport) {
		this.transport = transport;
	}

	public SerialTransport getTransport() {
		return transport;
	}

	@Override
	public void close() {
		transport.close();
	}
}
