package com.jalrivio.ruskin.ui.editors.factory.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The factory channel table shows one row per channel of the page's table data.
 */
public class FactoryChannelTableContentProviderTest {

	@Test
	public void rowsAndCells() {
		FactoryChannelTableContentProvider provider = new FactoryChannelTableContentProvider();
		// Two rows of five cells; only row 0 gets values, so every cell of row 1 is null.
		Object[][] tableData = new Object[2][5];
		tableData[0][0] = 1;
		tableData[0][1] = 5;
		tableData[0][2] = "T";
		assertEquals(2, provider.getElements(tableData).length);
		// A cell that is not a string comes back as its text, so the integer 1 reads as "1".
		assertEquals("1", provider.getColumnText(tableData[0], 0));
		assertEquals("T", provider.getColumnText(tableData[0], 2));
		// cells the page covers with editors, or has not filled yet, stay blank
		assertEquals("", provider.getColumnText(tableData[0], 3));
		assertEquals("", provider.getColumnText(tableData[1], 0));
		// Column 7 lies past the five-cell row and must still read as blank rather than fail.
		assertEquals("", provider.getColumnText(tableData[0], 7));
	}
}
