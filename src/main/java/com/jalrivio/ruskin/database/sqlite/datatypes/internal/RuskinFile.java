package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to provide utility methods for use with the Ruskin sqlite file.
 */
public class RuskinFile {

    /**
     * Utility component providing functionality for database management.
     */
    public static class Database {

        /**
         * Create tables in the database, as specified by DDL statements in named resource.
         *
         * @param statement new sqlite database SQL Statement.
         * @param script    name of text file resource containing DDL statements.
         * @throws SQLException if table creation fails.
         * @throws IOException  if the DDL script resource cannot be read.
         */
        public static void createTables(final Statement statement, final String script) throws SQLException, IOException {
            // The script is split only on ';', so a piece can be empty or hold just whitespace,
            // for example the text after the last ';'.
            for (final String ddl : readDDLScript(script)) {
                final String s = ddl.trim();
                // Pieces that are blank after trimming are skipped, because executing an empty
                // statement could fail.
                if ((s != null) && !s.isEmpty()) {
                    statement.execute(s);
                }
            }
        }

        /**
         * Execute a SELECT query and return the response as a list of PropertyMap details.
         *
         * @param statement open sqlite database querying Statement.
         * @param sql       select statement to execute.
         * @return list of PropertyMap records, one for each returned record.
         * @throws SQLException if the query or reading its results fails.
         */
        public static List<PropertyMap> fetchRows(final Statement statement, final String sql)
            throws SQLException {
            return fetchRows(statement, sql, null);
        }

        /**
         * Execute a SELECT query and return the response as a list of PropertyMap details.
         *
         * @param statement open sqlite database querying Statement.
         * @param sql       select statement to execute.
         * @param callback  callback for each ResultSet row.
         * @return list of PropertyMap records, one for each returned record.
         * @throws SQLException if the query or reading its results fails.
         */
        public static List<PropertyMap> fetchRows(final Statement statement, final String sql,
                                                  final RowCallback callback) throws SQLException {
            final List<PropertyMap> rows = new ArrayList<>();
            // The ResultSet is closed on return, but the Statement stays open for the caller to
            // reuse.
            try (ResultSet rs = statement.executeQuery(sql)) {
                fillPropertyMapFromRows(callback, rows, rs);
            }
            return rows;
        }

        /**
         * Process a ResultSet into a list of PropertyMap details.
         */
        private static void fillPropertyMapFromRows(final RowCallback callback,
                                                    final List<PropertyMap> rows, final ResultSet rs)
            throws SQLException {
            final ResultSetMetaData rsm = rs.getMetaData();
            // Column indexes are 1-based, from 1 to columnCount inclusive.
            final int columnCount = rsm.getColumnCount();
            while (rs.next()) {
                rows.add(fillPropertyMapRow(callback, rs, rsm, columnCount));
            }
        }

        /**
         * Process a ResultSet row into a PropertyMap.
         */
        private static PropertyMap fillPropertyMapRow(final RowCallback callback,
                                                      final ResultSet rs, final ResultSetMetaData rsm,
                                                      final int columnCount)
            throws SQLException {
            final PropertyMap row = new PropertyMap();
            for (int column = 1; column <= columnCount; column++) {
                // Locale.ENGLISH keeps the case mapping independent of the default locale, so the
                // keys agree with PropertyMap's own lower-casing.
                final String basekey = rsm.getColumnName(column).toLowerCase(Locale.ENGLISH);
                String value = rs.getString(column);
                // Some drivers return a non-null string for a SQL NULL, so wasNull is the check
                // that counts.
                if (rs.wasNull()) {
                    value = null;
                }
                // SQL NULL columns are left out of the row entirely, so a getter on that column
                // sees a missing key.
                if (value != null) {
                    // Duplicate column names get a numeric suffix, starting at 2.
                    String key = basekey;
                    int idx = 2;
                    // Example: three columns named "id" become "id", "id2" and "id3". A NULL
                    // column takes no key, so the suffixes can skip past it.
                    while (row.containsKey(key)) {
                        key = basekey + Integer.toString(idx++);
                    }
                    row.put(key, value);
                }
            }
            if (callback != null) {
                // The callback runs once for the row, after every non-null column is stored.
                callback.process(rs, row);
            }
            return row;
        }

        /**
         * Query the given database for a list of table names.
         *
         * @param statement sqlite database querying Statement.
         * @return list of tables present in the database.
         * @throws SQLException if the query fails to execute or the response cannot be
         *                      read in full.
         */
        public static List<String> getTableNames(final Statement statement) throws SQLException {
            final List<String> tables = new ArrayList<>();
            // This reads the schema of the database attached as "source", not the main one, so
            // that attachment must exist.
            try (ResultSet rs = statement.executeQuery("SELECT name FROM source.sqlite_master " + "WHERE type='table'")) {
                while (rs.next()) {
                    final String s = rs.getString("name");
                    // Tables whose names start with "sqlite_" are left out.
                    if ((s != null) && !s.startsWith("sqlite_")) {
                        tables.add(s.toLowerCase(Locale.ENGLISH));
                    }
                }
            }
            return tables;
        }

        /**
         * Read and split a DDL script resource into individual SQL statements.
         *
         * @param script name of text file containing SQL statement(s).
         * @return array containing each statement in the DDL script.
         */
        public static String[] readDDLScript(final String script) throws IOException {
            final StringBuilder builder = new StringBuilder();
            final ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            // If the resource is not found, getResourceAsStream returns null and building the
            // reader throws NullPointerException.
            try (InputStream is = classloader.getResourceAsStream(script)) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is,
                    StandardCharsets.UTF_8))) {
                    String s;
                    while ((s = reader.readLine()) != null) {
                        s = s.trim();
                        // Whole-line comments starting with '#' are dropped. A '#' later in a line
                        // is kept as part of the SQL.
                        if (!s.isEmpty() && !s.trim().startsWith("#")) {
                            // Lines are joined with spaces, so a statement can span several lines.
                            builder.append(s).append(' ');
                        }
                    }
                }
            }
            // Every ';' ends a statement, including one inside a quoted string literal.
            return builder.toString().split(";");
        }

        /**
         * Update the database version.
         *
         * @param statement sqlite database SQL Statement.
         * @param version   version value to set.
         * @throws SQLException if updating the version fails.
         */
        public static void updateVersion(final Statement statement, final int version)
            throws SQLException {
            statement.execute(String.format("PRAGMA user_version = %s", Integer.toString(version)));
        }

        /**
         * Prevent instantiation; all methods are static.
         */
        private Database() {
            super();
        }
    }

    @FunctionalInterface
    public interface RowCallback {
        void process(final ResultSet rs, final PropertyMap properties)
            throws SQLException;
    }
}
