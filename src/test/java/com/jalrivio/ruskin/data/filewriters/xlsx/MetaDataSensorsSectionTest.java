/*
 * Tests the sensors table on an Excel metadata sheet. The test builds a two-channel dataset in
 * which only the second channel has a sensor, then creates the section in a streaming workbook and
 * reads one row back.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The Sensors table on the Metadata sheet of an Excel export.
 */
class MetaDataSensorsSectionTest {

	@Test
	void aSensorIsListedAgainstItsChannelsPosition() throws Exception {
		RSKDataset dataset = new RSKDataset();
		// This first channel gets no sensor, so any sensor row in the table can only come from the
		// temperature channel.
		dataset.addChannel(new L2RuskinChannel(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE));
		L2RuskinChannel temperature = new L2RuskinChannel(L2ChannelKeyEnum.TEMPERATURE);
		// The serial and the number 2 given to GenericSensor are the two values the row is checked
		// for.
		temperature.setSensor(new GenericSensor(new HashMap<>(Map.of("serial", "100200")), 2));
		dataset.addChannel(temperature);

		try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
			CreateWorkbook workbook = new CreateWorkbook(wb);
			// Styles and the Metadata sheet are created before the section writes into them.
			workbook.createStyles();
			workbook.createSheet("Metadata");
			new MetaDataSensorsSection(dataset, workbook).create();

			// Column 0 must hold the serial and column 1 the number 2 of row index 2.
			Row row = wb.getSheet("Metadata").getRow(2);
			assertEquals("100200", row.getCell(0).getStringCellValue());
			assertEquals(2, row.getCell(1).getNumericCellValue());
		}
	}
}
