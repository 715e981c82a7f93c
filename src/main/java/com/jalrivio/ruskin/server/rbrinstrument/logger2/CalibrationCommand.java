/*
 * Reads the calibration of every sensor channel from an instrument and writes changed calibrations
 * back. The instrument numbers channels from 1, while channelLabels is indexed from 0, so the
 * label at position i stands for channel i+1 in both directions. A read succeeds for every channel
 * or returns nothing, whereas a write carries on past a failed channel and reports overall
 * success.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.dto.calibration.Gen3CalibrationDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * {@link IL2Instrument} calibration command implementation.
 *
 */
public class CalibrationCommand {

	private static final Logger LOG = Logger.getLogger(CalibrationCommand.class);

	public static Map<String, IL2Calibration> read(PhysicalL2 instrument, List<String> channelLabels) {
		int channelCount = channelLabels.size();
		List<IL2Calibration> calibrations = new ArrayList<>();
		try {
			// Calibrations are appended in channel order, so each list position matches its label
			// position when the result is keyed. Duplicate labels would make Collectors.toMap
			// throw IllegalStateException.
			for (int channelIndex = 1; channelIndex <= channelCount; channelIndex++) {
				Map<String, String> map = instrument.readCalibrationMap(channelIndex);
				L2GenericCalibration calibration = L2GenericCalibration.fromProtocolMap(map, channelIndex);
				calibration.setEquation(equationFrom(map, channelIndex));
				calibrations.add(calibration);
			}
		} catch (InstrCommException e) {
			LOG.error("Failed to read sensor calibrations: " + e.getMessage(), e);
			// A communication failure throws away the channels already read and yields an empty
			// map.
			return Collections.emptyMap();
		}

		// Labels are assigned by channel position.
		// The result is a label-calibration map, ready to return to the service layer.
		return IntStream.range(0, channelCount)
				.boxed()
				.collect(Collectors.toMap(channelLabels::get, calibrations::get));
	}

	static String equationFrom(Map<String, String> map, int index) {
		// Without a "type" entry, the equation is set to an empty string instead of being looked
		// up.
		if (!map.containsKey("type")) {
			LOG.warn("Channel " + index + " reported no type; leaving the calibration equation unknown");
			return "";
		}
		return L2ChannelKeyEnum.get(map.get("type")).getCalibrationEquation();
	}

	public static boolean write(PhysicalL2 instrument, Map<String, IL2Calibration> changed, List<String> channelLabels) {
		boolean allSucceeded = true;
		for (Map.Entry<String, IL2Calibration> entry : changed.entrySet()) {
			String label = entry.getKey();
			IL2Calibration calibration = entry.getValue();
			/* the first channel must be referenced using 1, not 0 */
			int index = channelLabels.indexOf(label) + 1;
			// indexOf gives -1 for a missing label, so index becomes 0 and the entry is skipped. A
			// label at position 2 writes channel 3.
			if (index < 1) {
				LOG.warn("Channel label not found in sensor channel list: " + label);
				continue;
			}
			Gen3CalibrationDTO dto = new Gen3CalibrationDTO(index).withCoreCoefficients(calibration.getCoreCoefficients());
			// Correction channel indices and coefficients are sent only with the factory role;
			// otherwise only core coefficients are written.
			if (RuntimeOptions.hasFactoryRole()) {
				dto.withCorrectionChannelIndicies(calibration.getCorrectionChannelIndices())
						.withCorrectionCoefficients(calibration.getCorrectionCoefficients());
			}
			try {
				// A refused write and a thrown exception both set the result to false, but the
				// loop still goes on to the remaining channels.
				if (!instrument.writeCalibration(dto.toMap(), index)) {
					LOG.error("The instrument refused the calibration write for channel " + label);
					allSucceeded = false;
				}
			} catch (InstrCommException e) {
				LOG.error("Failed to write calibration for channel " + label + ": " + e.getMessage(), e);
				allSucceeded = false;
			}
		}
		return allSucceeded;
	}

	/** Utility class; not meant to be instantiated */
	private CalibrationCommand() {
	}

}
