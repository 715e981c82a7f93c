/*
 * Creates the dbInfo table, which holds a version and a type, when it is missing and inserts rows
 * into it from a DBInfo. getDao builds and validates in one step so that the table exists before
 * first use.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbInfoDao extends Dao{

  private static final Logger LOG = Logger.getLogger(DbInfoDao.class);

  public DbInfoDao(ConnectionProvider connectionProvider) {
    super(connectionProvider);
  }

  public static DbInfoDao getDao(ConnectionProvider connectionProvider) {
    DbInfoDao dao = new DbInfoDao(connectionProvider);
    dao.validate();
    return dao;
  }

  @Override
  public boolean isValid() {
    return validate();
  }

  public boolean validate() {
    return createTableDbInfo();
  }

  private boolean createTableDbInfo() {
    if (!isTableExists("dbInfo")) {
      executeSql(createDBInfoTableString());
    }

    // Returns true in every case, whether or not the table had to be created.
    return true;
  }

  public static String createDBInfoTableString() {
    return "CREATE TABLE IF NOT EXISTS dbInfo ("
        + "version VARCHAR(50), "
        + "type VARCHAR(50)"
        + ")";
  }

  public void insertDBInfo(DBInfo dbInfo) {
    final String addDBInfoQuery = "INSERT INTO dbinfo (version, type) " +
        " VALUES (?, ?)";

    try (PreparedStatement ps = getConnection()
        .prepareStatement(addDBInfoQuery)) {
      // The version is stored through its toString form and the type through its name.
      ps.setString(1, dbInfo.getVersion().toString());
      ps.setString(2, dbInfo.getType().getName());

      ps.executeUpdate();
    } catch (SQLException e) {
      // Only the message is logged; nothing is thrown, so callers cannot tell that the insert
      // failed.
      LOG.error(e.getMessage());
    }
  }
}
