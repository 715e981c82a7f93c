package com.jalrivio.ruskin.database.sqlite.pcal;

import java.util.List;

/**
 * Access to the PCal reference database, where the Mensor controller records its readings and
 * regions.
 */
public interface IMensorManager {

    /**
     * Readings of a source between the two times (milliseconds); sourceID -1 reads every source.
     */
    List<ReferenceData> getData(long startTime, long endTime, int sourceID);

    /**
     * Stable regions of a source between the two times; sourceID -1 reads every source.
     */
    List<MensorRegion> getStableRegions(long startTime, long endTime, int sourceID);

    /**
     * Whether the connection to the reference database is open. Check it before treating an empty
     * list from the reads above as "no data".
     */
    boolean isConnectionOpen();
}
