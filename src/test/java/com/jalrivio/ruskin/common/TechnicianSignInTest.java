package com.jalrivio.ruskin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.salesforce.SFServiceAction;
import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.salesforce.ServiceActionState;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.standin.StandInServices;
import com.sforce.soap.enterprise.InMemoryOrg;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing a technician in on the facility page (RuntimeOptions.login) against the Salesforce
 * stand-in's org kept in a folder: only accounts added to its store get in, a mode comes only with
 * its right, and what the program writes is there when the org is read from its files again.
 */
class TechnicianSignInTest {

	@TempDir
	static Path data;

	@BeforeAll
	static void addAccounts() throws Exception {
		System.setProperty(InMemoryOrg.FOLDER_PROPERTY, data.resolve("salesforce").toString());
		StandInServices.addSalesforceAccount(data, "calibrator@signin.test", "cal-pw", "Cal Tech", "calibration", "Lab", true,
				"Calibrated at Lab", null);
		StandInServices.addSalesforceAccount(data, "factory@signin.test", "fac-pw", "Fac Tech", "factory", "Plant", false, "", null);
		InMemoryOrg.inFolder(data.resolve("salesforce")).addUser("norecord@signin.test", "pw", "*");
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
		assertEquals("Cal Tech", RuntimeOptions.getOperatorFullName());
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

	@Test
	void serviceActionPutInTheFolderAndChangedIsReadBackAfterLoadingAgain() throws Exception {
		Path org = data.resolve("salesforce");
		Files.writeString(org.resolve("ServiceAction__c.json"), "[{\"Id\": \"a0S1\", \"Name\": \"SA-1\", \"State__c\": \"Draft\","
				+ " \"Instrument_Serial_Number__c\": \"204312\"}]");
		Files.writeString(org.resolve("ContentVersion.json"), "[{\"Id\": \"0681\", \"ContentDocumentId\": \"0691\", \"IsLatest\": true,"
				+ " \"Title\": \"serviceAction\", \"PathOnClient\": \"serviceAction.json\", \"VersionData\": {\"successMessage\": \"Done\"}}]");
		Files.writeString(org.resolve("ContentDocumentLink.json"), "[{\"ContentDocumentId\": \"0691\", \"LinkedEntityId\": \"a0S1\"}]");
		assertTrue(RuntimeOptions.login("factory@signin.test", "fac-pw"));
		SFServiceAction action = SalesforceManager.getServiceActions("204312").get(0);
		assertEquals("{\"successMessage\":\"Done\"}", action.getJson());
		action.setState(ServiceActionState.EFFECTIVE);
		action.setJson("{\"successMessage\":\"Changed\"}");
		assertTrue(SalesforceManager.updateServiceAction(action));
		RuntimeOptions.logout();

		// A new org read from a copy of the files, as after a restart.
		Path copy = Files.createDirectories(data.resolve("copy"));
		try (var files = Files.list(org)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, copy.resolve(file.getFileName()));
			}
		}
		System.setProperty(InMemoryOrg.FOLDER_PROPERTY, copy.toString());
		assertTrue(RuntimeOptions.login("factory@signin.test", "fac-pw"));
		SFServiceAction read = SalesforceManager.getServiceActions("204312").get(0);
		assertEquals("Effective", read.getState());
		assertEquals("{\"successMessage\":\"Changed\"}", read.getJson());
		// The put file got a new version, not a second file.
		assertEquals(1, SalesforceConnection.getDocumentContentVersionsForRecord("a0S1").size());
	}
}
