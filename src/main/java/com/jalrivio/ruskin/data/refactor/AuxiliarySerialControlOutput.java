package com.jalrivio.ruskin.data.refactor;

/**
 * Settings of the auxiliary serial control output signal.
 */
public interface AuxiliarySerialControlOutput {
	boolean isSignalHighWhenAsleep();
	boolean isSignalHighImpedanceWhenAsleep();
	boolean isDriveSignalHighToActivate();
	
	/**
	 * Setup and hold times are plain longs and the units are not fixed here, so callers must agree
	 * on them.
	 */
	long getSetupTime();
	long getHoldTime();  
}
