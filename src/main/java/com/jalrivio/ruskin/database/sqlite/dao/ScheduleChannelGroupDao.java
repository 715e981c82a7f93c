/*
 * Links schedules to channel groups through a scheduleChannelGroup table of scheduleId and
 * channelGroupId pairs. save inserts one pair, and getScheduleChannelGroupLabels joins those pairs
 * to channelGroup to list the label of each group tied to a schedule.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.types.ScheduleChannelGroup;

import java.util.List;

public class ScheduleChannelGroupDao extends RskDao {
    public ScheduleChannelGroupDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    ScheduleChannelGroup createChannelGroup(List<Integer> channelIndices) {
        return null;
    }

    @Override
    public void createTable() {
        // There is no IF NOT EXISTS clause, so this must run only on a database where the table is
        // absent.
        executeSql("CREATE TABLE scheduleChannelGroup ( id INTEGER PRIMARY KEY,\n" +
                "    scheduleId INTEGER NOT NULL,\n" +
                "    channelGroupId INTEGER NOT NULL )\n");
    }

    public List<String> getScheduleChannelGroupLabels(int scheduleId) {
        // The LEFT JOIN keeps a link whose channelGroupId matches no channelGroup row, and that
        // link yields a null label.
        String sql = "SELECT label FROM scheduleChannelGroup "
                + "LEFT JOIN channelGroup cg ON channelGroupId = cg.id "
                + "WHERE scheduleId = ?";

        RowMapper<String> mapper = rs -> rs.getString("label");

        return getQueryRunner().fetch(mapper, sql, scheduleId);
    }


    @Override
    public boolean isValid() {
        return false;
    }

    public int save(int scheduleId, int channelGroupId) {
        final String tableName = "scheduleChannelGroup";
        final String[] cols = {
                "scheduleId", "channelGroupId"
        };

        final Object[] values = {
                scheduleId, channelGroupId
        };

        return insertIntoTable(tableName, cols, values);
    }
}
