/*
 * Creates a three-column table with two rows in a temporary SQLite file. It then calls
 * RuskinFile.Database.fetchRows with a callback that records each row map's size. Two PropertyMaps
 * must come back, and the callback must run twice, each time seeing all three columns.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuskinFileTest {

	@TempDir
	Path dir;

	@Test
	void theRowCallbackRunsOnceForEachRowWithTheWholeRow() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("rows.db"));
				Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE t (a TEXT, b TEXT, c TEXT)");
			statement.execute("INSERT INTO t VALUES ('1', '2', '3'), ('4', '5', '6')");

			List<Integer> sizes = new ArrayList<>();
			// Size is taken when the callback runs, so a count of 3 shows that the map is filled
			// before the callback sees it.
			List<PropertyMap> rows = RuskinFile.Database.fetchRows(statement, "SELECT a, b, c FROM t",
					(rs, row) -> sizes.add(row.size()));

			assertEquals(2, rows.size());
			assertEquals(List.of(3, 3), sizes);
		}
	}
}
