package com.jalrivio.ruskin.ui.gen4.instrument;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * Runnable that queries the instrument for power, and updates the UI.
 */
public class PowerPollingRunnable implements Runnable {

    /**
     * Polls the instrument's power in the background and posts label refreshes to the UI thread.
     */
    private static final Logger LOG = Logger.getLogger(PowerPollingRunnable.class);

    private final InstrumentSummaryDetails widget;
    private final ClientL2Model instrument;

    public PowerPollingRunnable(InstrumentSummaryDetails widget, ClientL2Model instrument) {
        this.widget = widget;
        this.instrument = instrument;
    }

    @Override
    public void run() {
        // The poll is skipped during downloading, parameter writing or streaming, because those
        // already use the instrument connection.
        if (!canQueryPower(instrument)) {
            return;
        }

        try {
            // This query runs on the scheduler thread, so it never blocks the UI.
            instrument.updatePowerInformation();
            
            // Run update code on GUI thread
            Display.getDefault().asyncExec(() -> widget.updatePowerValue());
        } catch (RBRInstrumentException e) {
            // Only the failure is logged; the labels keep their last values and the next poll
            // tries again.
            LOG.error("Failed to read voltage: " + e.getMessage());
        }
    }

    /*
     * Helper methods
     */

    private boolean canQueryPower(ClientL2Model instrument) {
        // can only query power if there is no concurrent access
        if (instrument.isDownloading() || instrument.isWritingParameters() || instrument.isCurrentlyStreaming()) {
            return false;
        }
        
        return true;
    }
}
