/*
 * Reads and writes rows of the SQLite channel table across two schema layouts: one that records a
 * channel's kind in boolean isMeasured/isDerived columns, and one that records it in a single
 * nature text column. Every layout-dependent entry point checks on each call whether channel has
 * an isDerived column and dispatches to the matching _v3_0_0 or _v3_1_0 variant. Queries open
 * connections through the inherited getConnection and rethrow SQLException as RskFileException.
 * Writes go through the inherited executeSql and insertIntoTable helpers. getChannel(Channel)
 * chains lookup, insert and re-lookup so that a short name already stored is reused rather than
 * inserted again.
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
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ChannelDao extends RskDao {
    public ChannelDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public boolean isValid() {
        // No check is made on the table contents or layout; the DAO reports itself valid
        // unconditionally.
        return true;
    }


    @Override
    public void createTable() {
        //noinspection SqlNoDataSourceInspection,SqlDialectInspection
        String sql = "CREATE TABLE channel ( id INTEGER PRIMARY KEY,\n" +
                "    shortName TEXT NOT NULL,\n" +
                "    longName TEXT NOT NULL,\n" +
                "    unit TEXT,\n" +
                "    longNamePlainText TEXT NOT NULL,\n" +
                "    unitPlainText TEXT,\n" +
                "    nature TEXT,\n" +
                "    availableGains TEXT )\n";

        executeSql(sql);
    }

    /**
     * Copies every row into the channel table of the database attached as targetDb; the statement
     * only works on a connection where that alias exists. SELECT * pairs columns by position, so
     * source and target need the same column count and order. For example, a source in the
     * isDerived layout does not line up with a target in the nature layout. The result is whatever
     * executeSql reports.
     */
    public int exportToAttachedDb() {
        String sql = "INSERT INTO targetDb.channel SELECT * FROM channel";
        int rowsExported = executeSql(sql);
        return rowsExported;
    }

    /**
     * Returns the stored row for the argument's short name, not the argument itself, so the result
     * carries the database id and the stored field values. Those fields may differ from the
     * argument's if a row with that short name already existed.
     */
    public Channel getChannel(Channel channel) {
        Channel instrumentChannel = selectChannelByShortName(channel);
        if (!Objects.isNull(instrumentChannel))
            return instrumentChannel;

        // insert repeats the short-name lookup before writing. Its returned id is not used here
        // because the re-select below yields the whole stored row, including the assigned id.
        insert(channel);
        return selectChannelByShortName(channel);
    }

    /**
     * Returns null when no row has this id. Example: a file whose channel table has an isDerived
     * column is read with getChannel_v3_0_0, while one built by createTable is read with
     * getChannel_v3_1_0.
     */
    public Channel getChannel(int channelId) {
        if (tableHasColumn("channel", "isDerived"))
            return getChannel_v3_0_0(channelId);
        return getChannel_v3_1_0(channelId);
    }

    public Channel getChannel_v3_0_0(int channelId) {
        //noinspection SqlNoDataSourceInspection,SqlDialectInspection
        String sql = "select shortName, longName, unit, longNamePlainText, unitPlainText, availableGains, isMeasured, isDerived " +
                "from channel where id = ?";

        Channel channel = null;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, channelId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String shortName_columnName = "shortName";
                    String longName_columnName = "longName";
                    String unit_columnName = "unit";
                    String longNamePlainText_columnName = "longNamePlainText";
                    String unitPlainText_columnName = "unitPlainText";
                    String availableGains_columnName = "availableGains";
                    String isDerived_columnName = "isDerived";
                    String shortName = rs.getString(shortName_columnName);
                    String longName = rs.getString(longName_columnName);
                    String unit = rs.getString(unit_columnName);
                    String longNamePlainText = rs.getString(longNamePlainText_columnName);
                    String unitPlainText = rs.getString(unitPlainText_columnName);
                    String availableGains = rs.getString(availableGains_columnName);
                    // Nature is taken from isDerived alone: true maps to DERIVED, false to
                    // MEASURED. getBoolean reads SQL NULL as false, so a NULL flag also yields
                    // MEASURED.
                    boolean isDerived = rs.getBoolean(isDerived_columnName);
                    channel = new ChannelBuilder()
                            .withShortName(shortName)
                            .withLongName(longName)
                            .withUnits(unit)
                            .withLongNamePlainText(longNamePlainText)
                            .withUnitsPlainText(unitPlainText)
                            .withAvailableGains(availableGains)
                            .withNature(isDerived ? ChannelNature.DERIVED : ChannelNature.MEASURED)
                            .withId(channelId)
                            .build();
                    // In the table createTable builds, id is the INTEGER PRIMARY KEY, so at most
                    // one row can match.
                    break; // Expect only one row
                }
                // Stays null when the id matches no row.
                return channel;
            }
        } catch (SQLException se) {
            throw new RskFileException(se);
        }
    }

    public Channel getChannel_v3_1_0(int channelId) {
        //noinspection SqlNoDataSourceInspection,SqlDialectInspection
        String sql = "select shortName, longName, unit, longNamePlainText, unitPlainText, availableGains, nature from channel where id = ?";

        Channel channel = null;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, channelId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String shortName_columnName = "shortName";
                    String longName_columnName = "longName";
                    String unit_columnName = "unit";
                    String longNamePlainText_columnName = "longNamePlainText";
                    String unitPlainText_columnName = "unitPlainText";
                    String availableGains_columnName = "availableGains";
                    String nature_columnName = "nature";
                    String shortName = rs.getString(shortName_columnName);
                    String longName = rs.getString(longName_columnName);
                    String unit = rs.getString(unit_columnName);
                    String longNamePlainText = rs.getString(longNamePlainText_columnName);
                    String unitPlainText = rs.getString(unitPlainText_columnName);
                    String availableGains = rs.getString(availableGains_columnName);
                    // The raw text is handed to the builder's String overload of withNature
                    // without being checked here; a NULL column passes null through.
                    String nature = rs.getString(nature_columnName);
                    channel = new ChannelBuilder()
                            .withShortName(shortName)
                            .withLongName(longName)
                            .withUnits(unit)
                            .withLongNamePlainText(longNamePlainText)
                            .withUnitsPlainText(unitPlainText)
                            .withAvailableGains(availableGains)
                            .withNature(nature)
                            .withId(channelId)
                            .build();
                    break; // Expect only one row
                }
                // Stays null when the id matches no row.
                return channel;
            }
        } catch (SQLException se) {
            throw new RskFileException(se);
        }
    }

    public void deleteChannel(int channelId) {
        // Locale.ENGLISH keeps %d rendering ASCII digits whatever the default locale is, because
        // some locales format digits differently and SQLite would not parse them. Deleting an id
        // that is not present changes nothing. Rows in other tables that refer to this id are not
        // touched here.
        String sql = String.format(Locale.ENGLISH, "DELETE FROM channel WHERE id = %d", channelId);

        executeSql(sql);
    }

    /**
     * The match uses LIKE, so % and _ in the argument act as wildcards, and SQLite's default LIKE
     * ignores ASCII case. For example, "temp%" would match "Temperature". With several matches,
     * the id of the first row SQLite returns is used.
     */
    public int getId(String longName) {
        //noinspection SqlNoDataSourceInspection,SqlDialectInspection
        String sql = "SELECT id FROM channel WHERE longName like ?";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, longName);

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    return rs.getInt("id"); // Expect only one row
                }
                // -1 signals that no long name matched.
                return -1;
            }

        } catch (SQLException se) {
            throw new RskFileException(se);
        }
    }

    /**
     * Exact, case-sensitive equality on shortName, unlike the LIKE match in getId. Returns -1 when
     * no row matches.
     */
    public int getIdByTypeKey(String shortName)  {
        //noinspection SqlNoDataSourceInspection,SqlDialectInspection
        String sql = "SELECT id FROM channel WHERE shortName = ?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, shortName);

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    return rs.getInt("id"); // Expect only one row
                }
                return -1;
            }
        } catch (SQLException se) {
            throw new RskFileException(se);
        }
    }

    /**
     * Reads a separate table, processedChannelsWeather, whose column names are units and
     * unitsPlainText rather than channel's unit and unitPlainText. Nature and available gains are
     * not set, so they keep whatever defaults ChannelBuilder gives.
     */
    public List<Channel> getWeatherChannels() {
        List<Channel> channels = new ArrayList<>();
        String sql = "SELECT channelID, shortName, longName, units, longNamePlainText, unitsPlainText FROM processedChannelsWeather";
        // The same fixed serial id is given to every channel returned, while channelID supplies
        // both the id and the order.
        int channelSerialID = 999999;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    channels.add(new ChannelBuilder()
                            .withId(rs.getInt("channelID"))
                            .withOrder(rs.getInt("channelID"))
                            .withSerialId(channelSerialID)
                            .withShortName(rs.getString("shortName"))
                            .withLongName(rs.getString("longName"))
                            .withUnits(rs.getString("units"))
                            .withLongNamePlainText(rs.getString("longNamePlainText"))
                            .withUnitsPlainText(rs.getString("unitsPlainText"))
                            .build());
                }
                // An empty list, never null, is returned when the table has no rows.
                return channels;
            }
        } catch (SQLException se) {
            throw new RskFileException(se);
        }
    }


    /**
     * Returns the existing id when the short name is already stored; otherwise it returns whatever
     * insertIntoTable yields for the new row.
     */
    public int insert(Channel channel) {
        if (tableHasColumn("channel", "isDerived"))
            return insert_v3_0_0(channel);
        return insert_v3_1_0(channel);
    }

    public List<RangingInfo> select(int instrumentId, int datasetId) {
        RowMapper<RangingInfo> converter = rs -> {
            int channelOrder = rs.getInt("channelOrder");
            String mode = rs.getString("mode");
            // getFloat returns 0 for SQL NULL, so a missing gain becomes 0.0f rather than a null
            // Float.
            Float gain = rs.getFloat("gain");
            String availableGains = rs.getString("availableGains");
            return new RangingInfo(channelOrder, mode, gain, availableGains);
        };

        String query;
        // Both queries join instrumentChannel to channel on the channel id and keep only measured
        // channels. The old layout filters on the isDerived flag with a literal. The new layout
        // binds MEASURED's string as a second parameter, so rows with any other nature text, or
        // NULL, are excluded.
        if (tableHasColumn("channel", "isDerived")) {
            //noinspection SqlNoDataSourceInspection,SqlDialectInspection
            query = "SELECT ic.channelOrder, ic.mode, ic.gain, c.availableGains " +
                    "FROM instrumentChannel AS ic, channel AS c " +
                    "WHERE ic.channelId = c.id AND ic.instrumentId = ? " +
                    "and isDerived = false";

        } else {
            //noinspection SqlNoDataSourceInspection,SqlDialectInspection
            query = "SELECT ic.channelOrder, ic.mode, ic.gain, c.availableGains " +
                    "FROM instrumentChannel AS ic, channel AS c " +
                    "WHERE ic.channelId = c.id AND ic.instrumentId = ? " +
                    "and nature = ?";
            // This branch binds two parameters and returns early; the old-layout query below binds
            // only the instrument id.
            return getQueryRunner().fetch(converter, query, instrumentId, ChannelNature.MEASURED.getString());
        }
        return getQueryRunner().fetch(converter, query, instrumentId);
    }

    private int insert_v3_0_0(Channel channel) {
        // The lookup is by short name only, so an existing row wins even if its other fields
        // differ from the argument.
        Channel channelAlreadyInTable = selectChannelByShortName(channel);
        if (!Objects.isNull(channelAlreadyInTable))
            return channelAlreadyInTable.getChannelID();

        boolean isDerived = channel.isDerived();
        String[] columns = {
                "shortName",
                "longName",
                "unit",
                "longNamePlainText",
                "unitPlainText",
                "availableGains",
                "isMeasured",
                "isDerived"
        };
        // isMeasured is always written as the negation of isDerived, so the two flags never agree.
        // A derived channel stores an empty string for availableGains whatever the channel holds;
        // a measured one stores its gains as given.
        Object[] values = {
                channel.getShortName(),
                channel.getLongName(),
                channel.getUnits(),
                channel.getLongNamePlainText(),
                channel.getUnitsPlainText(),
                isDerived ? "" : channel.getAvailableGains(),
                !isDerived,
                isDerived
        };

        return insertIntoTable("channel", columns, values);
    }

    private int insert_v3_1_0(Channel channel) {
        Channel channelAlreadyInTable = selectChannelByShortName(channel);
        if (!Objects.isNull(channelAlreadyInTable))
            return channelAlreadyInTable.getChannelID();

        // As in the old layout, a derived channel's available gains are replaced by an empty
        // string. Nature is written from getNature() as the single column that replaces the two
        // flags.
        boolean isDerived = channel.isDerived();
        String[] columns = {
                "shortName",
                "longName",
                "unit",
                "longNamePlainText",
                "unitPlainText",
                "availableGains",
                "nature"
        };
        Object[] values = {
                channel.getShortName(),
                channel.getLongName(),
                channel.getUnits(),
                channel.getLongNamePlainText(),
                channel.getUnitsPlainText(),
                isDerived ? "" : channel.getAvailableGains(),
                channel.getNature()
        };

        return insertIntoTable("channel", columns, values);
    }

    /**
     * Only the argument's short name is used. The result is null when no row has that short name.
     */
    private Channel selectChannelByShortName(Channel channel) {
        if (tableHasColumn("channel", "isDerived"))
            return selectChannelByShortName_v3_0_0(channel);
        return selectChannelByShortName_v3_1_0(channel);
    }

    private Channel selectChannelByShortName_v3_0_0(Channel channel) {
        String sql =
                "SELECT id, shortName, longName, unit,\n" +
                        "    longNamePlainText, unitPlainText, availableGains,\n" +
                        "    isMeasured, isDerived\n" +
                        "FROM channel\n" +
                        "WHERE shortName = ?\n";

        Channel resultChannel = null;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, channel.getShortName());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // A NULL isDerived reads as false and therefore as MEASURED, matching
                    // getChannel_v3_0_0.
                    ChannelNature nature = rs.getBoolean("isDerived") ? ChannelNature.DERIVED : ChannelNature.MEASURED;
                    resultChannel = new ChannelBuilder()
                            .withId(rs.getInt("id"))
                            .withShortName(rs.getString("shortName"))
                            .withLongName(rs.getString("longName"))
                            .withUnits(rs.getString("unit"))
                            .withLongNamePlainText(rs.getString("longNamePlainText"))
                            .withUnitsPlainText(rs.getString("unitPlainText"))
                            .withNature(nature)
                            .withAvailableGains(rs.getString("availableGains"))
                            .build();
                    // shortName is not constrained to be unique, so if duplicates exist, the first
                    // row SQLite returns is the one used.
                    break; // Expect only one row
                }
                return resultChannel;
            }
        } catch (SQLException se) {
            throw new RskFileException(se);
        }
    }

    private Channel selectChannelByShortName_v3_1_0(Channel channel) {
        String sql =
                "SELECT id, shortName, longName, unit,\n" +
                        "    longNamePlainText, unitPlainText, availableGains,\n" +
                        "    nature\n" +
                        "FROM channel\n" +
                        "WHERE shortName = ?\n";

        Channel resultChannel = null;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, channel.getShortName());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    resultChannel = new ChannelBuilder()
                            .withId(rs.getInt("id"))
                            .withShortName(rs.getString("shortName"))
                            .withLongName(rs.getString("longName"))
                            .withUnits(rs.getString("unit"))
                            .withLongNamePlainText(rs.getString("longNamePlainText"))
                            .withUnitsPlainText(rs.getString("unitPlainText"))
                            .withNature(rs.getString("nature"))
                            .withAvailableGains(rs.getString("availableGains"))
                            .build();
                    // Duplicated short names would resolve to the first row SQLite returns, as in
                    // the old-layout lookup.
                    break; // Expect only one row
                }
                return resultChannel;
            }
        } catch (SQLException se) {
            throw new RskFileException(se);
        }
    }
}
