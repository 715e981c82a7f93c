/*
 * Creates a fresh EasyParse v1.12.2 file, adds one instrument and one channel, then links that
 * channel and a ranging row under instrumentId + 1. The instruments row did not receive that key.
 * Reads by dataset and serial 66001 must still return the channel and the ranging row, so lookups
 * resolve the instrument through its serial rather than the id the caller passed.
 */
package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A channel and its ranging stored in an EasyParse file are found again for its instrument,
 * whatever instrument id the caller passed.
 */
class EasyParseInstrumentChannelTest {

	@TempDir
	Path dir;

	@Test
	void aChannelAndItsRangingAreFoundUnderTheInstrumentOfItsSerial() {
		String path = dir.resolve("66001_easyparse.rsk").toString();
		EasyParseSQLiteDatasetManager_v1_12_2 rsk = new EasyParseSQLiteDatasetManager_v1_12_2();
		// The file must be opened and its tables initialized before any instrument or channel is
		// inserted.
		assertTrue(rsk.openDatabase(path));
		assertTrue(rsk.initializeTables(new int[] { 1 }, "66001_easyparse.rsk"));
		// The returned key is the one the instruments row received; the test deliberately passes
		// one more than it.
		int instrumentId = rsk.initializeInstrument(rsk.getDatasetID(), new Instrument(1, 66001, "RBRduet"));

		Channel channel = new ChannelBuilder().withOrder(1).withSerialId(66001).withShortName("temp01")
				.withLongName("Temperature").withUnits("°C").withLongNamePlainText("Temperature")
				.withUnitsPlainText("C").withNature(ChannelNature.MEASURED).build();
		// insertChannel returns the new row's id, which is set on the object so that later calls
		// carry the stored channel ID.
		channel.setId(rsk.insertChannel(channel));
		// the caller's id is not the key the instruments row got
		rsk.insertInstrumentChannel(rsk.getDatasetID(), instrumentId + 1, 0, channel);

		// Passes the same wrong instrument id along with the serial; the single row found must be
		// the "temp01" channel.
		List<Channel> channels = rsk.selectInstrumentChannels(rsk.getDatasetID(), instrumentId + 1, 66001);
		assertEquals(1, channels.size());
		assertEquals("temp01", channels.get(0).getShortName());

		// Ranging is then looked up by serial and dataset only, and exactly one row must come
		// back.
		rsk.insertRangingChannel(rsk.getDatasetID(), instrumentId + 1, channel.getChannelID(), 1, "manual", 2f, "1.0|2.0|4.0");
		assertEquals(1, rsk.selectRangingInformation(66001, rsk.getDatasetID()).size());
	}
}
