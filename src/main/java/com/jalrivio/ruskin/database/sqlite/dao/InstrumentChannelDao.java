/*
 * Reads and writes the instrumentChannel table, which ties each instrument to its channels with a
 * per-instrument order, status, label, module address, ranging mode and gain, and active
 * calibration id. Writes go through the inherited executeSql and insertIntoTable helpers. Reads
 * either use the inherited query runner or open their own connection and wrap any SQLException in
 * RskFileException. selectChannels joins this table with the channel table and builds Channel
 * objects, choosing one of two queries by whether the channel table still has an isDerived column.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.RangingInfo;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InstrumentChannelDao extends RskDao {
    public InstrumentChannelDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        // The statement has no IF NOT EXISTS clause, so SQLite rejects it when the table already
        // exists. label and moduleAddress are NOT NULL with an empty-string default, while
        // activeCalibrationId, mode and gain may hold NULL.
        executeSql(
                "CREATE TABLE instrumentChannel ( id INTEGER PRIMARY KEY,\n" +
                        "    instrumentId INTEGER REFERENCES instrument(id) ,\n" +
                        "    channelId INTEGER REFERENCES channel(id) ,\n" +
                        "    channelOrder INTEGER,\n" +
                        "    channelStatus INTEGER,\n" +
                        "    activeCalibrationId INTEGER,\n" +
                        "    label TEXT NOT NULL DEFAULT '',\n" +
                        "    moduleId INTEGER REFERENCES module(id),\n" +
                        "    moduleAddress TEXT NOT NULL DEFAULT '',\n" +
                        "    mode TEXT,\n" +
                        "    gain DOUBLE )\n");
    }

    @Override
    public boolean isValid() {
        // Reports the table as valid without inspecting its schema or rows.
        return true;
    }

    public int exportToAttachedDb() {
        // SELECT * copies columns by position, so the table attached as targetDb must have the
        // same column count and order. The id values are copied unchanged, so an id already
        // present in the target violates its primary key.
        return executeSql("INSERT INTO targetDb.instrumentChannel SELECT * FROM instrumentChannel");
    }

    public void deleteByInstrumentAndChannel(int instrumentId, int channelId) {
        // Removes every row with this instrument/channel pair. Locale.ENGLISH keeps %d as plain
        // ASCII digits whatever the default locale is.
        executeSql(String.format(Locale.ENGLISH, "DELETE FROM instrumentChannel WHERE instrumentId = %d AND channelId = %d", instrumentId, channelId));
    }

    public int getInstrumentChannelId(int instrumentId, int channelOrder) {
        return getQueryRunner().fetchScalar(
                "SELECT id FROM instrumentChannel WHERE instrumentId = ? AND channelOrder = ?", instrumentId, channelOrder);
    }

    public int getInstrumentChannelOrder(int instrumentChannelId) {
        return getQueryRunner().fetchScalar(
                "SELECT channelOrder FROM instrumentChannel WHERE id = ?", instrumentChannelId);
    }

    public void insertActiveCalibrationId(int instrumentId, int channelId, int activeCalibrationId) {
        // Despite the method name, this only updates existing rows: every row matching the pair
        // gets the id, and nothing is inserted when no row matches.
        executeSql(String.format(Locale.ENGLISH,
                "UPDATE instrumentChannel SET activeCalibrationId = %d WHERE instrumentId = %d AND channelId = %d",
                activeCalibrationId, instrumentId, channelId
        ));
    }

    public int insertInstrumentChannel(int datasetId, int instrumentId, int moduleId, Channel channel) {
        // Derived channels have no ranging, so they are stored with an empty mode and a NULL gain.
        // getRangingInfo later reads that NULL gain back as 0.0.
        boolean isMath = channel.isDerived();
        // The float gain is boxed with Float.valueOf so it can sit in the Object array beside the
        // null used for derived channels. The method returns whatever insertIntoTable returns.
        int id = insertIntoTable(
            "instrumentChannel",
            new String[]{"instrumentId", "channelId", "channelOrder", "channelStatus", "mode", "gain", "label", "moduleId", "moduleAddress"},
            new Object[]{
                instrumentId,
                channel.getChannelID(),
                channel.getChannelOrder(),
                channel.getChannelStatus(),
                isMath ? "" : channel.getRangingMode(),
                isMath ? null : Float.valueOf(channel.getRangingGain()),
                channel.getLabel(),
                moduleId,
                channel.getAddress()
            }
        );
        return id;
    }

    /**
     * Collects the non-NULL activeCalibrationId of every channel of the instrument. Duplicates are
     * kept, no ORDER BY fixes their order, and the array is empty when none are set.
     */
    public Integer[] selectActiveCalibrationIds(int instrumentId) {
        List<Integer> ids = new ArrayList<>();
        try (
            Connection conn = getConnection();
            PreparedStatement ps = conn.prepareStatement(
                "SELECT activeCalibrationId " +
                "FROM instrumentChannel " +
                "WHERE instrumentId = ? " +
                "AND activeCalibrationId IS NOT NULL");
        ) {
            ps.setInt(1, instrumentId);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    ids.add(resultSet.getInt("activeCalibrationId"));
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return ids.toArray(new Integer[ids.size()]);
    }

    /**
     * Builds the map across all instruments, skipping rows whose label is empty. When two rows
     * share a label, the row read later overwrites the earlier one. Without an ORDER BY, which row
     * wins is up to SQLite.
     */
    public Map<String, Integer> selectChannelOrdersByLabel() {
        Map<String, Integer> channelOrders = new HashMap<>();
        String sql = "SELECT label, channelOrder FROM instrumentChannel WHERE label <> ''";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    channelOrders.put(rs.getString("label"), rs.getInt("channelOrder"));
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return channelOrders;
    }

    public List<Channel> selectChannels(int instrumentId, int deviceId) {
        // Older schemas flag derived channels with an isDerived column instead of a nature column
        if (tableHasColumn("channel", "isDerived")) {
            return selectChannels_v3_0_0(instrumentId, deviceId);
        }
        // Newer schemas carry a text nature column, which is handed to the builder as a string.
        return selectChannels_v3_0_1(instrumentId, deviceId);
    }

    public void updateActiveCalibrationId(int instrumentId, int newActiveCalibrationId, int formerActiveCalibrationId) {
        // Swaps one calibration id for another on every channel of the instrument that currently
        // has the former id. Rows whose activeCalibrationId is NULL never match the equality test
        // and stay unchanged.
        executeSql(String.format(Locale.ENGLISH,
                "UPDATE instrumentChannel SET activeCalibrationId = %d WHERE instrumentId = %d AND activeCalibrationId = %d",
                newActiveCalibrationId, instrumentId, formerActiveCalibrationId));
    }

    /**
     * Rows come back sorted by channelOrder. Each Channel takes channelOrder as both its id and
     * its order, and deviceId as its serial id. For example, a row with channelOrder 3 and
     * isDerived 1 yields id 3, order 3 and nature DERIVED.
     */
    private List<Channel> selectChannels_v3_0_0(int instrumentId, int deviceId) {
        String sql =
                "SELECT instrumentChannel.channelId, instrumentChannel.channelOrder,\n" +
                        "    channel.shortName, channel.longName, channel.unit, channel.longNamePlainText,\n" +
                        "    channel.unitPlainText, channel.isMeasured, channel.isDerived,\n" +
                        "    instrumentChannel.channelStatus, instrumentChannel.label\n" +
                        "FROM instrumentChannel JOIN channel ON instrumentChannel.channelId = channel.id\n" +
                        "WHERE instrumentChannel.instrumentId = ?\n" +
                        "ORDER BY instrumentChannel.channelOrder\n";
        List<Channel> channels = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, instrumentId);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    // JDBC getBoolean returns false for SQL NULL, so a row with no isDerived value
                    // is treated as MEASURED.
                    ChannelNature nature =
                            resultSet.getBoolean("isDerived") ? ChannelNature.DERIVED : ChannelNature.MEASURED;
                    channels.add(new ChannelBuilder()
                            .withId(resultSet.getInt("channelOrder"))
                            .withLabel(resultSet.getString("label"))
                            .withOrder(resultSet.getInt("channelOrder"))
                            .withSerialId(deviceId)
                            .withShortName(resultSet.getString("shortName"))
                            .withLongName(resultSet.getString("longName"))
                            .withUnits(resultSet.getString("unit"))
                            .withLongNamePlainText(resultSet.getString("longNamePlainText"))
                            .withUnitsPlainText(resultSet.getString("unitPlainText"))
                            .withNature(nature)
                            .withStatus(resultSet.getInt("channelStatus"))
                            .build());
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return channels;
    }

    /**
     * Same join and ordering as the older variant, but nature is read from the channel.nature text
     * column rather than derived from a boolean.
     */
    private List<Channel> selectChannels_v3_0_1(int instrumentId, int deviceId) {
        String sql =
                "SELECT instrumentChannel.channelId, instrumentChannel.channelOrder,\n" +
                        "    channel.shortName, channel.longName, channel.unit, channel.longNamePlainText,\n" +
                        "    channel.unitPlainText, channel.nature,\n" +
                        "    instrumentChannel.channelStatus, instrumentChannel.label\n" +
                        "FROM instrumentChannel JOIN channel ON instrumentChannel.channelId = channel.id\n" +
                        "WHERE instrumentChannel.instrumentId = ?\n" +
                        "ORDER BY instrumentChannel.channelOrder\n";
        List<Channel> channels = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, instrumentId);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    // As in the older variant, the channel order rather than channelId becomes the
                    // Channel id.
                    channels.add(new ChannelBuilder()
                            .withId(resultSet.getInt("channelOrder"))
                            .withLabel(resultSet.getString("label"))
                            .withOrder(resultSet.getInt("channelOrder"))
                            .withSerialId(deviceId)
                            .withShortName(resultSet.getString("shortName"))
                            .withLongName(resultSet.getString("longName"))
                            .withUnits(resultSet.getString("unit"))
                            .withLongNamePlainText(resultSet.getString("longNamePlainText"))
                            .withUnitsPlainText(resultSet.getString("unitPlainText"))
                            .withNature(resultSet.getString("nature"))
                            .withStatus(resultSet.getInt("channelStatus"))
                            .build());
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return channels;
    }

    /**
     * Maps each row matching the instrument, channel id and channel order to a RangingInfo. The
     * list can hold more than one entry if several rows share that triple, and is empty when none
     * match.
     */
    protected List<RangingInfo> getRangingInfo(int datasetId, int instrumentId, int channelId, int channelOrder) {
        RowMapper<RangingInfo> converter = rs -> {
            String mode = rs.getString("mode");
            // JDBC getFloat returns 0 for SQL NULL, so a derived channel stored with a NULL gain
            // yields a gain of 0.0, not null.
            Float gain = rs.getFloat("gain");
            // Only mode and gain come from the row; the first and last constructor arguments are
            // always 0 and "0.0".
            return new RangingInfo(0, mode, gain, "0.0");
        };
        return getQueryRunner().fetch(
                converter,
                "select mode, gain from instrumentChannel where instrumentId = ? and channelId = ? and channelOrder = ?",
                instrumentId, channelId, channelOrder);
    }
}
