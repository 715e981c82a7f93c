/*
 * Handles the enable/disable button for an L2-based instrument. A click reads the instrument state
 * once, then either stops logging when the logger is already enabled, or runs a chain of
 * confirmation dialogs before writing settings and enabling logging on a background job. The
 * checks run in a fixed short-circuit order: fetch-to-stream warning, firmware, mobile format, UV
 * antifouling, power, memory erase, then Wi-Fi timeouts. Cancel paths clear the model's
 * writing-parameters flag, which the job sets while it writes and clears when it finishes.
 */
package com.jalrivio.ruskin.ui.logger2;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentStreamStatusChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.instrument.LoggerSchedule;
import com.jalrivio.ruskin.ui.notification.ConfirmationDialog;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

/**
 * Controller (MVC) for L2-based instruments
 */
public class L2EnableListener extends SelectionAdapter {
    protected static final Logger LOG = Logger.getLogger(L2EnableListener.class);
    /**
     * Model that the dialogs read and the write job updates; every check and write goes through
     * it.
     */
    protected ClientL2Model instrument = null;

    protected final Composite parent;

    public L2EnableListener(final Composite parent, final ClientL2Model instrument) {
        this.parent = parent;
        this.instrument = instrument;
    }

    /**
     * Runs the firmware, mobile-format and UV checks in that order and stops at the first one that
     * fails. The firmware prompt appears only when an upgrade is required. Choosing OK on the
     * non-USB notice returns true without any update, so enabling continues.
     */
    protected boolean canEnable() {
        if ((isFirmwareUpgradeRequired() && !performFWUpgrade()) ||
                !mobileFormatCheck() ||
                !uvAntifoulingWarning())
            return false;
        return true;
    }

    /**
     * Called from the write job before the description is written, so every change here is
     * included in what writeDescriptionToLogger sends. Gated or regime deployments take the
     * model's maximum end time and minimum start time as the deployment window.
     */
    protected void setLoggingParameters() throws InstrCommException {
        if (instrument.isGated() || instrument.isRegimesEnabled()) {
            instrument.setDeploymentEndTime(instrument.getMaximumEndTime());
            instrument.setDeploymentStartTime(instrument.getMinimumStartTime());
        }
        // A UV schedule under the current power options moves the logging start time to suit that
        // schedule.
        if (instrument.isUVAntifoulingScheduledWithCurrentPowerOptions()) {
            instrument.setLoggingStartTimeForUVSchedule();
        }

        // When regimes are on, twist activation and thresholding are switched off, so neither is
        // written as enabled alongside regimes.
        if (instrument.isRegimesEnabled()) {
            instrument.getTwistActivationInformation().setIsEnabled(false);
            instrument.getThresholdingInformation().setIsEnabled(false);
        }

        // The pending data format becomes the one written, after the time adjustments above.
        instrument.setDataFormat(instrument.getNewDataFormat());
    }

    /**
     * Pop-up a warning message if UV Antifouling is scheduled
     * Return whether or not the action should continue
     */
    protected boolean uvAntifoulingWarning() {
        // With no UV schedule, no dialog is shown and the chain continues.
        if (!instrument.isUVAntifoulingScheduled()) return true;

        final String[] dialogButtonLabels = {Messages.L2EnableListener_PROCEED_LABEL, Messages.L2EnableListener_CANCEL_LABEL};
        MessageDialog msgDialog = new MessageDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                Messages.L2EnableListener_WARNING_LABEL, null, Messages.L2EnableListener_MESSAGE_UV_ACTIVE,
                MessageDialog.WARNING, dialogButtonLabels, 1); // 1 = Cancel is default
        // Button index 0 is Proceed; any other result is treated as cancel.
        int val = msgDialog.open();
        if (val != 0)
            LOG.info("Enable cancelled at UV warning message");
        if (val == 0)
            return true;
        else
            return false;
    }

    /**
     * Asks the user only when the model reports that the power requirements are not met. The
     * voltage dialogs then decide, and choosing Proceed in them lets enabling continue.
     */
    protected boolean checkPowerRequirements() throws RBRFatalException, RBRWarningException, RBRErrorException {
        if (!instrument.checkPowerRequirements() &&
                !isVoltageWithinAcceptableLimitsDialog())
            return false;
        return true;
    }

    /**
     * Pop-up to ask if user wants memory erased
     * @return true to continue, false to cancel
     */
    protected boolean eraseMemory() {
        // Asked unconditionally for a disabled instrument, as the last dialog in the chain before
        // the Wi-Fi check.
        final String[] dialogButtonLabels = {Messages.L2EnableListener_MEMORY_ERASE_AND_ENABLE, Messages.L2EnableListener_CANCEL_LABEL};
        MessageDialog msgDialog = new MessageDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                Messages.L2EnableListener_WARNING_LABEL, null, Messages.L2EnableListener_MEMORY_ERASE_AND_ENABLE,
                MessageDialog.WARNING, dialogButtonLabels, 1); // 1 = Cancel is default
        int val = msgDialog.open();
        if (val == 0) {
            return true;
        } else {
            LOG.info("EraseMemory cancelled");
            // Cancelling clears the writing flag so the model is not left marked as writing.
            instrument.setIsWritingParameters(false);
            return false;
        }
    }

    /**
     * Returns true if the instrument's firmware is not up-to-date.
     */
    private boolean isFirmwareUpgradeRequired() {
        return instrument.isFirmwareUpdateRequired();
    }

    private boolean isMobileFormatEnabled() {
        // Only CALBIN00 counts as the mobile format.
        return instrument.getNewDataFormat().equals(L2DataFormat.CALBIN00);
    }

    /**
     * If the user is an authorized calibrator and the mobile format is enabled
     * show a warning.
     *
     * @return true if the user wishes to continue otherwise false
     */
    protected boolean mobileFormatCheck () {
        // Warns only when both conditions hold: the runtime grants calibration authority and the
        // pending format is the mobile one. Otherwise the check passes silently.
        if (RuntimeOptions.isCalibrationAuthorized() && isMobileFormatEnabled()) {
            final String[] dialogButtonLabels = {Messages.L2EnableListener_PROCEED_LABEL, Messages.L2EnableListener_CANCEL_LABEL};
            MessageDialog msgDialog = new MessageDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    Messages.L2EnableListener_WARNING_LABEL, null, Messages.L2EnableListener_ENABLE_WITH_EASYPARSE_MESSAGE,
                    MessageDialog.NONE, dialogButtonLabels, 1); // 1 = Cancel is default
            if (msgDialog.open() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The dialog's result is not read; the caller treats choosing Update as success.
     */
    private void performFWUpdate() {
        FirmwareUpdateDialog firmwareUpdate = new FirmwareUpdateDialog(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instrument);
        firmwareUpdate.open();
    }

    /**
     * Over USB, the user can start the mandatory update, with Update as the default button. Over
     * other links only a notice is shown, and OK continues enabling without an update. Any cancel
     * logs, clears the writing flag and returns false, which makes canEnable fail.
     */
    private boolean performFWUpgrade() {
        if (instrument.getLink().equals(Link.USB)) {
            final String[] updateDialogButtonLabels = {Messages.L2EnableListener_UPDATE, Messages.L2EnableListener_CANCEL_LABEL};
            MessageDialog dialog = new MessageDialog(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    Messages.L2EnableListener_FW_UPDATE_WARNING_DIALOG_TITLE,
                    null, Messages.L2EnableListener_FW_UPDATE_MANDITORY_DIALOG_MESSAGE,
                    MessageDialog.NONE, updateDialogButtonLabels, 0); // Update is default

            if (dialog.open() == 0) {
                performFWUpdate();
                return true;
            }
        }
        else
        {
            MessageBox dialog = new MessageBox(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), (SWT.OK | SWT.CANCEL | SWT.ICON_INFORMATION));
            dialog.setText(Messages.L2EnableListener_FW_UPDATE_WARNING_DIALOG_TITLE);
            dialog.setMessage(Messages.L2EnableListener_FW_UPDATE_WARNING_DIALOG_MESSAGE);

            if (dialog.open() == SWT.OK) {
                return true;
            }
        }

        LOG.info("PerformFWUpgrade cancelled");
        instrument.setIsWritingParameters(false);
        return false;
    }

    /**
     * Shows the enable-failure text followed by the exception message as an information dialog on
     * the workbench modal shell.
     */
    private static void popupDialog(final Exception e) {
        MessageDialog.openInformation(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                Messages.L2EnableListener_WARNING_LABEL,
                Messages.L2EnableListener_EnableFailed + "\n\n" + e.getMessage()); //$NON-NLS-1$
    }

    /**
     * A result of true means stop. Only small loggers whose battery chemistry check fails get this
     * dialog, and Proceed returns false so the caller carries on.
     */
    private boolean isVoltageTooHighForDeployment() {
        if (instrument.isSmallLogger() && !isUsingCorrectBatteryChemistryDeterminedByVoltage()) {
            StringBuilder sb = new StringBuilder();
            sb.append(Messages.L2EnableListener_EXCESSIVE_POWER_FOR_DEPLOYMENT).append("\n\n").append(Messages.L2EnableListener_PROCEED); //$NON-NLS-1$

            final String[] dialogButtonLabels = {Messages.L2EnableListener_PROCEED_LABEL, Messages.L2EnableListener_CANCEL_LABEL};
            MessageDialog msgDialog = new MessageDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    Messages.L2EnableListener_WARNING_LABEL, null, sb.toString(), MessageDialog.WARNING, dialogButtonLabels, 1); // 1 = Cancel is default
            int val = msgDialog.open();
            // Proceed (index 0) means the user accepts the high voltage, so the answer to "too
            // high" is false.
            if (val == 0) {
                return false;
            } else {
                instrument.setIsWritingParameters(false);
                return true;
            }

        } else {
            return false;
        }
    }

    /**
     * Only generation 3 and generation 4 small firmware is checked; all other firmware passes. For
     * those two, internal power must be present, and either the description supports the LTC
     * option or the internal power value is below 2.0. For example, 1.5 passes and 3.6 fails when
     * LTC is not supported.
     */
    private boolean isUsingCorrectBatteryChemistryDeterminedByVoltage() {
        boolean isProperChemistry = true;
        if (instrument.getFirmwareType().isGeneration3Small() || instrument.getFirmwareType().isGeneration4Small()) {
            if (instrument.hasInternalPower()
                    && (instrument.getDescription().supportsLTCBatteryOptionOnSmallLoggers()
                    || instrument.getInternalPower() < 2.0)) {
                isProperChemistry = true;
            } else {
                isProperChemistry = false;
            }
        }
        return isProperChemistry;
    }

    /**
     * Shows a dialog on every call, with a message chosen by the valve state. With a valve,
     * external power above 1.0 selects the no-external-supply text and anything else selects the
     * insufficient-for-valve text. Without a valve, the general insufficient-power text is used.
     */
    protected boolean isVoltageTooLowForDeployment() {
        final String[] dialogButtonLabels = {Messages.L2EnableListener_PROCEED_LABEL, Messages.L2EnableListener_CANCEL_LABEL};
        StringBuilder sb = new StringBuilder();
        if (instrument.hasValve()) {
            if (instrument.getExternalPower() > 1.0) { //Buoy is installed but no external power selected
                sb.append(Messages.L2EnableListener_WARNING_MESSAGE_NO_EXTERNAL_POWER_SUPPLY_SELECTED);
            } else {
                sb.append(Messages.L2EnableListener_WARNING_MESSAGE_INSUFFICIENT_POWER_FOR_VALVE);
            }
        } else {
            sb.append(Messages.L2EnableListener_INSUFFICIENT_POWER_FOR_DEPLOYMENT);
        }
        sb.append("\n\n").append(Messages.L2EnableListener_PROCEED); //$NON-NLS-1$

        MessageDialog msgDialog = new MessageDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                Messages.L2EnableListener_WARNING_LABEL, null, sb.toString(), MessageDialog.WARNING, dialogButtonLabels, 1); // 1 = Cancel is default
        int val = msgDialog.open();
        // As in the high-voltage check, true means cancel, so Proceed returns false.
        if (val == 0) { // Want to continue
            return false;
        } else {
            LOG.info("PowerTooLowForDeploymentDialog cancelled"); //$NON-NLS-1$
            instrument.setIsWritingParameters(false);
            return true;
        }
    }

    /**
     * The high check runs first. If it returns false, the low dialog still follows, so a small
     * logger can see both dialogs. Returns true only when the user proceeds past every dialog
     * shown.
     */
    protected boolean isVoltageWithinAcceptableLimitsDialog() {
        if (isVoltageTooHighForDeployment() || isVoltageTooLowForDeployment()) {
            return false;
        }
        return true;
    }

    /**
     * Records a deployment event for this hardware description. It is called from the job's done
     * listener, so it runs after every write attempt, successful or not.
     */
    protected void updateRuskinUsage() {
        RuskinInstrumentUsageManager.createDeploymentEvent(instrument.getHwDescription());
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        // The cast assumes the listener is attached to a Button. Disabling the button blocks
        // repeated clicks while the dialogs are open. The finally block re-enables it even on
        // errors, although the write job may still be running.
        Button widget = (Button) event.widget;
        widget.setEnabled(false);
        InstrumentState loggingstate;

        try {
            loggingstate = instrument.getInstrumentState(); // Do not get state once for each sub operation (canEnable,
            // checkPowerRequirements, eraseMemory)

            if (checkAndWarnFetching(loggingstate) && instrumentStateIsEnableValid(loggingstate) && checkWifiTimeouts()) {
                // Reached only when all three checks pass. instrumentStateIsEnableValid also
                // disables an already enabled instrument and returns false, so a click on an
                // enabled logger stops it and writes nothing.
                writeSettingsAndEnableLogger();
            }
        } catch (final RBRInstrumentException e) {
            // Catches only instrument exceptions from the state read, the disable step or the
            // checks; the job reports its own failures.
            L2EnableListener.popupDialog(e);
            LOG.error("Failed to enable instrument: " + e.getMessage());
        } finally {
            widget.setEnabled(true);
        }
    }

    /**
     * Returns true on every path, so it never blocks enabling; it only offers to reset Wi-Fi
     * timeouts that are not 60 seconds. For example, a command timeout of 60 with an activity
     * timeout of 120 triggers the dialog, while both at 60 does not.
     */
    private boolean checkWifiTimeouts() {
        if (instrument.hasWifi()) {
            if (instrument.getWifiCommandTimeout() != 60 || instrument.getWifiActivityTimeout() != 60) {
                ConfirmationDialog dialog = new ConfirmationDialog(Messages.L2EnableListener_WIFI_TIMEOUT_NON_STANDARD, Messages.L2EnableListener_WIFI_TIMEOUT_NON_STANDARD_MESSAGE);
                if (dialog.open()) {
                    try {
                        LOG.info("User decided to reset the Wi-Fi timeout to RBR's standard of 60s.");
                        instrument.setWifiCommandTimeout(60);
                        instrument.setWifiTimeout(60);
                    } catch (RBRErrorException e) {
                        // A failed reset is logged and enabling still continues.
                        LOG.error("Unable to set Wi-Fi timeouts to 60s: " + e.getMessage());
                    }
                } else {
                    LOG.info(String.format("User has decided to keep their Wi-Fi timeouts of: timeout=%d, command timeout=%d",
                            instrument.getWifiActivityTimeout(), instrument.getWifiCommandTimeout()));
                }
            }
        }
        return true;
    }

    /**
     * Displays a warning / confirmation dialog to cancel / confirm
     * a fetch -> stream switch which will start a new file, this is only
     * required when the logger isn't enabled, a fetch is currently active
     * and not paused, and streaming should be enabled.
     *
     * @return true if no dialog is shown, or shown and the user decides to continue.
     */
    private boolean checkAndWarnFetching(InstrumentState state) {

        // All four conditions must hold: not enabled, fetching, not paused, and streaming on. The
        // confirm dialog's answer is then returned directly.
        if (!state.isEnabled() && instrument.isFetching() && !instrument.isFetchingPaused()
                && instrument.isStreamingEnabled()) {
            return MessageDialog.open(MessageDialog.CONFIRM, PlatformUI.getWorkbench().getModalDialogShellProvider()
                            .getShell(), Messages.L2EnableListener_SWITCH_FETCHING_TO_STREAMING,
                    String.format(Messages.L2EnableListener_FETCHING_TO_STREAMING_NEW_FILE_WARNING,
                            instrument.getDataset().getFileFullPath()), SWT.NONE);
        }

        return true;
    }

    /**
     * Turns logging off, then posts a stream-status event. The event's flag reads isLoggingEnabled
     * after the change, so it reflects the model's new state.
     */
    private void disableInstrumentLogging() throws RBRInstrumentException {
        instrument.setLoggingEnabled(false);
        EventManager manager = new EventManager();
        manager.post(new InstrumentStreamStatusChangedEvent(this, instrument.getSerialID(),
                instrument.isLoggingEnabled() && instrument.isStreamingEnabled()));
    }

    /**
     * Acts as the toggle: an enabled state is switched off, and false is returned so nothing is
     * written. For a disabled instrument, the dialogs run in order and any failure clears the
     * writing flag.
     */
    private boolean instrumentStateIsEnableValid(InstrumentState state) throws RBRInstrumentException {
        if (state.isEnabled()) {
            disableInstrumentLogging();
            return false;
        } else {
            if (canEnable() && checkPowerRequirements() && eraseMemory()) {
                return true;
            } else {
                instrument.setIsWritingParameters(false);
                return false;
            }
        }
    }

    /**
     * Runs the write in a job so the UI thread stays free. The done listener fires after run
     * returns on every path, updating usage and posting the stream-status event.
     */
    private void writeSettingsAndEnableLogger() {
        Job job = new Job("Write settings to instrument") {
            /**
             * {@inheritDoc}
             */
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // Set before writing so the model reports a write in progress. It is cleared
                    // at the end of run whether the write succeeded or threw.
                    instrument.setIsWritingParameters(true);
                    LOG.info("Writing settings to instrument");
                    setLoggingParameters();

                    // Logging is enabled only after the description write reports success; a false
                    // result is just logged.
                    if (instrument.writeDescriptionToLogger()) {
                        instrument.setLoggingEnabled(true);

                        // brief sleep/retry while the instrument is erasing
                        while (instrument.getInstrumentState().isErasing()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }

                        // Runs once erasing has finished. It pushes the schedule using the start
                        // time, end time and period as adjusted in setLoggingParameters.
                        LoggerSchedule.setLoggerSchedule(instrument.getLoggingStartTime(),
                                instrument.getLoggingEndTime(), instrument.getLoggingSamplingPeriod(), false,
                                instrument.getParameters());

                        LOG.info("FINISHED writing stuff"); //$NON-NLS-1$
                    } else {
                        LOG.info("Failed to write settings and enable the logger");
                    }
                } catch (final Exception e) {
                    // The job runs off the UI thread, so the dialog is posted through asyncExec.
                    // Listeners then receive a start/stop change notice.
                    Display.getDefault().asyncExec(() -> L2EnableListener.popupDialog(e));
                    LOG.error("Problem: " + e.getMessage()); //$NON-NLS-1$
                    instrument.notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
                }

                instrument.setIsWritingParameters(false);
                // OK status is returned even after a failure, since the error has already been
                // shown.
                return Status.OK_STATUS;
            }
        };

        // The event source here is the adapter instance, whereas disableInstrumentLogging passes
        // the listener itself.
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                try {
                    updateRuskinUsage();
                    EventManager manager = new EventManager();
                    manager.post(new InstrumentStreamStatusChangedEvent(this, instrument.getSerialID(),
                            instrument.isLoggingEnabled() && instrument.isStreamingEnabled()));
                } catch (final Exception e) {
                    L2EnableListener.popupDialog(e);
                    LOG.error("Problem: "+ e.getMessage()); //$NON-NLS-1$
                }
            }
        });
        // A system job is hidden from the progress views.
        job.setSystem(true);
        job.schedule();
    }

}
