/*
 * Stores the winch-to-instrument association in the SQLite winch table and reads it back. The
 * public associate and disassociate calls pass to private helpers. Associating goes through
 * upsert, which counts rows first and then either rewrites the instrument column of every existing
 * row or inserts a new row. Every method opens its own connection from getSession, and the writes
 * commit explicitly. SQL and session failures are logged and swallowed, so callers get null, an
 * empty list or an unchanged table instead of an exception.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WinchDao extends RuskinDao {

    private static final Logger LOG = Logger.getLogger(WinchDao.class);

    /**
     * Returns the DDL for the winch table; IF NOT EXISTS lets the script run again on an existing
     * database without error.
     */
    public static String getSchema_1_2_7_Sql() {
        return  """ 
                CREATE TABLE IF NOT EXISTS winch (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    instrument INTEGER
                );
                """;
    }

    public static void associateInstrument(int instrument) {
        upsert(instrument);
    }

    public static void disassociateInstrument(int instrument) {
        delete(instrument);
    }

    /**
     * Reads every row and keeps the last instrument value seen, so with a single row it returns
     * that row's value. It returns null when the table is empty or the query or session fails.
     */
    public static Integer getAssociatedInstrument(int instrument) {
        Integer result = null;
        String query = "SELECT instrument FROM winch";
        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(query);
             ResultSet rs = statement.executeQuery()) {

            while (rs.next()) {
                // JDBC getInt yields 0 for a SQL NULL column, so a row with no instrument gives 0
                // here, not null.
                result = rs.getInt("instrument");
            }
        } catch (SQLException | DatabaseException ex) {
            LOG.error("Failed to retrieve instrument associated to winch: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns each row's instrument in result order. The list is empty when the table is empty or
     * when the query fails.
     */
    public static List<String> getAssociatedInstruments() {
        List<String> results = new ArrayList<>();
        String query = "SELECT instrument FROM winch";

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(query);
             ResultSet rs = statement.executeQuery()) {

            while (rs.next()) {
                // Unlike getInt, getString returns null for a NULL column, so the list can contain
                // null entries.
                results.add(rs.getString("instrument"));
            }
        } catch (SQLException | DatabaseException ex) {
            LOG.error("Failed to retrieve instrument associated to winch: " + ex.getMessage());
        }
        return results;
    }

    /**
     * Removes every row holding this instrument. An instrument that is not stored simply matches
     * no rows.
     */
    private static void delete(int instrument) {
        String delete = "DELETE FROM winch WHERE instrument = ?";
        try (Connection connection = getSession().getConnection();
             PreparedStatement stmt = connection.prepareStatement(delete)) {

            stmt.setInt(1, instrument);

            int rowsAffected = stmt.executeUpdate();
            connection.commit();

            // The info log fires only for exactly one removed row; zero rows or several matching
            // rows are not logged.
            if (rowsAffected == 1) {
                LOG.info("Disassociated winch to instrument: " + instrument);
            }
        } catch (SQLException | DatabaseException ex) {
            LOG.error("Failed to delete winch instrument " + instrument + " : " + ex.getMessage());
        }
    }

    private static void insert(int instrument) {
        String insert = "INSERT INTO winch (instrument) VALUES (?)";

        try (Connection connection = getSession().getConnection();
             PreparedStatement stmt = connection.prepareStatement(insert)) {

            stmt.setInt(1, instrument);

            int rowsAffected = stmt.executeUpdate();
            connection.commit();

            if (rowsAffected == 1) {
                LOG.info("Associated winch to instrument: " + instrument);
            }
        } catch (SQLException | DatabaseException ex) {
            LOG.error("Failed to insert winch instrument " + instrument + " : " + ex.getMessage());
        }
    }

    /**
     * A failed query leaves recordCount null, which counts as false, so upsert then falls back to
     * an insert.
     */
    private static boolean recordExists() {
        Integer recordCount = null;
        String sql = "SELECT count(*) FROM winch";
        try (Connection connection = getSession().getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            if (rs.next()) {
                recordCount = rs.getInt(1);
            }
        } catch (SQLException | DatabaseException e) {
            LOG.error("Failed to count associated instruments" + e.getMessage());
        }
        return recordCount != null && recordCount > 0;
    }

    private static void update(int instrument) {
        // There is no WHERE clause, so every row in the table receives the new instrument value.
        String update = "UPDATE winch set instrument = ?";

        try (Connection connection = getSession().getConnection();
             PreparedStatement stmt = connection.prepareStatement(update)) {

            stmt.setInt(1, instrument);
            int rowsAffected = stmt.executeUpdate();
            connection.commit();

            // With an empty table this updates zero rows and logs nothing; upsert avoids that by
            // calling insert instead.
            if (rowsAffected == 1) {
                LOG.info("Associated winch to instrument: " + instrument);
            }
        } catch (SQLException | DatabaseException ex) {
            LOG.error("Failed to update winch instrument " + instrument + " : " + ex.getMessage());
        }
    }

    /**
     * For example, on an empty table upsert(5) inserts one row holding 5. A later upsert(7) finds
     * a count of 1, updates, and the same row now holds 7.
     */
    private static void upsert(int instrument) {
        if (recordExists()) update(instrument);
        else insert(instrument);
    }

}
