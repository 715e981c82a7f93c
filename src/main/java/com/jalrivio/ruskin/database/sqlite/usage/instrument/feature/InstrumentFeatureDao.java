/*
 * Records requested feature values per instrument serial in the instrumentFeatures table, lists
 * the requests not yet synced and flags them synced. createFeatureUpdateRequest inserts a row with
 * synced false. getUnsynched turns each such row into an InstrumentFeatureUpdate, and
 * setInstrumentFeatureUpdateSynched flags those objects by id in one batched transaction. Each
 * method takes its own connection from getSession() and logs SQL and database errors instead of
 * throwing them.
 */
package com.jalrivio.ruskin.database.sqlite.usage.instrument.feature;

import com.jalrivio.ruskin.api.instrument.SerialNumber;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.InstrumentFeatureUpdate;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class InstrumentFeatureDao extends RuskinDao {

    private static final Logger LOG = Logger.getLogger(InstrumentFeatureDao.class);

    /**
     * synced is NOT NULL with no default, so every insert must supply it explicitly, as
     * createFeatureUpdateRequest does with false.
     */
    public static final String SCHEMA_1_3_0_UPDATE = "CREATE TABLE IF NOT EXISTS instrumentFeatures (\n" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    serialId TEXT NOT NULL,\n" +
            "    feature TEXT NOT NULL,\n" +
            "    value TEXT NOT NULL,\n" +
            "    synced BOOLEAN NOT NULL\n" +
            ");\n";

    @SneakyThrows
    public static void createFeatureUpdateRequest(String instrumentSerialId, InstrumentFeature feature, Object featureValue) {
        // A serial that fails SerialNumber.isValid is logged and no row is written.
        if (!SerialNumber.isValid(instrumentSerialId)) {
            LOG.error("Invalid instrument serial number for feature update request: " + instrumentSerialId);
            return;
        }

        String sql = "INSERT INTO instrumentFeatures(serialId, feature, value, synced) VALUES (?, ?, ?, false)";

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, instrumentSerialId);
            // The enum is bound as an object. Whatever text ends up stored must be the exact
            // constant name, because getUnsynched parses it with InstrumentFeature.valueOf.
            statement.setObject(2, feature);
            // The value column has TEXT affinity and is read back with getString, so callers
            // receive text. For example, an integer 4 comes back as "4".
            statement.setObject(3, featureValue);

            // An insert normally reports 1 row, and only that case is logged at info. This method
            // issues no explicit commit, so persistence follows the connection's commit mode.
            int updated = statement.executeUpdate();
            if (updated == 1) {
                LOG.info(String.format("Created feature request [%s] for [%s]", feature, instrumentSerialId));
            }
        } catch (SQLException | DatabaseException e) {
            LOG.error(String.format("Failed to create feature request [%s] for [%s]: %s", feature, instrumentSerialId, e.getMessage()), e);
        }
    }

    @SneakyThrows
    public static List<InstrumentFeatureUpdate> getUnsynched() {
        List<InstrumentFeatureUpdate> unsynchedFeatures = new ArrayList<>();

        // ID | 1 | serialId | 2 | feature | 3 | value | 4 | synced | 5
        String sql = "SELECT id, serialId, feature, value, synced FROM instrumentFeatures WHERE synced=false";

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {

            while (rs.next()) {
                // InstrumentFeature.valueOf throws IllegalArgumentException for an unknown name.
                // The catch below does not cover it, so one bad row aborts the whole read.
                unsynchedFeatures.add(new InstrumentFeatureUpdate(
                        rs.getInt("id"),
                        rs.getString("serialId"),
                        InstrumentFeature.valueOf(rs.getString("feature")),
                        rs.getString("value")));
            }
        } catch (SQLException | DatabaseException e) {
            LOG.error("Failed to retrieve unsynced instrument features: " + e.getMessage());
        }

        return unsynchedFeatures;
    }

    @SneakyThrows
    public static void setInstrumentFeatureUpdateSynched(List<InstrumentFeatureUpdate> features) {
        // A null or empty list returns early without opening a connection.
        if (Objects.isNull(features) || features.isEmpty()) {
            return;
        }

        String sql = "UPDATE instrumentFeatures SET synced = true WHERE id = ?";

        // Resources close in reverse order: statement, then transaction, then connection. The
        // transaction is committed explicitly after the batch runs.
        try (Connection connection = getSession().getConnection();
             RskTransaction txn = new RskTransaction(connection);
             PreparedStatement statement = connection.prepareStatement(sql)) {

            for (InstrumentFeatureUpdate feature : features) {
                statement.setInt(1, feature.getId());
                statement.addBatch();
            }

            // executeBatch returns one count per added id, in the order the features were added.
            // This lets index i map back to features.get(i) below.
            int[] updateCounts = statement.executeBatch();
            txn.commit();

            // Only a count of exactly 1 is reported as synced. Any other count, including 0 for an
            // id with no row or a driver's no-info marker, is logged as an error, after the commit
            // has already happened.
            for (int i = 0; i < updateCounts.length; i++) {
                InstrumentFeatureUpdate feature = features.get(i);
                if (updateCounts[i] == 1) {
                    LOG.info(String.format("Successfully synced feature request [%s] for [%s]", feature.getFeature(), feature.getInstrumentSerialId()));
                } else {
                    LOG.error(String.format("Unable to sync feature request [%s] for [%s]", feature.getFeature(), feature.getInstrumentSerialId()));
                }
            }
        } catch (SQLException | DatabaseException e) {
            LOG.error(String.format("Issue encountered to synced feature requests: %s", e.getMessage()));
        }
    }
}
