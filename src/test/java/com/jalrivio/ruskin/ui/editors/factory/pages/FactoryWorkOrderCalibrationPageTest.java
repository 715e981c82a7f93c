/*
 * Checks that moving two instruments to a work order, one that exists in the org and one that does
 * not, leaves only the missing one in the page's table and sets the status to "Operation failed!".
 * The test registers a fresh technician, logs in, and creates instrument 72001 and work order
 * WO-72000. It then calls the private move method by reflection and pumps the event loop until the
 * page enables itself again. The singleton's instrument list and both connections are shared state
 * and are reset in finally.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.TestTechnicians;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.sobject.Instrument2__c;
import com.sforce.soap.enterprise.sobject.WorkOrder__c;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Work order > Associate selected instruments to WO, against the Salesforce stand-in org: an
 * instrument whose move fails stays listed and the status reports the failure.
 */
class FactoryWorkOrderCalibrationPageTest {

	@Test
	void anInstrumentThatFailsToMoveStaysListed() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// A random user name gives each run its own technician.
		String user = "wo-page-" + UUID.randomUUID() + "@test.invalid";
		TestTechnicians.add(user, "pw", true, true, false, true, "*");
		SalesforceConnection.login(user, "pw");
		EnterpriseConnection setup = TestTechnicians.connect("*");
		Instrument2__c instrument = new Instrument2__c();
		instrument.setName("72001");
		TestTechnicians.create(setup, instrument);
		WorkOrder__c workOrder = new WorkOrder__c();
		workOrder.setName("WO-72000");
		TestTechnicians.create(setup, workOrder);

		CalibrationsToPrintByWorkOrder calibrations = CalibrationsToPrintByWorkOrder.getInstance();
		Field instruments = CalibrationsToPrintByWorkOrder.class.getDeclaredField("instruments");
		instruments.setAccessible(true);
		// The singleton's private list is replaced with an empty one for this test and set back to
		// null in finally.
		instruments.set(calibrations, new ArrayList<String>());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			FactoryWorkOrderCalibrationPage page = new FactoryWorkOrderCalibrationPage(calibrations, shell, SWT.NONE);
			field(page, "instrumentTableContent").set(page, new String[] { "72001", "72999" });
			((Text) field(page, "moveSelectedInstrumentsToWorkOrderText").get(page)).setText("72000");
			Method move = FactoryWorkOrderCalibrationPage.class.getDeclaredMethod("updateInstrumentWorkOrderAssociation",
					ArrayList.class);
			move.setAccessible(true);
			// Disabled here so that the page becoming enabled again marks the end of the move.
			page.setEnabled(false);
			// 72999 is no instrument in Salesforce.
			move.invoke(page, new ArrayList<>(List.of("72001", "72999")));
			// Dispatches events for ten seconds at most, sleeping 10 ms when none are pending,
			// until the page is enabled again.
			for (long end = System.currentTimeMillis() + 10000; !page.getEnabled() && System.currentTimeMillis() < end;) {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			// Drains any events still queued after the page is enabled, so updates posted
			// alongside it reach the table and label before the checks.
			while (display.readAndDispatch()) {
			}

			// 72001 was moved and left the table, while 72999 failed and stayed.
			assertArrayEquals(new String[] { "72999" }, (String[]) field(page, "instrumentTableContent").get(page));
			assertEquals("Operation failed!", ((Label) field(page, "statusLabel").get(page)).getText());
		} finally {
			shell.dispose();
			instruments.set(calibrations, null);
			setup.logout();
			SalesforceConnection.close();
		}
	}

	/**
	 * Looks up a private field of the page by name and makes it accessible, so callers can get or
	 * set its value.
	 */
	private static Field field(FactoryWorkOrderCalibrationPage page, String name) throws ReflectiveOperationException {
		Field f = FactoryWorkOrderCalibrationPage.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
