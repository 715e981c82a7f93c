package com.jalrivio.ruskin.server.oph;

import com.jalrivio.ruskin.server.common.IProtocol;

/**
 * Protocol for units labelled as PICO. It always reports itself as connected
 * and needs no initialisation or shutdown.
 */
public class PhysicalPico implements IProtocol
{
	
	public PhysicalPico()
	{
		
	}
	
	@Override
	public String getInstrumentName()
	{
		// The name returned here is the only thing that sets this protocol apart from others, so
		// it must stay as written.
		return "PICO";
	}

    @Override
    public void initialise()
    {
    }

	@Override
	public void shutdown()
	{
		
	}
	
	@Override
	public boolean isConnected()
	{
		return true;
	}
}
