package com.jalrivio.ruskin.data.logger2;

/**
 * All accepted Ruskin flavour types
 */
public enum L2Flavour {

    /** RT flavour of Ruskin */
    REALTIME("rt"),

    /** Flavour is not present or not defined */
    NONE("");

    /**
     * Gets the flavour for the given string
     *
     * @param typeString The flavour string
     * @return The flavour enum for the given string
     */
    public static L2Flavour getTypeFromString(final String typeString) {
        // Matching is exact and case-sensitive; an empty string yields NONE, and null matches
        // nothing.
        for (final L2Flavour type : values()) {
            if (type.getLoggerString().equals(typeString)) {
                return type;
            }
        }
        // Any unmatched string, including null, throws rather than falling back to NONE.
        throw new NumberFormatException("L2Flavour is not recognized: " + typeString);
    }

    /** String used for this flavour, may be different to the name of the enum */
    private String loggerString;

    L2Flavour(final String loggerString) {
        this.loggerString = loggerString;
    }

    /**
     * Gets the string used for this flavour, may be different to the name of the enum
     *
     * @return The flavour string
     */
    public String getLoggerString() {
        return this.loggerString;
    }

    public boolean isRealtime() {
        return this.equals(L2Flavour.REALTIME);
    }
}
