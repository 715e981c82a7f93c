/*
 * Stores instrument channels along with a per-channel status and reads them back joined to their
 * channel definitions. Inserts go through the four-argument overload into the generic
 * insertIntoTable helper. The select returns the channels for one serial in channelOrder. If it
 * raises SQLException, the result comes from the parent class instead.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLiteDatasetManager_v1_8_9 extends SQLiteDatasetManager_v1_8_4 {

    protected SQLiteDatasetManager_v1_8_9() {
        super();
    }


    /**
     * The key is the triple (serialID, channelID, channelOrder), so one channel can appear more
     * than once for an instrument at different orders. SQLite rejects a repeated triple.
     */
    @Override
    protected String createInstrumentChannelsTableString() {
        String createInstrumentChannelsTableString =
                "CREATE TABLE if not exists instrumentChannels (" +
                        "serialID INTEGER," +
                        "channelID INTEGER," +
                        "channelOrder INTEGER," +
                        "channelStatus INTEGER," +
                        "PRIMARY KEY (serialID, channelID, channelOrder)" +
                        ")";
        return createInstrumentChannelsTableString;
    }

    @Override
    public int insertInstrumentChannel(int datasetId, int instrumentId, int moduleId, Channel channel) {

        // Every stored value comes from the Channel itself and is passed to the four-argument
        // overload.
        return insertInstrumentChannel(channel.getSerialID(), channel.getChannelID(),
                channel.getChannelOrder(), channel.getChannelStatus());
    }

    public int insertInstrumentChannel(int serialID, int channelID, int channelOrder, int status) {

        // The field and value arrays pair up by position, so their orders must match.
        String[] instrumentChannelsFields = new String[]{"serialID", "channelID", "channelOrder", "channelStatus"};
        Object[] instrumentChannelsValues = new Object[]{serialID, channelID, channelOrder, status};

        // Whatever insertIntoTable returns is passed back unchanged.
        return insertIntoTable("instrumentChannels", instrumentChannelsFields, instrumentChannelsValues);

    }

    @Override
    public List<Channel> selectInstrumentChannels(int datasetId, int instrumentId, int serialId) {

        List<Channel> instrumentChannels = new ArrayList<>();

        String selectInstrumentChannelsString =
                "SELECT instrumentChannels.channelID, instrumentChannels.channelOrder,\n" +
                        "    channels.shortName, channels.longName, channels.units, channels.isMeasured,\n" +
                        "    channels.isDerived, instrumentChannels.channelStatus\n" +
                        "FROM instrumentChannels JOIN channels ON instrumentChannels.channelID = channels.channelID\n" +
                        "WHERE instrumentChannels.serialID = ? ORDER BY instrumentChannels.channelOrder\n";

        try (Connection connection = getConnection();
             PreparedStatement prepStatement = connection.prepareStatement(selectInstrumentChannelsString)) {

            prepStatement.setInt(1, serialId);
            try (ResultSet rs = prepStatement.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by their position in the SELECT list: 1 channelID, 2
                    // channelOrder, 3 to 5 the names and units, 7 isDerived and 8 channelStatus.
                    // The serial comes from the parameter, not from the row.
                    instrumentChannels.add(new ChannelBuilder()
                            .withId(rs.getInt(1))
                            .withOrder(rs.getInt(2))
                            .withSerialId(serialId)
                            .withShortName(rs.getString(3))
                            .withLongName(rs.getString(4))
                            .withUnits(rs.getString(5))
                            .withDerived(rs.getBoolean(7))
                            .withStatus(rs.getInt(8))
                            .build());
                }
            }
        } catch (SQLException sqlEx) {
            // Older schemas lack the channelStatus column; fall back to the parent query
            instrumentChannels = super.selectInstrumentChannels(datasetId, instrumentId, serialId);
        }

        // On success the list is in ascending channelOrder, or empty if no row matched.
        return instrumentChannels;
    }

}
