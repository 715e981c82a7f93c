/*
 * Runs the job that AutomaticUpdateCheck schedules at startup to look for an application update.
 * It reads two user preferences: a permanent opt-out, and the time at which the user deferred
 * checks. It skips the check if the user opted out, or if under fourteen days have passed since
 * the deferral. Otherwise it gets a p2 provisioning agent and asks UpdateCheckRunnable whether an
 * update exists. If one does, it posts the perform-update runnable to the UI thread. Any exception
 * is logged and returned as an ERROR status instead of being thrown.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.handlers.UpdateCheckRunnable;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobFunction;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.ui.PlatformUI;

/**
 * This class is the implementation of the runnable that Ruskin executes every
 * time it starts. It checks if Ruskin needs to be updated and prompts the user
 * to update if necessary.
 *
 */
public class AutomaticUpdateCheckRunnable implements IJobFunction {
	
	private static final Logger LOG = Logger.getLogger(AutomaticUpdateCheckRunnable.class);

	private static final String APPLICATION_UPDATE_TASK_NAME = "Automatic Update Check"; //$NON-NLS-1$

	@Override
	public IStatus run(IProgressMonitor monitor) {
		try {
			boolean recheck = !RBRPreferences.isDisableUpdateMessagesIndefinitely();

			long lastCheck = RBRPreferences.getDisableUpdateForTwoWeeksStartDate();
			long msPerDay = 86400000;
			// Two weeks in milliseconds: 86,400,000 × 7 × 2 = 1,209,600,000.
			long twoWeeks = msPerDay * 7 * 2;

			// Example: a deferral started 3 days ago gives a difference of 259,200,000 ms, under
			// 1,209,600,000, so the check is skipped until the fourteen days have passed.
			if (recheck && System.currentTimeMillis() - lastCheck < twoWeeks) {
				recheck = false;
			}

			if (recheck) {
				LOG.info("Checking for update..."); //$NON-NLS-1$
				
				IProvisioningAgent agent = null;
				try {
					agent = P2Util.getProvisioningAgent();

					UpdateCheckRunnable updateCheck = new UpdateCheckRunnable();
					// A fresh NullProgressMonitor is passed, so the job's own monitor receives no
					// progress from the check.
					IStatus result = updateCheck.checkForUpdate(agent, new NullProgressMonitor(), APPLICATION_UPDATE_TASK_NAME);

					if (UpdateCheckRunnable.UPDATE_AVAILABLE.equals(result)) {
						// The perform-update runnable is posted to the display thread, because
						// this job runs on a worker thread.
						PlatformUI.getWorkbench().getDisplay().asyncExec(updateCheck.getPerformUpdateJob());
					} else if (UpdateCheckRunnable.UPDATE_CHECK_ALREADY_IN_PROGRESS.equals(result)) {
						LOG.info("Skipping automatic update check because another update flow is already in progress."); //$NON-NLS-1$
					}

				} finally {
					// The finally block stops the agent even when the check throws, but leaves a
					// shared agent running for its other users.
					if (agent != null && !P2Util.isSharedAgent(agent)) {
					   agent.stop();
					   LOG.info("Stopped provisioning agent"); //$NON-NLS-1$
					}
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			// Code 1 with this class as the source marks the failure in the job's result.
			return new Status(IStatus.ERROR, this.getClass(), 1, "Failed automatic update job", e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}
}
