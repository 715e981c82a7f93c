/*
 * MyBatis mapper for the connection table, which records an instrument's state when it connects:
 * firmware, internal and external battery voltages, link type, logger clock, memory use and
 * logging status. Callers insert rows and fetch those whose synched flag is 0. Each fetched row is
 * then flagged as synched or deleted by its id.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.ConnectionEvent;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ConnectionEventDAO extends InstrumentEventBaseDAO {
    String MQL_GET_UNSYNCHED = "select * from connection where synched=0";
    /**
     * Each #{name} placeholder is bound from the event property of the same name. Renaming a
     * property therefore means editing this value list too.
     */
    String MQL_CREATE_USAGE = "insert into connection (serial, timeStamp, firmware, batteryVoltageInternal, batteryVoltageExternal, linkType, loggerClock, memoryUsage, loggingStatus, synched) values " +
            "(#{serial},#{timeStamp},#{firmware},#{batteryVoltageInternal},#{batteryVoltageExternal},#{linkType},#{loggerClock},#{memoryUsage},#{loggingStatus},#{synched})";
    String MQL_DELETE_USAGE = "delete from connection where id=#{id}";
    String MQL_UPDATE_SET_SYNCHED = "update connection set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(ConnectionEvent event) throws Exception;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(ConnectionEvent event) throws Exception;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(ConnectionEvent event) throws Exception;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<ConnectionEvent> getAllUnsynched() throws Exception;
}
