/*
 * One eagerly built instance, returned by getSingleton, owns a single registry that every caller
 * shares.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.ruskin.server.common.IProtocol;

public class MLMManager {

    private static final MLMManager singleton = new MLMManager();

	public static MLMManager getSingleton() {
	    return singleton;
    }

    private final IMLMRegistry registry = new MLMRegistry();

	private MLMManager() {
	}

	public IMLMRegistry getRegistry() {
	    return registry;
    }

    /**
     * Static shortcut that drops the instrument for a protocol from the shared registry.
     */
    public static void removeInstrument(IProtocol protocol) {
        singleton.getRegistry().removeInstrument(protocol);
    }

}
