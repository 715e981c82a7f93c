/*
 * Updates the instrument description with the deployment when the widget is selected, then posts
 * an asynchronous settings-changed event so other views pick up the new description.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The {@link AutoDeploymentListener} updates the instrument description with
 * the deployment details using the associated {@link ClientL2Model}
 * 
 */
public class AutoDeploymentListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(AutoDeploymentListener.class);

    private final ClientL2Model instrument;

    /**
     * Constructor
     * 
     * @param instrument
     *            The instrument
     */
    public AutoDeploymentListener(final ClientL2Model instrument) {
        // Null is rejected at construction, so widgetSelected can use the model without checking.
        this.instrument = Objects.requireNonNull(instrument);
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        LOG.info("Update description with deployment");
        instrument.updateDescriptionWithDeployment();
        // Unlike the save and revert listeners, this one neither casts nor disables the selected
        // widget, so any widget type can carry it.
        EventManager.async(new InstrumentSettingsChangedEvent(instrument));
    }

}
