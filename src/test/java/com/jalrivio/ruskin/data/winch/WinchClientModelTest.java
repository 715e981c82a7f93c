package com.jalrivio.ruskin.data.winch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.pages.winch.ChartableWinch;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The model the winch control page charts, built as the page builds it, answers the chart with no
 * winch answering at its address.
 */
class WinchClientModelTest {

	@Test
	void theChartPlotsTheWinchLiveWithoutADevice() {
		// Set before the winch and model are built.
		System.setProperty(Application.TEST_MODE, "true");
		// Nothing answers at this address, so the chart can be fed only by the winch's own state.
		DotOceanWinch winch = new DotOceanWinch("127.0.0.1", 9, 1000);
		try {
			ChartableWinch chartable = new ChartableWinch(
					new WinchClientModel(new L2ServerModel(winch.getInstrumentPersonna()), new HashMap<>(), winch));
			ClientL2Model model = chartable.getInstrument();
			// the chart plots it live; the winch's state feeds it from when the chart gives it its dataset
			assertTrue(model.isCurrentlyStreaming());
			assertFalse(model.isFetching());
			chartable.setDataset(winch.createLiveDataset(chartable));
			assertTrue(model.isFetching());
			// Stopped before the winch disconnects in finally.
			model.stopFetching();
		} finally {
			winch.disconnect();
		}
	}
}
