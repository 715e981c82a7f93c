/*
 * Provides the SQL strings for the firmware and features SQLite tables. The create statement
 * builds the firmware table, and each versioned method adds to the schema later. The ALTER
 * statements have no existence guard, so each should run once and only after the table it changes
 * exists.
 */
package com.jalrivio.ruskin.feature;

public class FeatureDaoSchema {
    
    public static String getTableCreationSql() {
        return "CREATE TABLE IF NOT EXISTS firmware (" + 
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                "name TEXT UNIQUE, "+ 
                "fwtype INTEGER, "+ 
                "fefwtype TEXT DEFAULT null, "+ 
                "version TEXT, "+ 
                "release_date TEXT, "+ 
                "release_notes TEXT, "+ 
                "metadata JSON1, "+ 
                "timestamp INTEGER DEFAULT (datetime('now','localtime')), "+ 
                "raw TEXT, "+
                "bundled boolean DEFAULT 0" + 
                ");";
    }

    /**
     * Because the new column is NOT NULL with a default, existing firmware rows get false. The
     * firmware table from getTableCreationSql must already exist.
     */
    public static String getSchema_1_2_0_Sql() {
        return "ALTER TABLE firmware ADD COLUMN withdrawn boolean NOT NULL DEFAULT false;";
    }
    public static String getSchema_1_2_1_Sql() {
        return "ALTER TABLE firmware ADD COLUMN ruskin_min_ver text;";
    }
    public static String getSchema_1_2_2_Sql() {
        // The UNIQUE code column lets a feature code be stored only once. Both timestamps default
        // to local time at insert.
        return "CREATE TABLE IF NOT EXISTS features (id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "code TEXT UNIQUE, "+
                "name TEXT, "+
                "description TEXT, "+
                "user_timestamp INTEGER DEFAULT (datetime('now','localtime')), "+
                "rbr_enabled boolean DEFAULT 0, "+
                "rbr_timestamp INTEGER DEFAULT (datetime('now','localtime')) "+
                ");";
    }

    public static String getSchema_1_2_6_Sql() {
        // This alters the features table, so it must run after getSchema_1_2_2_Sql. Existing rows
        // take true.
        return "ALTER TABLE features ADD COLUMN user_enabled boolean NOT NULL DEFAULT true;";
    }
}
