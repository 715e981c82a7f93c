/*
 * Declares Gen4 logger commands, and listDatasets does nothing unless overridden.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

public interface Gen4Commands {

    public default void listDatasets() throws InstrCommException {
        // no-op by default
    }
}
