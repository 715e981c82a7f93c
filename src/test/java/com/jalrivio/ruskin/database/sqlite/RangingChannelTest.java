/*
 * Writes one ranging row through the current-schema SQLiteDatasetManager, passing the instrument
 * key returned by initializeInstrument rather than a serial. It then reads serialID of the
 * channel-order-1 row straight from the ranging table, expecting 66001.
 */
package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A ranging channel written to a file of this schema is stored under its instrument's serial.
 */
class RangingChannelTest {

	@TempDir
	Path dir;

	@Test
	void theRangingRowKeepsTheInstrumentsSerial() {
		SQLiteDatasetManager rsk = new SQLiteDatasetManager();
		assertTrue(rsk.openDatabase(dir.resolve("66001_ranging.rsk").toString()));
		assertTrue(rsk.initializeTables(new int[] { 1 }, "66001_ranging.rsk"));
		int instrumentId = rsk.initializeInstrument(rsk.getDatasetID(), new Instrument(1, 66001, "RBRduet"));

		// Only the instrument key is passed; serial 66001 must be found from it.
		rsk.insertRangingChannel(rsk.getDatasetID(), instrumentId, 3, 1, "auto", 1.0f, "1,10,100");

		assertEquals(66001, rsk.getQueryRunner().fetchScalar("SELECT serialID FROM ranging WHERE channelOrder = 1"));
	}
}
