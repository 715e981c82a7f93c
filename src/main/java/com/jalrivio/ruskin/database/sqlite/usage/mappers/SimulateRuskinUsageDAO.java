package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.SimulateRuskinUsage;

import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * The DAO interface class to access usage data from the local database
 * SimulateRuskinUsage is the class responsible for a user simulate session
 * <p>
 * Each method has the appropriate annotations to identify the SQL statement to execute via JDBC
 */
public interface SimulateRuskinUsageDAO extends RuskinUsageBaseDAO {


  /**
   * The LEFT JOINs keep simulations that have no Session, Location or Hardware row; their joined
   * columns come back null. With select *, duplicate column names such as SessionId and synched
   * appear once per joined table.
   */
  String MQL_GET_UNSYNCHED = "select * from simulation as t " +
      "LEFT JOIN Session AS S ON S.SessionId = t.SessionId " +
      "LEFT JOIN Location AS L ON L.SessionId = t.SessionId " +
      "LEFT JOIN Hardware AS H ON H.SessionId = t.SessionId " +
      "where t.synched=0";

  /**
   * Column and property names must stay paired in the same order; synched is written from the
   * object, not forced to 0.
   */
  String MQL_CREATE_USAGE = "insert into simulation (timeStamp, channel1, channel2, channel3, channel4, channel5, hasFast, hasTides, hasWaves, synched, SessionId) " +
      "values (#{timeStamp},#{channel1},#{channel2},#{channel3},#{channel4},#{channel5},#{hasFast},#{hasTides},#{hasWaves},#{synched},#{sessionId})";


  /**
   * Only the id property is used to match the row; an id that matches nothing deletes nothing.
   */
  String MQL_DELETE_USAGE = "delete from simulation where id=#{id}";

  /**
   * After this update the row is no longer returned by getAllUnsynched.
   */
  String MQL_UPDATE_SET_SYNCHED = "update simulation set synched=1 where id=#{id}";


  /**
   * Create a new RuskinUsage in the local database from the provided object
   *
   * @param usage The RuskinUsage object to store
   * @throws SQLException
   */
  @Insert(MQL_CREATE_USAGE)
  void doCreateUsage(SimulateRuskinUsage usage) throws SQLException;

  /**
   * Deletes the provided RuskinUsage from the local database, if it exists
   *
   * @param usage The RuskinUsage object to delete
   * @throws SQLException
   */
  @Delete(MQL_DELETE_USAGE)
  void doDeleteUsage(SimulateRuskinUsage usage) throws SQLException;

  /**
   * Sets the provided RuskinUsage as synched in the local database
   *
   * @param usage  The RuskinUsage object to mark as synched
   * @throws SQLException
   */
  @Update(MQL_UPDATE_SET_SYNCHED)
  void doSetSynched(SimulateRuskinUsage usage) throws SQLException;

  /**
   * Returns a list of all unsynched RuskinUsage objects in the local database
   *
   * @return the list of RuskinUsage objects - if no unsynched usages exist then an empty list is returned
   * @throws SQLException
   */
  @Select(MQL_GET_UNSYNCHED)
  List<SimulateRuskinUsage> getAllUnsynched() throws SQLException;

}
