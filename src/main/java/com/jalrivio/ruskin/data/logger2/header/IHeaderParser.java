/*
 * Read-only view of an instrument header: identity such as model, firmware and serial, timing,
 * sampling schedules, feature flags, calibration and channels. Implementations supply the abstract
 * getters, while the default methods give neutral answers such as empty strings, zeros,
 * Battery.UNKNOWN and disabled valve and UV settings, so an implementation overrides only what its
 * header carries. isCoda and isQuadrante are derived from getModel and getFirmwareType, so
 * getFirmwareType must not return null for them. The two message constants are shared texts for
 * failing to pick a parser.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

public interface IHeaderParser {
	final static String EMPTY_DATA_BUFFER = "Ruskin cannot determine the type of parser to use without valid data.  The data buffer provided is empty.";
	final static String INVALID_HEADER_TYPE_IDENTIFIER = "Ruskin could not determine a header type based on the provided data.  Either the data is not from an instrument download, or it could be mobile formatted data and missing the required headers to reconstruct an RSK file.";

	boolean isValid();

	int getHeaderType();

	double getHeaderVersion();

	String getModel();

	FirmwareType getFirmwareType();

	FirmwareVersion getFirmwareVersion();

	boolean isDeveloperVersion();

	default String getproductCode() {
		return "";
	}

	/**
	 * Boxed return types here, unlike the int getters of IL2HeaderFormat, let an implementation
	 * return null, so callers that unbox them must allow for it.
	 */
	Integer getSerial();

	long getStartTime();

	long getEndTime();

	Integer getSamplingPeriod();

	long getLoggerTime();

	L2SerialMode getSerialMode();

	StreamSerialAuxilarySettings getSerialAuxiliarySettings();

	L2ThresholdingInformation getThresholdingInformation();

	RegimesSamplingSchedule getRegimesInformation();

	SamplingMode getSamplingMode();

	Integer getSimulatedSamplingPeriod();

	Integer getBurstingCount();

	Integer getBurstingInterval();

	Double getBurstingAltitude();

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

	ParosCalibration[] getParosCalibrations();

	L2RuskinChannel[] getChannels();

	boolean isSerialStreamEnabled();

	Integer getHeaderLength();

	default boolean isAggregationEnabled() { return false; }

	/**
	 * Calibration coefficients default to 0 when a header carries none.
	 */
	default double getE1() {
		return 0d;
	}
	default double getP1() { return 0d; }
	default double getP2() { return 0d; }
	default double getP3() { return 0d; }

	/**
	 * The defaults describe no known battery, an UNKNOWN type with zero capacity and zero energy
	 * used, for both the internal and the external supply.
	 */
	default Battery getInternalBattery() { return Battery.UNKNOWN; }
	default double getInternalBatteryCapacity() { return 0d; }
	default double getInternalEnergyUsed() { return 0d; }

	default Battery getExternalBattery() { return Battery.UNKNOWN; }
	default double getExternalBatteryCapacity() { return 0d; }
	default double getExternalEnergyUsed() { return 0d; }

	/**
	 * Builds a new disabled RSKValve on every call rather than returning a shared one;
	 * getUVAntifoulingParameters does the same with RSKUVParameters.
	 */
	default RSKValve getValve() { return new RSKValve(false); }

	default RSKUVParameters getUVAntifoulingParameters() { return new RSKUVParameters(false); }

	/**
	 * True when either the Model entry looked up from getModel reports a Coda sensor or the
	 * firmware type does; getFirmwareType is only called when the first test is false.
	 */
	default boolean isCoda() {
		return Model.getModel(getModel()).isCodaSensor()
				|| getFirmwareType().isCodaTODO();
	}

	default boolean isQuadrante() {
		return getFirmwareType().isQuadrante();
	}

	default String getPowerSupplyPartNumber() {
		return "";
	}

	default int getBatteryCellCount() {
		return 0;
	}

	/**
	 * The Wi-Fi, data format, initial status and baud getters below all default to 0.
	 */
	default double getWifiPressure() {
		return 0d;
	}

	default int getWifiPowerOnTimeout() {
		return 0;
	}

	default int getWifiCommandTimeout() {
		return 0;
	}

	default int getDataFormat() {
		return 0;
	}

	default int getInitialStatus() {
		return 0;
	}

	default int getSerialBaud() {
		return 0;
	}

}
