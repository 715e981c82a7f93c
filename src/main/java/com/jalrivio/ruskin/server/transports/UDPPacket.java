/*
 * Reads the fields of a fixed-layout broadcast payload by byte offset from a private copy of the
 * received bytes. Multi-byte numbers are big-endian. Text fields are decoded as UTF-8 from
 * fixed-width slots, so any zero padding stays in the returned strings. The array needs at least
 * 111 bytes, because the ADC range ends at index 110; shorter arrays make some getters throw.
 */
package com.jalrivio.ruskin.server.transports;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UDPPacket {

	private final InetAddress address;
	private final byte [] data;

	public UDPPacket(InetAddress address, byte [] data) {
		this.address = address;
		this.data = Arrays.copyOf(data, data.length);
	}

	public String getADCVoltages() {
		StringBuilder adc = new StringBuilder();

		for (int i = 94; i <= 110; i++) {
			adc.append(String.format ("%02X", this.data[i]));
		}

		return adc.toString();
	}

	public String getAsciiTime() {
		return new String(this.data, 18, 13, StandardCharsets.UTF_8);
	}

	public double getBatteryVoltage() {
		// getShort is signed, so raw values above 32767 come out negative; for example, bytes 0x0E
		// 0x10 give 3600, which becomes 3.6.
		return ByteBuffer.wrap(Arrays.copyOfRange(this.data, 14, 16)).getShort() / 1000.0;
	}

	public int getBootTimeInMillis() {
		return ByteBuffer.wrap(Arrays.copyOfRange(this.data, 92, 94)).getShort();
	}

	public int getChannel() {
		return this.data[6];
	}

	public String getDeviceID() {
		return new String(this.data, 60, 31, StandardCharsets.UTF_8);
	}

	public int getGPIO() {
		return ByteBuffer.wrap(Arrays.copyOfRange(this.data, 16, 18)).getShort();
	}

	public String getHostAddress() {
		return this.getIPAddress().getHostAddress();
	}

	/**
	 * Grab the address from where the packet was received
	 * @return InetAddress of the sender
	 */
	public InetAddress getIPAddress() {
		return this.address;
	}

	public String getMacAddress() {
		StringBuilder mac = new StringBuilder();

		for (int i = 0; i <= 5; i++) {
			mac.append(String.format("%02X", this.data[i]));
		}

		return mac.toString();
	}

	public int getPort() {
		// The masks stop sign extension: bytes 0xD9 0x03 give 0xD900 + 0x03 = 55555 instead of a
		// negative number.
		return ((this.data[8] << 8) & 0xFF00) + (this.data[9] & 0xFF);
	}

	public int getRSSI() {
		return this.data[7];
	}

	public int getRTC() {
		// Four unsigned bytes are combined big-endian; a value of 0x80000000 or more overflows int
		// and comes out negative.
		return ((this.data[10] & 0xFF) << 24) + ((this.data[11] & 0xFF) << 16) + ((this.data[12] & 0xFF) << 8) + (this.data[13] & 0xFF);
	}

	public String getVersion() {
		return new String(this.data, 32, 26, StandardCharsets.UTF_8);
	}

	/**
	 * Create a debug string for the UDP packet.
	 * @return String of values that make up the UDP packet.
	 */
	@Override
	public String toString() {
		String s = String.format("UDP Packet: [MAC ADDRESS: %s, CHANNEL: %d, RSSI: %s, IP ADDRESS: %s, PORT: %d, DEVICE_ID: %s, VERSION: %s, RTC: %d, BATTERY_VOLTAGE: %f, GPIO: %d, ATIME: %s, BOOT_TIME: %d, ADC_VOLTAGES: {%s}] ",
								this.getMacAddress(),
								this.getChannel(),
								this.getRSSI(),
								this.getHostAddress(),
								this.getPort(),
								this.getDeviceID(),
								this.getVersion(),
								this.getRTC(),
								this.getBatteryVoltage(),
								this.getGPIO(),
								this.getAsciiTime(),
								this.getBootTimeInMillis(),
								this.getADCVoltages());
		return s;
	}
}
