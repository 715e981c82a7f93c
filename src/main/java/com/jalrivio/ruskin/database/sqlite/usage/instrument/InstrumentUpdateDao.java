/*
 * Queues instrument descriptions as JSON text in the instrumentUpdates table, returns the rows not
 * yet synced and marks chosen rows synced by id. The expected cycle is:
 * createInstrumentUpdateRequest writes a row, getUnsynched hands it out as an InstrumentUpdate,
 * and after processing the caller passes those objects to setInstrumentUpdatesSynched. Each method
 * opens its own connection from getSession(). Database and JSON errors are logged and swallowed,
 * so callers never see a failure from these methods.
 */
package com.jalrivio.ruskin.database.sqlite.usage.instrument;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.data.database.SFDescription;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class InstrumentUpdateDao extends RuskinDao {

    /**
     * The synced column defaults to 0, so an insert only needs to supply the instrument JSON to
     * create a pending row.
     */
    public static final String SCHEMA_1_4_0_UPDATE = "CREATE TABLE IF NOT EXISTS instrumentUpdates (\n"
            + "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
            + "    instrument TEXT NOT NULL,\n"
            + "    synced BOOLEAN DEFAULT 0\n" +
            ");\n";

    private static final Logger LOG = Logger.getLogger(InstrumentUpdateDao.class);

    @SneakyThrows
    public static void createInstrumentUpdateRequest(SFDescription description) {
        // A null description is ignored silently, and no row or log entry is produced.
        if (description == null) {
            return;
        }

        String sql = "INSERT into instrumentUpdates(instrument) VALUES (?)";

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            ObjectMapper mapper = new ObjectMapper();
            // The description is stored as the JSON text that a default Jackson ObjectMapper
            // produces. getUnsynched reads it back with the same default mapper, so the two sides
            // must stay compatible.
            statement.setString(1, mapper.writeValueAsString(description));
            statement.executeUpdate();

            // With auto-commit on, the insert is already persisted. An explicit commit is only
            // issued when the session hands out a connection in manual-commit mode.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (DatabaseException | JsonProcessingException | SQLException e) {
            LOG.error(String.format("Failed to create update request for [%s]: %s", description.getSerialId(), e.getMessage()));
        }
    }

    @SneakyThrows
    public static List<InstrumentUpdate> getUnsynched() {
        List<InstrumentUpdate> unsynchedUpdates = new ArrayList<>();

        // Rows still at the default 0 match synced=false, so every request created above is
        // returned until it is flagged.
        String sql = "SELECT id, instrument, synced FROM instrumentUpdates WHERE synced=false";

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {

            while (rs.next()) {
                // A row whose JSON no longer parses is logged and skipped. It stays unsynced, so
                // it is skipped and logged again on every call.
                try {
                    unsynchedUpdates.add(new InstrumentUpdate(rs.getInt("id"), new ObjectMapper().readValue(rs.getString("instrument"), SFDescription.class)));
                } catch (JsonProcessingException ex) {
                    LOG.error("Failed to deserialize instrument update: " + ex.getMessage());
                }
            }
        } catch (DatabaseException | SQLException e) {
            LOG.error("Failed to retrieve unsynced instrument updates: " + e.getMessage());
        }

        // Never null: a database error yields whatever rows were read before it, possibly an empty
        // list.
        return unsynchedUpdates;
    }

    @SneakyThrows
    public static void setInstrumentUpdatesSynched(List<InstrumentUpdate> updates) {
        // A null or empty list returns early, which also avoids building an empty "IN ()" clause.
        if (Objects.isNull(updates) || updates.isEmpty()) {
            return;
        }

        // The integer ids are joined into the statement text. For example, updates with ids 3, 5
        // and 9 give "UPDATE instrumentUpdates SET synced = true WHERE id IN (3,5,9)".
        String sql = String.format("UPDATE instrumentUpdates SET synced = true WHERE id IN (%s)",
                updates.stream()
                        .map(InstrumentUpdate::getId)
                        .map(String::valueOf)
                        .collect(Collectors.joining(",")));

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            // A single statement flags all listed rows. Ids with no matching row are simply not
            // counted, and the count is not checked.
            statement.executeUpdate();

            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException | DatabaseException e) {
            LOG.error(String.format("Issue encountered to synced update requests: %s", e.getMessage()));
        }
    }
}
