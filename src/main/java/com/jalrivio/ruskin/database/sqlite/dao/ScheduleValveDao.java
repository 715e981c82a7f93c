/*
 * Creates the scheduleValve table, holding a dataset's valve schedule flags, interval and
 * duration; it has no read or write methods of its own and reports itself valid.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;

public class ScheduleValveDao extends RskDao {

    public ScheduleValveDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        this.executeSql(
            "CREATE TABLE scheduleValve ( id INTEGER PRIMARY KEY,\n" +
                "    datasetId INTEGER,\n" +
                "    valveId INTEGER,\n" +
                "    scheduled BOOLEAN,\n" +
                "    scheduleSegmented BOOLEAN,\n" +
                "    scheduleAtmosphereStart BOOLEAN,\n" +
                "    scheduleInterval INTEGER,\n" +
                "    scheduleDuration INTEGER )\n");
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
