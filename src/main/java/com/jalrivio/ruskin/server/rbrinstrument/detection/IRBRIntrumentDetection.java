/*
 * Lifecycle callbacks for instrument detection, where startup and instrumentFound may fail with
 * InstrCommException and the other two cannot.
 */
package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

public interface IRBRIntrumentDetection {
    void startup() throws InstrCommException;
    void tearDownUI();
    void instrumentFound() throws InstrCommException;
    void instrumentLost();
}
