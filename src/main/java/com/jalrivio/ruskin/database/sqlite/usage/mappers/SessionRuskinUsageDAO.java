package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.SessionRuskinUsage;

import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * The DAO interface class to access usage data from the local database
 * SessionRuskinUsage is the class responsible for a user session
 * <p>
 * Each method has the appropriate annotations to identify the SQL statement to execute via JDBC
 */
public interface SessionRuskinUsageDAO extends RuskinUsageBaseDAO {
  /**
   * The schema v1.2.3 table update statement - Added field 'Features'
   */
  String Schema_1_2_3_Sql_Features = "alter table Session add Features text";

  /**
   * The schema v1.2.4 table update statement - Added field 'Version'
   */
  String Schema_1_2_4_Sql_Version = "alter table Session add Version text";

  /**
   * The LEFT JOINs keep sessions that have no Location or Hardware row; their joined columns come
   * back null. A session with several matching rows appears once per match.
   */
  String MQL_GET_UNSYNCHED = "select * from Session as t " +
      "LEFT JOIN Location AS L ON L.SessionId = t.SessionId " +
      "LEFT JOIN Hardware AS H ON H.SessionId = t.SessionId " +
      "where t.synched=0";

  /**
   * Session rows are keyed by sessionId for the joins, while delete and synched updates use the
   * separate id column.
   */
  String MQL_CREATE_USAGE = "insert into Session (timeStamp, duration, synched, features, version, SessionId) " +
      "values (#{timeStamp},#{duration},#{synched},#{features},#{version},#{sessionId})";

  /**
   * Only the id property of the passed object is read, so the object must carry the id of its
   * stored row.
   */
  String MQL_DELETE_USAGE = "delete from Session where id=#{id}";

  /**
   * Rows marked here drop out of getAllUnsynched; the row itself is kept until it is deleted.
   */
  String MQL_UPDATE_SET_SYNCHED = "update Session set synched=1 where id=#{id}";

  /**
   * Schema change statements are exposed so that an older local database can be upgraded by adding
   * the Features column.
   */
  static String getSchema_1_2_3_Sql_Features() {
    return Schema_1_2_3_Sql_Features;
  }

  /**
   * Adds the Version column for the next schema step, after the Features step.
   */
  static String getSchema_1_2_4_Sql_Version() {
    return Schema_1_2_4_Sql_Version;
  }

  /**
   * Create a new RuskinUsage in the local database from the provided object
   *
   * @param usage The RuskinUsage object to store
   * @throws SQLException
   */
  @Insert(MQL_CREATE_USAGE)
  void doCreateUsage(SessionRuskinUsage usage) throws SQLException;

  /**
   * Deletes the provided RuskinUsage from the local database, if it exists
   *
   * @param usage The RuskinUsage object to delete
   * @throws SQLException
   */
  @Delete(MQL_DELETE_USAGE)
  void doDeleteUsage(SessionRuskinUsage usage) throws SQLException;

  /**
   * Sets the provided RuskinUsage as synched in the local database
   *
   * @param usage  The RuskinUsage object to mark as synched
   * @throws SQLException
   */
  @Update(MQL_UPDATE_SET_SYNCHED)
  void doSetSynched(SessionRuskinUsage usage) throws SQLException;

  /**
   * Returns a list of all unsynched RuskinUsage objects in the local database
   *
   * @return the list of RuskinUsage objects - if no unsynched usages exist then an empty list is returned
   * @throws SQLException
   */
  @Select(MQL_GET_UNSYNCHED)
  List<SessionRuskinUsage> getAllUnsynched() throws SQLException;

}
