package com.jalrivio.ruskin.database.sqlite.pcal;

/**
 * Kinds of region found in the running states of the KW tank controller.
 */
public enum KWRegionType {
    /**
     * Only these two kinds exist. A KWRegion whose type was never set returns null.
     */
    CONTROL,
    STABLE
}
