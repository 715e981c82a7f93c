package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.database.sqlite.usage.StatusReport;

/**
 * Kickoff thread that runs the status report creation
 *
 */
public class StatusReportThread extends Thread {

    @Override
    public void run() {
        // Names the thread to make it easy to find in thread dumps and logs.
        setName("StatusReport");
        StatusReport.createStatusReport();
    }
}
