/*
 * Extends the 2.15 manager, fixing the database version and reading aggregate schedules from their
 * own table. readSchedule sends aggregate sampling modes to a query on the average table and
 * leaves every other mode to the parent.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.ResultSet;

public class LiveSQLiteDatasetManager_v2_18_0 extends LiveSQLiteDatasetManager_v2_15_0 {

	public LiveSQLiteDatasetManager_v2_18_0() {
		super(DBVersion.V_2_18_2);
	}

	@Override
	protected Schedule readSchedule(int scheduleId, SamplingMode mode) {
		// The mode alone decides which table is read, so a non-aggregate mode never reaches the
		// average table.
		return mode.isAggregate() ? readAggregateSchedule(scheduleId) : super.readSchedule(scheduleId, mode);
	}

	private AggregateSchedule readAggregateSchedule(int scheduleId) {
		// Column names differ from the setters they feed: repetitionPeriod fills the measurement
		// period and samplingCount fills the measurement count.
		var converter = (RowMapper<AggregateSchedule>) (ResultSet rs) -> {
			var schedule = new AggregateSchedule(scheduleId);
			schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
			schedule.setMeasurementPeriod(rs.getInt("repetitionPeriod"));
			schedule.setMeasurementCount(rs.getInt("samplingCount"));
			return schedule;
		};
		return getQueryRunner().fetchFirst(converter,
				"SELECT samplingPeriod, repetitionPeriod, samplingCount FROM average WHERE scheduleID = ?", scheduleId);
	}

}
