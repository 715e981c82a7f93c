package com.jalrivio.ruskin.data.configuration.json;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.rcp.Application;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The last deployment file that the auto deployment checks against the connected logger.
 */
class AutoDeploymentJsonParserTest {
	static {
		// Set in the static initializer so test mode is on before any test builds a parser.
		System.setProperty(Application.TEST_MODE, "true");
	}

	@Test
	void fileWithoutDeploymentDoesNotMeetTheRequirements() {
		// Schema 2 with an empty instrument and no deployment entry.
		byte[] file = "{\"schema\": 2, \"instrument\": {}}".getBytes(StandardCharsets.UTF_8);
		assertFalse(new AutoDeploymentJsonParser(file).meetsRequirements(new L2Description()));
	}
}
