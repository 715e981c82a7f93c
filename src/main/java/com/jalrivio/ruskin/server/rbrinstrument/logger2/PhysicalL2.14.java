package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.TransportControlListener;

/**
 * Declares four interfaces but defines no members, so it compiles only if every interface method
 * has a default.
 */
public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener
{
}
