/*
 * Connects the UI to one PA-10 sensor through its PhysicalPA10 server, keeping an editable
 * description model whose changed registers are written back on save. Saving writes those
 * registers, reloads the description from the server, posts a settings-changed event
 * asynchronously, then reads pressure values and checks them. Outside developer mode a failed
 * check opens a QA ticket through UserFeedbackManager, while a passed check stores the register
 * status and asks the server for a part-number update; either way a VerificationDialog is queued
 * on the SWT display thread. Every identity getter returns the fixed model name.
 */
package com.jalrivio.ruskin.ui.core.pa10;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.gen4.pa10.PA10Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.pa10.PhysicalPA10;
import com.jalrivio.ruskin.ui.core.ClientModel;
import com.jalrivio.ruskin.ui.dialogs.ErrorDialog;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackManager;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackSubmittedDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class PA10ClientModel extends ClientModel {
    private static final Logger LOG = Logger.getLogger(PA10ClientModel.class);
    /**
     * Both constants feed each ticket this class opens; with serial 123456 the title becomes
     * "PA-10 sensor 123456 update required".
     */
    private static final String PROJECT = "QA";
    private static final String TICKET_TITLE = "PA-10 sensor %s update required";
    private final PhysicalPA10 server;
    private final PA10Description hwModel;
    private PA10Description uiModel;
    /**
     * Replaced on each ticket request; the listener added for that request reads the reference
     * from this field when it finishes.
     */
    private UserFeedbackManager feedbackManager;

    
    public PA10ClientModel(Object server) {
        // The argument must be a PhysicalPA10, otherwise the cast throws ClassCastException.
        this.server = (PhysicalPA10) server;
        hwModel = this.server.getDescriptionModel();
        // uiModel starts as a new description built from the server's model and is the one the
        // user edits.
        uiModel = new PA10Description(hwModel);
    }

    /*
     * Create a QA ticket when the Salesforce validation has failed
     */
    public void createSfValidationTicket() {
        // do not create ticket for developer
        if (RuntimeOptions.isDeveloper() || StringUtilities.isNullOrEmpty(server.getSFValidationError())) {
            // Also skipped when the server reports no validation error text, so a ticket is built
            // only for an actual error.
            return;
        }

        String ticketDescription = String.format(
                "Salesforce validation failed for sensor %s with following error(s),"
                        + " Please update Salesforce with required information.%n %s",
                getSerialID(), server.getSFValidationError());
        feedbackManager = new UserFeedbackManager(true, RuntimeOptions.getOperator(), "",
                RuntimeOptions.getPassword(), PROJECT, String.format(TICKET_TITLE, getSerialID()),
                ticketDescription, true, Collections.emptyList());
        // Null register responses mean a finished ticket only shows its reference; no register
        // status is stored.
        addTicketFeedbackListener(null);
        feedbackManager.start();
    }

    @Override
    public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException {
        return getModel();
    }

    @Override
    public String getInstrumentNameSerialNumberIdentifier() {
        return getModel();
    }

    @Override
    public String getInstrumentName() {
        return getModel();
    }

    @Override
    public String getModel() {
        // Container key, name, name-serial identifier and service name all delegate here, so this
        // sensor is keyed by model name rather than serial.
        return Model.RBRSENSOR.getName();
    }

    /**
     * Get the registers to be displayed on layout
     */
    public Map<String, String> getRegisters() {
        return uiModel.getRegisters();
    }

    /**
     * Get the registers that have been modified by the user
     */

    public Map<String, String> getRegistersToBeUpdated() {
        return uiModel.getRegistersToBeUpdated();
    }

    /**
     * Write the modified registers to the sensor and validate the pressure readings
     */

    public void saveRegisters() throws InstrCommException {
        // Writing comes first so the event and the readings follow the new register values.
        writeDescriptionToLogger();

        // notify that the instrument settings have changed
        EventManager.async(new InstrumentSettingsChangedEvent(this));

        // validate the pressure readings
        validatePressureReadings("Updating registers completed successfully");
    }

    @Override
    public String getSerialID() {
        return uiModel.getSerialId();
    }

    public PhysicalPA10 getServer() {
        return server;
    }

    @Override
    public String getServiceName() {
        return getModel();
    }

    @Override
    public boolean hasStateMachine() {
        return false;
    }

    /**
     * Set the registers whose values have been modified by the user
     */
    public void setRegistersToBeUpdated(Map<String, String> registers) {
        uiModel.setRegistersToBeUpdated(registers);
    }

    @Override
    public void shutdown() {
        server.shutdown();
    }

    /**
     * Validate the pressure readings : check for data validity and sensor functionality
     */
    public void validatePressureReadings(String registerUpdateResponse) {
        // Stays empty unless the check passes outside developer mode, so buildDisplayMessage adds
        // no part-number section otherwise.
        String pnUpdateResponse = "";
        List<String> response = server.readPressureValues();
        // An empty reading list is not counted as failed here; buildDisplayMessage and
        // VerificationDialog treat it as no connection instead.
        boolean validationFailed = validateData(response);
        if (!RuntimeOptions.isDeveloper()) {
            if (validationFailed) {
                createDataValidationTicket(response);
            } else {
                // Here the status is stored with true; after a failed check it is stored later
                // with the ticket reference instead.
                server.storeConfiguredRegisterStatus(response, true);
                pnUpdateResponse = server.updateSFPartNumber();
            }
        }
        String message = buildDisplayMessage(registerUpdateResponse, !response.isEmpty(), validationFailed,
                pnUpdateResponse);
        // Display.getCurrent runs inside the queued task on the display thread, so it finds that
        // thread's display and active shell.
        Display.getDefault().asyncExec(() -> {
            VerificationDialog dialog = new VerificationDialog(Display.getCurrent().getActiveShell(), response, message,
                    validationFailed);
            dialog.open();
        });
    }

    public void writeDescriptionToLogger() throws InstrCommException {
        try {
            // The finally block replaces uiModel with the server's description even when the write
            // throws InstrCommException, which still propagates to the caller.
            server.writeToRegisters(getRegistersToBeUpdated());
        } finally {
            uiModel = server.getDescriptionModel();
        }
    }

    /*
     * Handle the result of the ticket creation
     */
    private void addTicketFeedbackListener(List<String> registerResponses) {
        feedbackManager.addFeedbackEventListener((event) -> {
            switch (event) {
            case FINISHED:
                String ticketId = feedbackManager.getReference();
                LOG.info("Finished creating ticket: " + ticketId);
                Display.getDefault().asyncExec(() -> new UserFeedbackSubmittedDialog(ticketId, true).open());
                if (registerResponses != null && !registerResponses.isEmpty()) {
                    // Only the part after the last slash is stored: a reference "a/b/42" gives
                    // "42", and one without a slash is kept whole.
                    server.storeConfiguredRegisterStatus(registerResponses,
                            ticketId.substring(ticketId.lastIndexOf("/") + 1));
                }
                break;
            // Any event other than FINISHED is treated as a failure and shows an error dialog.
            default:
                LOG.error("Ticket creation failed");
                Display.getDefault().asyncExec(() -> {
                    ErrorDialog dialog = new ErrorDialog("Unable to create a QA ticket",
                            "QA ticket creation process failed.");
                    dialog.open();
                });
                break;
            }
        });
    }

    private String buildDisplayMessage(String registerUpdateResponse, boolean hasData, boolean validationFailed,
            String pnUpdateResponse) {
        // Without readings the fixed reconnect text is returned, and the update response and check
        // result are dropped.
        if (!hasData) {
            return "Ruskin could not establish a connection with the sensor to communicate with the registers.\n\n"
            + "Please disconnect - reconnect to re-try communication again.";
        }
        // With data, a passed check and no part-number text, the result is the update response,
        // then "Sensor functionality verification successful.", then the pressure-readings label
        // that VerificationDialog follows with the readings.
        StringBuilder message = new StringBuilder(registerUpdateResponse);
        message.append("\n\nSensor functionality verification ");
        message.append((validationFailed) ? "failed." : "successful.");

        if (!StringUtilities.isNullOrEmpty(pnUpdateResponse)) {
            message.append("\n\n");
            message.append(pnUpdateResponse);
        }
        message.append("\n\nPressure readings (0x0080): ");
        return message.toString();
    }

    /*
     * Create a QA ticket when the pressure data validation has failed
     */
    private void createDataValidationTicket(List<String> responses) {
        String ticketDescription = String.format(
                "Pressure data verification failed for sensor %s with following data,"
                        + " Please update sensor configurations.%n %s",
                getSerialID(),
                responses.stream().collect(Collectors.joining(System.lineSeparator())));
        feedbackManager = new UserFeedbackManager(true, RuntimeOptions.getOperator(), "", RuntimeOptions.getPassword(),
                PROJECT, String.format(TICKET_TITLE, getSerialID()), ticketDescription, true, Collections.emptyList());
        addTicketFeedbackListener(responses);
        feedbackManager.start();

    }

    /*
     * Check the data validation : fails if any response repeats more than 3 times
     */
    private boolean validateData(List<String> data) {
        // Counts each distinct reading and returns true on failure: for A,A,A,A,B the count of A
        // is 4, so the check fails, while three repeats still pass.
        return data.stream()
                .collect(Collectors.groupingBy(m -> m, Collectors.counting()))
                .values()
                .stream()
                .anyMatch((count) -> (count>3));
    }

}
