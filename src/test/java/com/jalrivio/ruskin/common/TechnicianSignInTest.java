package com.jalrivio.ruskin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.salesforce.TestTechnicians;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signing a technician in on the facility page (RuntimeOptions.login) against the Salesforce
 * stand-in: only accounts the org keeps get in, and a mode comes only with its right.
 */
class TechnicianSignInTest {

	@BeforeAll
	static void addAccounts() throws Exception {
		TestTechnicians.add("calibrator@signin.test", "cal-pw", true, false, false, true, "Contact:read");
		TestTechnicians.add("factory@signin.test", "fac-pw", false, true, false, false, "Contact:read");
		TestTechnicians.org().addUser("norecord@signin.test", "pw", "Contact:read");
	}

	@AfterEach
	void signOut() {
		RuntimeOptions.logout();
	}

	@Test
	void unknownAccountOrWrongPasswordIsRefused() throws Exception {
		assertFalse(RuntimeOptions.login("nobody@signin.test", "x"));
		assertFalse(RuntimeOptions.login("calibrator@signin.test", "wrong"));
		assertFalse(RuntimeOptions.hasValidUserCredentials());
		assertThrows(SalesforceException.class, () -> RuntimeOptions.login("norecord@signin.test", "pw"));
		assertFalse(RuntimeOptions.hasValidUserCredentials());
	}

	@Test
	void calibrationTechnicianGetsOnlyTheCalibrationRight() throws Exception {
		assertTrue(RuntimeOptions.login("calibrator@signin.test", "cal-pw"));
		assertEquals("calibrator@signin.test", RuntimeOptions.getOperator());
		assertTrue(RuntimeOptions.isCalibrationAuthorized());
		assertTrue(RuntimeOptions.isCalibrationFacility());
		RuntimeOptions.setFactoryMode(true);
		RuntimeOptions.setDeveloperMode(true);
		assertFalse(RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper() || RuntimeOptions.hasFactoryRole());
	}

	@Test
	void factoryModeEndsWithSignOut() throws Exception {
		assertTrue(RuntimeOptions.login("factory@signin.test", "fac-pw"));
		assertFalse(RuntimeOptions.isCalibrationAuthorized() || RuntimeOptions.isCalibrationFacility());
		RuntimeOptions.setFactoryMode(true);
		assertTrue(RuntimeOptions.isFactory());
		RuntimeOptions.logout();
		assertFalse(RuntimeOptions.isFactory());
	}
}
