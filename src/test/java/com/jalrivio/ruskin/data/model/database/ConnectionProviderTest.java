package com.jalrivio.ruskin.data.model.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionProviderTest {

    @TempDir
    Path dir;

    @Test
    void readsTheSchemaOfAnRskFile() throws Exception {
        File file = dir.resolve("test.rsk").toFile();
        ConnectionProvider provider = new ConnectionProvider(file.getAbsolutePath());
        // The provider is closed in finally, so the temporary database is released even when an
        // assertion fails.
        try {
            // The tables are made on a connection that is closed again before the provider is
            // asked about its schema.
            try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE dbInfo (version TEXT, type TEXT)");
                statement.execute("CREATE TABLE data (tstamp BIGINT PRIMARY KEY, channel01 DOUBLE)");
            }
            assertTrue(provider.isTableExists("data"));
            assertFalse(provider.isTableExists("events"));
            // An empty table name gives false, not an exception.
            assertFalse(provider.isTableExists(""));
            // Field lookup ignores case: the column was created as channel01.
            assertTrue(provider.isFieldExists("data", "CHANNEL01"));
            assertFalse(provider.isFieldExists("data", "channel02"));
            // A missing table makes a field lookup false, not an exception.
            assertFalse(provider.isFieldExists("events", "tstamp"));
            assertTrue(provider.isKey("data", "tstamp"));
            assertFalse(provider.isKey("data", "channel01"));
        } finally {
            provider.close();
        }
    }

    @Test
    void isItsOwnDaoManagerUntilOneIsSet() {
        ConnectionProvider provider = new ConnectionProvider(dir.resolve("x.rsk").toString());
        // Compared with == because the provider itself must be returned, not an equal object.
        assertTrue(provider.getDaoManager() == provider);
    }
}
