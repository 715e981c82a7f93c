package com.jalrivio.ruskin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.standin.StandInServices;
import com.sforce.soap.enterprise.InMemoryOrg;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing a technician in on the facility page (RuntimeOptions.login) against the Salesforce
 * stand-in's org kept in a folder: only accounts added to its store get in, and a mode comes only
 * with its right.
 */
class TechnicianSignInTest {

	/**
	 * Static because the accounts are added once in a static BeforeAll for all tests.
	 */
	@TempDir
	static Path data;

	@BeforeAll
	static void addAccounts() throws Exception {
		System.setProperty(InMemoryOrg.FOLDER_PROPERTY, data.resolve("salesforce").toString());
		StandInServices.addSalesforceAccount(data, "calibrator@signin.test", "cal-pw", "Cal Tech", "calibration", "Lab", true,
				"Calibrated at Lab", null);
		StandInServices.addSalesforceAccount(data, "factory@signin.test", "fac-pw", "Fac Tech", "factory", "Plant", false, "", null);
		// An account that can sign in but has no technician record.
		InMemoryOrg.inFolder(data.resolve("salesforce")).addUser("norecord@signin.test", "pw", "*");
	}

	/**
	 * RuntimeOptions keeps the signed-in technician statically, so each test signs out to keep
	 * rights from leaking into the next.
	 */
	@AfterEach
	void signOut() {
		RuntimeOptions.logout();
	}

	@Test
	void unknownAccountOrWrongPasswordIsRefused() throws Exception {
		assertFalse(RuntimeOptions.login("nobody@signin.test", "x"));
		assertFalse(RuntimeOptions.login("calibrator@signin.test", "wrong"));
		assertFalse(RuntimeOptions.hasValidUserCredentials());
		// An existing account without a technician record throws instead of returning false.
		assertThrows(SalesforceException.class, () -> RuntimeOptions.login("norecord@signin.test", "pw"));
		assertFalse(RuntimeOptions.hasValidUserCredentials());
	}

	@Test
	void calibrationTechnicianGetsOnlyTheCalibrationRight() throws Exception {
		assertTrue(RuntimeOptions.login("calibrator@signin.test", "cal-pw"));
		assertEquals("calibrator@signin.test", RuntimeOptions.getOperator());
		assertEquals("Cal Tech", RuntimeOptions.getOperatorFullName());
		assertTrue(RuntimeOptions.isCalibrationAuthorized());
		assertTrue(RuntimeOptions.isCalibrationFacility());
		RuntimeOptions.setFactoryMode(true);
		RuntimeOptions.setDeveloperMode(true);
		// Setters for modes without the matching right leave them off, and no factory role is
		// granted.
		assertFalse(RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper() || RuntimeOptions.hasFactoryRole());
	}

	@Test
	void factoryModeEndsWithSignOut() throws Exception {
		assertTrue(RuntimeOptions.login("factory@signin.test", "fac-pw"));
		assertFalse(RuntimeOptions.isCalibrationAuthorized() || RuntimeOptions.isCalibrationFacility());
		// Factory mode turns on only for a technician with the factory right.
		RuntimeOptions.setFactoryMode(true);
		assertTrue(RuntimeOptions.isFactory());
		// Signing out takes the mode with it.
		RuntimeOptions.logout();
		assertFalse(RuntimeOptions.isFactory());
	}
}
