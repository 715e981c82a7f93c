/*
 * Adds nothing to its parent, so this version behaves exactly like v2_18_2.
 */
package com.jalrivio.ruskin.database.sqlite;

public class SQLiteDatasetManager_v2_19_0 extends SQLiteDatasetManager_v2_18_2 {

}
