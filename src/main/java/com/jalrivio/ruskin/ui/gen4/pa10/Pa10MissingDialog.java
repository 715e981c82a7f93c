package com.jalrivio.ruskin.ui.gen4.pa10;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackDialog;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Error dialog shown when no PA10 sensor is found during Configure for Shipment. Its button index
 * 0 means "Open a QA ticket".
 */
public class Pa10MissingDialog extends MessageDialog
{

    private static final String TITLE = "PA10 sensor not detected";
    private static final String MESSAGE = "The PA10 sensor was not detected during Configure for Shipment.\n\n"
            + "Open a QA ticket to abort Configure for Shipment so the issue can be investigated, or "
            + "dismiss to continue without storing PA10 registers.";
    private static final String QA_BUTTON_TEXT = "Open a QA ticket";
    private static final String DISMISS_BUTTON_TEXT = "Dismiss";
    private static final int QA_BUTTON_INDEX = 0;
    private static final String QA_TICKET_SUMMARY_FORMAT = "PA10 sensor %s not detected during Configure for Shipment on instrument %s";
    private static final String UNKNOWN_PA10_SERIAL = "unknown";

    private final Gen4ClientModel instrument;

    /**
     * Prompts the user to either open a QA ticket (which aborts Configure for
     * Shipment so the issue can be investigated) or dismiss the dialog and
     * continue without storing PA10 registers.
     *
     * @param instrument the instrument with the missing PA10 sensor
     * @return true if the user requested a QA ticket
     */
    public static boolean promptForQaTicket(final Gen4ClientModel instrument)
    {
        final AtomicBoolean qaRequested = new AtomicBoolean();
        // syncExec runs the dialog on the UI thread and blocks the caller until the user has
        // chosen, so the returned result is final.
        Display.getDefault().syncExec(() ->
        {
            final Pa10MissingDialog dialog = new Pa10MissingDialog(activeShell(), instrument);
            // Closing the dialog by other means returns a different index and counts as dismiss.
            if (dialog.open() == QA_BUTTON_INDEX)
            {
                qaRequested.set(true);
                final Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
                // The feedback dialog is opened while still inside syncExec, so this method
                // returns only after it closes.
                new UserFeedbackDialog(shell, dialog.buildQaTicketSummary(), null, null).open();
            }
        });
        return qaRequested.get();
    }

    // Prefer the active shell, falling back to the workbench modal dialog shell.
    private static Shell activeShell()
    {
        // Display.getCurrent is non-null here only because this method is called on the UI thread.
        final Shell shell = Display.getCurrent().getActiveShell();
        return shell != null ? shell : PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
    }

    private Pa10MissingDialog(final Shell parent, final Gen4ClientModel clientModel)
    {
        super(parent, TITLE, null, MESSAGE, MessageDialog.ERROR, QA_BUTTON_INDEX, QA_BUTTON_TEXT, DISMISS_BUTTON_TEXT);
        this.instrument = clientModel;
    }

    private String buildQaTicketSummary()
    {
        // Uses the first sensor flagged as PA10, or "unknown" when there is none.
        final String pa10Serial = instrument.getDescription().getSensors().stream()
                .filter(Sensor::isPa10)
                .findFirst()
                .map(Sensor::getSerialNumber)
                .orElse(UNKNOWN_PA10_SERIAL);
        return String.format(QA_TICKET_SUMMARY_FORMAT, pa10Serial, instrument.getDescription().getSerialID());
    }
}
