package com.jalrivio.ruskin.ui.editors.factory.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

import org.junit.jupiter.api.Test;

/**
 * The factory page writes a model's configuration table to loggers without front end comms, and
 * lists XR series and other models in separate drop downs.
 */
public class LoggerModelsTest {

	@Test
	public void configurationTableLayout() {
		char[] table = LoggerModels.TDR2050.getConfigurationTable();
		// count, four zero bytes, a key and address per channel, and the checksum slot
		assertEquals(6 + 2 * 2, table.length);
		// TDR2050 has two channels, so the table is 6 + 2 * 2 = 10 chars, and the count 2 comes
		// first.
		assertEquals(2, table[0]);
		// Channel entries start at index 5 as key then address: temperature at address 0, then
		// pressure at address 1.
		assertEquals(ChannelKeyEnum.TEMPERATURE.getKey().charAt(0), table[5]);
		assertEquals(0, table[6]);
		assertEquals(ChannelKeyEnum.PRESSURE.getKey().charAt(0), table[7]);
		assertEquals(1, table[8]);
		// The checksum slot is the last char, and it is left at zero here.
		assertEquals(0, table[table.length - 1]);
		// the page reads the addresses back from a copy it may change
		assertNotSame(table, LoggerModels.TDR2050.getConfigurationTable());
	}
}
