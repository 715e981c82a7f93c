/*
 * Tests that a temperature module placed at either correction module's base address offers exactly
 * one supported channel, its default channel.
 */
package com.jalrivio.ruskin.data.logger3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import org.junit.jupiter.api.Test;

/**
 * Channels the Logger3 CPU assembly offers for its temperature modules.
 */
class L3CPUAssemblyTest {

	@Test
	void correctionTemperatureModuleSupportsItsDefaultChannel() {
		L3CPUAssembly assembly = L3CPUAssembly.getInstance();
		// Both correction types are checked the same way, by reusing only their base addresses.
		for (ModuleType correction : new ModuleType[] { ModuleType.L2_C_COR_T, ModuleType.L2_P_COR_T }) {
			// The module takes the correction type's base address but is typed L3_TEMP.
			Module module = new Module(correction.getBaseAddress(), ModuleType.L3_TEMP);
			L2ChannelKeyEnum defaultChannel = assembly.getDefaultModuleChannel(module, null, null);
			// Null is passed for the two remaining arguments. The supported list must be just the
			// default channel, with nothing extra and nothing missing.
			assertArrayEquals(new L2ChannelKeyEnum[] { defaultChannel }, assembly.getSupportedChannels(module, null, null));
		}
	}
}
