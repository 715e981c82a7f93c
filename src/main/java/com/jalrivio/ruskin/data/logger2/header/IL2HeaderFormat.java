/*
 * Getter contract for an L2 header layout, close to IHeaderParser but with primitive int returns,
 * getVersion in place of getHeaderVersion, separate measured and derived channel lists beside
 * getChannels, and a fetch power-off delay. It has no default methods, so every implementation
 * must supply each getter. It offers no sampling mode, battery, valve or UV data.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

public interface IL2HeaderFormat {
	boolean isValid();

	double getVersion();

	String getModel();

	FirmwareType getFirmwareType();

	FirmwareVersion getFirmwareVersion();

	boolean isDeveloperVersion();

	/**
	 * Returns int rather than Integer, so unlike IHeaderParser.getSerial an implementation cannot
	 * return null here.
	 */
	int getSerial();

	long getStartTime();

	long getEndTime();

	int getSamplingPeriod();

	long getLoggerTime();

	L2SerialMode getSerialMode();

	StreamSerialAuxilarySettings getSerialAuxiliarySettings();

	L2ThresholdingInformation getThresholdingInformation();

	RegimesSamplingSchedule getRegimesInformation();

	int getSimulatedSamplingPeriod();

	int getBurstingCount();

	int getBurstingInterval();

	double getBurstingAltitude();

	DirectionalSamplingSchedule getDirectionalSamplingInformation();

	boolean isWavesEnabled();

	boolean isTidesEnabled();

	boolean isConfirmationEnabled();

	boolean isCastDetectionEnabled();

	L2TwistActivationInformation getTwistActivationInformation();

	boolean isBurstingEnabled();

	boolean isAveragingEnabled();

	boolean isUSBStreamEnabled();

	boolean isSimulationModeEnabled();

	boolean isPromptEnabled();

	boolean isSensorPowerAlwaysOn();

	L2Parameters getParameters();

	L2RuskinChannel[] getMeasuredChannels();

	L2RuskinChannel[] getDerivedChannels();

	L2RuskinChannel[] getChannels();

	ParosCalibration[] getParosCalibrations();

	boolean isSerialStreamEnabled();

	int getHeaderLength();

	int getFetchPowerOffDelay();

}
