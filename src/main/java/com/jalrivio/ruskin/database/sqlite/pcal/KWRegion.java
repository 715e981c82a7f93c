package com.jalrivio.ruskin.database.sqlite.pcal;

/**
 * A period of the KW tank controller, start (time1) and end (time2) in milliseconds. Both are null
 * until set, which is how an open region is told from a finished one.
 */
public class KWRegion {

    private KWRegionType type;
    /**
     * Boxed so that null can mean "not set": a region whose time2 is null is still open. Unboxing
     * either time while it is null throws NullPointerException.
     */
    private Long time1;
    private Long time2;

    public KWRegionType getType() {
        return type;
    }

    public void setType(final KWRegionType type) {
        this.type = type;
    }

    public Long getTime1() {
        return time1;
    }

    public void setTime1(final Long time1) {
        this.time1 = time1;
    }

    public Long getTime2() {
        return time2;
    }

    public void setTime2(final Long time2) {
        this.time2 = time2;
    }
}
