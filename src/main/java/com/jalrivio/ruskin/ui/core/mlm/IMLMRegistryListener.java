/*
 * Deprecated callbacks that receive the instrument when one is added or removed.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Deprecated
public interface IMLMRegistryListener {

    void mlmAdded(IInstrument logger);

    void mlmRemoved(IInstrument logger);
}
