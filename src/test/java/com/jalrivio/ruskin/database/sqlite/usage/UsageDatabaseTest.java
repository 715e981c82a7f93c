package com.jalrivio.ruskin.database.sqlite.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.database.RuskinDbVersion;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.CalibrationEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.DatasetRuskinUsageDAO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The usage database (Ruskin.db): created from the 1.0.1 DDL resource at startup, upgraded to the
 * latest schema, and written and read back through its MyBatis mappers.
 */
public class UsageDatabaseTest {

    @Test
    public void startupCreatesTheLatestSchemaAndRecordsRoundTrip(@TempDir Path workspace) throws Exception {
        Path dbFile = workspace.resolve("Ruskin.db");
        // The path is set before getSingleton, so the manager works in the temporary workspace.
        DatabaseManager.setFilePath(dbFile.toString());
        DatabaseManager manager = DatabaseManager.getSingleton();

        // Creates the file from the 1.0.1 DDL and runs every upgrade step.
        manager.initializeDatabases();

        assertTrue(Files.exists(dbFile));
        assertTrue(manager.isDatabaseInitialized());
        // A plain JDBC connection checks what was actually written to the file.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
             Statement statement = connection.createStatement()) {
            try (ResultSet rs = statement.executeQuery("SELECT version FROM dbinfo")) {
                assertTrue(rs.next());
                // The version is stored as text in the form LATEST_VERSION.toString() gives.
                assertEquals(RuskinDbVersion.LATEST_VERSION.toString(), rs.getString(1));
            }
            // Columns added by the upgrade steps after 1.0.1.
            List<String> sessionColumns = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery("PRAGMA table_info(Session)")) {
                while (rs.next()) {
                    sessionColumns.add(rs.getString("name").toLowerCase());
                }
            }
            assertTrue(sessionColumns.containsAll(List.of("features", "version", "sessionid", "timestamp")), sessionColumns.toString());
            try (ResultSet rs = statement.executeQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN ('features', 'firmwarePcba', 'foilBatch', 'pendingFileUploads')")) {
                assertTrue(rs.next());
                assertEquals(4, rs.getInt(1));
            }
        }

        // A second start finds the database and leaves it at the latest version.
        manager.initializeDatabases();
        assertTrue(manager.isDatabaseInitialized());

        // A new database holds no usage yet, so exactly one record comes back.
        RuskinUsageBO.addRuskinUsage(new DatasetRuskinUsage("60001", "RBRconcerto", "rsk"), DatasetRuskinUsageDAO.class);
        List<? extends RuskinUsage> usages = RuskinUsageBO.getRuskinUsages(DatasetRuskinUsage.class, DatasetRuskinUsageDAO.class);
        assertEquals(1, usages.size());
        DatasetRuskinUsage usage = (DatasetRuskinUsage) usages.get(0);
        assertEquals("60001", usage.getSerial());
        assertEquals("rsk", usage.getFileType());

        // Channel index 2 with coefficients {1.5, 2.5}: C1 reads back as 2.5, so the array fills
        // from C0 (1.5), and C2 onward stay NaN.
        InstrumentEventBO.addInstrumentEvent(new CalibrationEvent("60001", 1_700_000_000_000L, 2, new double[] { 1.5, 2.5 }),
            CalibrationEventDAO.class);
        List<InstrumentEvent> events = InstrumentEventBO.getInstrumentEvents(CalibrationEvent.class, CalibrationEventDAO.class);
        assertEquals(1, events.size());
        CalibrationEvent event = (CalibrationEvent) events.get(0);
        assertEquals(2, event.getChannelIndex());
        assertEquals(2.5, event.getC1());
        assertTrue(Double.isNaN(event.getC2()), "coefficients the calibration lacks stay unset");
        assertEquals(1_700_000_000_000L, event.getTimeStamp());

        // A stored "2.1.10" reads back as 2.1.10, not as the number 2.1.
        FirmwareDao.saveFirmware("fw_2_1_10", 1, null, "2.1.10", null, null, null, null);
        assertEquals(FirmwareVersion.of("2.1.10"), FirmwareDao.getFirmwareVersion("fw_2_1_10"));
    }
}
