/*
 * Writes the settings edited in the UI back to the instrument when Save is pressed. An enabled
 * Gen4ClientModel has only its output format written. Any other model has its full description
 * written, followed by a settings-changed event. Communication and instrument errors are shown to
 * the user as an error notification instead of being thrown. Whatever the outcome, the button ends
 * enabled only while the model still reports unsaved changes.
 */
package com.jalrivio.ruskin.ui.instrument.configuration.listener;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * The {@link SaveSettingsSelectionListener} updates the instrument with the UI
 * settings by using the associated {@link ClientL2Model}
 *
 */
public class SaveSettingsSelectionListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(SaveSettingsSelectionListener.class);

    private final ClientL2Model instrument;

    /**
     * Constructor
     *
     * @param instrument
     *            The instrument
     */
    public SaveSettingsSelectionListener(final ClientL2Model instrument) {
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        LOG.info("Saving UI settings to instrument");
        final Button saveButton = (Button) event.widget;
        saveButton.setEnabled(false);
        try {
            if (instrument.isEnabled() && instrument instanceof Gen4ClientModel) {
                // An enabled Gen4 instrument only gets its Output Format written to the
                // Logger instead of its description.
                ((Gen4ClientModel) instrument).writeOutputFormatToLogger();
            } else {
                instrument.writeDescriptionToLogger();
                // This event is posted only on this branch, so a Gen4 output-format write sends no
                // settings-changed event.
                EventManager.async(new InstrumentSettingsChangedEvent(instrument));
            }
        } catch (InstrCommException | RBRInstrumentException e) {
            UserNotification.error("Save Settings Failed", e.getMessage());
        } finally {
            // This runs after success, after either handled exception and after any other
            // exception. For example, a successful write that leaves isDirty false keeps the
            // button disabled.
            saveButton.setEnabled(instrument.isDirty());
        }
    }

}
