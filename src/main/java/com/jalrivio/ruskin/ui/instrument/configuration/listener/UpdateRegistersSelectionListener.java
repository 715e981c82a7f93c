package com.jalrivio.ruskin.ui.instrument.configuration.listener;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.pa10.PA10ClientModel;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * The {@link UpdateRegistersSelectionListener} updates the instrument with the UI
 * settings by using the associated {@link PA10ClientModel}
 * 
 */
public class UpdateRegistersSelectionListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(UpdateRegistersSelectionListener.class);

    private final PA10ClientModel model;

    /**
     * Constructor
     * 
     * @param model
     *            The PA10ClientModel
     */
    public UpdateRegistersSelectionListener(final PA10ClientModel model) {
        this.model = Objects.requireNonNull(model);
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        // A null or empty update set skips the write and only reports through
        // validatePressureReadings; the button state is left untouched.
        if (model.getRegistersToBeUpdated() == null || model.getRegistersToBeUpdated().isEmpty()) {
            model.validatePressureReadings("Registers were not updated. No new values detected to write");
            return;
        }

        LOG.info("Saving UI settings to instrument");

        // The cast assumes this listener is attached only to a Button; any other widget throws
        // ClassCastException.
        final Button saveButton = (Button) event.widget;
        // The button is re-enabled after saveRegisters, on success or on a communication
        // failure.
        saveButton.setEnabled(false);

        try {
            model.saveRegisters();
        } catch (InstrCommException e) {
            // Only InstrCommException is reported to the user; other exceptions propagate to the
            // caller.
            UserNotification.error("Save Settings Failed", e.getMessage());
        } finally {
            saveButton.setEnabled(true);
        }
    }

}
