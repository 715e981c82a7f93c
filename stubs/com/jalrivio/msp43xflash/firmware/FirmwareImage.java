/*
 * Stand-in for the maker's MSP43x flashing library (com.jalrivio.msp43xflash), which can't be
 * had: only the members Ruskin calls.
 */
package com.jalrivio.msp43xflash.firmware;

import java.util.List;

import com.jalrivio.firmware.data.FirmwareData;

/**
 * The memory blocks the MSP43x updater writes, taken from a firmware image.
 */
public class FirmwareImage {

	private final List<FirmwareData> blocks;

	public FirmwareImage(com.jalrivio.firmware.FirmwareImage image) {
		this.blocks = image.getFirmware();
	}

	public List<FirmwareData> getBlocks() {
		return blocks;
	}
}
