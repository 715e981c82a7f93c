package com.jalrivio.ruskin.database.sqlite.pcal;

import java.util.Locale;

/**
 * Kinds of region the Mensor pressure controller records in the calregions table of the PCal
 * reference database. The constant name is the stored type text.
 */
public enum MensorRegionType {
    PROGRAM,
    CONTROL,
    STABLE,
    VENT,
    PATM,
    PIPEOFF,
    UNKNOWN;

    /**
     * The type stored as the given text, ignoring case; UNKNOWN for null or any other text.
     */
    public static MensorRegionType getType(final String type) {
        if (type != null) {
            for (final MensorRegionType t : values()) {
                // The root locale keeps the match independent of the user's language. " stable "
                // and "Stable" both give STABLE.
                if (t.name().equals(type.trim().toUpperCase(Locale.ROOT))) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
