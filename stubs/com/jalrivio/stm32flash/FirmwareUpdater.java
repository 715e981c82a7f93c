/*
 * Stand-in for the maker's STM32 flashing library (com.jalrivio.stm32flash), which can't be had:
 * only the members Ruskin calls.
 */
package com.jalrivio.stm32flash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.firmware.progress.ProgressListener;
import com.jalrivio.stm32flash.bsl.BslCommandException;
import com.jalrivio.stm32flash.bsl.BslProvider;
import com.jalrivio.stm32flash.bsl.flash.VerificationException;

/**
 * Writes a firmware image through the STM32 bootloader: erase, write in 256-byte pieces, read
 * back and compare, then start the application.
 */
public class FirmwareUpdater implements AutoCloseable {

	private static final int PIECE = 256;

	private final BslProvider bsl;
	private final List<ProgressListener> listeners = new ArrayList<>();
	private Integer startAddress;

	public FirmwareUpdater(BslProvider bsl) {
		this.bsl = bsl;
	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	private void progress(double fraction, String stage) {
		for (ProgressListener listener : listeners) {
			listener.updateProgress(fraction, Optional.of(stage));
		}
	}

	public void flash(FirmwareImage image) throws IOException, BslCommandException, VerificationException {
		List<FirmwareData> blocks = image.getFirmware();
		long total = 0;
		for (FirmwareData block : blocks) {
			total += block.getData().length;
		}
		progress(0, "Erasing memory...");
		bsl.eraseAll();
		long done = 0;
		for (FirmwareData block : blocks) {
			byte[] data = block.getData();
			for (int offset = 0; offset < data.length; offset += PIECE) {
				byte[] piece = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + PIECE));
				bsl.write(block.getAddress() + offset, piece);
				done += piece.length;
				progress((double) done / total, "Writing to memory...");
			}
		}
		done = 0;
		for (FirmwareData block : blocks) {
			byte[] data = block.getData();
			for (int offset = 0; offset < data.length; offset += PIECE) {
				int length = Math.min(PIECE, data.length - offset);
				byte[] read = bsl.read(block.getAddress() + offset, length);
				if (!Arrays.equals(read, Arrays.copyOfRange(data, offset, offset + length))) {
					throw new VerificationException(String.format("Memory at 0x%08X reads back differently",
							block.getAddress() + offset));
				}
				done += length;
				progress((double) done / total, "Verifying written firmware...");
			}
		}
		if (!blocks.isEmpty()) {
			startAddress = blocks.get(0).getAddress();
		}
	}

	/**
	 * Starts the written application and closes the port the bootloader was reached through.
	 */
	public void reboot(SerialPort port) throws IOException, BslCommandException {
		if (startAddress == null) {
			throw new IOException("Nothing has been written to start");
		}
		progress(1, "Rebooting device");
		bsl.go(startAddress);
		port.closePort();
	}

	@Override
	public void close() {
		listeners.clear();
	}
}
