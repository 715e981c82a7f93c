package com.jalrivio.ruskin.common.salesforce;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.InMemoryOrg;
import com.sforce.soap.enterprise.SaveResult;
import com.sforce.soap.enterprise.sobject.Account;
import com.sforce.soap.enterprise.sobject.Contact;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.util.UUID;

/**
 * Test set-up: accounts a test adds itself to the Salesforce stand-in's own store (the org of the
 * profile endpoint), each with the technician record and rights that test needs.
 */
public final class TestTechnicians {

	/**
	 * Static helpers only; no instances.
	 */
	private TestTechnicians() {
	}

	public static InMemoryOrg org() {
		// Looked up on each call, so it follows the current profile endpoint preference.
		return InMemoryOrg.forEndpoint(RBRPreferences.getSalesforceProfileEndpoint());
	}

	/**
	 * Signs in to the stand-in org as a new account with the given object rights, for set-up
	 * records.
	 */
	public static EnterpriseConnection connect(String... rights) throws ConnectionException {
		// A random name keeps repeated calls from colliding in the org; .invalid is a reserved
		// domain.
		String user = "setup-" + UUID.randomUUID() + "@test.invalid";
		org().addUser(user, "pw", rights);
		ConnectorConfig config = new ConnectorConfig();
		// Sign-in and service calls both go to the profile endpoint.
		config.setAuthEndpoint(RBRPreferences.getSalesforceProfileEndpoint());
		config.setServiceEndpoint(RBRPreferences.getSalesforceProfileEndpoint());
		config.setUsername(user);
		config.setPassword("pw");
		return new EnterpriseConnection(config);
	}

	/** Stores a record through a set-up connection and returns its id. */
	public static String create(EnterpriseConnection connection, SObject record) throws ConnectionException {
		// One record is sent, so only the first result matters.
		SaveResult result = connection.create(new SObject[] { record })[0];
		if (!result.isSuccess()) {
			// Only the first error's message is passed on.
			throw new ConnectionException(result.getErrors()[0].getMessage());
		}
		// The record gets its new id so later records can refer to it.
		record.setId(result.getId());
		return result.getId();
	}

	/**
	 * Adds a sign-in account with the given object rights, and its technician record (contact)
	 * with the given Ruskin rights, working for a facility.
	 */
	public static void add(String userName, String password, boolean calibration, boolean factory, boolean developer,
			boolean calibrationFacility, String... rights) throws ConnectionException {
		org().addUser(userName, password, rights);
		// A separate set-up account with all rights creates the records, not the account being
		// added.
		EnterpriseConnection setup = connect("*");
		Account facility = new Account();
		facility.setName("Test facility " + userName);
		facility.setCalibration_Facility__c(calibrationFacility);
		facility.setCertificate_Logo__c(logo());
		facility.setCertificate_Footer__c("Test facility footer");
		// Created before the contact so the contact's account already has an id.
		create(setup, facility);
		Contact contact = new Contact();
		contact.setFirstName("Test");
		contact.setLastName(userName);
		contact.setRuskin_Username__c(userName);
		contact.setRuskin_Calibration__c(calibration);
		contact.setRuskin_Factory__c(factory);
		contact.setRuskin_Developer__c(developer);
		contact.setAccount(facility);
		create(setup, contact);
		// Ends the set-up session; the account itself stays in the org.
		setup.logout();
	}

	/** A small PNG for the facility's certificate logo. */
	private static byte[] logo() {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			// A new image's pixels are all zero, so the logo is a 40 by 20 black PNG.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			// Writing to memory is not expected to fail; any failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
