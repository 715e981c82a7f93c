package com.jalrivio.ruskin.serviceactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.api.serviceactions.ServiceActionType;
import com.jalrivio.ruskin.api.serviceactions.config.CalibrationChangeConfiguration;
import com.jalrivio.ruskin.api.serviceactions.config.MessageDisplayConfiguration;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.SFServiceAction;
import com.jalrivio.ruskin.common.salesforce.TestTechnicians;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.sobject.ContentDocumentLink;
import com.sforce.soap.enterprise.sobject.ContentVersion;
import com.sforce.soap.enterprise.sobject.ServiceAction__c;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Service actions of an instrument looked up in Salesforce (the stand-in org), only the
 * actionable ones kept, and a quiet one run: a message whose dependent instrument has no open
 * actions left is closed as completed in Salesforce and recorded in the usage database.
 */
class ServiceActionJobsTest {

	/**
	 * All three actions created below are for this serial.
	 */
	private static final String SERIAL = "204312";

	private static String messageActionId;

	@TempDir
	static Path workspace;

	@BeforeAll
	static void setUp() throws Exception {
		// The usage database the runner records each action in, as the program starts it.
		DatabaseManager.setFilePath(workspace.resolve("Ruskin.db").toString());
		DatabaseManager.getSingleton().initializeDatabases();

		// The setup connection creates the records and logs out before the technician under test
		// signs in.
		EnterpriseConnection setup = TestTechnicians.connect("*");
		MessageDisplayConfiguration configuration = new MessageDisplayConfiguration();
		configuration.setMessage("Please return the instrument for service.");
		// No action is created for 204399, so the dependent instrument has none open.
		configuration.setDependentSerialNumber("204399");
		ServiceAction json = new ServiceAction();
		json.setConfiguration(configuration);
		json.setSuccessMessage("Done");
		// SA-1 is effective with no date and is the only action expected to be actionable.
		messageActionId = action(setup, "SA-1", "Effective", null, json.getJson());
		Calendar later = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// SA-2 becomes effective ten days from now in UTC, so it is not actionable yet.
		later.add(Calendar.DAY_OF_YEAR, 10);
		action(setup, "SA-2", "Effective", later, json.getJson());
		// SA-3 is a draft and is expected not to be actionable.
		action(setup, "SA-3", "Draft", null, json.getJson());
		setup.logout();

		// The technician runs with only these object permissions, so a step needing more than they
		// grant fails the test.
		TestTechnicians.add("service@sa.test", "pw", false, true, false, false, "read",
				"ServiceAction__c:edit", "ContentVersion:create", "ContentDocumentLink:create");
		// Signs in as that technician, and the service actions are looked up and run as that user.
		assertTrue(RuntimeOptions.login("service@sa.test", "pw"));
	}

	private static String action(EnterpriseConnection setup, String name, String state, Calendar effective, String json)
			throws Exception {
		// Creates a quiet action for SERIAL with its configuration attached as serviceAction.json,
		// and returns the action's id.
		ServiceAction__c record = new ServiceAction__c();
		record.setName(name);
		record.setState__c(state);
		record.setQuiet__c(true);
		record.setEffective_Date__c(effective);
		record.setField("Instrument_Serial_Number__c", SERIAL);
		String id = TestTechnicians.create(setup, record);
		ContentVersion file = new ContentVersion();
		file.setTitle("serviceAction.json");
		file.setPathOnClient("serviceAction.json");
		file.setVersionData(json.getBytes(StandardCharsets.UTF_8));
		TestTechnicians.create(setup, file);
		// The link needs the ContentDocumentId, which exists only once the version is stored,
		// hence the query.
		ContentVersion stored = (ContentVersion) setup.query(
				"SELECT ContentDocumentId FROM ContentVersion WHERE Id = '" + file.getId() + "'").getRecords()[0];
		ContentDocumentLink link = new ContentDocumentLink();
		link.setContentDocumentId(stored.getContentDocumentId());
		link.setLinkedEntityId(id);
		TestTechnicians.create(setup, link);
		return id;
	}

	@AfterAll
	static void signOut() {
		// Runs once after all tests, ending the session opened in setUp.
		RuntimeOptions.logout();
	}

	@Test
	void calibrationChangeConfigurationIsReadBackFromItsJson() throws Exception {
		CalibrationChangeConfiguration configuration = new CalibrationChangeConfiguration();
		configuration.setCoefficients(Map.of("c0", 1.5));
		ServiceAction json = new ServiceAction();
		json.setConfiguration(configuration);
		// A round trip through the JSON: the type must come back from the configuration class
		// alone.
		ServiceAction read = ServiceAction.from(json.getJson());
		assertEquals(ServiceActionType.LEGATO_COND_COEFFICIENTS, read.getConfigType());
		assertEquals(Map.of("c0", 1.5), ((CalibrationChangeConfiguration) read.getConfiguration()).getCoefficients());
	}

	@Test
	void quietMessageActionIsLookedUpRunAndClosed() throws Exception {
		// As ServiceActionLookupJob selects them.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		List<ServiceAction> actions = SalesforceManager.getServiceActions(SERIAL).stream()
				.filter(a -> a.isActionable(now))
				.map(a -> new ServiceAction(a, SERIAL))
				.collect(Collectors.toList());
		// Only SA-1 remains, because SA-2 is in the future and SA-3 is a draft.
		assertEquals(1, actions.size());
		ServiceAction action = actions.get(0);
		assertEquals(messageActionId, action.getId());
		assertEquals(ServiceActionType.MESSAGE_DISPLAY, action.getConfigType());
		assertTrue(action.isQuiet());
		assertEquals("Done", action.getSuccessMessage());

		// Runs without any dialog, as quiet actions are run.
		JobStatus status = ServiceActionRunner.runQuiet(action);
		assertTrue(status.isSuccess());

		SFServiceAction closed = SalesforceManager.getServiceActions(SERIAL).stream()
				.filter(a -> a.getId().equals(messageActionId)).findFirst().orElseThrow();
		assertEquals("Closed", closed.getState());
		assertEquals("Completed", closed.getResolution());
		assertTrue(closed.getComments().contains("Service action complete."), closed.getComments());
		// Once SA-1 is closed, none of this instrument's actions are left actionable.
		assertTrue(SalesforceManager.getServiceActions(SERIAL).stream().noneMatch(a -> a.isActionable(now)));

		// The run must also leave a row in the usage database for this action id.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + workspace.resolve("Ruskin.db"));
				ResultSet rs = connection.createStatement().executeQuery(
						"SELECT instrument, actionType, status FROM serviceAction WHERE actionId = '" + messageActionId + "'")) {
			assertTrue(rs.next());
			assertEquals(SERIAL, rs.getString(1));
			assertEquals("MESSAGE_DISPLAY", rs.getString(2));
			assertEquals("Success", rs.getString(3));
		}
	}
}
