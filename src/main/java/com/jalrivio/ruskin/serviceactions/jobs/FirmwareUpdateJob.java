/*
 * Updates an instrument's CPU firmware to a configured version once the user agrees. The
 * precondition makes the job runnable only when the instrument has earlier firmware, and marks it
 * complete otherwise. Execution finds the instrument, resolves the firmware metadata from the type
 * code and version, asks the user in a dialog on the UI thread, and then runs UpdateJob under a
 * progress dialog. UpdateJob stores its monitor in the shared monitor field, and each
 * FirmwareUpdateProgressEvent delivered to the subscriber advances it by one unit. Cancellation,
 * missing firmware and errors each set the status instead of throwing.
 */
package com.jalrivio.ruskin.serviceactions.jobs;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.api.serviceactions.config.FirmwareUpdateConfiguration;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateProgressEvent;
import com.jalrivio.ruskin.firmware.FirmwareMeta;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.serviceactions.JobStatus;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class FirmwareUpdateJob extends AbstractServiceActionJob {

    private static final Logger LOG = Logger.getLogger(FirmwareUpdateJob.class);
    /**
     * Total units given to the progress task; each progress event adds one, so e.g. 1250 events
     * fill half the bar.
     */
    private static final int UNITS_OF_WORK = 2500;
    private final String fwType;
    private final String firmwareVersion;
    private final EventManager eventManager;
    /**
     * Null until UpdateJob.run stores the dialog's monitor; written on the dialog's worker thread
     * and read by the event handler.
     */
    private IProgressMonitor monitor;

    public FirmwareUpdateJob(ServiceAction action) {
        super(action);
        eventManager = new EventManager(this);
        // The type is a string holding an integer code; a non-numeric value makes Integer.parseInt
        // throw, which promptUserToUpgrade catches.
        this.fwType = ((FirmwareUpdateConfiguration) action.getConfiguration()).getType();
        this.firmwareVersion = ((FirmwareUpdateConfiguration) action.getConfiguration()).getVersion();
    }

    @Override
    public void executeServiceAction(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        LOG.info("Prompting user to upgrade.");
        // false covers failure, cancellation and missing firmware; each path has already set the
        // status, so completion is skipped.
        if (promptUserToUpgrade(serialNumber, fwType, firmwareVersion) == false) {
            return;
        }

        LOG.info("Marking service action complete.");
        reportProgess(monitor, Messages.ServiceAction_CLOSING, 10);
        markServiceActionComplete();
    }

    @Override
    public JobStatus getStatus() {
        // Success is reported as the negation of isFailed, together with the runnable and
        // displayed flags.
        return new JobStatus(!isFailed, message, updatedSalesForce, isRunnable, displayedToUser);
    }

    @Subscribe
    public void handleFirmwareUpdateStatusEvent(FirmwareUpdateProgressEvent event) {
        // Events that arrive before UpdateJob has stored a monitor are ignored.
        Optional.ofNullable(monitor).ifPresent(m -> m.worked(1));
    }

    private boolean promptUserToUpgrade(String serialNumber, String fwType, String firmwareVersion) {
        try {
            Optional<IInstrument> instrumentHandle = getInstrument(serialNumber);
            if (instrumentHandle.isEmpty()) {
                markServiceActionFailed(String.format("Unable to find instrument %s ", serialNumber));
                return false;
            }
            // Assumes the handle is a ClientL2Model; a ClassCastException falls to the Throwable
            // catch.
            ClientL2Model instrument = (ClientL2Model) instrumentHandle.get();
            FirmwareVersion targetVersion = FirmwareVersion.of(firmwareVersion);
            FirmwareMeta firmwareMeta = FirmwareService
                    .getFirmwareMeta(FirmwareType.getFirmwareType(Integer.parseInt(fwType)), targetVersion);
            // A null metadata object or a null name both mean no image can be loaded by name.
            if (Objects.isNull(firmwareMeta) || Objects.isNull(firmwareMeta.getName())) {
                markServiceActionFailed("Did not find compatible firmware.");
                return false;
            }

            boolean confirmed = requestUserConfirmation(instrument, firmwareVersion);

            if (confirmed) {
                updateFirmware(instrument, FirmwareService.getFirmwareImageByName(firmwareMeta.getName()));
                // updateFirmware returns nothing; failures inside it set isFailed, so the result
                // is read from there.
                return !isFailed;
            }
            markServiceActionCancelled();
            return false;
        } catch (Throwable t) {
            markServiceActionFailed(String.format("Fatal error prompting user: %s", t.getMessage()));
        }
        return false;
    }

    private boolean requestUserConfirmation(ClientL2Model instrument, String firmwareVersion) {
        // Holder object, because the anonymous Runnable cannot assign a local variable.
        final UserConfirmation confirmation = new UserConfirmation();
        // Prompt the user for permission to update the firmware.
        LOG.info("Requesting user confirmation.");
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                // The first button (index 0) confirms the update
                String[] dialogButtonLabels = { "Ok", "Reminder me later" };
                // open returns the index of the pressed button; any other value, including the
                // second button or closing the dialog, counts as declined.
                boolean confirm = (MessageDialog.open(MessageDialog.INFORMATION,
                        Display.getDefault().getActiveShell(), Messages.ServiceAction,
                        String.format(
                                        "Instrument %s requires an update to improve the ambient light rejection scheme.",
                                        serialNumber),
                        SWT.NONE, dialogButtonLabels) == 0);
                confirmation.setConfirmed(confirm);
            }
        });
        // Set whether or not the user confirmed, since the dialog was shown either way.
        this.displayedToUser = true;
        LOG.info("User confirmation: " + confirmation.isConfirmed());
        return confirmation.isConfirmed();
    }

    @Override
    protected void postConditionCheck(IProgressMonitor monitor) {

    }

    @Override
    protected void preConditionCheck(IProgressMonitor monitor) {
        LOG.info("Checking instrument firmware version.");
        // An instrument that already has the target or newer firmware is marked complete without
        // prompting.
        isRunnable = instrumentHasEarlierFirmware(firmwareVersion);
        if (!instrumentHasEarlierFirmware(firmwareVersion)) {
            markServiceActionComplete();
        }
    }

    private void updateFirmware(ClientL2Model instrument, FirmwareImage firmwareImage) {
        LOG.info("Updating firmwware.");
        // syncExec blocks until the progress dialog finishes; inside it Display.getCurrent is the
        // UI display.
        Display.getDefault().syncExec(() -> {
            try {
                LOG.info("Updated firmwware.");
                ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
                LOG.info("Created new progress monitor.");
                // fork true runs UpdateJob on a worker thread; cancelable false gives no cancel
                // button.
                progressMonitorDialog.run(true, false, new UpdateJob(instrument, firmwareImage));
                LOG.info("Updated firmwware.");
            } catch (InterruptedException e) {
                // Restores the interrupt flag after recording the failure.
                markServiceActionFailed("Failed to update firmware: " + e.getMessage());
                LOG.error("Updating firmwware. Thread interrupted.");
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                LOG.error("Updating firmwware. InvocationTargetException: " + e.getMessage());
                markServiceActionFailed("Failed to update firmware: " + e.getMessage());
            }
        });
    }

    private class UpdateJob implements IRunnableWithProgress {

        private final ClientL2Model instrument;
        private final FirmwareImage firmwareImage;

        protected UpdateJob(ClientL2Model instrument, FirmwareImage firmwareImage) {
            this.instrument = instrument;
            this.firmwareImage = firmwareImage;
        }

        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            try {
                // Publishes the monitor to the outer job so the event handler can advance it.
                FirmwareUpdateJob.this.monitor = monitor;
                reportProgess(monitor, Messages.ServiceAction_WRITING_CONFIG, UNITS_OF_WORK);
                instrument.updateCPUFirmware(firmwareImage);
            } catch (IOException e) {
                LOG.error("Firmware UpdateJob failure: " + e.getMessage());
                markServiceActionFailed("Failed to update firmware: " + e.getMessage());
            }
        }

    }

}
