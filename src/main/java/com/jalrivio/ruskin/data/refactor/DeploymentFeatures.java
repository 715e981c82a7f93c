/*
 * Boolean switches for the sampling, storage, streaming and gating modes a deployment has turned
 * on. Deployment inherits them, and InstrumentPermissions holds matching allowed flags for many of
 * the same modes.
 */
package com.jalrivio.ruskin.data.refactor;

public interface DeploymentFeatures {
	boolean isStoreAverageOfBurst();
	boolean isFastContinuousSampling();
	boolean isStreamingToSerial();
	boolean isStreamingToUsb();
	boolean isPowerAlwaysOn();
	boolean isSamplingGatedByTwistActivation();
	boolean isSamplingGatedByThresholding();
	boolean isStoreWaveBurst();
	boolean isStoreTidalAverageOfBurst();
	boolean isConfirmationsOn();
	boolean isPromptOn();
	boolean isStoreAllMeasurementsInBurst();
	boolean isDirectionalDependentSamplingModeEnabled();
	boolean isRegimesSamplingModeEnabled();
	boolean isCastDetectionEnabled();
	boolean isSerialPortAuxiliaryControlEnabled();
	boolean isSimulatedDataMode();
}
