package com.jalrivio.ruskin.database.sqlite;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
