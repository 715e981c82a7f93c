package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The numbered switches of PhysicalL2 read a lookup table per enum: the case numbers must land on
 * the constants they were written for (firmware lock for OEM and Argo loggers, latency for voltage
 * modules, regimes and unknown sampling modes).
 */
class PhysicalL2SwitchTableTest {

	private static int[] table(String enumName) throws Exception {
		// The name joins the enum's package and name with "$", so moving or renaming one of these
		// enums changes the name looked up here.
		Method method = PhysicalL2.class.getDeclaredMethod("$SWITCH_TABLE$com$jalrivio$ruskin$" + enumName);
		method.setAccessible(true);
		// A static method, hence the null receiver.
		return (int[]) method.invoke(null);
	}

	@Test
	void caseNumbersLandOnTheirConstants() throws Exception {
		int[] models = table("data$logger2$Model");
		// Each entry maps a constant's ordinal to its case number, so reordering the constants or
		// changing the cases shows up here.
		assertEquals(21, models[Model.RBROEM.ordinal()]);
		assertEquals(22, models[Model.RBROEM3.ordinal()]);
		assertEquals(24, models[Model.RBRARGO.ordinal()]);
		assertEquals(25, models[Model.RBRARGO3.ordinal()]);

		int[] modules = table("data$sensors$ModuleType");
		assertEquals(101, modules[ModuleType.FE_VOLT.ordinal()]);
		assertEquals(140, modules[ModuleType.FE_V2.ordinal()]);
		assertEquals(103, modules[ModuleType.FE_BPR.ordinal()]);
		assertEquals(141, modules[ModuleType.FE_FREQ.ordinal()]);

		int[] modes = table("data$schedule$SamplingMode");
		assertEquals(7, modes[SamplingMode.REGIMES.ordinal()]);
		assertEquals(10, modes[SamplingMode.UNKNOWN.ordinal()]);
	}
}
