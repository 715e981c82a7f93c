/*
 * Checks a real instrument for pending service actions fetched by its serial and sends each one to
 * the right place. run first drops null entries and any that are not actionable at the current UTC
 * time. It then wraps each remaining entry with the serial and drops any whose config type is
 * null. If anything is left, it waits for an initialising instrument to finish interrogation in a
 * modal progress dialog on the display thread. Quiet actions then run one by one through
 * ServiceActionRunner, and the non-quiet ones are handed to a list dialog for the user. A server
 * lookup failure is logged rather than thrown to the job framework.
 */
package com.jalrivio.ruskin.serviceactions;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.serviceaction.ServiceActionListDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * ICoreRunnable to check for pending {@link ServiceAction}s
 *
 */
public class ServiceActionLookupJob implements ICoreRunnable {

    private static final Logger LOG = Logger.getLogger(ServiceActionLookupJob.class);

    private final IInstrument instrument;
    /**
     * Read once in the constructor, so every log line and lookup in a run uses the same serial.
     */
    private final String      serialId;
    /**
     * Created once per lookup job and used as the runnable of the interrogation wait dialog.
     */
    private final InstrumentInterrogationRunnable interrogationRunnable;

    public ServiceActionLookupJob(final IInstrument instrument) {
        this.instrument           = instrument;
        this.serialId             = instrument.getSerialID();
        this.interrogationRunnable = new InstrumentInterrogationRunnable(instrument);
    }

    @Override
    public void run(final IProgressMonitor monitor) throws CoreException {

        // A simulated instrument gets no service-action lookup; run returns before contacting the
        // server.
        if (instrument.isSimulated()) {
            return;
        }

        try {
            LOG.info(String.format("Checking for service actions for instrument: %s.", serialId));
            // Get the service actions that are currently actionable and filter
            // out anything that we can't parse.

            final List<ServiceAction> actions = SalesforceManager.getServiceActions(serialId).stream()
                    .filter(a -> a != null)
                    .filter(a -> a.isActionable(Calendar.getInstance(TimeZone.getTimeZone("UTC"))))
                    .map(a -> new ServiceAction(a, serialId))
                    .filter(a -> a.getConfigType() != null)
                    .collect(Collectors.toList());

            // Exit if nothing to do
            if (actions.isEmpty()) {
                // Returning here skips both the interrogation wait and any dialog when nothing
                // passes the filters.
                return;
            }

            // The wait happens before any quiet action runs, so actions act on an instrument that
            // has finished initialising.
            pollForInstrumentToBeInterrogated();
    
            // If running quiet, we can quietly execute going forward
            final List<ServiceAction> quietActions = actions.stream().filter(ServiceAction::isQuiet).collect(Collectors.toList());
            // Quiet actions run in list order on this job thread. A failing one comes back as a
            // failed status rather than an exception, so the loop continues unless that status
            // asks to run exclusive.
            for (ServiceAction action: quietActions) {
                // an exclusive action ends the lookup
                if (attemptQuietAction(action).runExclusive()) {
                    // Returning also skips the prompt for every non-quiet action.
                    return;
                }
            }
    
            promptUserForAction(
                actions.stream()
                    .filter(Predicate.not(ServiceAction::isQuiet))
                    .collect(Collectors.toList()),
                serialId);

        } catch (SalesforceException e) {
            LOG.error(String.format("Failed to lookup service actions for instrument [%s] : %s", instrument.getSerialID(), e.getMessage()));
        }

    }

    private void pollForInstrumentToBeInterrogated() {

        // Only an instrument that is still initialising needs the wait; otherwise no dialog is
        // shown.
        if (!instrument.isInitialising()) {
            return;
        }

        // syncExec blocks this job thread until the dialog closes, because SWT widgets must be
        // created on the display thread.
        Display.getDefault().syncExec(() -> {
            final ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            try {
                // fork true runs the interrogation on a worker thread, and cancelable false gives
                // the user no cancel button. A failure is only logged, so the lookup carries on.
                dialog.run(true, false, interrogationRunnable);
            } catch (final InvocationTargetException e) {
                LOG.error(e.getMessage());
            } catch (final InterruptedException e) {
                // Catching the exception clears the thread's interrupt flag, so it is set again
                // here for code further up.
                Thread.currentThread().interrupt();
            }
        });
    }

    private void promptUserForAction(List<ServiceAction> actions, String serialId) {

        /*
         * show the user the service actions for this instrument
         */

        final List<ServiceAction> instrumentServiceActions =
                actions.stream()
                       .filter(a -> a.getInstrumentSerialNumber().equals(serialId))
                       .collect(Collectors.toList());
        
        // Only actions whose instrument serial equals the given serial are kept; an empty result
        // shows no dialog.
        if (!instrumentServiceActions.isEmpty()) {

            // asyncExec does not wait, so the lookup job finishes while the dialog stays open.
            Display.getDefault().asyncExec(() -> {
                ServiceActionListDialog dialog =
                        new ServiceActionListDialog(Display.getDefault().getActiveShell(), serialId,
                                instrumentServiceActions);
                dialog.open();
            });
        }
    }

    private JobStatus attemptQuietAction(final ServiceAction action) {
        return ServiceActionRunner.runQuiet(action);
    }
}
