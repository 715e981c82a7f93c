/*
 * Deprecated callbacks for an instrument being added or removed.
 */
package com.jalrivio.ruskin.ui.instrument.interfaces;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Deprecated
public interface IInstrumentRegistryListener
{
    void instrumentAdded(IInstrument instrument);

    void instrumentRemoved(IInstrument instrument);
}
