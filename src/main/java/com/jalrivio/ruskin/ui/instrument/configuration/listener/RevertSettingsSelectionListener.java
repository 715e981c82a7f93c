/*
 * Reloads a logger model's UI settings from the instrument when the button is pressed, then
 * announces the result through two asynchronous events. The button stays disabled while
 * revertSettings runs, and the events are posted only after it returns, so listeners see the
 * reloaded state.
 */
package com.jalrivio.ruskin.ui.instrument.configuration.listener;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentStatusChangedEvent;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * The {@link RevertSettingsSelectionListener} reverts the UI instrument
 * settings by reloading them from instrument using the associated
 * {@link ClientL2Model}
 *
 */
public class RevertSettingsSelectionListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(RevertSettingsSelectionListener.class);

    private final ClientL2Model instrument;

    /**
     * Constructor
     * 
     * @param instrument
     *            The instrument
     */
    public RevertSettingsSelectionListener(final ClientL2Model instrument) {
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        LOG.info("Reverting UI settings from instrument");

        final Button button = (Button) e.widget;
        button.setEnabled(false);

        // If revertSettings throws, the method exits before the button is re-enabled and before
        // either event is posted.
        instrument.revertSettings();

        button.setEnabled(true);
        EventManager.async(new InstrumentSettingsChangedEvent(instrument));
        // The serial ID and status are read after the revert, so this event carries the reloaded
        // status.
        EventManager.async(new DeploymentStatusChangedEvent(this, instrument.getSerialID(), instrument.getStatus()));
    }

}
