/*
 * MyBatis mapper for the Hardware table, which records the host machine's OS, architecture,
 * processor count, total memory and MAC address for a session. Unsynched rows are read back with
 * their session and location rows joined on SessionId.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.HardwareRuskinUsage;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface HardwareRuskinUsageDAO extends RuskinUsageBaseDAO
{
    String MQL_GET_UNSYNCHED = "select * from Hardware as t " +
            MQL_SESSION_LEFT_JOIN +
            MQL_LOCATION_LEFT_JOIN +
            " where t.synched=0";
    /**
     * With insert or ignore, a row that would break a constraint on Hardware is skipped silently
     * instead of raising an error. synched is not in the column list, so a new row gets whatever
     * value the table definition gives that column.
     */
    String MQL_CREATE_USAGE = "insert or ignore into Hardware (timeStamp, os, architecture, processors, totalMemory, macAddress, SessionId) values " +
            "(#{timeStamp},#{os},#{architecture},#{processors},#{totalMemory},#{macAddress},#{sessionId})";
    String MQL_DELETE_USAGE = "delete from Hardware where id=#{id}";
    String MQL_UPDATE_SET_SYNCHED = "update Hardware set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(HardwareRuskinUsage hardwareRuskinUsage) throws Exception;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(HardwareRuskinUsage hardwareRuskinUsage) throws Exception;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(HardwareRuskinUsage hardwareRuskinUsage) throws Exception;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<HardwareRuskinUsage> getAllUnsynched() throws Exception;
}
