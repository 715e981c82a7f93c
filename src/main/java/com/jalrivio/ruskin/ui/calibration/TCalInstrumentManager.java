/*
 * Gives callers one shared manager, created on the first getSingleton call. Its getRegistry
 * fetches the TCalRegistry singleton on its first call and keeps it in a field, so every caller
 * reaches the same registry.
 */
package com.jalrivio.ruskin.ui.calibration;

import com.jalrivio.ruskin.ui.instrument.interfaces.ITCalInstrumentManager;


public class TCalInstrumentManager implements ITCalInstrumentManager {
    private static ITCalInstrumentManager singleton;

    /**
     * @return singleton object.
     */
    public static ITCalInstrumentManager getSingleton() {
        if (singleton == null) {
            singleton = new TCalInstrumentManager();
        }

        return singleton;
    }

    /**
     * Stays null until getRegistry first runs.
     */
    private ITCalRegistry registry;

    /**
     * Protected constructor.
     *
     */
    protected TCalInstrumentManager() {
    }

    /**
     * Return TCal registry.
     */
    @Override
    public ITCalRegistry getRegistry() {
        if (registry == null) {
            registry = TCalRegistry.getSingleton();
        }
        return registry;
    }
}
