package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sensor stored with several parameters in an EasyParse file, read back by its channel order.
 */
class EasyParseSensorTest {

	@TempDir
	Path dir;

	@Test
	void aSensorComesBackWithEveryStoredParameter() {
		String path = dir.resolve("66001_easyparse.rsk").toString();
		EasyParseSQLiteDatasetManager_v2_15_0 rsk = new EasyParseSQLiteDatasetManager_v2_15_0();
		assertTrue(rsk.openDatabase(path));
		// Tables for channel 1 are created first; the instrument and then its sensor are stored
		// after them.
		assertTrue(rsk.initializeTables(new int[] { 1 }, "66001_easyparse.rsk"));
		rsk.initializeInstrument(rsk.getDatasetID(), new Instrument(1, 66001, "RBRduet"));

		Map<String, String> parameters = new HashMap<>();
		parameters.put("serial", "66001");
		parameters.put("gain", "2");
		parameters.put("offset", "0.5");
		// Sensor on channel 1 with three parameters; each one has to come back under its own key.
		rsk.insertInstrumentSensor(new Sensor(1, parameters));

		// Read back by channel order 1, the same number it was stored with.
		Map<String, String> stored = rsk.selectSensor(1).getParameters();
		assertEquals("66001", stored.get("serial"));
		assertEquals("2", stored.get("gain"));
		assertEquals("0.5", stored.get("offset"));
	}
}
