/*
 * Stores a Paros calibration in a v1.12.2 file whose offset from UTC is set to 2.0, then reads it
 * back through its sensor ID. The calibration date must equal the millisecond value written. The
 * offset is set before the insert, so any adjustment applied on write must be undone on read.
 */
package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Paros calibration stored in a file with an offset from UTC comes back with its own date.
 */
class ParosCalibrationDateTest {

	@TempDir
	Path dir;

	@Test
	void theCalibrationDateComesBackUnshifted() {
		SQLiteDatasetManager_v1_12_2 rsk = new SQLiteDatasetManager_v1_12_2();
		assertTrue(rsk.openDatabase(dir.resolve("66001_paros.rsk").toString()));
		assertTrue(rsk.initializeTables(new int[] { 1 }, "66001_paros.rsk"));
		rsk.initializeInstrument(rsk.getDatasetID(), new Instrument(1, 66001, "RBRduet"));
		// The sensor row lets selectSensorID(1) find an ID to read the calibration under.
		rsk.insertInstrumentSensor(new Sensor(1, Map.of("serial", "66001")));
		rsk.setOffsetFromUTC(2.0);

		// One boxed value fills all fourteen Float coefficients.
		Float f = 1.5f;
		long date = 1_600_000_000_000L;
		rsk.insertParosCalibration(rsk.getDatasetID(), new ParosCalibration("98765", date, 2000.0, f, f, f, f, f, f, f, f, f, f, f, f, f, f), 66001, 1);

		// Exact equality, so any shift by the offset on either side fails.
		assertEquals(date, rsk.selectParosCalibration(rsk.selectSensorID(1)).getCalibrationDate());
	}
}
