package com.jalrivio.ruskin.database.sqlite.pcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the PCal reference database records: helper region ends, source names and the local
 * SQLite copy.
 */
public class PcalReferenceTest {

    @Test
    public void helperRegionWithoutEndLastsThirtySeconds() {
        MensorRegion region = new MensorRegion();
        region.setTime1(1_000L);
        // With no end given, the end is assumed to be 30 s after the start: 1 000 + 30 000 = 31
        // 000.
        region.setHelperRegionEnd(null);
        assertTrue(region.isEndAssumed());
        assertEquals(31_000L, region.getTime2());

        // An explicit end replaces the assumed one.
        region.setHelperRegionEnd(5_000L);
        assertFalse(region.isEndAssumed());
        assertEquals(5_000L, region.getTime2());

        // The lower-case name maps to its type; null gives UNKNOWN instead of failing.
        assertEquals(MensorRegionType.PIPEOFF, MensorRegionType.getType("pipeoff"));
        assertEquals(MensorRegionType.UNKNOWN, MensorRegionType.getType(null));
    }

    @Test
    public void sourceNameGivesManufacturerAndSerial() {
        // The name splits at "_": the manufacturer comes before it and the serial after it.
        PcalSource mensor = new PcalSource(3, "mensor_612676", "CPC6000", false);
        assertEquals("mensor", mensor.getManufacturer());
        assertEquals("612676", mensor.getSerial());
        // Not flagged as a reference barometer, so the channel is Pressure.
        assertEquals("Pressure", mensor.getChannel());
        assertFalse(mensor.isParoscientificReference());

        PcalSource paros = new PcalSource(4, "paros_145142", "745", false);
        // Manufacturer "paros" marks a Paroscientific reference.
        assertTrue(paros.isParoscientificReference());

        // With the barometer flag, the channel is Barometer, and the serial is still the part
        // after the last "_".
        PcalSource barometer = new PcalSource(7, "mensor_barometer_900001", "CPG2500", true);
        assertEquals("900001", barometer.getSerial());
        assertEquals("Barometer", barometer.getChannel());

        // Built from a name with no serial, the serial is "" until it is set.
        PcalSource named = new PcalSource("mensor");
        assertEquals("", named.getSerial());
        named.setSerial("612676");
        assertEquals("612676", named.getSerial());
    }

    @Test
    public void localReferenceDatabaseIsCreatedWithItsTables(@TempDir Path folder) throws Exception {
        // The "sub" folder does not exist yet, so opening has to create the parent folder as well
        // as the tables.
        try (Connection connection = MensorSQLiteConnection.openSQLiteConnection(folder.resolve("sub/pcal.db").toFile())) {
            for (Object[] row : new Object[][] { { "calsources (sourceID, name, model, isReferenceBarometer)", 4, "paros_1", "745", 0 },
                    { "calregions (sourceID, type, tstamp1, tstamp2)", 4, "STABLE", 1, 2 }, { "caldata (timestamp, sourceID, reading)", 1, 4, 10.5 } }) {
                // One "?" plus row.length - 2 more: a row of 5 elements (the table first) gets 4
                // placeholders.
                PreparedStatement insert = connection.prepareStatement("INSERT INTO " + row[0] + " VALUES (?" + ", ?".repeat(row.length - 2) + ")");
                for (int i = 1; i < row.length; i++) {
                    insert.setObject(i, row[i]);
                }
                insert.execute();
            }
            // Joined on sourceID 4, the count is 1 only if all three tables kept their row.
            try (ResultSet rs = connection.prepareStatement("SELECT COUNT(*) FROM calsources JOIN calregions USING (sourceID) JOIN caldata USING (sourceID)").executeQuery()) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        }
    }
}
