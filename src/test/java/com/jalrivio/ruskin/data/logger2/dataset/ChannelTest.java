package com.jalrivio.ruskin.data.logger2.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The bundled channel configuration (channel.json, channelL35.json, channelGen4.json) covers every
 * channel key.
 */
class ChannelTest {

	@Test
	void everyChannelKeyHasItsOwnEntryWithNameUnitsAndEquation() {
		// A key that fell back to the default entry would fail the key-equality check, so each
		// constant needs its own JSON entry.
		for (final L2ChannelKeyEnum key : L2ChannelKeyEnum.values()) {
			final Channel channel = Channel.get(key.getKey());
			assertNotNull(channel, key.name());
			assertEquals(key.getKey(), channel.getKey(), key.name());
			assertNotNull(key.getCalibrationName(), key.name());
			assertNotNull(key.getUnitPlainText(), key.name());
			assertNotNull(key.getCalibrationEquation(), key.name());
		}
	}

	@Test
	void unknownKeyFallsBackToNotypeAndDerivedChannelsAreDerived() {
		// An unknown key yields the notype entry rather than null.
		assertEquals("notype", Channel.get("no-such-key").getKey());
		assertTrue(L2ChannelKeyEnum.SALINITY.isDerived());
		assertTrue(L2ChannelKeyEnum.TEMPERATURE.isMeasured());
		assertEquals("Degrees_C", L2ChannelKeyEnum.TEMPERATURE.getUnitPlainText());
	}
}
