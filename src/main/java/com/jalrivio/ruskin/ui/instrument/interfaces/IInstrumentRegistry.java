/*
 * Declares a set of instruments that can be added to, listed, looked up by string id and removed.
 */
package com.jalrivio.ruskin.ui.instrument.interfaces;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

import java.util.Set;

public interface IInstrumentRegistry
{
    void addInstrument(IInstrument instrument);

    Set<IInstrument> getInstruments();

    IInstrument getInstrument(String id);

    void removeInstrument(IInstrument instrument);
}
