/*
 * Defers to the parent except in two places: power-status reads run with the lock monitor off and
 * then reset it, and enabling logging first raises the connection-time reinitialization flag.
 */
package com.jalrivio.ruskin.server.solo2;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.Map;

public class PhysicalSolo2rtFactory extends PhysicalSolo2 {

	public PhysicalSolo2rtFactory(final ITransport _transport) {
		super(_transport);
	}

	public PhysicalSolo2rtFactory(final ITransport _transport, final Map<String, String> id) {
		super(_transport,id);
	}

	@Override
	public Map<String, String> readPowerStatusInformation() throws InstrCommException {
		lockOff();
		final Map<String,String> m = super.readPowerStatusInformation();
		resetLockMonitor();
		return m;
	}

	@Override
	public void setLoggingEnabled(final boolean enabled) throws InstrCommException {
		// enabling logging flags the connection time for re-initialization
		if (enabled) {
			// Disabling leaves this flag as it was, and setting it before the parent call means it
			// stays raised even if that call throws.
			initializeConnectionTime = true;
		}
		super.setLoggingEnabled(enabled);
	}

}
