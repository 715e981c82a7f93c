package com.jalrivio.ruskin.database.sqlite.usage;

// Data access constants for the 'foilBatch' table (SQLite DDL below)
public class FoilBatchDao {

    // SQL data definition for the table
    public static final String CREATE_SQL_STRING =
            "CREATE TABLE \"foilBatch\" (\n" +
                    "  \"sfId\"         TEXT PRIMARY KEY,\n" +
                    "  \"itemNumber\"   TEXT,\n" +
                    "  \"name\"         TEXT,\n" +
                    "  \"barcode\"      TEXT,\n" +
                    "  \"manufacturer\" TEXT,\n" +
                    "  \"model\"        TEXT,\n" +
                    "  \"quantity\"     REAL,\n" +
                    "  \"lastModified\" INTEGER,\n" +
                    "  \"tstamp\"       INTEGER\n" +
                    ");\n"
            ;

    /**
     * Unlike the table DDL, the index uses IF NOT EXISTS, so it can be run again on a database
     * that already has it; it speeds lookups by item number, which is not unique.
     */
    public static final String CREATE_INDEX_SQL =
                    "CREATE INDEX IF NOT EXISTS \"idx_foilBatch_itemNumber\" ON \"foilBatch\" (\"itemNumber\");"
            ;

    // Private constructor to prevent instantiation of the class
    private FoilBatchDao() {

    }

}
