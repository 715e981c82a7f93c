/*
 * Declares adding and removing instruments and looking one up either by serial or by service name.
 */
package com.jalrivio.ruskin.ui.core.wifi;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

public interface IWIFIRegistry {

	public void addInstrument(IInstrument io);
	public void removeInstrument(IInstrument io);
	public IInstrument getInstrument(String serial);
	public IInstrument getInstrumentByServiceName(String serviceName);

}
