package com.jalrivio.ruskin.common;

import com.jalrivio.firmware.version.FirmwareVersion;

/**
 * This is for constants to use w.r.t version of firmware to support with
 * hardware devices
 */
public final class Version {
	private Version() {
		// cannot be instantiated
	}

	/** Firmware Versions below will NOT be supported */
	public static final FirmwareVersion MIN_SUPPORTED_FIRMWARE_VERSION = FirmwareVersion.of("6.20");
	/** Firmware Versions above this value will NOT be supported */
	public static final FirmwareVersion MAX_SUPPORTED_FIRMWARE_VERSION = FirmwareVersion.of("6.810");
	
	/** Maximum supported for L2 Manly applications */
	public static final FirmwareVersion MAX_L2_MANLY_SUPPORTED_FIRMWARE_VERSION = FirmwareVersion.of("10.150");

	/**
	 * Optode default calibration coefficient values should switch over from
	 * ver 6.0
	 */
	public static final FirmwareVersion OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH = FirmwareVersion
			.of("6.0");

}
