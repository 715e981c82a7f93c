package com.jalrivio.ruskin.data.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.salesforce.TestTechnicians;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.sobject.Attachment;
import com.sforce.soap.enterprise.sobject.Calibration__c;
import com.sforce.soap.enterprise.sobject.Channel__c;
import com.sforce.soap.enterprise.sobject.Instrument2__c;
import com.sforce.soap.enterprise.sobject.WorkOrder__c;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The work-order jobs of SalesforceManager (moving instruments to a work order, listing them and
 * the certificates to print), run against the Salesforce stand-in org.
 */
class SalesforceManagerWorkOrderTest {

	/**
	 * Shared by all tests; opened in signIn and logged out in signOut.
	 */
	private static EnterpriseConnection setup;

	@BeforeAll
	static void signIn() throws Exception {
		// A fresh user per run so repeated runs never meet an existing technician.
		String user = "workorder-" + UUID.randomUUID() + "@test.invalid";
		TestTechnicians.add(user, "pw", true, true, false, true, "*");
		SalesforceConnection.login(user, "pw");
		setup = TestTechnicians.connect("*");
	}

	@AfterAll
	static void signOut() throws Exception {
		setup.logout();
		SalesforceConnection.close();
	}

	/**
	 * Creates an instrument named by its serial and returns the record id.
	 */
	private static String instrument(String serial) throws Exception {
		Instrument2__c instrument = new Instrument2__c();
		instrument.setName(serial);
		return TestTechnicians.create(setup, instrument);
	}

	private static void workOrder(String name) throws Exception {
		WorkOrder__c workOrder = new WorkOrder__c();
		workOrder.setName(name);
		TestTechnicians.create(setup, workOrder);
	}

	@Test
	void instrumentsMovedToAWorkOrderAreListedUnderIt() throws Exception {
		// Each test uses its own serials (71001, 71002, 71003, 71004) so records made by one test
		// never show up in another's results.
		instrument("71001");
		instrument("71002");
		workOrder("WO-71000");
		workOrder("WO-71009");

		SalesforceManager.createWorkOrderInstrumentJunction("71001", "WO-71000");
		SalesforceManager.createWorkOrderInstrumentJunction("71002", "WO-71000");
		// 71002 is joined to two work orders: an instrument may belong to more than one.
		SalesforceManager.createWorkOrderInstrumentJunction("71002", "WO-71009");

		List<String> serials = new ArrayList<>(SalesforceManager.getInstrumentSerialsFromWorkOrder("WO-71000"));
		// Sorted before comparing, so the order the manager returns is not relied on.
		serials.sort(null);
		assertEquals(List.of("71001", "71002"), serials);
		assertEquals(List.of("71002"), SalesforceManager.getInstrumentSerialsFromWorkOrder("WO-71009"));
		assertEquals("WO-71000", SalesforceManager.getWorkOrder("WO-71000").getName());
	}

	@Test
	void unknownWorkOrdersAreRefusedAndNamesAreEscaped() throws Exception {
		instrument("71003");
		// An unknown work order throws rather than returning null.
		assertThrows(SalesforceException.class, () -> SalesforceManager.getWorkOrder("WO-404"));
		// A quote in the name stays inside the literal: no match rather than a broken query.
		assertThrows(SalesforceException.class, () -> SalesforceManager.getWorkOrder("WO-1' OR Name != '"));
		// Listing by the same name gives an empty list instead of throwing.
		assertTrue(SalesforceManager.getInstrumentSerialsFromWorkOrder("WO-1' OR Name != '").isEmpty());
		// A junction to an unknown work order is refused.
		assertThrows(SalesforceException.class,
				() -> SalesforceManager.createWorkOrderInstrumentJunction("71003", "WO-404"));
	}

	@Test
	void onlyApprovedCalibrationsWithACertificateArePrinted() throws Exception {
		String instrumentId = instrument("71004");
		// Three calibrations on three channels: approved with a certificate, approved without one,
		// and rejected. Only the first may be printed.
		String withCertificate = calibration(instrumentId, "cond09", 1.0, "Approved");
		calibration(instrumentId, "temp09", 2.0, "Approved");
		calibration(instrumentId, "pres24", 3.0, "Rejected");
		// Only the PDF header bytes; the body must come back byte for byte.
		byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII);
		Attachment certificate = new Attachment();
		certificate.setParentId(withCertificate);
		certificate.setName("certificate.pdf");
		certificate.setBody(pdf);
		TestTechnicians.create(setup, certificate);

		ArrayList<SFCalibration> printable = SalesforceManager.retrieveCalibrationsForPrinting("71004");

		assertEquals(1, printable.size());
		assertEquals(withCertificate, printable.get(0).getCalID());
		assertArrayEquals(pdf, printable.get(0).getCertificateBody());
	}

	/**
	 * Creates a channel on the instrument and a calibration in that stage on it, and returns the
	 * calibration id.
	 */
	private static String calibration(String instrumentId, String channelName, double index, String stage)
			throws Exception {
		Channel__c channel = new Channel__c();
		channel.setName(channelName);
		channel.setInstrument__c(instrumentId);
		channel.setChannel_index__c(index);
		channel.setHidden__c(false);
		String channelId = TestTechnicians.create(setup, channel);
		Calibration__c calibration = new Calibration__c();
		calibration.setChannel__c(channelId);
		calibration.setStage__c(stage);
		calibration.setOperator__c(instrumentId);
		calibration.setApprover__c(instrumentId);
		calibration.setCalibration_date__c(Calendar.getInstance());
		calibration.setDate_stored_in_logger__c(Calendar.getInstance());
		return TestTechnicians.create(setup, calibration);
	}
}
