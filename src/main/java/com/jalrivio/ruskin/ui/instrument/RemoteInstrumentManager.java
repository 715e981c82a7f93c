/*
 * Holds the single remote instrument manager, created on first request. It adds no state or
 * behaviour beyond AbstractInstrumentManager.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.ui.instrument.interfaces.IRemoteInstrumentManager;

public final class RemoteInstrumentManager extends AbstractInstrumentManager implements IRemoteInstrumentManager {

	private static IRemoteInstrumentManager singleton;

	public static IRemoteInstrumentManager getSingleton() {
		if (singleton == null) {
			singleton = new RemoteInstrumentManager();
		}
		return singleton;
	}

	private RemoteInstrumentManager() {
		super();
	}

}
