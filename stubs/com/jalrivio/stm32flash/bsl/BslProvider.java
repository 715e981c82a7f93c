/*
 * Stand-in for the maker's STM32 flashing library (com.jalrivio.stm32flash), which can't be had:
 * only the members Ruskin calls.
 */
package com.jalrivio.stm32flash.bsl;

import java.io.IOException;

import com.jalrivio.stm32flash.transport.SerialTransport;
import com.jalrivio.stm32flash.transport.SerialTransportProvider;

/**
 * The STM32 system bootloader over USART (ST's AN3155): 0x7F starts it; each command is its code
 * and the code's complement, answered by ACK (0x79) or NACK (0x1F); addresses and data carry an
 * XOR checksum.
 */
public class BslProvider implements AutoCloseable {

	static final int ACK = 0x79;
	static final int NACK = 0x1F;
	private static final long TIMEOUT = 1000;
	private static final long ERASE_TIMEOUT = 30000;

	private final SerialTransport transport;
	private boolean started;

	public BslProvider(SerialTransportProvider provider) {
		this.transport = provider.getTransport();
	}

	private void expectAck(String what, long timeout) throws IOException, BslCommandException {
		byte[] answer = transport.read(1, timeout);
		if (answer.length == 0) {
			throw new BslCommandException(what + ": no answer from the bootloader", BslError.NO_ANSWER);
		}
		int code = answer[0] & 0xFF;
		if (code == NACK) {
			throw new BslCommandException(what + ": refused by the bootloader", BslError.REFUSED);
		}
		if (code != ACK) {
			throw new BslCommandException(String.format("%s: unexpected answer 0x%02X", what, code),
					BslError.UNEXPECTED_ANSWER);
		}
	}

	/**
	 * Starts the bootloader's USART interface; an already started one answers NACK, which is fine.
	 */
	public void start() throws IOException, BslCommandException {
		if (started) {
			return;
		}
		transport.purge();
		transport.write(new byte[] { 0x7F });
		byte[] answer = transport.read(1, TIMEOUT);
		if (answer.length == 0) {
			throw new BslCommandException("The bootloader does not answer", BslError.NO_ANSWER);
		}
		int code = answer[0] & 0xFF;
		if (code != ACK && code != NACK) {
			throw new BslCommandException(String.format("Unexpected answer 0x%02X to the start byte", code),
					BslError.UNEXPECTED_ANSWER);
		}
		started = true;
	}

	private void command(int code, String what) throws IOException, BslCommandException {
		start();
		transport.write(new byte[] { (byte) code, (byte) ~code });
		expectAck(what, TIMEOUT);
	}

	private void address(int address, String what) throws IOException, BslCommandException {
		byte[] bytes = { (byte) (address >> 24), (byte) (address >> 16), (byte) (address >> 8), (byte) address };
		transport.write(new byte[] { bytes[0], bytes[1], bytes[2], bytes[3], (byte) (bytes[0] ^ bytes[1] ^ bytes[2] ^ bytes[3]) });
		expectAck(what, TIMEOUT);
	}

	/**
	 * Erases the whole flash (extended erase 0x44, mass erase 0xFFFF).
	 */
	public void eraseAll() throws IOException, BslCommandException {
		command(0x44, "Extended erase");
		transport.write(new byte[] { (byte) 0xFF, (byte) 0xFF, 0x00 });
		expectAck("Mass erase", ERASE_TIMEOUT);
	}

	/**
	 * Writes up to 256 bytes (a multiple of 4) at an address (Write Memory, 0x31).
	 */
	public void write(int address, byte[] data) throws IOException, BslCommandException {
		command(0x31, "Write memory");
		address(address, "Write address");
		byte[] frame = new byte[data.length + 2];
		frame[0] = (byte) (data.length - 1);
		int checksum = frame[0];
		for (int i = 0; i < data.length; i++) {
			frame[i + 1] = data[i];
			checksum ^= data[i];
		}
		frame[frame.length - 1] = (byte) checksum;
		transport.write(frame);
		expectAck("Write data", TIMEOUT);
	}

	/**
	 * Reads up to 256 bytes from an address (Read Memory, 0x11).
	 */
	public byte[] read(int address, int length) throws IOException, BslCommandException {
		command(0x11, "Read memory");
		address(address, "Read address");
		int n = length - 1;
		transport.write(new byte[] { (byte) n, (byte) ~n });
		expectAck("Read length", TIMEOUT);
		byte[] data = transport.read(length, TIMEOUT);
		if (data.length != length) {
			throw new BslCommandException("Read memory: " + data.length + " of " + length + " bytes", BslError.NO_ANSWER);
		}
		return data;
	}

	/**
	 * Jumps to the application at an address (Go, 0x21).
	 */
	public void go(int address) throws IOException, BslCommandException {
		command(0x21, "Go");
		address(address, "Go address");
	}

	@Override
	public void close() {
		started = false;
	}
}
