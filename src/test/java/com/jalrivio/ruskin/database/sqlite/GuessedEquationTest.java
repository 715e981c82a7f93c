/*
 * Runs one check against five dataset manager classes. For each, it creates a file named after the
 * manager, initializes tables and an instrument, and drops the equation column if the schema has
 * one. It then inserts two factory calibrations with three and four core coefficients and reads
 * them back by serial 66001. The managers differ in how a calibration row is keyed and in what the
 * coefficient columns are called. Instrument ID is taken by subquery from the single instruments
 * row, and serialID is given as the literal 66001.
 */
package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.logger2.calibration.EquationType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calibrations of a file older than the equation column get their equation name from the number of
 * core coefficients: three make a quadratic, four a cubic.
 */
class GuessedEquationTest {

	@TempDir
	Path dir;

	@Test
	void threeCoefficientsAreQuadraticAndFourCubic() {
		// The subquery yields the instruments row's own key, whatever value initializeInstrument
		// assigned.
		assertGuessed(new EasyParseSQLiteDatasetManager_v1_12_2(), "instrumentID", "(SELECT instrumentID FROM instruments)");
		assertGuessed(new SQLiteDatasetManager_v1_12_2(), "instrumentID", "(SELECT instrumentID FROM instruments)");
		assertGuessed(new SQLiteDatasetManager_v1_8_0(), "serialID", "66001");
		assertGuessed(new LiveSQLiteDatasetManager_v1_12_2(DBVersion.V_1_13_0), "instrumentID", "(SELECT instrumentID FROM instruments)");
		// This schema keys by serialID and names its coefficient columns coef01 to coef04 instead
		// of c0 to c3.
		assertGuessed(new SQLiteDatasetManager(), "serialID", "66001", "coef01, coef02, coef03", "coef04");
	}

	private void assertGuessed(SQLiteDatasetManager rsk, String keyColumn, String key) {
		assertGuessed(rsk, keyColumn, key, "c0, c1, c2", "c3");
	}

	/**
	 * Each manager gets a file named after its class, so the five databases in the shared temp dir
	 * never collide.
	 */
	private void assertGuessed(SQLiteDatasetManager rsk, String keyColumn, String key, String three, String fourth) {
		String name = rsk.getClass().getSimpleName() + ".rsk";
		assertTrue(rsk.openDatabase(dir.resolve(name).toString()));
		assertTrue(rsk.initializeTables(new int[] { 1 }, name));
		rsk.initializeInstrument(rsk.getDatasetID(), new Instrument(1, 66001, "RBRduet"));
		// Dropping the column leaves the equation to be worked out from coefficients alone.
		if (rsk.tableHasColumn("calibrations", "equation")) {
			rsk.getQueryRunner().execute("ALTER TABLE calibrations DROP COLUMN equation");
		}
		// Channel order 1 with three coefficients 0, 1, 0; the next insert gives channel order 2 a
		// fourth coefficient of 0.
		rsk.getQueryRunner().execute("INSERT INTO calibrations(channelOrder, " + keyColumn + ", type, tstamp, " + three + ") VALUES (1, " + key + ", 'factory', 0, 0, 1, 0)");
		rsk.getQueryRunner().execute("INSERT INTO calibrations(channelOrder, " + keyColumn + ", type, tstamp, " + three + ", " + fourth + ") VALUES (2, " + key + ", 'factory', 0, 0, 1, 0, 0)");

		List<Calibration> calibrations = rsk.selectCalibrations(66001);
		assertEquals(2, calibrations.size(), name);
		for (Calibration calibration : calibrations) {
			// Expected type follows the coefficient count: three means QUADRATIC and anything else
			// CUBIC. The file name in the message identifies which manager failed.
			assertEquals(calibration.getCoreCoefficients().length == 3 ? EquationType.QUADRATIC : EquationType.CUBIC, calibration.getEquation(), name);
		}
	}
}
