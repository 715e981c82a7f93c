/*
 * Service action job that downloads the approved calibrations for the instrument and writes each
 * one into the logger, in ascending channel index order. The pre-check allows a run only if no
 * channel is required or the instrument has the required channel. It then also needs logging and
 * streaming to be turned off successfully. The action's show-progress setting decides whether the
 * download runs directly with a no-op monitor or inside a modal progress dialog. The inner job
 * writes each calibration and then re-enables the instrument. After a completed run the remote
 * record is closed and the instrument handle is marked lost.
 */
package com.jalrivio.ruskin.serviceactions.jobs;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.api.serviceactions.config.CalibrationCoefficientUpdateConfiguration;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * Download all approved {@link SFCalibration}s for an instrument and store them
 * in the logger
 *
 */
public class CalibrationCoefficientUpdateJob extends AbstractServiceActionJob {

    protected final static Logger LOG = Logger.getLogger(CalibrationCoefficientUpdateJob.class);

    /**
     * Channel type key the instrument must have; null or empty means there is no requirement.
     */
    private final String requiredChannel;
    /**
     * Read from the action's configuration; true runs the update inside a progress dialog.
     */
    private boolean showProgress;

    public CalibrationCoefficientUpdateJob(final ServiceAction action) {
        super(action);
        this.requiredChannel = ((CalibrationCoefficientUpdateConfiguration)action.getConfiguration()).getRequiredChannel();
        this.showProgress = action.getConfiguration().isShowProgress();
    }

    @Override
    public void executeServiceAction(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

        LOG.info(String.format("Retrieving latest calibration for instrument s/n %s.", serialNumber));
        reportProgess(monitor, Messages.ServiceAction_RETRIEVING_CONFIG, 10);

        // isComplete records only whether the inner job returned without throwing.
        isComplete = showProgress
                ? updateCalibrationsWithProgress()
                : updateCalibrationsQuiet();
    }


    @Override
    protected void postConditionCheck(final IProgressMonitor monitor) {
        if(isComplete) {
            markServiceActionComplete();
            // Called only after a completed run, once the record has been closed.
            instrumentLost();
        }
    }


    @Override
    protected void preConditionCheck(final IProgressMonitor monitor) {
        // The check short-circuits, so disableInstrument runs only when the channel condition
        // holds. A missing channel leaves logging and streaming untouched and skips the job
        // without marking it failed.
        isRunnable = (
                noRequiredChannelRequired(requiredChannel) || 
                instrumentHasChannel(requiredChannel)
        ) && disableInstrument();
    }

    private boolean noRequiredChannelRequired(String channelKey) {
        if (Objects.isNull(channelKey) || channelKey.isEmpty()) {
            return true;
        }
        return false;
    }

    private boolean updateCalibrationsQuiet() {
        UpdateCalibrationsJob job = new UpdateCalibrationsJob();
        try {
            job.run(new NullProgressMonitor());
        } catch (InvocationTargetException | InterruptedException e) {
            markServiceActionFailed(String.format("Failed to store calibrations: %s", e.getMessage()));
            return false;
        }
        return true;
    }

    private boolean updateCalibrationsWithProgress() {
        UpdateCalibrationsJob job = new UpdateCalibrationsJob();
        try {
            // syncExec keeps this thread waiting until the dialog and its writes finish, because
            // the dialog must be built on the display thread.
            Display.getDefault().syncExec(() -> {
                final ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
                try {
                    dialog.run(true, false, job);
                } catch (final InvocationTargetException | InterruptedException e) {
                    // Checked exceptions cannot leave the lambda, so they are rethrown unchecked
                    // as SWTException and caught below.
                    throw new SWTException(46, e.getMessage());
                }
            });
            return true;
        } catch (SWTException e) {
            markServiceActionFailed(String.format("Failed to store calibrations: %s", e.getMessage()));
        }
        return false;
    }

    private class UpdateCalibrationsJob implements IRunnableWithProgress {

        @Override
        public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            try {

                // Each sorted index is looked up again, and the first calibration with that index
                // is written. For example, indices 3, 1, 2 are written in the order 1, 2, 3, and a
                // duplicate index writes its first calibration twice.
                List<SFCalibration> calibrations = SalesforceManager.retrieveApprovedCalibrations(serialNumber);
                final List<Integer> channelIndicies = calibrations.stream().map(SFCalibration::getChannelIndex).sorted().collect(Collectors.toList());
                // Total work is one unit per calibration plus two: one for the download here and
                // one for the re-enable step. For example, 4 calibrations give 6 units.
                monitor.beginTask("Updating...", channelIndicies.size() + 2);
                monitor.worked(1);

                for (final Integer channelIndex: channelIndicies) {

                    final Optional<SFCalibration> optional =
                            calibrations.stream().filter(c -> channelIndex.equals(c.getChannelIndex())).findFirst();

                    if(optional.isPresent()) {
                        final SFCalibration calibration = optional.get();
                        LOG.info(String.format("Storing latest calibration for %s channel.", calibration.getChannelKey()));
                        writeCalibrationToLogger(calibration);
                        LOG.info(String.format("Stored latest calibration for %s channel.", calibration.getChannelKey()));
                    }

                    monitor.worked(1);
                }

                // Runs after every channel has been tried, including channels that failed.
                reEnableInstrument();
                monitor.worked(1);

            } catch (SalesforceException e) {
                // The server failure is wrapped so that both callers report it through
                // markServiceActionFailed.
                throw new InvocationTargetException(e, e.getMessage());
            }
        }
    }
}
