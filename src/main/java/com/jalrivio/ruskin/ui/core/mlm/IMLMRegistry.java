/*
 * Declares an instrument registry: add, look up by protocol string or service name, and remove
 * either by instrument or by its protocol connection.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

public interface IMLMRegistry {

    void addInstrument(IInstrument logger);

    IInstrument getInstrument(String protocolString);

    public IInstrument getInstrumentByServiceName(String serviceName);

    void removeInstrument(IInstrument logger);

    void removeInstrument(IProtocol connection);

}
