package com.jalrivio.ruskin.database.sqlite.pcal;

/**
 * Reference sources of the PCal reference database that are looked up by name in its calsources
 * table.
 */
public enum PcalReferenceSource {
    /**
     * This text is the lookup key in calsources, so it has to match the name stored there.
     */
    PAROS("paros");

    private final String name;

    PcalReferenceSource(final String name) {
        this.name = name;
    }

    /**
     * The name of the source in the calsources table.
     */
    public String getName() {
        return name;
    }
}
