package com.jalrivio.ruskin.ui.calibration;

/**
 * A TCal instrument identified by its service name.
 */
public interface ITCalInstrument {
    public String getServiceName();

    /**
     * Called when the instrument's service goes away so it can release its resources.
     */
    public void instrumentLost();
}
