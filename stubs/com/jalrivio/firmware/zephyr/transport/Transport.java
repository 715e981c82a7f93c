/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.zephyr.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * The serial line to a Zephyr MCUboot bootloader, which speaks line-framed text.
 */
public class Transport {

	private final String portName;
	private SerialPort port;

	/**
	 * @param portName the serial port, e.g. "/dev/ttyACM0" or "COM4"
	 */
	public Transport(String portName) {
		this.portName = portName;
	}

	/**
	 * Opens the port at the given speed (8N1, no flow control).
	 *
	 * @throws IOException when the port does not exist or can't be opened
	 */
	public void connect(int baudRate) throws IOException {
		SerialPort serialPort;
		try {
			serialPort = SerialPort.getCommPort(portName);
		} catch (SerialPortInvalidPortException e) {
			throw new IOException("No such port: " + portName, e);
		}
		serialPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 1000);
		if (!serialPort.openPort()) {
			throw new IOException("Unable to open port " + portName);
		}
		this.port = serialPort;
	}

	/**
	 * Closes the port; nothing happens when it is not open.
	 */
	public void disconnect() {
		if (port != null) {
			port.closePort();
			port = null;
		}
	}

	public String getPortName() {
		return portName;
	}

	/**
	 * Writes all the bytes.
	 */
	public void write(byte[] bytes) throws IOException {
		checkOpen();
		int written = 0;
		while (written < bytes.length) {
			int n = port.writeBytes(bytes, bytes.length - written, written);
			if (n < 0) {
				throw new IOException("Write to " + portName + " failed");
			}
			written += n;
		}
	}

	/**
	 * Reads one line (without its end) or fails when none arrives in time.
	 */
	public String readLine(long timeoutMillis) throws IOException {
		checkOpen();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + timeoutMillis;
		byte[] one = new byte[1];
		while (System.currentTimeMillis() < deadline) {
			int n = port.readBytes(one, 1);
			if (n < 0) {
				throw new IOException("Read from " + portName + " failed");
			}
			if (n == 0) {
				continue;
			}
			if (one[0] == '\n') {
				return line.toString(java.nio.charset.StandardCharsets.ISO_8859_1);
			}
			if (one[0] != '\r') {
				line.write(one[0]);
			}
		}
		throw new IOException("No answer from " + portName + " within " + timeoutMillis + " ms");
	}

	private void checkOpen() throws IOException {
		if (port == null) {
			throw new IOException("Port " + portName + " is not connected");
		}
	}
}
