/*
 * Tests the connection provider of the rsk file reader against a real file in a temporary folder.
 * The test builds a one-row table over a raw connection and reads it back through query. It also
 * checks that a bad query raises RskFileException and does not come back as an empty list.
 */
package com.jalrivio.ruskin.data.filereaders.rsk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RskFileReaderTest {

    @TempDir
    Path dir;

    @Test
    void aFailedQueryIsThrownNotReturnedAsAnEmptyResult() throws Exception {
        String file = dir.resolve("test.rsk").toString();
        RskFileReader.ConnectionProvider provider = new RskFileReader.ConnectionProvider(file);
        try {
            // The raw connection and statement are closed before query runs, so the provider must
            // reach the row on its own.
            try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE data (tstamp BIGINT PRIMARY KEY)");
                statement.execute("INSERT INTO data VALUES (5)");
            }
            // The mapper is applied per row, so the single row holding 5 yields [5].
            assertEquals(List.of(5L), provider.query(rs -> rs.getLong(1), "SELECT tstamp FROM data"));
            assertTrue(provider.isTableExists("data"));
            // The table name is misspelled, so the query itself fails.
            assertThrows(RskFileException.class, () -> provider.query(rs -> rs.getLong(1), "SELECT tstamp FROM dat"));
        } finally {
            // Runs in finally so the connection registered for this path is dropped even when an
            // assertion fails.
            ConnectionManager.remove(file);
        }
    }
}
