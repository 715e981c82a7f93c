/*
 * Two checks on SQLiteDatasetManager_v1_13_4 over older files. The first repairs an opened file
 * through the two-array createMissingTables call. It then looks, through a separate
 * ConnectionProvider, for the parameterKeys and coefficients tables. The second writes a
 * calibration with the v1.12.2 manager and confirms that no coefficients table exists. It then
 * opens the same file with v1.13.4, with no repair, and expects the coefficients {1.5, 2.5} back.
 */
package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An older file repaired through the two-argument missing-tables path gets every table its
 * manager writes calibrations into, and one read before any repair still gives its calibrations.
 */
class MissingTablesRepairTest {

	@TempDir
	Path dir;

	@Test
	void aRepairedFileGetsTheCoefficientsTable() throws Exception {
		String path = dir.resolve("66001_older.rsk").toString();
		SQLiteDatasetManager_v1_13_4 rsk = new SQLiteDatasetManager_v1_13_4();
		assertTrue(rsk.openDatabase(path));
		// The two-argument overload, which the class comment names as the repair path under test.
		rsk.createMissingTables(new int[] { 1 }, new int[] { 1 });

		// A separate provider reads what is actually in the file rather than the manager's own
		// view.
		ConnectionProvider provider = new ConnectionProvider(path);
		assertTrue(provider.isTableExists("parameterKeys"));
		assertTrue(provider.isTableExists("coefficients"));
	}

	@Test
	void calibrationsOfAFileWithoutTheCoefficientsTableAreReadFromTheEarlierSchema() {
		String path = dir.resolve("66001_older.rsk").toString();
		SQLiteDatasetManager_v1_12_2 older = new SQLiteDatasetManager_v1_12_2();
		assertTrue(older.openDatabase(path));
		assertTrue(older.initializeTables(new int[] { 1 }, "66001_older.rsk"));
		int instrumentId = older.initializeInstrument(older.getDatasetID(), new Instrument(1, 66001, "RBRduet"));
		older.insertCalibration(instrumentId, new Calibration(1, 66001, "factory", 0L, new double[] { 1.5, 2.5 }, "tmp"));
		// This precondition makes the later read go through the schema that stores coefficients
		// without that table.
		assertFalse(new ConnectionProvider(path).isTableExists("coefficients"));

		SQLiteDatasetManager_v1_13_4 rsk = new SQLiteDatasetManager_v1_13_4();
		// No createMissingTables call follows, so the file stays in its older form while it is
		// read.
		assertTrue(rsk.openDatabase(path));
		List<Calibration> calibrations = rsk.selectCalibrations(66001);
		assertEquals(1, calibrations.size());
		assertArrayEquals(new double[] { 1.5, 2.5 }, calibrations.get(0).getCoreCoefficients());
	}
}
