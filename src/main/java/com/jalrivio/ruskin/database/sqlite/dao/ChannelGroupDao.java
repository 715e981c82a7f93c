/*
 * Stores named channel groups in channelGroup and their member channels in the channelGroupChannel
 * link table, which ties each group id to instrumentChannel ids. getId returns a group's id by
 * label and creates the group on first use; saveChannelGroupChannel then links channels to it.
 * getChannelGroups rebuilds each group by reading its link rows and asking InstrumentChannelDao
 * for each channel's order, so the result carries channel orders rather than channel ids.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChannelGroupDao extends RskDao {

    private final InstrumentChannelDao instrumentChannelDao;

    public ChannelGroupDao(ConnectionProvider connectionProvider, InstrumentChannelDao instrumentChannelDao) {
        super(connectionProvider);
        this.instrumentChannelDao = instrumentChannelDao;
    }

    @Override
    public void createTable() {
        executeSql(
            "CREATE TABLE channelGroup "
            + "( id INTEGER PRIMARY KEY,\n"
            + "    label TEXT )\n"
        );
        executeSql(
            "CREATE TABLE channelGroupChannel "
            + "( id INTEGER PRIMARY KEY,\n"
            + "    channelGroupId INTEGER NOT NULL REFERENCES channelGroup(id),\n"
            + "    instrumentChannelId INTEGER NOT NULL REFERENCES instrumentChannel(id) )\n"
        );
    }

    public void deleteChannelGroup(int id) {
        // Link rows are deleted first so no channelGroupChannel row is left referencing a removed
        // group. Locale.ENGLISH keeps the %d digits ASCII.
        executeSql(String.format(Locale.ENGLISH, "DELETE FROM channelGroupChannel WHERE channelGroupId = %d", id));
        executeSql(String.format(Locale.ENGLISH, "DELETE FROM channelGroup WHERE id = %d", id));
    }

    /**
     * Needs a database attached as targetDb whose tables line up by column position with these,
     * since SELECT * copies by position. Ids are copied as they are, so the target must not
     * already hold the same ids. Groups go in before their link rows.
     */
    public void exportToAttahedDb() {
        executeSql("INSERT INTO targetDb.channelGroup SELECT * FROM channelGroup");

        executeSql(
            "INSERT INTO targetDb.channelGroupChannel "
            + "SELECT * FROM channelGroupChannel"
        );
    }

    public List<Integer> getChannelGroupChannelIds(int channelGroupId) {
        var sql = "SELECT instrumentChannelId FROM channelGroupChannel WHERE channelGroupId = ?";
        RowMapper<Integer> mapper = rs -> rs.getInt("instrumentChannelId");

        return getQueryRunner().fetch(mapper, sql, channelGroupId);
    }

    public List<Integer> getChannelGroupIdsForChannel(int channelId) {
        var sql = "SELECT channelGroupId FROM channelGroupChannel WHERE instrumentChannelId = ?";
        RowMapper<Integer> mapper = rs -> rs.getInt("channelGroupId");

        return getQueryRunner().fetch(mapper, sql, channelId);
    }

    public List<ChannelGroup> getChannelGroups() {
        var sql = "SELECT id, label FROM channelGroup";
        // Runs one extra query per group plus one order lookup per member channel. The orders go
        // into a HashSet, so duplicate orders collapse and member order is not kept.
        RowMapper<ChannelGroup> mapper = rs -> {
            String label = rs.getString("label");
            List<Integer> instrumentChannelIDs = getChannelGroupChannelIds(rs.getInt("id"));
            Set<Integer> channelOrder = new HashSet<>();

            for (var instrumentChannelId : instrumentChannelIDs) {
                int chanOrder = instrumentChannelDao.getInstrumentChannelOrder(instrumentChannelId);
                channelOrder.add(chanOrder);
            }

            return new ChannelGroup(label, channelOrder);
        };

        return getQueryRunner().fetch(mapper, sql);
    }

    /**
     * String.valueOf turns a null label into the text "null", which is then searched like any
     * other label.
     */
    public int findIdByLabel(String label) {
        // Quotes are doubled so the label stays inside the SQL string literal.
        String sql = String.format("SELECT id FROM channelGroup WHERE label = '%s'",
                String.valueOf(label).replace("'", "''"));
        return (int) getScalar(sql);
    }

    public int getId(String label) {
        // Quotes are doubled so the label stays inside the SQL string literal.
        String sql = String.format("SELECT id FROM channelGroup WHERE label = '%s'",
                String.valueOf(label).replace("'", "''"));
        int id = (int) getScalar(sql);

        // A lookup result above zero counts as found. Otherwise the label is inserted as a new
        // group and the new id is returned, so a second getId("CTD") returns the id the first call
        // created.
        if (id > 0) {
            return id;
        }

        return save(label);
    }

    public String getLabel(int id) {
        String sql = String.format(Locale.ENGLISH, "SELECT label FROM channelGroup WHERE id = %d", id);
        return getString(sql);
    }

    @Override
    public boolean isValid() {
       return true;
    }

    /**
     * There is no uniqueness check, so saving an existing label adds a second group with the same
     * label.
     */
    public int save(String label) {
        var fields = new String[] {"label"};
        var values = new Object[] {label};

        return insertIntoTable("channelGroup", fields, values);
    }

    /**
     * Repeats are not checked either: linking the same pair twice gives two rows, and the channel
     * shows up twice in getChannelGroupChannelIds.
     */
    public int saveChannelGroupChannel(int channelGroupId, int instrumentChannelId) {
        String[] fields = {"channelGroupId", "instrumentChannelId"};
        Object[] values = {channelGroupId, instrumentChannelId};

        return insertIntoTable("channelGroupChannel", fields, values);
    }
}
