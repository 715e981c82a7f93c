package com.jalrivio.ruskin.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Dynamic (thermal-lag) salinity correction, as a dataset's samples are calculated one after another.
 */
public class DynamicCorrectionTest {

	private static L2RuskinChannel channel(String key, double... coefficients) {
		L2RuskinChannel channel = new L2RuskinChannel(key);
		IL2Calibration calibration = channel.getTemporaryCalibration();
		calibration.setCorrectionCoefficients(coefficients);
		channel.setCalibration(calibration);
		return channel;
	}

	@Test
	public void shortTermStateCarriesOverToTheNextSample() {
		// The temperature channel has one coefficient and the salinity channel nine.
		List<L2RuskinChannel> channels = List.of(channel("temp38", 0.35),
				channel("sal_01", 0.04, 0.02, 8.0, 6.0, 0.1, 0.05, 0.1, 1.0, 0.5));
		DynamicCorrectionParams params = DynamicCorrection.getDynamicCorrectionParams(channels, List.of(), 0, 8.0,
				15.0, 0.25, 10.0, 0.0);
		// A given previous short-term temperature is carried into the params unchanged.
		assertEquals(0.25, params.getPreviousTemperatureShort(), 0.0);
		params = DynamicCorrection.getDynamicCorrectionParams(channels, List.of(), 0, 8.0,
				15.0, Double.NaN, 10.0, 0.0);
		// NaN, as when there is no previous sample, starts the short-term state at 0.
		assertEquals(0.0, params.getPreviousTemperatureShort(), 0.0);
	}
}
