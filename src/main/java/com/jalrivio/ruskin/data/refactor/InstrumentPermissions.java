/*
 * Boolean checks for which sampling, streaming, storage and gating modes an instrument permits.
 * They are separate from the DeploymentFeatures flags, which say which modes a deployment turns
 * on.
 */
package com.jalrivio.ruskin.data.refactor;

public interface InstrumentPermissions {
	boolean isFastAverageAllowed();
	boolean isTideAllowed();
	boolean isStreamToSerialAllowed();
	boolean isStreamToUSBPortAllowed();
	boolean isThresholdingAllowed();
	boolean isTwistAllowed();
	boolean isWaveAllowed();
	boolean isFastTideAllowed();
	boolean isFastWaveAllowed();
	boolean isFastBurstsAllowed();
	boolean isFastContinuousSamplingAllowed();
	boolean isStoreAllMeasurementsInBurstAllowed();
	boolean isStoreAverageBurstAllowed();
	boolean isDirectionalDependentAllowed();
	boolean isRegimesAllowed();
}
