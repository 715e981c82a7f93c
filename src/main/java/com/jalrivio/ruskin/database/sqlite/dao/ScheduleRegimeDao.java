/*
 * Stores and reads the three regimes of a schedule as one row of the scheduleRegime table, keyed
 * by the parent schedule's id. Reading maps the row's three column groups into an ordered list of
 * Regime objects wrapped in a RegimeSchedule. Writing flattens the schedule back into the same
 * thirteen columns, with a zeroed regime for any that is absent. exportToAttachedDb copies the
 * stored row into a database attached as targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ScheduleRegimeDao extends RskDao {

    public ScheduleRegimeDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        // Column order matters beyond naming: exportToAttachedDb copies with SELECT *, which
        // inserts by position, so the targetDb table must list its columns in this order.
        executeSql(
            "CREATE TABLE scheduleRegime ( id INTEGER PRIMARY KEY,\n" +
                "    scheduleId  INTEGER NOT NULL REFERENCES schedule(id),\n" +
                "    reference TEXT NOT NULL,\n" +
                "    direction TEXT NOT NULL,\n" +
                "    finalBoundary INTEGER NOT NULL,\n" +
                "    binSizeOne DOUBLE NOT NULL,\n" +
                "    boundaryOne INTEGER NOT NULL,\n" +
                "    samplingPeriodOne long NOT NULL,\n" +
                "    binSizeTwo DOUBLE NOT NULL,\n" +
                "    boundaryTwo INTEGER NOT NULL,\n" +
                "    samplingPeriodTwo long NOT NULL,\n" +
                "    binSizeThree DOUBLE NOT NULL,\n" +
                "    boundaryThree INTEGER NOT NULL,\n" +
                "    samplingPeriodThree long NOT NULL )\n"
        );
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public RegimeSchedule getSchedule(Schedule baseSchedule) {
        // Regimes get indexes 1, 2 and 3 in the order of the One, Two and Three column suffixes,
        // and the result wraps the caller's base schedule object.
        RowMapper<RegimeSchedule> converter = (ResultSet rs) -> {
            List<Regime> regimes = new ArrayList<>();
            regimes.add(new Regime(1, rs.getInt("boundaryOne"), rs.getDouble("binSizeOne"), rs.getLong("samplingPeriodOne")));
            regimes.add(new Regime(2, rs.getInt("boundaryTwo"), rs.getDouble("binSizeTwo"), rs.getLong("samplingPeriodTwo")));
            regimes.add(new Regime(3, rs.getInt("boundaryThree"), rs.getDouble("binSizeThree"), rs.getLong("samplingPeriodThree")));

            RegimeSchedule schedule = new RegimeSchedule(baseSchedule, regimes);
            schedule.setDirection(rs.getString("direction"));
            schedule.setReference(rs.getString("reference"));
            schedule.setFinalBoundary(rs.getInt("finalBoundary"));
            return schedule;
        };

        String sql = "SELECT id, direction, reference, finalBoundary, " +
            "boundaryOne, binSizeOne, samplingPeriodOne, " +
            "boundaryTwo, binSizeTwo, samplingPeriodTwo, " +
            "boundaryThree, binSizeThree, samplingPeriodThree FROM scheduleRegime WHERE scheduleId = ?";

        return getQueryRunner().fetchFirst(converter, sql, baseSchedule.getId());
    }

    public int insert(RegimeSchedule schedule) {
        // These names pair by position with the array from getScheduleAsValues; both put binSize
        // before boundary, the reverse of the Regime constructor's argument order.
        String[] columns = {
            "scheduleId", "reference", "direction", "finalBoundary",
            "binSizeOne", "boundaryOne", "samplingPeriodOne",
            "binSizeTwo", "boundaryTwo", "samplingPeriodTwo",
            "binSizeThree", "boundaryThree", "samplingPeriodThree"
        };
        Object[] values = getScheduleAsValues(schedule);
        return this.insertIntoTable("scheduleRegime", columns, values);
    }

    private Object[] getScheduleAsValues(RegimeSchedule schedule) {
        Regime regimeOne = getRegime(schedule, 1);
        Regime regimeTwo = getRegime(schedule, 2);
        Regime regimeThree = getRegime(schedule, 3);
        // The schedule's own id is written as scheduleId, which is NOT NULL and references
        // schedule(id).
        return new Object[] {
            schedule.getId(),
            schedule.getReference(),
            schedule.getDirection(),
            schedule.getFinalBoundary(),
            regimeOne.getBinSize(), regimeOne.getBoundary(), regimeOne.getSamplingPeriod(),
            regimeTwo.getBinSize(), regimeTwo.getBoundary(), regimeTwo.getSamplingPeriod(),
            regimeThree.getBinSize(), regimeThree.getBoundary(), regimeThree.getSamplingPeriod()
        };
    }

    /**
     * A missing regime becomes new Regime(0, 0, 0.0, 0L) so every NOT NULL column still gets a
     * value; a schedule with two regimes stores zeros in all three Three columns.
     */
    private Regime getRegime(RegimeSchedule schedule, int index) {
        return Objects.nonNull(schedule.getRegime(index)) ?
            schedule.getRegime(index) : new Regime(0, 0, 0.0, 0L);
    }

    public int exportToAttachedDb(int scheduleId) {
        // Locale.ENGLISH keeps the %d output in ASCII digits whatever the default locale; the
        // statement fails unless a database is attached as targetDb.
        return this.executeSql(String.format(Locale.ENGLISH,
            "INSERT INTO targetDb.scheduleRegime SELECT * FROM scheduleRegime WHERE scheduleId = %d", scheduleId
        ));
    }
}
