package com.jalrivio.ruskin.data.gen4;

/**
 * Defines how storage should be used by the connected unit.
 */
public enum StorageMode {
	/** The standard state for ready to record. */
	NORMAL("normal"),
	/** The state for recording a calibration profile. */
	CALIBRATION("calibration");
	
	private final String name;
	
	/**
	 * Instantiates a new instance.
	 *
	 * @param mode the string identifying the mode
	 */
	StorageMode(final String mode) {
		this.name = mode;
	}
	
	/**
	 * Gets the string value associated with the storage mode type.
	 * 
	 * @return the name of the mode
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Checks if this mode is the calibration mode.
	 * 
	 * @return true, if so, false for all other types
	 */
	public boolean isCalibration() {
		// Enum constants are singletons, so equals here is an identity check.
		return equals(CALIBRATION);
	}

	/**
	 * Checks if this mode is the normal mode.
	 * 
	 * @return true, if so, false for all other types
	 */
	public boolean isNormal() {
		return equals(NORMAL);
	}
}
