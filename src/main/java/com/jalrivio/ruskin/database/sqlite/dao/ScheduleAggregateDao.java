/*
 * Stands in for aggregate schedule storage: it creates no table and reports itself valid,
 * exportToAttachedDb returns -1, and add and getSchedule throw UnsupportedOperationException, so
 * aggregate schedules can be neither stored nor loaded through it.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

public class ScheduleAggregateDao extends RskDao
{
    public ScheduleAggregateDao(ConnectionProvider connectionProvider)
    {
        super(connectionProvider);
    }

    public void add(AggregateSchedule schedule)
    {
        throw  new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void createTable()
    {

    }

    public int exportToAttachedDb(int scheduleId)
    {
        return -1;
    }

    public AggregateSchedule getSchedule(Schedule baseSchedule)
    {
        throw  new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public boolean isValid()
    {
        return true;
    }
}
