/*
 * Toggles sampling when its button is selected: it reads the instrument's current state, then
 * resumes if paused and pauses otherwise. Read failures fall back to UNKNOWN, and pause or resume
 * failures are only logged, so a click never throws. The button's text is not changed here;
 * DeploymentButtonBar refreshes it from the instrument state.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class DeploymentPauseResumeSelectionListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(DeploymentPauseResumeSelectionListener.class);

    private final ClientL2Model instrument;

    public DeploymentPauseResumeSelectionListener(final ClientL2Model instrument) {
        // A null model is rejected at construction rather than on the first click.
        Objects.requireNonNull(instrument);
        this.instrument = instrument;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        // An UNKNOWN state from a failed read goes through the same isPaused check as any other
        // state.
        if (getInstrumentState().isPaused()) {
            resumeSampling();
        } else {
            pauseSampling();
        }
    }

    private InstrumentState getInstrumentState() {
        try {
            return instrument.getInstrumentState();
        } catch (final RBRFatalException e) {
            LOG.error("Failed to get instrument state: " + e.getMessage());
            return Gen4InstrumentState.UNKNOWN;
        }
    }

    private void pauseSampling() {
        try {
            instrument.pauseSampling();
        } catch (final RBRInstrumentException e) {
            // The error is logged without rethrowing, so the selection event completes normally.
            LOG.error("Failed to pause sampling " + e.getMessage());
        }
    }

    private void resumeSampling() {
        try {
            instrument.resumeSampling();
        } catch (final RBRInstrumentException e) {
            LOG.error("Failed to resume sampling " + e.getMessage());
        }
    }
}
