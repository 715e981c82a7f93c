/*
 * Adds valve settings and aggregate schedules to the v2_16_0 manager. The valve DAO comes from the
 * inherited connectionProvider, so each setup override must call super before reading it.
 * Schedules are dispatched by runtime type: aggregate schedules are written here to the average
 * table, and all others go to the parent.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.database.ValveDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

public class SQLiteDatasetManager_v2_18_2 extends SQLiteDatasetManager_v2_16_0 {
    private ValveDao valve;
    @Override
    public boolean initialize(String filepath, DBInfo dbInfo) {
        boolean init = super.initialize(filepath, dbInfo);
        // connectionProvider is only set by the parent's initialize, so this line must stay after
        // the super call.
        valve = connectionProvider.getValveDao();
        return init;
    }

    @Override
    public boolean initializeTables(int[] channelIndices, String datasetFileName) {
        boolean init = super.initializeTables(channelIndices, datasetFileName);
        valve = connectionProvider.getValveDao();
        return init;
    }

    @Override
    public int insertValve(RSKValve valveSettings) {
        return valve.insert(valveSettings);
    }

    @Override
    public RSKValve selectValve() {
        return valve.selectValve();
    }

    @Override
    protected String createValveTableString() {
        return ValveDao.createValveTableString();
    }

    @Override
    public void checkAndCreateSchema(int[] channelIndices) {
        super.checkAndCreateSchema(channelIndices);
        // The super call has already rebuilt connectionProvider, so the valve DAO is taken from
        // the new provider.
        valve = connectionProvider.getValveDao();
        valve.validate();
    }

    @Override
    protected void insertSchedule(Schedule schedule) {
        // AggregateSchedule rows share the average table, matching ScheduleRowMapper.getTable,
        // which maps AGGREGATE to "average".
        if (schedule instanceof AggregateSchedule) {
            insertAggregateSchedule((AggregateSchedule) schedule);
        } else {
            super.insertSchedule(schedule);
        }
    }

    @Override
    public void validateSchema() {
        // Empty channel index arrays let the schema be checked and completed without selecting any
        // channels. Because of dynamic dispatch, this call also reaches this class's valve
        // validation.
        checkAndCreateSchema(new int[0]);
        createMissingTables(new int[0], new int[0]);

    }

    private void insertAggregateSchedule(AggregateSchedule schedule) {
        // Column names differ from the getters: the measurement period goes into repetitionPeriod
        // and the measurement count into samplingCount.
        String sql =
                "INSERT INTO average (samplingPeriod, repetitionPeriod, samplingCount, scheduleID) VALUES(?, ?, ?, ?)";
        getQueryRunner()
                .insert(sql, schedule.getSamplingPeriod(), schedule.getMeasurementPeriod(),
                        schedule.getMeasurementCount(), schedule.getId());
    }

}
