/*
 * Stores imported barometer readings in two tables. barometer holds one row per import with a
 * serial, name, source file and import time, and barometerData holds timestamp and pressure pairs
 * linked to it through barometerId. The usual order is createTable, then insertBarometer for the
 * parent row, then insertBarometerData with that barometer's id. Reads return either per-barometer
 * arrays sorted by timestamp or one combined timestamp-to-pressure map. The readers that check
 * tableExists return empty results on a file without these tables.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores imported external barometer data in the database.
 */
public class BarometerDao extends RskDao {
    private static final int BATCH_SIZE = 2000;

    public BarometerDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        // Both tables and the index use IF NOT EXISTS, so calling createTable again on an existing
        // file leaves stored rows untouched.
        executeSql("""
            CREATE TABLE IF NOT EXISTS barometer (
                id INTEGER PRIMARY KEY,
                serialId TEXT,
                name TEXT,
                sourceFile TEXT,
                importTimestamp LONG)
            """);
        executeSql("""
            CREATE TABLE IF NOT EXISTS barometerData (
                id INTEGER PRIMARY KEY,
                barometerId INTEGER NOT NULL REFERENCES barometer(id),
                timestamp LONG NOT NULL,
                pressure DOUBLE NOT NULL)
            """);
        executeSql("CREATE INDEX IF NOT EXISTS idx_barometerData_timestamp ON barometerData (timestamp)");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public int insertBarometer(String serialId, String name, String sourceFile) {
        String[] keys = new String[]{"serialId", "name", "sourceFile", "importTimestamp"};
        // importTimestamp is the wall-clock time of the import in milliseconds, not a time taken
        // from the readings.
        Object[] values = new Object[]{serialId, name, sourceFile, System.currentTimeMillis()};
        return insertIntoTable("barometer", keys, values);
    }

    /**
     * pressures must be at least as long as timestamps. Entries with the same index become one
     * row, and any extra pressures are ignored.
     */
    public void insertBarometerData(int barometerId, long[] timestamps, double[] pressures) {
        try (Connection connection = getConnection()) {
            String insertSql = "INSERT INTO barometerData (barometerId, timestamp, pressure) VALUES (?, ?, ?)";
            // All rows go in under one transaction that is committed only after the final batch,
            // so an exception partway through never reaches the commit.
            try (RskTransaction t = new RskTransaction(connection); PreparedStatement pstmt = connection.prepareStatement(insertSql)) {
                int batchCount = 0;
                for (int i = 0; i < timestamps.length; i++) {
                    pstmt.setInt(1, barometerId);
                    pstmt.setLong(2, timestamps[i]);
                    pstmt.setDouble(3, pressures[i]);
                    pstmt.addBatch();
                    ++batchCount;
                    // Sends the batch every 2000 rows. For 4500 rows, batches run at rows 2000 and
                    // 4000, and the executeBatch after the loop sends the last 500.
                    if (batchCount % BATCH_SIZE == 0) {
                        pstmt.executeBatch();
                        pstmt.clearBatch();
                    }
                }
                pstmt.executeBatch();
                t.commit();
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    public boolean hasBarometerData() {
        // The tableExists check short-circuits, so the COUNT query never runs against a file that
        // lacks the barometer table.
        return tableExists("barometer") && getQueryRunner().fetchScalar("SELECT COUNT(*) FROM barometer") > 0;
    }

    public long[] selectTimestamps(int barometerId) {
        List<Long> result = new ArrayList<>();
        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement("SELECT timestamp FROM barometerData WHERE barometerId = ? ORDER BY timestamp")) {
            pstmt.setInt(1, barometerId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getLong("timestamp"));
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return result.stream().mapToLong(Long::longValue).toArray();
    }

    public double[] selectPressures(int barometerId) {
        List<Double> result = new ArrayList<>();
        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement("SELECT pressure FROM barometerData WHERE barometerId = ? ORDER BY timestamp")) {
            pstmt.setInt(1, barometerId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getDouble("pressure"));
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return result.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public void clearBarometerData() {
        // Rows in barometerData are deleted first because they reference barometer(id).
        deleteAllEntries("barometerData");
        deleteAllEntries("barometer");
    }

    /**
     * Merges the rows of every barometer into one unordered map keyed by timestamp. When two rows
     * share a timestamp, the row read later replaces the earlier pressure.
     */
    public Map<Long, Double> selectAllBarometerData() {
        if (!tableExists("barometerData")) {
            return Collections.emptyMap();
        }
        Map<Long, Double> result = new HashMap<>();
        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement("SELECT timestamp, pressure FROM barometerData");
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                result.put(rs.getLong("timestamp"), rs.getDouble("pressure"));
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return result;
    }

    public String selectSourceFile() {
        if (!tableExists("barometer")) {
            return "";
        }
        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement("SELECT sourceFile FROM barometer LIMIT 1");
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                String sourceFile = rs.getString("sourceFile");
                return sourceFile != null ? sourceFile : "";
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return "";
    }
}
