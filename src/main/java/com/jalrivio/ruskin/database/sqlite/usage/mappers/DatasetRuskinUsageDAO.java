/*
 * MyBatis mapper for the dataset table, which logs a file's serial, model and file type against a
 * session. Unlike the instrument event mappers, its unsynched query joins each dataset row to the
 * session, location and hardware rows that share its SessionId.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.DatasetRuskinUsage;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface DatasetRuskinUsageDAO extends RuskinUsageBaseDAO {
    /**
     * Because these are left joins, a dataset row with no matching session, location or hardware
     * row is still returned, with those columns null. If a session has several hardware or
     * location rows, the dataset row is repeated once per match.
     */
    String MQL_GET_UNSYNCHED = "select * from dataset as t " +
            MQL_SESSION_LEFT_JOIN +
            MQL_LOCATION_LEFT_JOIN +
            MQL_HARDWARE_LEFT_JOIN +
            " where t.synched=0";
    String MQL_CREATE_USAGE = "insert into dataset (serial, timeStamp, model, fileType, synched, SessionId) values " +
            "(#{serial},#{timeStamp},#{model},#{fileType},#{synched},#{sessionId})";
    String MQL_DELETE_USAGE = "delete from dataset where id=#{id}";
    String MQL_UPDATE_SET_SYNCHED = "update dataset set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(DatasetRuskinUsage datasetRuskinUsage) throws Exception;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(DatasetRuskinUsage datasetRuskinUsage) throws Exception;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(DatasetRuskinUsage datasetRuskinUsage) throws Exception;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<DatasetRuskinUsage> getAllUnsynched() throws Exception;
}
