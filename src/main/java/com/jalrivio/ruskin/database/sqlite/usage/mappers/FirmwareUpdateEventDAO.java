/*
 * MyBatis mapper for the firmwareUpdate table, which keeps the old and new firmware versions for
 * each update of an instrument serial. As with the other event mappers, getAllUnsynched selects
 * rows whose synched flag is 0. doSetSynched sets that flag to 1 for the row whose id matches the
 * event.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.FirmwareUpdateEvent;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface FirmwareUpdateEventDAO extends InstrumentEventBaseDAO {
    String MQL_GET_UNSYNCHED = "select * from firmwareUpdate where synched=0";
    String MQL_CREATE_USAGE = "insert into firmwareUpdate (serial, timeStamp, oldFirmwareVersion, newFirmwareVersion, synched) values " +
            "(#{serial},#{timeStamp},#{oldFirmwareVersion},#{newFirmwareVersion},#{synched})";
    String MQL_DELETE_USAGE = "delete from firmwareUpdate where id=#{id}";
    /**
     * The update does not check the current flag value. Running it twice for the same id leaves
     * the row unchanged the second time.
     */
    String MQL_UPDATE_SET_SYNCHED = "update firmwareUpdate set synched=1 where id=#{id}";

    @Insert(MQL_CREATE_USAGE)
    abstract void doCreateUsage(FirmwareUpdateEvent event) throws Exception;

    @Delete(MQL_DELETE_USAGE)
    abstract void doDeleteUsage(FirmwareUpdateEvent event) throws Exception;

    @Update(MQL_UPDATE_SET_SYNCHED)
    abstract void doSetSynched(FirmwareUpdateEvent event) throws Exception;

    @Select(MQL_GET_UNSYNCHED)
    abstract List<FirmwareUpdateEvent> getAllUnsynched() throws Exception;
}
