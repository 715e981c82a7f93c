package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.TransportControlListener;

/**
 * Empty body: every method the four implemented interfaces require must be inherited as a default,
 * or this does not compile.
 */
public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {
}
