package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An older file repaired through the two-argument missing-tables path gets every table its
 * manager writes calibrations into.
 */
class MissingTablesRepairTest {

	@TempDir
	Path dir;

	@Test
	void aRepairedFileGetsTheCoefficientsTable() throws Exception {
		String path = dir.resolve("66001_older.rsk").toString();
		SQLiteDatasetManager_v1_13_4 rsk = new SQLiteDatasetManager_v1_13_4();
		assertTrue(rsk.openDatabase(path));
		// The two-argument overload on a new, empty file, with channel 1 in both arrays.
		rsk.createMissingTables(new int[] { 1 }, new int[] { 1 });

		ConnectionProvider provider = new ConnectionProvider(path);
		assertTrue(provider.isTableExists("parameterKeys"));
		// coefficients is where this manager writes calibrations, so the repair has to create it
		// as well as parameterKeys.
		assertTrue(provider.isTableExists("coefficients"));
	}
}
