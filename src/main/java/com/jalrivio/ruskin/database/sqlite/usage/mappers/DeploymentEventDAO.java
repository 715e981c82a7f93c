/*
 * MyBatis mapper for the Deployment table, which records the logging set-up for an instrument.
 * That covers start and end times, sample period and mode, burst and threshold settings, gate
 * source, and streaming flags. Rows follow the same cycle as the other instrument events: insert,
 * read while synched is 0, then mark synched or delete by id.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.DeploymentEvent;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface DeploymentEventDAO extends InstrumentEventBaseDAO {
    String MQL_GET_UNSYNCHED = "select * from Deployment where synched=0";
    /**
     * Nineteen columns are paired by position with nineteen placeholders. Adding a setting means
     * adding it at the same place in both lists.
     */
    String MQL_CREATE_USAGE = "insert into Deployment (timeStamp, serial, model, firmware, startTime , endTime, samplePeriod, sampleMode, burstCount, burstInterval, thresholdInterval, thresholdValue, thresholdOperator, gateSource, thresholdChannelIndex, isSerialStreaming, isThresholdingEnabled, isUSBStreaming, synched) values " +
            "(#{timeStamp},#{serial},#{model},#{firmware},#{startTime},#{endTime},#{samplePeriod},#{sampleMode},#{burstCount},#{burstInterval},#{thresholdInterval},#{thresholdValue},#{thresholdOperator},#{gateSource},#{thresholdChannelIndex},#{isSerialStreaming},#{isThresholdingEnabled},#{isUSBStreaming},#{synched})";
    String MQL_DELETE_USAGE = "delete from Deployment where id=#{id}";
    String MQL_UPDATE_SET_SYNCHED = "update Deployment set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(DeploymentEvent event) throws Exception;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(DeploymentEvent event) throws Exception;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(DeploymentEvent event) throws Exception;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<DeploymentEvent> getAllUnsynched() throws Exception;
}
