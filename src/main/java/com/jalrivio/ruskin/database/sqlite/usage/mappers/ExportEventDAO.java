/*
 * MyBatis mapper for the Export table, recording the export format used for an instrument serial
 * at a given time. Records are inserted, listed while unsynched, then flagged or removed one at a
 * time by id.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.ExportEvent;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ExportEventDAO extends InstrumentEventBaseDAO {
    String MQL_GET_UNSYNCHED = "select * from Export where synched=0";
    String MQL_CREATE_USAGE = "insert into Export (serial, timeStamp, exportFormat, synched) values " +
            "(#{serial},#{timeStamp},#{exportFormat},#{synched})";
    /**
     * An id with no matching row deletes nothing, and SQLite reports no error for a delete that
     * affects zero rows.
     */
    String MQL_DELETE_USAGE = "delete from Export where id=#{id}";
    String MQL_UPDATE_SET_SYNCHED = "update Export set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(ExportEvent event) throws Exception;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(ExportEvent event) throws Exception;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(ExportEvent event) throws Exception;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<ExportEvent> getAllUnsynched() throws Exception;
}
