/*
 * Runs one service action job and records it in the local service-action store. The job runs
 * either silently on the calling thread or inside a modal progress dialog. Both paths add the
 * action to the store, build the job through JobFactory, run it, and then write the job's final
 * status back. The dialog path also shows a success or failure notification. It uses the action's
 * own message unless that message is blank.
 */
package com.jalrivio.ruskin.serviceactions;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.serviceactions.jobs.ServiceActionJob;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Utility class to run ServiceActions
 *
 */
public class ServiceActionRunner {

    private static final Logger LOG = Logger.getLogger(ServiceActionRunner.class);

    /**
     * The job is run with a null monitor. If building or running the job throws, the stored entry
     * gets no status update and the caller receives a failed status that carries the exception
     * message.
     */
    public static JobStatus runQuiet(final ServiceAction action) {

        LOG.info(String.format("Running service action in quiet mode: %s", action));
        addActionToDb(action);

        try {
            ServiceActionJob job = JobFactory.getJobForServiceAction(action);
            job.run(null);
            // The status is saved only when the job returned normally.
            saveJobStatusToDb(action, job.getStatus());
            return job.getStatus();
        } catch (ServiceActionException | InvocationTargetException | InterruptedException e) {
            String message = String.format("Failed to run service action : %s", e.getMessage());
            LOG.error(message);
            return JobStatus.failed(message);
        }
    }

    public static boolean runWithProgressMonitor(final ServiceAction action) {

        LOG.info(String.format("Running service action with progress monitor: %s", action));
        addActionToDb(action);

        try {
            // dialog.run must be called on the display thread. fork true moves the job to a worker
            // thread while the modal dialog stays up, and cancelable false hides the cancel
            // button.
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            ServiceActionJob job = JobFactory.getJobForServiceAction(action);
            dialog.run(true, false, job);
            JobStatus status = job.getStatus();
            saveJobStatusToDb(action, status);

            if (status.isSuccess()) {
                // A blank action message falls back to the default text. For example, a success
                // message made only of spaces shows ServiceAction_RUN_SUCCESS instead.
                UserNotification.info(Messages.ServiceAction,
                        !action.getSuccessMessage().isBlank() ?
                        action.getSuccessMessage() :
                        Messages.ServiceAction_RUN_SUCCESS);
            } else {
                UserNotification.error(Messages.ServiceAction,
                    !action.getFailureMessage().isBlank() ?
                    action.getFailureMessage() :
                    Messages.ServiceAction_RUN_FAILED);
            }

        } catch (Exception e) {
            // Any exception, including one thrown while building the job, ends with the generic
            // failure notification and no saved status.
            LOG.error(String.format("Failed to run service action %s : %s", action, e.getMessage()));
            UserNotification.error(Messages.ServiceAction, Messages.ServiceAction_RUN_FAILED);
            return true;
        }

        return true;
    }

    private static void addActionToDb(final ServiceAction action) {
        ServiceActionDao.addServiceAction(action);
    }

    private static void saveJobStatusToDb(final ServiceAction action, JobStatus status) {
        ServiceActionDao.updateServiceAction(action, status);
    }
}
