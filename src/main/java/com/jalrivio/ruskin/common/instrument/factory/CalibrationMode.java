package com.jalrivio.ruskin.common.instrument.factory;

import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * This enum describes all possible modes of calibration
 * supported by some Logger2 instruments.
 */
public enum CalibrationMode {

	TCAL,
	PCAL,
	CCAL,
	ODO,
	OPTCAL,
	RADPAR,
	RADPAR_TEST,
	TRIDENTE,
	ECOMP,       // Electronic compensation
	PTEST_1HZ,   // Production pressure 1Hz test
	PTEST_MAX,   // Production pressure max sampling speed test 
	NONE;
	
	/**
	 * @return this calibration mode is a conductivity calibration.
	 */
	public boolean isConductivityCalibration() {
		return equals(CCAL);
	}

	/**
	 * @return this calibration mode is an electronic compensation calibration.
	 */
	public boolean isElectronicCompensationCalibration() {
		return equals(ECOMP);
	}

	/**
	 * @return this calibration mode means nothing.
	 */
	public boolean isNone() {
		return equals(NONE);
	}
	
	/**
	 * @return this calibration mode is an ODO calibration.
	 */
	public boolean isODO() {
		return equals(ODO);
	}

	/**
	 * @return this calibration mode is an optical calibration.
	 */
	public boolean isOpticalCalibration() {
		return equals(OPTCAL);
	}
	
	/**
	 * @return this calibration mode is a pressure calibration.
	 */
	public boolean isPressureCalibration() {
		return equals(PCAL);
	}

	/**
	 * @return this calibration mode is a temperature calibration.
	 */
	public boolean isTemperatureCalibration() {
		return equals(TCAL);
	}

	/**
	 * @return this calibration mode is a TriDente calibration.
	 */
	public boolean isTridenteCalibration() {
		return equals(TRIDENTE);
	}
	/**
	 * @return this test mode is 1 Hz pressure test
	 */
	public boolean isProductionOneHertzTest() {
		return equals(PTEST_1HZ);
	}

	/**
	 * @return this test mode is maximum sampling speed pressure test
	 */
	public boolean isProductionMaxSamplingSpeedTest() {
		return equals(PTEST_MAX);
	}


	/**
	 * @return <code> true </code> if the this calibration mode performs one of the physical calibrations.
	 */
	public boolean requiresTimeSync() {
		// Only TCAL, PCAL and CCAL require a time sync. Every other mode, including NONE, returns
		// false.
		return isTemperatureCalibration() || isPressureCalibration() || isConductivityCalibration();
	}

	/**
	 * @param model The model of a Logger2 instrument.
	 * @return A list of all calibration modes that can be performed
	 *         with the provided instrument.
	 */
	public static List<CalibrationMode> getSupported(L2Description model) {

		// Builds a new list on each call, so callers may change it freely.
		List<CalibrationMode> supported = new ArrayList<CalibrationMode>();
		// NONE is always first, so the list is never empty. The other modes follow in a fixed
		// order.
		supported.add(NONE);

		if (hasConductivityChannel(model))
			supported.add(CCAL);
		if (hasTemperatureChannel(model))
			supported.add(TCAL);

		if (hasPressureChannel(model))
			supported.add(PCAL);

		// ODO and ECOMP always come as a pair, both keyed to a reference phase channel.
		if (hasODOChannels(model)) {
			supported.add(ODO);
			supported.add(ECOMP);
		}

		// Irradiance wins over optical: a model with both kinds of channel gets the radiometer
		// modes and never OPTCAL or TRIDENTE.
		if (hasIrradianceChannel(model)) {
			supported.add(RADPAR);
			supported.add(RADPAR_TEST);	
		} else if (hasOpticalChannel(model) && model.isOpticalModel()) {
			supported.add(OPTCAL);
			supported.add(TRIDENTE);
		}

		// Both production pressure tests are offered only on Gen35 models, whatever channels they
		// carry.
		if (model.isGen35()) {
			supported.add(PTEST_1HZ);
			supported.add(PTEST_MAX);
		}

		return supported;
	}

	/**
	 * @param model The model of a Logger2 instrument.
	 * @return True if at least one channel of the provided model
	 * can be conductivity calibrated.
	 */
	private static boolean hasConductivityChannel(L2Description model) {
		return model.getChannelsAsList()
			.stream()
			.anyMatch(IRuskinChannel::isConductivityChannel);
	}
	
	/**
	 * @param model The model of a Logger2 instrument.
	 * @return True if at least one channel of the provided model
	 * is likely to be an irradiance channel.
	 */
	private static boolean hasIrradianceChannel(L2Description model) {
		return model.getChannelsAsList()
			.stream()
			.anyMatch(channel -> channel.isRadiometerIrradianceChannel() || channel.isRbrParChannel());
	}

	/**
	 * @param model The model of a Logger2 instrument.
	 * @return True if the provided model has at least one ODO phase angle channel, therefore should be able to calibrate ODO
	 */
	private static boolean hasODOChannels(L2Description model) {
		return model.getChannelsAsList()
			.stream()
			.anyMatch(IRuskinChannel::isReferencePhaseChannel);
	}
	
	/**
	 * @param model The model of a Logger2 instrument.
	 * @return True if the provided model has at least one CODA channel that is not CODA-Op-H.
	 */
	private static boolean hasOpticalChannel(L2Description model) {
		// CODA-Op-H channels are excluded here, so they alone never enable OPTCAL or TRIDENTE.
		return model.getChannelsAsList()
			.stream()
			.anyMatch(channel -> channel.isOpticalInstrumentChannel() && !channel.isCodaOpHChannel());
	}
	
	/**
	 * @param model The model of a Logger2 instrument.
	 * @return True if the provided model has at least one NONDERIVED pressure channel.
	 */
	private static boolean hasPressureChannel(L2Description model) {
		// Derived pressure channels are skipped, so only a measured pressure channel enables PCAL.
		return model.getChannelsAsList()
			.stream()
			.anyMatch(channel -> channel.isPressureChannel() && !channel.isDerived());
	}

	/**
	 * @param model The model of a Logger2 instrument.
	 * @return True if the provided model has at least one calibratable temperature channel.
	 */
	private static boolean hasTemperatureChannel(L2Description model) {
		// Gen4 models count only channels that pass the Gen4 calibratable-temperature test. Other
		// models accept any temperature channel.
		if (model.isGen4()) {
			return model.getChannelsAsList()
					.stream()
					.anyMatch(L2RuskinChannel::isCalibrateableGen4TemperatureChannel);
		}

		return model.getChannelsAsList()
				.stream()
				.anyMatch(IRuskinChannel::isTemperatureChannel);
	}
}
