/*
 * Holds, in final fields, one row of the instrumentUpdates table: its generated row id and the
 * instrument description parsed back from that row's JSON. InstrumentUpdateDao.getUnsynched builds
 * these, and setInstrumentUpdatesSynched later flags them by id.
 */
package com.jalrivio.ruskin.database.sqlite.usage.instrument;

import com.jalrivio.ruskin.data.database.SFDescription;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseWritable;

public class InstrumentUpdate implements DatabaseWritable {

    private final int id;
    private final SFDescription description;

    public InstrumentUpdate(int id, SFDescription description) {
        this.id = id;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public SFDescription getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Prints the row id and the description's serial id. A null description therefore throws
        // here rather than printing.
        return String.format("[%s:%s]", id, description.getSerialId());
    }
}
