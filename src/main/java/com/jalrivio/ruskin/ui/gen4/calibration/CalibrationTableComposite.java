package com.jalrivio.ruskin.ui.gen4.calibration;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

/**
 * Display of one channel's calibration inside the calibration tab. The tab calls update on every
 * refresh and toggles setEnabled with the instrument state.
 */
public interface CalibrationTableComposite {

    /**
     * Update the display using the provided arguments
     */
    void update(L2RuskinChannel channel);

    /**
     * Set whether this composite is enabled or not
     */
    void setEnabled(boolean enabled);

    /**
     * Dispose this composite's UI resources
     */
    void dispose();

}
