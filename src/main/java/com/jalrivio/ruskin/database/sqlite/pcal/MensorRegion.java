package com.jalrivio.ruskin.database.sqlite.pcal;

import java.util.concurrent.TimeUnit;

/**
 * A region recorded by the Mensor pressure controller: its type, the reference source it belongs
 * to and its start (time1) and end (time2) in milliseconds. A helper region (PATM, PIPEOFF) may
 * have no recorded end; it is then taken to last {@link #ASSUMED_HELPER_REGION_LENGTH} from its
 * start.
 */
public class MensorRegion {

    /** Length given to a helper region whose end is not recorded. */
    public static final long ASSUMED_HELPER_REGION_LENGTH = TimeUnit.SECONDS.toMillis(30);

    private MensorRegionType type;
    private int sourceID;
    private long time1;
    private long time2;
    /**
     * Set only by setHelperRegionEnd(null). Any later setTime2 clears it, so a recorded end takes
     * precedence.
     */
    private boolean endAssumed;

    public MensorRegionType getType() {
        return type;
    }

    public void setType(final MensorRegionType type) {
        this.type = type;
    }

    public int getSourceID() {
        return sourceID;
    }

    public void setSourceID(final int sourceID) {
        this.sourceID = sourceID;
    }

    public long getTime1() {
        return time1;
    }

    public void setTime1(final long time1) {
        this.time1 = time1;
    }

    /**
     * The end of the region; for a helper region without recorded end, the start plus
     * {@link #ASSUMED_HELPER_REGION_LENGTH}.
     */
    public long getTime2() {
        // Example: a start of 1,000,000 ms with no recorded end gives 1,030,000 ms. The stored
        // time2 is ignored while the end is assumed.
        return endAssumed ? time1 + ASSUMED_HELPER_REGION_LENGTH : time2;
    }

    public void setTime2(final long time2) {
        this.time2 = time2;
        // Clears the assumption so that the value just given is the one returned.
        this.endAssumed = false;
    }

    /**
     * Sets the end of a helper region; null when the database has none, in which case the end is
     * assumed.
     */
    public void setHelperRegionEnd(final Long end) {
        if (end == null) {
            endAssumed = true;
        } else {
            setTime2(end);
        }
    }

    public boolean isEndAssumed() {
        return endAssumed;
    }
}
