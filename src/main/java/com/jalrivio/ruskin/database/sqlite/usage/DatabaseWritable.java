package com.jalrivio.ruskin.database.sqlite.usage;

/**
 * Marks a record that the DatabaseManager worker thread can queue and write to the usage database
 * (Ruskin.db).
 */
public interface DatabaseWritable {
}
