package com.jalrivio.ruskin.rcp.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.junit.jupiter.api.Test;

/**
 * Post-processing: "Filter spikes" toggles the setting the raw-data processing reads (ProcessRawRSKData).
 */
class PostProcessFilterSpikesHandlerTest {

	@Test
	void eachRunTogglesTheFilterSpikesSetting() throws Exception {
		// The starting value is recorded, so the test works whatever value earlier runs left
		// behind. Two toggles restore it.
		boolean before = RBRPreferences.isPostProcessFilterSpikes();
		PostProcessFilterSpikesHandler handler = new PostProcessFilterSpikesHandler();
		handler.execute(null);
		assertEquals(!before, RBRPreferences.isPostProcessFilterSpikes());
		handler.execute(null);
		assertEquals(before, RBRPreferences.isPostProcessFilterSpikes());
	}
}
