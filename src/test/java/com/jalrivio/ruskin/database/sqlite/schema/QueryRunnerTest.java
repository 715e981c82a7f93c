package com.jalrivio.ruskin.database.sqlite.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Row mapping and parameter binding of the RSK query runner, on a real SQLite file.
 */
public class QueryRunnerTest {

    @TempDir
    Path folder;

    @Test
    public void scalarsOfEmptyResultsAndNullColumns() {
        QueryRunner runner = new QueryRunner(folder.resolve("scalars.rsk").toString());
        // Each test uses its own file, so row ids and tables start fresh.
        runner.execute("CREATE TABLE data (tstamp LONG, label TEXT)");

        // MAX over no rows is one NULL row: no value for Long/String converters, 0 for scalars.
        assertNull(runner.fetchFirst(RowMapper.LONG_CONVERTER, "SELECT MAX(tstamp) FROM data"));
        assertNull(runner.fetchString("SELECT MAX(label) FROM data"));
        assertEquals(0, runner.fetchScalar("SELECT MAX(tstamp) FROM data"));

        // insert returns the new row's id; the first row of a new table gets 1.
        int rowId = runner.insert("INSERT INTO data (tstamp, label) VALUES (?, ?)", 1234567890123L, "a");
        assertEquals(1, rowId);
        // A 13-digit millisecond value, past int range, comes back whole.
        assertEquals(1234567890123L, runner.fetchLong("SELECT MAX(tstamp) FROM data"));
        // Trailing arguments bind to the "?" placeholders in order.
        assertEquals("a", runner.fetchString("SELECT label FROM data WHERE tstamp = ?", 1234567890123L));
    }

    @Test
    public void batchBindsEachRowInOrder() {
        QueryRunner runner = new QueryRunner(folder.resolve("batch.rsk").toString());
        runner.execute("CREATE TABLE dataBreak (datasetId INTEGER, scheduleId INTEGER, start LONG, end LONG)");

        List<SqlParameters> rows = List.of(
            new SqlParameters().add(1).add(2).add(100L).add(200L),
            new SqlParameters().add(1).add(3).add(300L).add(null));
        int[] counts = runner.batch("INSERT INTO dataBreak(datasetId, scheduleId, start, end) VALUES(?, ?, ?, ?)", rows);

        // One update count for each parameter row.
        assertEquals(2, counts.length);
        RowMapper<String> mapper = rs -> rs.getInt(1) + "/" + rs.getInt(2) + "/" + rs.getLong(3) + "/" + rs.getString(4);
        assertEquals(List.of("1/2/100/200", "1/3/300/null"),
            runner.fetch(mapper, "SELECT datasetId, scheduleId, start, end FROM dataBreak ORDER BY scheduleId"));
        // No matching rows gives an empty list, not null.
        assertTrue(runner.fetch(mapper, "SELECT * FROM dataBreak WHERE scheduleId = ?", 9).isEmpty());
    }

    @Test
    public void fetchBindsANullInItsOwnPlaceholder() {
        QueryRunner runner = new QueryRunner(folder.resolve("nulls.rsk").toString());
        runner.execute("CREATE TABLE data (tstamp LONG, label TEXT)");
        runner.insert("INSERT INTO data (tstamp, label) VALUES (?, ?)", 5L, null);
        runner.insert("INSERT INTO data (tstamp, label) VALUES (?, ?)", 6L, "b");

        // "IS ?" bound to null matches the NULL label; in SQL, "= NULL" matches no row.
        assertEquals(List.of(5L), runner.fetch(RowMapper.LONG_CONVERTER,
            "SELECT tstamp FROM data WHERE label IS ? AND tstamp = ?", null, 5L));
        // A null beyond the query's placeholders is left out.
        assertEquals(List.of(5L), runner.fetch(RowMapper.LONG_CONVERTER,
            "SELECT tstamp FROM data ORDER BY tstamp LIMIT 1", (Object) null));
    }
}
