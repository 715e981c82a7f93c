/*
 * MyBatis mapper for the calibration table, which stores channel coefficients c0 to c3 for an
 * instrument serial and time. Rows are inserted with a synched value taken from the caller's
 * event. They are then read back while synched is 0, and finally either marked synched or deleted
 * by id.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.CalibrationEvent;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface CalibrationEventDAO extends InstrumentEventBaseDAO {
    String MQL_GET_UNSYNCHED = "select * from calibration where synched=0";
    String MQL_CREATE_USAGE = "insert into calibration (serial, timeStamp, channelIndex, c0, c1, c2, c3, synched) values " +
            "(#{serial},#{timeStamp},#{channelIndex},#{c0},#{c1},#{c2},#{c3},#{synched})";
    String MQL_DELETE_USAGE = "delete from calibration where id=#{id}";
    /**
     * Only the id property of the passed event is read, so the event must carry the row's database
     * id. All its other fields are ignored.
     */
    String MQL_UPDATE_SET_SYNCHED = "update calibration set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(CalibrationEvent event) throws Exception;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(CalibrationEvent event) throws Exception;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(CalibrationEvent event) throws Exception;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<CalibrationEvent> getAllUnsynched() throws Exception;
}
