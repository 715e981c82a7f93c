/*
 * Shared create, delete and mark-synched operations for instrument event mappers, each of which
 * adds overloads typed to its own event class.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.InstrumentEvent;

public interface InstrumentEventBaseDAO {
    void doCreateUsage(InstrumentEvent event) throws Exception;

    void doDeleteUsage(InstrumentEvent event) throws Exception;

    void doSetSynched(InstrumentEvent event) throws Exception;
}
