/*
 * Declares how instruments are added, removed and looked up by serial number or service name;
 * implementations decide duplicate and miss behavior.
 */
package com.jalrivio.ruskin.ui.core;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

public interface Registry
{
    public void addInstrument( final IInstrument instrument );
    
    public IInstrument getInstrument( final String serialNumber );
    
    public IInstrument getInstrumentByServiceName( final String serviceName );
    
    public void removeInstrument( final IInstrument instrument );
}
