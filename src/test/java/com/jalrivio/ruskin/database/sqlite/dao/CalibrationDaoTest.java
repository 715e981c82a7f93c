/*
 * Creates the calibration, coefficient and instrumentChannel tables through their DAOs on one
 * provider, and links channels 1 and 2 to instrument 1. Channel 2's calibration is stored before
 * channel 1's. Core coefficients are then updated, and only the calibration of channel order 1 may
 * change.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalibrationDaoTest {

	@TempDir
	Path dir;

	@Test
	void newCoefficientsGoToTheCalibrationOfTheChannelWithThatIndex() {
		ConnectionProvider provider = new ConnectionProvider(dir.resolve("two_channels.rsk").toString());
		try {
			CalibrationDao dao = new CalibrationDao(provider);
			dao.createTable();
			new CoefficientDao(provider).createTable();
			new InstrumentChannelDao(provider).createTable();
			// Maps channel IDs 1 and 2 to channel orders 1 and 2 under instrument 1.
			dao.getQueryRunner().execute("INSERT INTO instrumentChannel(instrumentId, channelId, channelOrder) VALUES (1, 1, 1), (1, 2, 2)");
			// channel 2's calibration is stored first, so the ids are the other way round
			dao.insert(1, new Calibration(2, 66001, "factory", 0L, new double[] { 20.0, 21.0 }, "tmp"));
			dao.insert(1, new Calibration(1, 66001, "factory", 0L, new double[] { 10.0, 11.0 }, "tmp"));

			dao.updateCoreCoefficients(new L2GenericCalibration(0L, new double[] { 1.0, 2.0 }, new double[0], new int[0], "tmp", 1));

			List<Calibration> calibrations = dao.selectCalibrations(1, 66001);
			assertEquals(2, calibrations.size());
			for (Calibration calibration : calibrations) {
				// Order 1 must now hold {1.0, 2.0} instead of {10.0, 11.0}, and order 2 must keep
				// {20.0, 21.0}.
				double[] expected = calibration.getChannelOrder() == 1 ? new double[] { 1.0, 2.0 } : new double[] { 20.0, 21.0 };
				assertArrayEquals(expected, calibration.getCoreCoefficients());
			}
		} finally {
			// Closed in finally so the file is released even when an assertion fails.
			provider.close();
		}
	}
}
