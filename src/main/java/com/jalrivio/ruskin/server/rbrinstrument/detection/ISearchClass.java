/*
 * Probes a port for an instrument: after connect or connectToWifi succeeds, getInstrument returns
 * the detected protocol object.
 */
package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.common.IProtocol;

public interface ISearchClass {
    boolean connect(boolean rs485Enabled);
    boolean connectToWifi();

    IProtocol getInstrument();
    boolean readInstrumentNameDetails(String rtnString);
}
