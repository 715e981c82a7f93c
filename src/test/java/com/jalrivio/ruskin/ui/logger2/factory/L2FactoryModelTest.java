package com.jalrivio.ruskin.ui.logger2.factory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.TestTechnicians;
import com.jalrivio.ruskin.proxy.L2ProxyManager;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.standin.LoggerStandIn;
import com.sforce.soap.enterprise.sobject.Instrument2__c;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;

/**
 * The factory page of the logger stand-in, connected as Instrument > Connect... connects it, with
 * its Instrument2 record in Salesforce: after "Update instrument record in SF" the page still
 * matches the instrument, so it offers Update SF.
 */
class L2FactoryModelTest {

	@Test
	void theInstrumentRecordJobLeavesThePageUnchanged() throws Exception {
		// what the Equinox launcher sets; outside it the product version is not looked up
		System.setProperty("osgi.os", "linux");
		System.setProperty(Application.TEST_MODE, "true");
		Instrument2__c record = new Instrument2__c();
		record.setName("12345");
		// The Instrument2 record is created before the logger connects, so the record job can find
		// it.
		TestTechnicians.create(TestTechnicians.connect("*"), record);
		TestTechnicians.add("factory@l2.test", "pw", false, true, false, false, "*");
		// Login must succeed before factory mode is switched on.
		assertTrue(RuntimeOptions.login("factory@l2.test", "pw"));
		RuntimeOptions.setFactoryMode(true);
		LoggerStandIn logger = new LoggerStandIn(0);
		L2ProxyManager.getInstance();
		RBRManager.getInstance().startTCPIPServer();
		RBRManager.getInstance().addTCPIPLogger("127.0.0.1", logger.port());
		ClientL2Model instrument = null;
		// Polls every 200 ms, at most 300 times (about a minute), until the first registered
		// instrument has finished initialising.
		for (int i = 0; i < 300 && (instrument == null || instrument.isInitialising()); i++) {
			Thread.sleep(200);
			instrument = (ClientL2Model) LocalInstrumentManager.getSingleton().getRegistry().getInstruments().stream()
					.findFirst().orElse(null);
		}
		// until "Update instrument record in SF" (and any other job) ended
		Job.getJobManager().join(null, null);
		// The page must have its modules set up and stay clean after the record job; dirty would
		// mean the job changed what the page shows.
		assertTrue(instrument.getFactoryModel().hasSetupHWModules());
		assertFalse(instrument.getFactoryModel().isDirty());
		logger.stop();
	}
}
