/*
 * Marked deprecated; declares callbacks for an instrument being added or removed.
 */
package com.jalrivio.ruskin.ui.core.wifi;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Deprecated
public interface IWIFIRegistryListener {

	void wifiAdded(IInstrument io);
	void wifiRemoved(IInstrument io);
	
}
