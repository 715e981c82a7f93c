/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.data;

/**
 * One block of a firmware image: the bytes to write and the address they go to.
 */
public class FirmwareData {

	private final int address;
	private final byte[] data;

	public FirmwareData(int address, byte[] data) {
		this.address = address;
		this.data = data.clone();
	}

	public int getAddress() {
		return address;
	}

	public byte[] getData() {
		return data.clone();
	}
}
