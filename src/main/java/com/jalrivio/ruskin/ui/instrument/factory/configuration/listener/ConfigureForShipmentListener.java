package com.jalrivio.ruskin.ui.instrument.factory.configuration.listener;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentStatusChangedEvent;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class ConfigureForShipmentListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(ConfigureForShipmentListener.class);

    private final ClientL2Model instrument;

    public ConfigureForShipmentListener(final ClientL2Model instrument) {
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        LOG.info("Configuring instrument for shipment...");

        final Button button = (Button) e.widget;
        // The button is disabled during configuration so a second click cannot start another run.
        button.setEnabled(false);

        try {
            // Runs on the UI thread and blocks until the configuration is done.
            instrument.configureForShipment();
        } finally {
            // Re-enabled whether configureForShipment returns normally or throws.
            button.setEnabled(true);

            // Finally, notify any listeners that might be interested that the instrument settings have changed.
            EventManager.async(new InstrumentSettingsChangedEvent(instrument));

            // Status is read after configuration so listeners receive the post-shipment deployment
            // state.
            EventManager.async(new DeploymentStatusChangedEvent(this, instrument.getSerialID(), instrument.getStatus()));
        }
    }

}
