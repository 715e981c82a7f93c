/*
 * Stand-in for the maker's STM32 flashing library (com.jalrivio.stm32flash), which can't be had:
 * only the members Ruskin calls.
 */
package com.jalrivio.stm32flash.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.fazecast.jSerialComm.SerialPort;

/**
 * An opened serial port set up for the STM32 bootloader: 8 data bits, even parity, one stop bit.
 */
public class SerialTransport implements AutoCloseable {

	/** Speed the bootloader is spoken to at. */
	public static final int BAUD = 115200;

	private final SerialPort port;

	public SerialTransport(SerialPort port) {
		this.port = port;
		port.setComPortParameters(BAUD, 8, SerialPort.ONE_STOP_BIT, SerialPort.EVEN_PARITY);
		port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 50, 1000);
	}

	public SerialPort getPort() {
		return port;
	}

	public void write(byte[] data) throws IOException {
		int written = 0;
		while (written < data.length) {
			int n = port.writeBytes(data, data.length - written, written);
			if (n < 0) {
				throw new IOException("Write to " + port.getSystemPortName() + " failed");
			}
			written += n;
		}
	}

	/**
	 * @return up to {@code length} bytes, fewer when the time runs out
	 */
	public byte[] read(int length, long timeoutMillis) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[length];
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (out.size() < length && System.currentTimeMillis() < deadline) {
			int n = port.readBytes(buffer, length - out.size());
			if (n < 0) {
				throw new IOException("Read from " + port.getSystemPortName() + " failed");
			}
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Drops unread input.
	 */
	public void purge() {
		port.flushIOBuffers();
	}

	@Override
	public void close() {
		// The port belongs to the caller, who opened it.
	}
}
