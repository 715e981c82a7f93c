package com.jalrivio.ruskin.data.configuration.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.pcal.KellerPressureCalibrationInformation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The bundled mock Keller protocol pair (resources/Keller JSON.json and Keller XML.XML) that the PDF
 * certificate previews read.
 */
class KellerCalibrationParserTest {

	private static String resource(String name) throws Exception {
		// Loaded from the classpath root. A missing resource gives a null stream, so readAllBytes
		// throws.
		try (InputStream in = KellerCalibrationParserTest.class.getClassLoader().getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void bundledMockProtocolGivesMeasurementsInDbar() throws Exception {
		KellerPressureCalibrationInformation info = KellerCalibrationParser.extract(
				resource("resources/Keller JSON.json"), resource("resources/Keller XML.XML"));

		// The bundled pair holds six calibration points.
		assertEquals(6, info.getCalibrationData().size());
		// 20 bar range and rating become 200 dbar
		assertEquals(200, info.getTransducerRating());
		// The reference serial and operator come from the mock protocol.
		assertEquals("PC-0001", info.getPressureReferenceSerialNumber());
		assertEquals("Mock operator", info.getOperator());
	}
}
