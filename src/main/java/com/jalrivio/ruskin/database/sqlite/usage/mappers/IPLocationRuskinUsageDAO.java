/*
 * MyBatis mapper for the Location table, which stores private and public IP addresses, city,
 * region, country, latitude and longitude for a session. Its methods declare SQLException rather
 * than Exception, matching the signatures in its base interface.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.IPLocationRuskinUsage;

import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface IPLocationRuskinUsageDAO extends RuskinUsageBaseDAO
{
    /**
     * Each join fragment starts with a space, so it can follow the alias t directly. Rows come
     * back joined to their session and hardware rows, with null columns where no match exists.
     */
    String MQL_GET_UNSYNCHED = "select * from Location as t" +
            MQL_SESSION_LEFT_JOIN +
            MQL_HARDWARE_LEFT_JOIN +
            " where t.synched=0";
    String MQL_CREATE_USAGE = "insert into Location " +
            "(timeStamp, privateIP, publicIP, city, stateRegion, country, latitude, longitude, synched, SessionId) " +
            "values " +
            "(#{timeStamp},#{privateIP},#{publicIP},#{city},#{stateRegion},#{country},#{latitude},#{longitude},#{synched},#{sessionId})";
    String MQL_DELETE_USAGE = "delete from Location where id=#{id}";
    String MQL_UPDATE_SET_SYNCHED = "update Location set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(IPLocationRuskinUsage  ipLocationRuskinUsage) throws SQLException;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(IPLocationRuskinUsage  ipLocationRuskinUsage) throws SQLException;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(IPLocationRuskinUsage  ipLocationRuskinUsage) throws SQLException;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<IPLocationRuskinUsage> getAllUnsynched() throws SQLException;
}
