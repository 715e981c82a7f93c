/*
 * Stand-in for the maker's MSP43x flashing library (com.jalrivio.msp43xflash), which can't be
 * had: only the members Ruskin calls.
 */
package com.jalrivio.msp43xflash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.firmware.progress.ProgressListener;
import com.jalrivio.msp43xflash.tibsl430.BslCommandException;
import com.jalrivio.msp43xflash.tibsl430.BslProvider;
import com.jalrivio.msp43xflash.tibsl430.flash.VerificationException;
import com.jalrivio.msp43xflash.transport.TransportProvider;

/**
 * Writes a firmware image through a TI MSP430 bootloader with its core commands: the password
 * (0x11, 32 bytes of 0xFF unlocks an erased device and mass-erases a programmed one), mass erase
 * (0x15), data blocks (0x10, address and up to 240 bytes), CRC check (0x16) and load PC (0x17).
 * The bootloader answers a command with message 0x3B and a status byte (0 for success) or, for
 * the CRC check, with data 0x3A and the CRC.
 */
public class FirmwareUpdater implements AutoCloseable {

	private static final int RX_DATA_BLOCK = 0x10;
	private static final int RX_PASSWORD = 0x11;
	private static final int MASS_ERASE = 0x15;
	private static final int CRC_CHECK = 0x16;
	private static final int LOAD_PC = 0x17;
	private static final int MESSAGE = 0x3B;
	private static final int DATA = 0x3A;
	private static final int BLOCK = 240;
	private static final int TIMEOUT = 5000;
	/** The MSP430 reset vector. */
	private static final int RESET_VECTOR = 0xFFFE;

	private final BslProvider bslProvider;
	private final List<ProgressListener> listeners = new ArrayList<>();
	private FirmwareImage written;
	private Integer startAddress;

	public FirmwareUpdater(BslProvider bslProvider) {
		this.bslProvider = bslProvider;
	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	private void progress(double fraction, String stage) {
		for (ProgressListener listener : listeners) {
			listener.updateProgress(fraction, Optional.of(stage));
		}
	}

	private TransportProvider transport() throws TimeoutException, InterruptedException {
		TransportProvider transport = bslProvider.getTransportProvider();
		transport.awaitTransportAvailability(TIMEOUT);
		return transport;
	}

	private byte[] command(TransportProvider transport, int command, int address, boolean withAddress, byte[] data)
			throws IOException {
		int length = 1 + (withAddress ? 3 : 0) + data.length;
		byte[] packet = new byte[length];
		packet[0] = (byte) command;
		int at = 1;
		if (withAddress) {
			packet[at++] = (byte) address;
			packet[at++] = (byte) (address >> 8);
			packet[at++] = (byte) (address >> 16);
		}
		System.arraycopy(data, 0, packet, at, data.length);
		return transport.exchange(packet, TIMEOUT);
	}

	private void expectSuccess(byte[] answer, String what) throws BslCommandException {
		if (answer.length < 2 || (answer[0] & 0xFF) != MESSAGE) {
			throw new BslCommandException(what + ": unexpected answer", answer.length == 0 ? -1 : answer[0] & 0xFF);
		}
		if (answer[1] != 0) {
			throw new BslCommandException(what + " failed", answer[1] & 0xFF);
		}
	}

	/**
	 * Unlocks the bootloader, erases the device and writes every block of the image, then checks
	 * each block's CRC.
	 */
	public void flash(FirmwareImage image) throws BslCommandException, VerificationException, TimeoutException,
			InterruptedException, IOException {
		TransportProvider transport = transport();
		progress(0, "Writing BSL password");
		byte[] password = new byte[32];
		java.util.Arrays.fill(password, (byte) 0xFF);
		expectSuccess(command(transport, RX_PASSWORD, 0, false, password), "Password");
		progress(0, "Unlocking the BSL");
		expectSuccess(command(transport, MASS_ERASE, 0, false, new byte[0]), "Mass erase");
		progress(0, "Erasing BSL segment");
		long total = 0;
		for (FirmwareData block : image.getFirmware()) {
			total += block.getData().length;
		}
		long done = 0;
		for (FirmwareData block : image.getFirmware()) {
			byte[] data = block.getData();
			for (int offset = 0; offset < data.length; offset += BLOCK) {
				int length = Math.min(BLOCK, data.length - offset);
				byte[] part = java.util.Arrays.copyOfRange(data, offset, offset + length);
				expectSuccess(command(transport, RX_DATA_BLOCK, block.getAddress() + offset, true, part),
						"Writing at 0x" + Integer.toHexString(block.getAddress() + offset));
				done += length;
				progress(total == 0 ? 1 : (double) done / total, "Writing to BSL");
			}
			if (block.getAddress() <= RESET_VECTOR && RESET_VECTOR + 1 < block.getAddress() + data.length) {
				int at = RESET_VECTOR - block.getAddress();
				startAddress = (data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8);
			}
		}
		written = image;
		verify(transport, image);
	}

	private void verify(TransportProvider transport, FirmwareImage image)
			throws BslCommandException, VerificationException, IOException {
		int blocks = image.getFirmware().size();
		int checked = 0;
		for (FirmwareData block : image.getFirmware()) {
			byte[] data = block.getData();
			byte[] length = { (byte) data.length, (byte) (data.length >> 8) };
			byte[] answer = command(transport, CRC_CHECK, block.getAddress(), true, length);
			if (answer.length < 3 || (answer[0] & 0xFF) != DATA) {
				expectSuccess(answer, "CRC check");
				throw new BslCommandException("CRC check: no CRC in the answer", answer[0] & 0xFF);
			}
			int crc = (answer[1] & 0xFF) | ((answer[2] & 0xFF) << 8);
			int expected = crc16(data);
			if (crc != expected) {
				throw new VerificationException(String.format("Block at 0x%X reads back with CRC 0x%04X, not 0x%04X",
						block.getAddress(), crc, expected));
			}
			progress((double) ++checked / blocks, "Checking BSL range CRC");
		}
	}

	/**
	 * Checks the front-end image written last once more.
	 */
	public void verifyFrontEnd() throws BslCommandException, VerificationException, TimeoutException,
			InterruptedException, IOException {
		if (written == null) {
			throw new VerificationException("Nothing has been written to verify");
		}
		verify(transport(), written);
	}

	/**
	 * Starts the written application at its reset vector.
	 */
	public void reboot() throws BslCommandException, TimeoutException, InterruptedException, IOException {
		if (startAddress == null) {
			throw new IOException("The written image has no reset vector to start from");
		}
		command(transport(), LOAD_PC, startAddress, true, new byte[0]);
		progress(1, "Rebooting device");
	}

	/**
	 * The CRC the MSP430 bootloader computes: CRC-16-CCITT, seed 0xFFFF.
	 */
	static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	@Override
	public void close() {
		listeners.clear();
	}
}
