/*
 * Reboots the instrument when the attached button is pressed, then posts an asynchronous
 * settings-changed event so other views refresh. The button is disabled for the duration of reboot
 * and re-enabled afterwards.
 */
package com.jalrivio.ruskin.ui.instrument.configuration.listener;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnClientModel;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Sends the reboot command to the instrument
 *
 */
public class RebootInstrumentSelectionListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(RebootInstrumentSelectionListener.class);

    private final AsnClientModel instrument;

    /**
     * Constructor
     *
     * @param instrument
     *            The instrument
     */
    public RebootInstrumentSelectionListener(final AsnClientModel instrument) {
        // A null model fails here, at construction, instead of on the first button press.
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        LOG.info("Rebooting the instrument, device will reset and continue to stream in binary mode");

        // The listener must only be attached to a Button, because any other widget makes this cast
        // throw ClassCastException.
        final Button button = (Button) e.widget;
        button.setEnabled(false);

        instrument.reboot();

        button.setEnabled(true);
        EventManager.async(new InstrumentSettingsChangedEvent(instrument));
    }

}
