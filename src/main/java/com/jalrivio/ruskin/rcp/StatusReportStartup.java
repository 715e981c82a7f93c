package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.DatabaseUploadMediator;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.ui.UserFeedbackManager;

import org.apache.log4j.Logger;
import org.eclipse.ui.IStartup;

/**
 * Starts the status report, user feedback, usage upload and usage session at
 * workbench startup
 *
 */
public class StatusReportStartup implements IStartup {
	
	private static final Logger LOG = Logger.getLogger(StatusReportStartup.class);
	
	@Override
    public void earlyStartup() {
		// The status report runs on its own thread so building it does not hold up startup.
		StatusReportThread srt = new StatusReportThread();
		srt.start();
		
		// initialize the user feedback manager
		UserFeedbackManager.getInstance();
		
		// start the usage database upload
        try {
			DatabaseUploadMediator dum = new DatabaseUploadMediator();
			dum.start();
		} catch (SalesforceException e) {
			LOG.error("Could not start usage database mediator: " + e.getMessage());
		}
        
        // start the usage session
        RuskinInstrumentUsageManager.startSessionEvent();
    }
	
}
