package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;

import org.junit.jupiter.api.Test;

/**
 * Parsing and ordering of the "major.minor.revision" versions of RSK files and Ruskin.db.
 */
public class DatabaseVersionTest {

    @Test
    public void parsing() {
        // A missing revision is read as 0.
        assertEquals("1.13.0", DatabaseVersion.of("1.13").toString());
        // Text after the revision number is dropped.
        assertEquals("2.10.0", DatabaseVersion.of("2.10.0-beta").toString());
        // Null and text that does not parse both give 0.0.0.
        assertEquals("0.0.0", DatabaseVersion.of(null).toString());
        assertEquals("0.0.0", DatabaseVersion.of("ww-1").toString());
        assertEquals(DatabaseVersion.of("3.2.0"), new DatabaseVersion(3, 2, 0));
    }

    @Test
    public void comparesNumbersNotText() {
        // Compared as numbers: minor 9 is earlier than 10, though "2.9.5" sorts after "2.10.0" as
        // text.
        assertTrue(DatabaseVersion.of("2.9.5").isEarlierThan(DatabaseVersion.of("2.10.0")));
        assertTrue(DatabaseVersion.of("2.10.0").isLaterThan(DBVersion.V_1_14_4));
        assertTrue(DatabaseVersion.of("0.2.1").isAtOrLaterThan(DatabaseVersion.of("0.2.1")));
        assertFalse(DatabaseVersion.of("0.2.1").isEarlierThan(DatabaseVersion.of("0.2.1")));
        // Version and DBVersion compare with each other.
        assertTrue(new Version("1.0.0").isEarlierVersion(DBVersion.V_1_5_0));
    }

    @Test
    public void fileVersionsMapToTheirConstants() {
        assertEquals(DBVersion.V_1_12_1, DBVersion.getDBVersion("1.12.1"));
        assertEquals(DBVersion.V_1_14_4, DBVersion.getDBVersion("1.14.4"));
        // DBVersion maps "ww-1" to its own constant, even though DatabaseVersion parses it as
        // 0.0.0.
        assertEquals(DBVersion.V_2_18_2, DBVersion.getDBVersion("ww-1"));
        // A version with no constant gives UNKNOWN, not null.
        assertEquals(DBVersion.UNKNOWN, DBVersion.getDBVersion("9.9.9"));
        assertTrue(DBVersion.V_2_0_0.isEarlierThan(DBVersion.CURRENTVERSION));
    }
}
