/*
 * Creates the scheduleValveSegment table, holding delay, duration and interval for each segment of
 * a schedule, and, unlike the other schedule DAOs here, reports itself as not valid.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;

public class ScheduleValveSegmentDao extends RskDao {

    public ScheduleValveSegmentDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        this.executeSql(
            "CREATE TABLE scheduleValveSegment (scheduleId INTEGER,\n" +
                "    segmentId INTEGER,\n" +
                "    delay INTEGER,\n" +
                "    duration INTEGER,\n" +
                "    interval INTEGER,\n" +
                "    PRIMARY KEY(scheduleId, segmentId))\n");
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
