package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.feature.FeatureClient;
import com.jalrivio.ruskin.firmware.FirmwareClient;
import com.jalrivio.ruskin.marketing.MarketingClient;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This class encapsulates all of the automatic checks performed at startup:
 * application software updates, firmware updates, feature updates and
 * marketing updates. Each check runs as a system job; a failing check is
 * logged and does not prevent Ruskin from launching.
 *
 */
public class AutomaticUpdateCheck {
	
	/**
	 * Schedules the startup update checks as separate system jobs, so a failure in one check does
	 * not stop the others.
	 */
	private static final Logger LOG = Logger.getLogger(AutomaticUpdateCheck.class);

	/**
	 * Schedules a background job that verifies whether an application update is
	 * available. The check is skipped when the user has opted out of update
	 * messages, and is suppressed for a two-week window after the user defers it.
	 */
	public void checkForUpdates() {
		Job job = Job.createSystem("Automatic Update Check", new AutomaticUpdateCheckRunnable()); //$NON-NLS-1$
		// LONG priority makes the checks run after shorter, interactive jobs.
		job.setPriority(Job.LONG);
		job.schedule();
	}
	
	/**
	 * Schedules a background job that updates the firmware. A failed check is
	 * logged.
	 */
	public void checkForFirmwareUpdates() {
		Job job = Job.createSystem("Firmware Update Check", (ICoreRunnable) (IProgressMonitor monitor) -> { //$NON-NLS-1$
			try {
				FirmwareClient.updateFirmware();
			}
			catch(Exception e) {
				LOG.error(e.getMessage(), e);
			}
		});
		job.setPriority(Job.LONG);
		job.schedule();
	}

	/**
	 * Schedules a background job that updates the features. A failed check is
	 * logged.
	 */
	public void checkForFeatureUpdates() {
		Job job = Job.createSystem("Feature Update Check", (ICoreRunnable) (IProgressMonitor monitor) -> { //$NON-NLS-1$
			try {
				FeatureClient.updateFeatures();
			}
			catch(Exception e) {
				// Only the message is logged here, without the stack trace, unlike the firmware
				// check.
				LOG.error("Feature update check failed: " + e.getMessage()); //$NON-NLS-1$
			}
		});
		job.setPriority(Job.LONG);
		job.schedule();
	}
	
	/**
	 * Schedules a background job that refreshes the marketing resources. A
	 * failed check is logged.
	 */
	public void checkForMarketingUpdates() {
		Job job = Job.createSystem("Marketing Update Check", (ICoreRunnable) (IProgressMonitor monitor) -> { //$NON-NLS-1$
			try {
				MarketingClient.updateMarketing();
			}
			catch(Exception e) {
				LOG.error("Marketing update check failed: " + e.getMessage()); //$NON-NLS-1$
			}
		});
		job.setPriority(Job.LONG);
		job.schedule();
	}

}
