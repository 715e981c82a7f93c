package com.jalrivio.ruskin.database.sqlite;

/**
 * Empty body compiles only while all three interfaces have no abstract methods.
 */
public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {
}
