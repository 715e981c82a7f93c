package com.jalrivio.ruskin.database.sqlite.pcal;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Opens the local SQLite copy of the PCal reference database, used instead of the MySQL server when
 * the "Use local SQLite db" endpoint preference is set. The file is pcal.db in the .ruskin folder of
 * the user's home; its tables are created when missing.
 */
public final class MensorSQLiteConnection {

    private static final Logger LOG = Logger.getLogger(MensorSQLiteConnection.class);

    static final String FILE_NAME = "pcal.db";

    private MensorSQLiteConnection() {
    }

    /**
     * @return an open connection, or null when the file cannot be opened
     */
    public static Connection openSQLiteConnection() {
        return openSQLiteConnection(new File(new File(System.getProperty("user.home"), ".ruskin"), FILE_NAME));
    }

    static Connection openSQLiteConnection(final File file) {
        final File folder = file.getParentFile();
        // SQLite creates the database file but not its folder, so the folder is made first. If
        // that fails, this returns null without trying to open the file.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            LOG.error("Cannot create the folder of the PCal reference database: " + folder);
            return null;
        }
        Connection connection = null;
        try {
            // Loads the SQLite JDBC driver. Without it on the class path, the
            // ClassNotFoundException below makes this return null.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // Tables are created only when missing. Existing tables and their rows are left as
                // they are, even if their columns differ.
                statement.execute("CREATE TABLE IF NOT EXISTS calsources (sourceID INTEGER PRIMARY KEY, name TEXT, "
                        + "model TEXT, isReferenceBarometer BOOLEAN DEFAULT 0)");
                statement.execute("CREATE TABLE IF NOT EXISTS calregions (sourceID INTEGER, type TEXT, tstamp1 LONG, "
                        + "tstamp2 LONG)");
                statement.execute("CREATE TABLE IF NOT EXISTS caldata (timestamp long, sourceID int, reading double)");
            }
            return connection;
        } catch (ClassNotFoundException | SQLException e) {
            LOG.error("Cannot open the PCal reference database " + file + ": " + e.getMessage());
            // A connection that opened but then failed during table creation is closed here, so
            // the caller, which gets null, has nothing to close.
            if (connection != null) {
                try {
                    connection.close();
                } catch (final SQLException closeFailure) {
                    LOG.debug(closeFailure.getMessage());
                }
            }
            return null;
        }
    }
}
