/*
 * MyBatis mapper for the Download table, holding the size and duration of each data download for
 * an instrument serial. Unsynched rows are those with synched equal to 0. Setting that flag to 1
 * by id drops the row from the unsynched query's results.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.DownloadEvent;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface DownloadEventDAO extends InstrumentEventBaseDAO {
    String MQL_GET_UNSYNCHED = "select * from Download where synched=0";
    /**
     * The synched value comes from the event. A row stored with a non-zero value is never returned
     * by getAllUnsynched.
     */
    String MQL_CREATE_USAGE = "insert into Download (timeStamp, serial, downloadSize, downloadDuration, synched) values " +
            "(#{timeStamp},#{serial},#{downloadSize},#{downloadDuration},#{synched})";
    String MQL_DELETE_USAGE = "delete from Download where id=#{id}";
    String MQL_UPDATE_SET_SYNCHED = "update Download set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(DownloadEvent event) throws Exception;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(DownloadEvent event) throws Exception;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(DownloadEvent event) throws Exception;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<DownloadEvent> getAllUnsynched() throws Exception;
}
