package com.jalrivio.ruskin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Without a signed-in technician no gated mode can be switched on, and nobody is a factory user.
 */
class RuntimeOptionsTest {

	@Test
	void modesNeedTheMatchingRight() {
		RuntimeOptions.setFactoryMode(true);
		RuntimeOptions.setDeveloperMode(true);
		RuntimeOptions.setDebugMode(true);
		// With nobody signed in the setters take effect on nothing: every gated mode still reads
		// false.
		assertFalse(RuntimeOptions.isFactory());
		assertFalse(RuntimeOptions.isDeveloper());
		assertFalse(RuntimeOptions.isDebug());
		assertFalse(RuntimeOptions.isDiagnostic());
	}
}
