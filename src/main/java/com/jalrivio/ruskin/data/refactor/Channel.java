/*
 * Read-only description of one channel: firmware and label strings, on, sampled, stored and
 * streamed flags, calibration date, coefficients and channel-specific structures.
 */
package com.jalrivio.ruskin.data.refactor;

public interface Channel {
	String getChannelType();
	boolean isVisible();
	String getFirmwareType();
	String getFirmwareVersion();
	String getLabel();
	boolean isStreamed();
	boolean isStored();
	boolean isSampled();	
	boolean isOn();
	long getCalibrationDate();
	double[] getCoefficients();
	ChannelSpecificStructure[] getChannelSpecificStructures();
}
