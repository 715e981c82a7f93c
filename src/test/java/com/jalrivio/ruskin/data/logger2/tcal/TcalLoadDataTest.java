package com.jalrivio.ruskin.data.logger2.tcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.logger2.calibration.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.tcal.TcalPlateau;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * TCal Load Data and Batch Calibration below the database: the logger and bath datasets as
 * L2DatabaseWriter builds them from stored readings, joined as the pages join them, give the
 * plateaux and coefficients of a calibration.
 */
class TcalLoadDataTest {

	/**
	 * Reference coefficients of 1/T = C0 + C1·l + C2·l² + C3·l³, with T in kelvin. The fit must
	 * recover them.
	 */
	private static final double[] C = { 3.4988595e-3, -2.5158818e-4, 2.5571906e-6, -7.893426e-8 };

	@Test
	void storedReadingsMakeADatasetAndACalibration() {
		// retrieveLoggerData: the logger's stored channel, sampled every 10 s
		L2TCalRuskinDataset logger = new L2TCalRuskinDataset();
		// 10000 ms matches the logger reading taken every tenth second in the loop below.
		logger.setSamplePeriod(10000);
		L2RuskinChannel loggerChannel = L2RuskinChannel.createChannel("temp00");
		// retrieveBathData: the SPRT bath channel, read every second, with NaN coefficients
		L2TCalRuskinDataset bath = new L2TCalRuskinDataset();
		L2RuskinChannel sprt = L2RuskinChannel.createChannel(L2ChannelKeyEnum.TEMPERATURE_TCAL_BATH.getKey());
		double[] nan = new double[4];
		Arrays.fill(nan, Double.NaN);
		sprt.setCalibration(new L2TemperatureCalibration(nan));

		long t = 1_700_000_000_000L;
		// Seven 900 s plateaus, with l running from −1.5 to 1.5 in steps of 0.5.
		for (int step = 0; step < 7; step++) {
			double l = -1.5 + 0.5 * step;
			double sprtTemperature = 1 / (C[0] + C[1] * l + C[2] * l * l + C[3] * l * l * l) - 273.15;
			for (int s = 0; s < 900; s++, t += 1000) {
				sprt.add(t, sprtTemperature, false);
				if (s % 10 == 0) {
					// The logger reading is 1/(1 + e^l), for example 0.5 at l = 0.
					loggerChannel.add(t, 1 / (1 + Math.exp(l)), false);
				}
			}
		}
		logger.addChannel(loggerChannel);
		bath.addChannel(sprt);
		// The bath channel becomes the logger's second channel, and assertSame requires the same
		// object, not a copy.
		logger.addChannel(bath.getMeasuredChannel(0));
		assertSame(sprt, logger.getAllEngineeringChannels().get(1));

		logger.setStdSampleSize(10);
		logger.setImmersion(new TcalImmersion());
		List<TcalMarker> markers = TcalPlateau.findPlateau(logger);
		// One marker is expected per plateau.
		assertEquals(7, markers.size());
		double[] fitted = GenerateCalibrationCoefficients.calculateCoefficients(markers);
		for (int i = 0; i < 4; i++) {
			// The tolerance is 0.1% of each reference coefficient.
			assertEquals(C[i], fitted[i], Math.abs(C[i]) * 1e-3, "C" + i);
		}
	}
}
