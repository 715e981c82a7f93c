/*
 * Base class for data access objects that share one connection provider. It holds a QueryRunner
 * built from the provider's data source, plus helpers to run SQL, read the first column of the
 * first row as an object, number or string, build parameterized inserts and check the schema.
 * Timestamps are converted between epoch and logger time using a UTC offset that is loaded once
 * from the database and cached per instance. Subclasses implement isValid.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class Dao {

  public static final int INSERT_BATCH_SIZE = 50_000;

  private double offsetFromUTC;
  private boolean loadedOffsetFromUTC = false;

  protected final ConnectionProvider connectionProvider;

  private final QueryRunner runner;

  public Dao(ConnectionProvider connectionProvider) {
    this.connectionProvider = connectionProvider;
    runner = new QueryRunner(connectionProvider.getDataSource());
  }

  protected int executeSql(String sql) {
    return executeSql(sql, false);
  }

  /**
   * Chooses the runner's insert call when generated keys are wanted, otherwise execute, and
   * returns that call's int result.
   */
  protected int executeSql(String sql, boolean returnGeneratedKeys) {
    if (returnGeneratedKeys) {
      return getQueryRunner().insert(sql);
    } else {
      return getQueryRunner().execute(sql);
    }
  }

  protected long epochToLogger(long ts) {
    return TimeUtils.epochToLogger(ts, getOffsetFromUTC());
  }

  public int getBatchSize() {
    return INSERT_BATCH_SIZE;
  }

  public final Connection getConnection() throws SQLException {
    return getConnectionProvider().getConnection();
  }

  public final ConnectionProvider getConnectionProvider() {
    return connectionProvider;
  }

  public final String getDataSource() {
    return getConnectionProvider().getDataSource();
  }

  /**
   * A String result is parsed, which throws NumberFormatException if it is not numeric; a Number
   * is converted; anything else, including null, gives 0.
   */
  public double getDouble(String sql) {
    Object stringValue = getObject(sql);
    if (stringValue instanceof String) {
      return Double.parseDouble((String) stringValue);
    }
    if (stringValue instanceof Number) {
      return ((Number) stringValue).doubleValue();
    }
    return 0;
  }

  public Object getObject(String sql) {
    RowMapper<Object> mapper = rs -> rs.getObject(1);
    return getQueryRunner().fetchFirst(mapper, sql);
  }


  /**
   * The cache is guarded by a flag rather than by the value, so an offset of 0 is not looked up
   * again.
   */
  protected double getOffsetFromUTC() {
    if (loadedOffsetFromUTC) {
      return offsetFromUTC;
    }

    return loadOffsetFromUTC();
  }

  public final QueryRunner getQueryRunner() {
    return runner;
  }

  public long getScalar(String sql) {
    Object objValue = getObject(sql);
    if (objValue == null) {
      return 0;
    }
    // A non-null value that is not a Number fails with ClassCastException.
    return ((Number) objValue).longValue();
  }

  public String getString(String sql) {
    Object objValue = getObject(sql);
    if (objValue == null) {
      return "";
    }
    return objValue.toString();
  }

  public int insertIntoTable(String tableName, String[] fields, Object[] values) {
    String columns = String.join(",", fields);
    // One placeholder is built per value; for example, fields {a,b} with two values in table t
    // give INSERT INTO t (a,b) VALUES (?,?). fields and values must match in length and order.
    String questionMarks = String.join(",",
        IntStream.range(0, values.length).mapToObj(i -> "?").collect(Collectors.toList()));
    String query = MessageFormat.format("INSERT INTO {0} ({1}) VALUES ({2})",
        tableName, columns, questionMarks);
    return getQueryRunner().insert(query, values);
  }

  public abstract boolean isValid();

  public final boolean isFieldExists(String table, String field) {
    return getConnectionProvider().isFieldExists(table, field);
  }

  public boolean isKey(String table, String key) {
    return getConnectionProvider().isKey(table, key);
  }

  public final boolean isTableExists(String table) {
    return getConnectionProvider().isTableExists(table);
  }

  /**
   * Tries three sources in order, each only while the result is still 0: the OFFSET_FROM_UTC key
   * of the latest parameters row, then the offsetfromutc column of parameters, then the setting
   * table. A real offset of 0 therefore runs every available query.
   */
  public double loadOffsetFromUTC() {
    double offsetFromUTC = 0;
    if (isTableExists("parameters") && isTableExists("parameterKeys")) {
      offsetFromUTC = getDouble(
          "SELECT value FROM parameterKeys WHERE key='OFFSET_FROM_UTC' AND parameterID IN "
              + "(SELECT parameterID FROM parameters ORDER BY tstamp DESC LIMIT 1)");
    }

    if (offsetFromUTC == 0 && isTableExists("parameters") && isFieldExists("parameters",
        "offsetfromutc")) {
      // Without ORDER BY, the first row the query returns supplies the value.
      offsetFromUTC = getDouble("SELECT offsetfromutc FROM parameters");
    }

    if (offsetFromUTC == 0 && isTableExists("setting")) {
      offsetFromUTC = getDouble("SELECT value FROM setting WHERE key='OFFSET_FROM_UTC'");
    }

    // Save offset in a cache for all subsequent calls
    this.offsetFromUTC = offsetFromUTC;
    this.loadedOffsetFromUTC = true;

    return offsetFromUTC;
  }

  protected long loggerToEpoch(long ts) {
    return TimeUtils.loggerToEpoch(ts, getOffsetFromUTC());
  }

  protected boolean tableHasColumn(String tableName, String colName) {
    // Counts the columns of tableName that are named colName; both names are placed in the SQL as
    // they are.
    String sql = String.format("SELECT COUNT(*) FROM pragma_table_info('%s') WHERE name='%s';",
        tableName, colName);
    return getScalar(sql) > 0;
  }
}
