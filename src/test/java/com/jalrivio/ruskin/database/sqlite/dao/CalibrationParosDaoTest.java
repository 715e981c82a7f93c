package com.jalrivio.ruskin.database.sqlite.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalibrationParosDaoTest {

	@TempDir
	Path dir;

	@Test
	void aStoredCalibrationIsReadBackForItsSensorId() {
		ConnectionProvider provider = new ConnectionProvider(dir.resolve("paros.rsk").toString());
		try {
			CalibrationParosDao dao = new CalibrationParosDao(provider);
			dao.createTable();
			new InstrumentSensorDao(provider).createTable();
			// Links serial 123456 to sensor 7. The calibration is stored under the serial and read
			// back by the sensor id, so this row is what connects the two.
			dao.getQueryRunner().execute("INSERT INTO instrumentSensor(instrumentId, sensorId, channelOrder, serialId) VALUES (1, 7, 1, 123456)");
			// One boxed Float fills every Float coefficient argument.
			Float f = 1.5f;
			dao.insertParosCalibration(1, new ParosCalibration("98765", 0L, 2000.0, f, f, f, f, f, f, f, f, f, f, f, f, f, f), 123456, 1);

			ParosCalibration read = dao.get(7);
			assertNotNull(read);
			assertEquals("98765", read.getSerial());
		} finally {
			// Closed in finally so the file connection is released even when an assertion fails.
			provider.close();
		}
	}
}
